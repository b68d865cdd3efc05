package uk.co.beldanor.lib.activities;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Turns the app's feature switches (string resources read with Boolean.valueOf) for a test, as
 * another build of the app would set them; every other string comes from the resources.
 */
@Implements(Resources.class)
public class Switches extends ShadowResources {

    private static final Map<Integer, String> sValues = new HashMap<>();

    @RealObject
    private Resources mReal;

    public static void set(int id, boolean on) {
        sValues.put(id, String.valueOf(on));
    }

    public static void clear() {
        sValues.clear();
    }

    @Implementation
    protected String getString(int id) {
        String value = sValues.get(id);
        return value != null ? value : reflector(ResourcesReflector.class, mReal).getString(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String getString(int id);
    }
}
