package uk.me.jstott.jcoord;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OSRefTest {

    /** The Ordnance Survey's worked example of grid to latitude/longitude on Airy 1830. */
    @Test
    public void gridReferenceConvertsToLatitudeAndLongitude() {
        LatLng latLng = new OSRef(651409.903, 313177.270).toLatLng();
        assertEquals(52.657570, latLng.getLat(), 1e-5);
        assertEquals(1.717922, latLng.getLng(), 1e-5);
    }
}
