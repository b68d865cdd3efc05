/*
 * Result callback for one permission, called by DexterWrapper.checkSinglePermission when Dexter
 * reports a grant or a denial.
 */
package uk.co.beldanor.lib.activities.patterns;

public abstract interface DexterCallback {

    /**
     * Callback for permission success event.
     */
    public abstract void onPermissionSuccess();

    /**
     * Callback for permission denied event.
     */
    public abstract void onPermissionDenied();
}
