/*
 * Tells a screen when the user touches and releases the map, and when the camera starts moving
 * (unsettled) and comes to rest with no finger on the map (settled). A touch counts as moving the
 * map, so releasing it without a camera move settles the map again at once.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public abstract class MapStateListener {

    private final GoogleMap mMap;
    private boolean mMapTouched = false;
    private boolean mMapSettled = false;
    private boolean mCameraMoving = false;

    /**
     * Takes over the map's camera move-started and idle listeners and the fragment's touch
     * listener; the fragment's view must exist. The activity is not used.
     */
    public MapStateListener(GoogleMap map, TouchableMapFragment fragment, Activity activity) {
        mMap = map;

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                mCameraMoving = true;
                unsettleMap();
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                mCameraMoving = false;
                // While a finger is still down the map settles on release instead.
                if (!mMapTouched) {
                    settleMap();
                }
            }
        });

        fragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                mMapTouched = true;
                onMapTouched();
                unsettleMap();
            }

            @Override
            public void onRelease() {
                mMapTouched = false;
                onMapReleased();
                if (!mCameraMoving) {
                    settleMap();
                }
            }
        });
    }

    private void settleMap() {
        if (!mMapSettled) {
            mMapSettled = true;
            onMapSettled();
        }
    }

    private void unsettleMap() {
        if (mMapSettled) {
            mMapSettled = false;
            onMapUnsettled();
        }
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();

    protected CameraPosition getPosition() {
        return mMap.getCameraPosition();
    }
}
