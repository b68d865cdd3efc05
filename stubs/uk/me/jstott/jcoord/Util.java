// Stand-in for the coordinate library's Util, which is not served: the trigonometric helpers
// OSRef.toLatLng calls.
package uk.me.jstott.jcoord;

public class Util {
	protected static double sinSquared(double x) {
		return Math.sin(x) * Math.sin(x);
	}

	protected static double tanSquared(double x) {
		return Math.tan(x) * Math.tan(x);
	}

	protected static double sec(double x) {
		return 1.0 / Math.cos(x);
	}
}
