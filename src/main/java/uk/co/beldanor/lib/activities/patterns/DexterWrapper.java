/*
 * Static entry points that run Dexter permission checks on the calling thread for a fixed set of
 * Manifest permissions per group. Every method first asks Dexter whether a request is already in
 * progress. If one is, it attaches the new listener to that pending request instead of starting
 * another, and its own permissions are not asked for. The single-permission path adapts Dexter's
 * listener to a DexterCallback and routes rationale prompts to the activity's dialog.
 */
package uk.co.beldanor.lib.activities.patterns;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

public class DexterWrapper {

    /**
     * Checks a single permission, or continues a pending request if one is ongoing.
     * @param activity
     *          Activity used to show the rationale dialog
     * @param permission
     *          Permission to check
     * @param callback
     *          Notified when the permission is granted or denied
     */
    public static void checkSinglePermission(final AmberActivity activity,
                                             DangerousPermission permission,
                                             final DexterCallback callback) {
        // The anonymous listener captures the activity and the callback, so both must be non-null
        // when Dexter reports back; a null callback throws as soon as the grant or denial arrives.
        PermissionListener dialogPermissionListener =
                new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        callback.onPermissionSuccess();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        callback.onPermissionDenied();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Dexter waits on this token, and the activity's dialog resolves it by
                        // continuing or cancelling the request.
                        activity.showPermissionRationale(token);
                    }
                };
        // With a request already in flight, such as after the activity was recreated, this only
        // re-attaches the listener, and the permission argument is ignored on this branch.
        if (Dexter.isRequestOngoing()) {
            Dexter.continuePendingRequestIfPossible(dialogPermissionListener);
        } else {
            // The SameThread variant delivers the listener callbacks on the thread that made this
            // call, so callers whose callbacks touch views should call from the main thread.
            Dexter.checkPermissionOnSameThread(dialogPermissionListener, permission.getValue());
        }
    }

    /**
     * Request contacts and location permissions at runtime listener.
     * @param listener
     *          Listener to be invoked.
     */
    public static void checkAllPermissions(final CompositeMultiplePermissionsListener listener) {
        // A pending request of any group absorbs this call. For example, asking for contacts while
        // a location request is open yields only the location results.
        if (Dexter.isRequestOngoing()) {
            Dexter.continuePendingRequestsIfPossible(listener);
        } else {
            // Asks for three permissions, GET_ACCOUNTS plus both location levels. Phone and
            // storage are not included.
            Dexter.checkPermissionsOnSameThread(listener,
                    DangerousPermission.GET_ACCOUNTS.getValue(),
                    DangerousPermission.ACCESS_COARSE_LOCATION.getValue(),
                    DangerousPermission.ACCESS_FINE_LOCATION.getValue());
        }
    }

    /**
     * Request phone permissions at runtime listener.
     * @param listener
     *          Listener to be invoked.
     */
    public static void checkPhonePermissions(final CompositeMultiplePermissionsListener listener) {
        if (Dexter.isRequestOngoing()) {
            Dexter.continuePendingRequestsIfPossible(listener);
        } else {
            // CALL_PHONE and READ_PHONE_STATE go out in one request, so the composite listener
            // receives both results together.
            Dexter.checkPermissionsOnSameThread(listener,
                    DangerousPermission.CALL_PHONE.getValue(), DangerousPermission.READ_PHONE_STATE.getValue());
        }
    }

    /**
     * Request location permissions at runtime listener.
     * @param listener
     *          Listener to be invoked.
     */
    public static void checkLocationPermissions(final CompositeMultiplePermissionsListener listener) {
        if (Dexter.isRequestOngoing()) {
            Dexter.continuePendingRequestsIfPossible(listener);
        } else {
            Dexter.checkPermissionsOnSameThread(listener,
                    DangerousPermission.ACCESS_COARSE_LOCATION.getValue(),
                    DangerousPermission.ACCESS_FINE_LOCATION.getValue());
        }
    }

    /**
     * Request contacts permissions at runtime listener.
     * @param listener
     *          Listener to be invoked.
     */
    public static void checkContactsPermissions(final CompositeMultiplePermissionsListener listener) {
        if (Dexter.isRequestOngoing()) {
            Dexter.continuePendingRequestsIfPossible(listener);
        } else {
            // The contacts group consists of GET_ACCOUNTS alone.
            Dexter.checkPermissionsOnSameThread(listener,
                    DangerousPermission.GET_ACCOUNTS.getValue());
        }
    }

    /**
     * Request storage permissions at runtime listener.
     * @param listener
     *          Listener to be invoked.
     */
    public static void checkStoragePermissions(final CompositeMultiplePermissionsListener listener) {
        if (Dexter.isRequestOngoing()) {
            Dexter.continuePendingRequestsIfPossible(listener);
        } else {
            // Only write access to external storage is requested, the single storage entry in
            // DangerousPermission.
            Dexter.checkPermissionsOnSameThread(listener,
                    DangerousPermission.WRITE_EXTERNAL_STORAGE.getValue());
        }
    }
}
