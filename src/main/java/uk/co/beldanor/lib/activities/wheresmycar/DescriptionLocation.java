package uk.co.beldanor.lib.activities.wheresmycar;

import com.google.android.gms.maps.model.LatLng;

/**
 * One active booking on the track-my-car map: where its vehicle is and where it picks up, each
 * with the title of its marker.
 */
public class DescriptionLocation {

    public LatLng vehicleLocation;
    public String vehicleTitle;
    public LatLng pickUpLocation;
    public String pickUpTitle;
}
