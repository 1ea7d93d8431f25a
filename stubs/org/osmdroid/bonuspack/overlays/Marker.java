// Stand-in for the OSMBonusPack Marker: an osmdroid 4.1 overlay that draws an icon at a position,
// opens its info window on a tap and can be dragged after a long press.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {
	public static final float ANCHOR_CENTER = 0.5f;
	public static final float ANCHOR_BOTTOM = 1.0f;

	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
		void onMarkerDragStart(Marker marker);
	}

	GeoPoint mPosition = new GeoPoint(0.0, 0.0);
	float mAnchorU = ANCHOR_CENTER, mAnchorV = ANCHOR_CENTER;
	String mTitle, mSnippet, mSubDescription;
	Drawable mIcon;
	MarkerInfoWindow mInfoWindow;
	boolean mDraggable, mIsDragged;
	OnMarkerDragListener mOnMarkerDragListener;
	Point mPt = new Point();

	public Marker(MapView mapView) {
		super(mapView.getContext());
		// A plain red circle stands in for the library's default marker image.
		ShapeDrawable icon = new ShapeDrawable(new OvalShape());
		icon.setIntrinsicWidth((int) (24 * mScale));
		icon.setIntrinsicHeight((int) (24 * mScale));
		icon.getPaint().setColor(0xFFE04020);
		mIcon = icon;
	}

	public void setPosition(GeoPoint position) { mPosition = position; }
	public GeoPoint getPosition() { return mPosition; }
	public void setAnchor(float u, float v) { mAnchorU = u; mAnchorV = v; }
	public void setTitle(String title) { mTitle = title; }
	public String getTitle() { return mTitle; }
	public void setSnippet(String snippet) { mSnippet = snippet; }
	public String getSnippet() { return mSnippet; }
	public void setSubDescription(String subDescription) { mSubDescription = subDescription; }
	public String getSubDescription() { return mSubDescription; }
	public void setIcon(Drawable icon) { mIcon = icon; }
	public void setInfoWindow(MarkerInfoWindow infoWindow) { mInfoWindow = infoWindow; }
	public void setDraggable(boolean draggable) { mDraggable = draggable; }
	public boolean isDraggable() { return mDraggable; }
	public void setOnMarkerDragListener(OnMarkerDragListener listener) { mOnMarkerDragListener = listener; }

	public void remove(MapView mapView) {
		if (mInfoWindow != null) mInfoWindow.close();
		mapView.getOverlays().remove(this);
	}

	Rect bounds(MapView mapView) {
		mapView.getProjection().toPixels(mPosition, mPt);
		int w = mIcon.getIntrinsicWidth(), h = mIcon.getIntrinsicHeight();
		int left = mPt.x - (int) (w * mAnchorU), top = mPt.y - (int) (h * mAnchorV);
		mIcon.setBounds(left, top, left + w, top + h);
		return mIcon.getBounds();
	}

	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		if (shadow) return;
		bounds(mapView);
		mIcon.draw(c);
	}

	boolean hitTest(MotionEvent e, MapView mapView) {
		MapView.Projection pj = mapView.getProjection();
		Point p = pj.toPixels(pj.fromPixels(e.getX(), e.getY()), null);
		return bounds(mapView).contains(p.x, p.y);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		// mInfoWindow starts null in this stub, so taps do nothing until setInfoWindow is called;
		// the real Marker starts with a default bubble.
		if (mInfoWindow == null || !hitTest(e, mapView)) return false;
		mInfoWindow.open(this);
		return true;
	}

	@Override
	public boolean onLongPress(MotionEvent e, MapView mapView) {
		if (!mDraggable || !hitTest(e, mapView)) return false;
		mIsDragged = true;
		if (mInfoWindow != null) mInfoWindow.close();
		if (mOnMarkerDragListener != null) mOnMarkerDragListener.onMarkerDragStart(this);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		if (!mIsDragged) return false;
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			IGeoPoint gp = mapView.getProjection().fromPixels(e.getX(), e.getY());
			mPosition = new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6());
			if (mOnMarkerDragListener != null) mOnMarkerDragListener.onMarkerDrag(this);
			mapView.invalidate();
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			mIsDragged = false;
			if (mOnMarkerDragListener != null) mOnMarkerDragListener.onMarkerDragEnd(this);
		}
		return true;
	}
}
