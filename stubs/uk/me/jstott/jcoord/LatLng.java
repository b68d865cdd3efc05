// Stand-in for the coordinate library's LatLng, which is not served: a latitude and longitude
// pair in degrees, as OSRef.toLatLng builds it and HomeActivity and TrackMyCarActivity read it.
package uk.me.jstott.jcoord;

public class LatLng {
	private final double lat;

	private final double lng;

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
