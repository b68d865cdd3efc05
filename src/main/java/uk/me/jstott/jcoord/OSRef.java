/*
 * Represents a point on the Ordnance Survey national grid as easting and northing in metres. It is
 * built either from raw metres or from a grid reference of two letters and six digits, and it can
 * format itself back into that reference form. It can also convert to latitude and longitude with
 * an inverse Transverse Mercator series on the Airy 1830 ellipsoid.
 */
package uk.me.jstott.jcoord;

public class OSRef {
	private double easting;

	private double northing;

	public OSRef(double easting, double northing) {
		this.easting = easting;
		this.northing = northing;
	}

	/**
	 * Expects at least eight characters: two grid letters, then three easting digits and three
	 * northing digits, each scaled by 100, so precision is 100 m. Shorter input throws
	 * StringIndexOutOfBoundsException and non-digit input throws NumberFormatException.
	 */
	public OSRef(String ordnanceSurveyMapRef) throws IllegalArgumentException {
		char firstGridRefCharacter = ordnanceSurveyMapRef.charAt(0);
		int secondGridRefCharacter = ordnanceSurveyMapRef.charAt(1);
		int baseEasting = Integer.parseInt(ordnanceSurveyMapRef.substring(2, 5)) * 100;
		int baseNorthing = Integer.parseInt(ordnanceSurveyMapRef.substring(5, 8)) * 100;

		// The first letter picks the 500 km square; letters other than H, N, O and T add no
		// offset.
		if (firstGridRefCharacter == 'H') {
			baseNorthing += 1000000;
		} else if (firstGridRefCharacter == 'N') {
			baseNorthing += 500000;
		} else if (firstGridRefCharacter == 'O') {
			baseNorthing += 500000;
			baseEasting += 500000;
		} else if (firstGridRefCharacter == 'T') {
			baseEasting += 500000;
		}

		// Char codes above 73 are lowered by one before 65 is subtracted, giving an index from 0
		// on a grid five columns wide whose rows count down from northing 400000.
		if (secondGridRefCharacter > 73) {
			secondGridRefCharacter--;
		}

		secondGridRefCharacter -= 65;

		// For "TQ123456": 'Q' is 81, so it becomes 80 above and then 15. Column 15 % 5 = 0 and row
		// 15 / 5 = 3 give 0 and 100000, and with T's offset the point is (512300, 145600).
		double majorEasting = secondGridRefCharacter % 5 * 100000;
		// Integer division already truncates secondGridRefCharacter / 5, so Math.floor leaves it
		// unchanged.
		double majorNorthing = (4.0 - Math.floor(secondGridRefCharacter / 5)) * 100000.0;

		easting = baseEasting + majorEasting;
		northing = baseNorthing + majorNorthing;
	}

	@Override
	public String toString() {
		return "(" + easting + ", " + northing + ")";
	}

	/**
	 * Reverses the string constructor: the 100 km square indices select both letters, and the
	 * remainder within the square is truncated (not rounded) to 100 m and zero-padded to three
	 * digits.
	 */
	public String toSixFigureString() {
		String majorGridRef;
		int majorEasting = (int) Math.floor(easting / 100000.0);
		int majorNorthing = (int) Math.floor(northing / 100000.0);
		if (majorNorthing < 5) {
			if (majorEasting < 5) {
				majorGridRef = "S";
			} else {
				majorGridRef = "T";
			}
		} else if (majorNorthing < 10) {
			if (majorEasting < 5) {
				majorGridRef = "N";
			} else {
				majorGridRef = "O";
			}
		} else {
			majorGridRef = "H";
		}
		// For (512300, 145600) the indices are 5 and 1, giving "T", then 65 + 3*5 + 0 = 80, bumped
		// to 81 ('Q'); the remainders give 123 and 456, so the result is TQ123456.
		int secondGridRef = 65 + (4 - (majorNorthing % 5)) * 5 + (majorEasting % 5);
		if (secondGridRef >= 73) {
			secondGridRef++;
		}
		majorGridRef += Character.toString ((char) secondGridRef);
		int minorEasting = (int) Math.floor ((easting - majorEasting * 100000) / 100.0);
		int minorNorthing = (int) Math.floor ((northing - majorNorthing * 100000) / 100.0);
		String returnEasting = "" + minorEasting;
		String returnNorthing = "" + minorNorthing;
		// Two separate checks pad 7 to "007" and 45 to "045".
		if (minorEasting < 100) {
			returnEasting = "0" + returnEasting;
		}
		if (minorEasting < 10) {
			returnEasting = "0" + returnEasting;
		}
		if (minorNorthing < 100) {
			returnNorthing = "0" + returnNorthing;
		}
		if (minorNorthing < 10) {
			returnNorthing = "0" + returnNorthing;
		}
		return majorGridRef + returnEasting + returnNorthing;
	}

	/** Method to convert this <code>OSRef</code> into a <code>LatLng</code>
	 *  on the Airy 1830 ellipsoid
	 */
	public LatLng toLatLng() {

		double OSGB36_lat = Math.toRadians(49); // true origin latitude
		double OSGB36_lng = Math.toRadians(-2); // true origin longitude
		RefEll airy1830 = RefEll.AIRY_1830;
		double OSGB36_a = airy1830.getMaj(); // semi-major axis in meters
		double OSGB36_b = airy1830.getMin(); // semi-minor axis in meters
		double OSGB36_E2 = airy1830.getEcc(); // E^2 (eccentricity to the power of 2)

		double e = easting;  // in meters
		double n = northing; // in meters
		double true_origin_easting = 400000.0; // easting in meters
		double true_origin_northing = -100000.0; // northing in meters
		double scale_f = 0.9996012717;  // OSGB36 grid scale factor

		// calculate M and latitude phi
		double n1 = (OSGB36_a - OSGB36_b) / (OSGB36_a + OSGB36_b);
		// m is the northing measured from the true origin, so northing 145600 gives 245600; the
		// first latitude guess adds m divided by A to the origin latitude.
		double m = n - true_origin_northing;
		double A = OSGB36_a * scale_f;
		double phi = OSGB36_lat + m / A;
		double delta_M;
		// Refines phi until the meridional arc M from the B to F series falls short of m by less
		// than 0.001 m, moving phi each pass by the remaining difference over A.
		do {
			double B = OSGB36_b * scale_f;
			double C = (1 + n1 + 1.25*n1*n1 + 1.25*n1*n1*n1) * (phi - OSGB36_lat);
			double D = (3*n1 + 3*n1*n1 + 2.625*n1*n1*n1) * Math.sin(phi - OSGB36_lat) * Math.cos(phi + OSGB36_lat);
			double E = (1.875*n1*n1 + 1.875*n1*n1*n1) * Math.sin(2*(phi - OSGB36_lat)) * Math.cos(2*(phi + OSGB36_lat));
			double F = 35.0 / 24.0 * n1*n1*n1 * Math.sin(3*(phi - OSGB36_lat)) * Math.cos(3*(phi + OSGB36_lat));
			double M = B * (C-D+E-F);
			delta_M = m - M;
			phi += delta_M/A;
		} while (delta_M >= 0.001);

		// calculate v & w
		double v = OSGB36_a * scale_f * Math.pow(1-OSGB36_E2*Util.sinSquared(phi),-0.5);
		double w = OSGB36_a * scale_f * (1-OSGB36_E2)*Math.pow((1-OSGB36_E2*Util.sinSquared(phi)),-1.5);

		// Define constants and get easting minus false_origin_easting
		double two_w_v = w * 2 * v;
		double six_v3 = 6 * v * v * v;
		double twenty_four_w_v3 = w * 24 * Math.pow(v,3);
		double seven_twenty_w_v5 = w * 720 * Math.pow(v,5);
		double eps2 = (v/w) - 1;
		// de is the easting offset from the central meridian; the latitude and longitude series
		// below are power series in de, up to the sixth and seventh power.
		double de = e - true_origin_easting;

		// Finally calculate latitude and longitude
		double intlat1970 = phi - Math.tan(phi) / two_w_v * Math.pow(de,2)
			+ (Math.tan(phi) / twenty_four_w_v3
			   * (5 + 3*Util.tanSquared(phi) + eps2 - 9*Util.tanSquared(phi)*eps2)
			   * Math.pow(de,4))
			- (Math.tan(phi) / seven_twenty_w_v5
			   * (61 + 90*Util.tanSquared(phi) + 45*Util.tanSquared(phi)*Util.tanSquared(phi)) * Math.pow(de,6));
		double intlong1970 = OSGB36_lng + Util.sec(phi) / v * de
			- (Util.sec(phi) / six_v3 * (v/w + 2*Util.tanSquared(phi)) * Math.pow(de,3))
			+ (Util.sec(phi) / (Math.pow(v,5) * 120) * (5 + 28*Util.tanSquared(phi)
														+ 24*Util.tanSquared(phi)*Util.tanSquared(phi))
			   * Math.pow(de,5))
			- (Util.sec(phi) / (Math.pow(v,7) * 5040) * (61 + 662*Util.tanSquared(phi)
														 + 1320*Util.tanSquared(phi)*Util.tanSquared(phi)
														 + 720*Util.tanSquared(phi)*Util.tanSquared(phi)*Util.tanSquared(phi))
			   * Math.pow(de,7));

		// convert from radians to degrees
		intlat1970 = Math.toDegrees(intlat1970);
		intlong1970 = Math.toDegrees(intlong1970);

		return new LatLng(intlat1970, intlong1970);
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}
}
