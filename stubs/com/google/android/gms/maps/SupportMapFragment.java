// Stand-in for Google Maps' SupportMapFragment: its view is a plain FrameLayout, and getMapAsync hands the
// GoogleMap to the callback on the main looper once that view exists; nothing is drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    private final Runnable mDeliverMap = new Runnable() {
        @Override
        public void run() {
            final View view = getView();
            // Without a view the callbacks wait; onCreateView posts this again.
            if (view == null || mPendingCallbacks.isEmpty()) {
                return;
            }
            if (mMap == null) {
                mMap = new GoogleMap(view);
            }
            mMap.mView = view;
            final List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
            mPendingCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(mMap);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment takes this view when onCreateView returns, before the posted delivery runs.
        mHandler.post(mDeliverMap);
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        mHandler.post(mDeliverMap);
    }
}
