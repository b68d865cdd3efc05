/*
 * A SupportMapFragment whose map view sits inside a TouchableWrapper, so that the start and end of
 * each touch on the map can be heard through setTouchListener.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class TouchableMapFragment extends SupportMapFragment {

    /**
     * Null until the fragment's view is created.
     */
    private TouchableWrapper mTouchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        mTouchView = new TouchableWrapper(inflater.getContext());
        mTouchView.addView(mapView);
        return mTouchView;
    }

    /**
     * Needs the fragment's view, so call it once the map is ready.
     */
    public void setTouchListener(TouchableWrapper.OnTouchListener touchListener) {
        mTouchView.setTouchListener(touchListener);
    }
}
