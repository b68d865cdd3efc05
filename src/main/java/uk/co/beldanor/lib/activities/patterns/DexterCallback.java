/*
 * Result callback for one permission, called by DexterWrapper.checkSinglePermission when Dexter
 * reports a grant or a denial.
 */
package uk.co.beldanor.lib.activities.patterns;

public interface DexterCallback {

    /**
     * Callback for permission success event.
     */
    void onPermissionSuccess();

    /**
     * Callback for permission denied event.
     */
    void onPermissionDenied();
}
