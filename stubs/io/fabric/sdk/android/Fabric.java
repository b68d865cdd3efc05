// Stand-in for the Fabric crash-report and analytics service: records the kits it is started
// with, so that a kit can be looked up again (Answers.getInstance).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final String TAG = "Fabric";

    private static final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Fabric.kits.put(kit.getClass(), kit);
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }

    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        return kitClass.cast(kits.get(kitClass));
    }
}
