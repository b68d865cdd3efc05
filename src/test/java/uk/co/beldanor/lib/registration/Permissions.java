/*
 * A test helper with two static calls that block on PermissionApi observables. A test can use them
 * to set up or check server-side permission state around the screen it drives. Both calls use the
 * taxi company id from settings as the key.
 */
package uk.co.beldanor.lib.registration;

import java.util.HashMap;
import java.util.Map;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.registration.permission.api.PermissionApi;
import uk.co.beldanor.lib.registration.permission.api.model.Permission;
import uk.co.beldanor.lib.registration.permission.api.model.PermissionType;

/**
 * Stores and reads the signed-in user's permissions on the local server through the app's own
 * PermissionApi, as the onboarding screens do.
 */
public final class Permissions {

    private Permissions() {
    }

    public static void store(PermissionType type, boolean enabled) {
        // toBlocking().first() waits for the single response, so the permission is on the server
        // before this method returns.
        api().postPermission(AmberApp.getSettings().getTaxiCompanyId(), new Permission(type, enabled))
                .toBlocking().first();
    }

    public static Map<PermissionType, Boolean> stored() {
        Map<PermissionType, Boolean> stored = new HashMap<>();
        // If the server lists a type twice, the later entry wins in the map. A type that was never
        // stored is absent, so get returns null for it.
        for (Permission permission : api().getPermission(AmberApp.getSettings().getTaxiCompanyId())
                .toBlocking().first().body().getPermissions()) {
            stored.put(permission.getPermission(), permission.getEnabled());
        }
        return stored;
    }

    private static PermissionApi api() {
        return ICabbiServiceProvider.createService(PermissionApi.class, AmberApp.getInstance(), false);
    }
}
