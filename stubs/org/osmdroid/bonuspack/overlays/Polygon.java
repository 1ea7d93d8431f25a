// Stand-in for the OSMBonusPack Polygon: an osmdroid 4.1 overlay that draws the closed outline of its points.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Polygon extends Overlay {
	List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Path mPath = new Path();

	public Polygon(Context ctx) {
		super(ctx);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFF000000);
		mPaint.setStrokeWidth(2);
	}

	public void setStrokeColor(int color) { mPaint.setColor(color); }
	public void setStrokeWidth(float width) { mPaint.setStrokeWidth(width); }
	public void setPoints(List<GeoPoint> points) { mPoints = new ArrayList<GeoPoint>(points); }
	public List<GeoPoint> getPoints() { return mPoints; }

	static void toPath(List<GeoPoint> points, MapView mapView, Path path) {
		Point pt = new Point();
		path.rewind();
		for (int i = 0; i < points.size(); i++) {
			mapView.getProjection().toPixels(points.get(i), pt);
			if (i == 0) path.moveTo(pt.x, pt.y);
			else path.lineTo(pt.x, pt.y);
		}
	}

	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		if (shadow || mPoints.size() < 2) return;
		toPath(mPoints, mapView, mPath);
		// Only the outline is drawn; the real Polygon also fills the inside, and this stub has no
		// fill colour or holes.
		mPath.close();
		c.drawPath(mPath, mPaint);
	}
}
