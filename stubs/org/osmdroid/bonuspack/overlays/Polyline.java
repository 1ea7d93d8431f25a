// Stand-in for the OSMBonusPack Polyline: an osmdroid 4.1 overlay that draws a line through its points.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Polyline extends Overlay {
	List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Path mPath = new Path();
	boolean mGeodesic;

	public Polyline(Context ctx) {
		super(ctx);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFF000000);
		mPaint.setStrokeWidth(2);
	}

	public void setColor(int color) { mPaint.setColor(color); }
	public void setWidth(float width) { mPaint.setStrokeWidth(width); }
	/**
	 * Stored but never read: segments are always drawn straight in pixels, where the real Polyline
	 * draws great-circle arcs when geodesic.
	 */
	public void setGeodesic(boolean geodesic) { mGeodesic = geodesic; }
	public void setPoints(List<GeoPoint> points) { mPoints = new ArrayList<GeoPoint>(points); }
	public List<GeoPoint> getPoints() { return mPoints; }
	public void addPoints(GeoPoint... points) { Collections.addAll(mPoints, points); }
	public void clearPath() { mPoints.clear(); }

	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		if (shadow || mPoints.size() < 2) return;
		Polygon.toPath(mPoints, mapView, mPath);
		c.drawPath(mPath, mPaint);
	}
}
