/*
 * Maps each dangerous permission the app can request to its android.Manifest permission string,
 * which DexterWrapper reads through getValue when it builds requests.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.Manifest;

/**
 * The most common dangerous permissions listed here.
 */
public enum DangerousPermission {

    /**
     * 'Contacts' permission
     */
    GET_ACCOUNTS(Manifest.permission.GET_ACCOUNTS),

    /**
     * 'Location' permissions
     */
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
    /**
     * DexterWrapper always requests the coarse and fine location entries together, in both the
     * location group and the all group.
     */
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),

    /**
     * 'Phone' permissions
     */
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE),

    /**
     * 'Storage' permissions
     */
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),

    /**
     * 'Phone' call permission
     */
    CALL_PHONE(Manifest.permission.CALL_PHONE);

    private String value;

    DangerousPermission(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
