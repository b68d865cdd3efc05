// Stand-in for the coordinate library's RefEll, which is not served: a reference ellipsoid as
// OSRef.toLatLng reads it (semi-major and semi-minor axes in metres, eccentricity squared).
package uk.me.jstott.jcoord;

public class RefEll {
	/** Airy 1830, the ellipsoid of the Ordnance Survey National Grid. */
	public static final RefEll AIRY_1830 = new RefEll(6377563.396, 6356256.909);

	private final double maj;

	private final double min;

	private final double ecc;

	public RefEll(double maj, double min) {
		this.maj = maj;
		this.min = min;
		// e^2 = (a^2 - b^2) / a^2
		this.ecc = ((maj * maj) - (min * min)) / (maj * maj);
	}

	public double getMaj() {
		return maj;
	}

	public double getMin() {
		return min;
	}

	/** Eccentricity squared, the E^2 that OSRef.toLatLng uses. */
	public double getEcc() {
		return ecc;
	}
}
