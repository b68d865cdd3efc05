// Stand-in for Google Maps' map: keeps the camera position, markers, padding and settings, and tells the
// camera listeners about each camera change on the main looper, as the real map does after moving; nothing
// is drawn. Camera changes come only from moveCamera/animateCamera, and an animation ends at once.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    /** The fragment's map view, whose size the projection and bounds fitting use. */
    View mView;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;
    private boolean mMyLocationEnabled;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraIdleListener mOnCameraIdleListener;

    GoogleMap(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition,
                mPaddingLeft + (viewWidth() - mPaddingLeft - mPaddingRight) / 2.0,
                mPaddingTop + (viewHeight() - mPaddingTop - mPaddingBottom) / 2.0);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Only stores the flag, while Google Maps throws SecurityException when no location permission
     * is granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    private void changeCamera(CameraUpdate update) {
        final LatLng target;
        float zoom;
        if (update.bounds != null) {
            target = centre(update.bounds);
            zoom = fittingZoom(update.bounds, update.padding);
        } else {
            target = update.target != null ? update.target : mCameraPosition.target;
            zoom = Float.isNaN(update.zoom) ? mCameraPosition.zoom : update.zoom;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        mCameraPosition = new CameraPosition(target, zoom);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraMoveStartedListener != null) {
                    mOnCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private static LatLng centre(LatLngBounds bounds) {
        final double y = (Projection.worldY(bounds.southwest.latitude) + Projection.worldY(bounds.northeast.latitude)) / 2;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
    }

    /** The largest zoom at which the bounds fit the padded view; the current zoom while the view has no size. */
    private float fittingZoom(LatLngBounds bounds, int padding) {
        final double width = viewWidth() - mPaddingLeft - mPaddingRight - 2 * padding;
        final double height = viewHeight() - mPaddingTop - mPaddingBottom - 2 * padding;
        // The current zoom is kept here while the view has no size, where Google Maps throws
        // IllegalStateException for a bounds update before the map view is laid out.
        if (width <= 0 || height <= 0) {
            return mCameraPosition.zoom;
        }
        final double spanX = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
        final double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
        final double zoomX = spanX > 0 ? log2(width / (256 * spanX)) : MAX_ZOOM;
        final double zoomY = spanY > 0 ? log2(height / (256 * spanY)) : MAX_ZOOM;
        return (float) Math.min(zoomX, zoomY);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private int viewWidth() {
        return mView == null ? 0 : mView.getWidth();
    }

    private int viewHeight() {
        return mView == null ? 0 : mView.getHeight();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
