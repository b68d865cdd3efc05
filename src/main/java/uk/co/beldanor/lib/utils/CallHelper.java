/*
 * Places phone calls to the support or driver number from string resources, using the
 * AmberActivity given at construction. Each call first fires ACTION_CALL directly. If that throws
 * SecurityException, it shows a toast and requests CALL_PHONE through DexterWrapper, then retries
 * the call when the permission is granted and shows the toast again when it is denied.
 */
package uk.co.beldanor.lib.utils;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.widget.Toast;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermission;
import uk.co.beldanor.lib.activities.patterns.DexterCallback;
import uk.co.beldanor.lib.activities.patterns.DexterWrapper;

public class CallHelper {
    private final AmberActivity activity;

    public CallHelper(AmberActivity activity) {
        this.activity = activity;
    }

    public void callSupport() {
        call(R.string.support_num);
    }

    public void callDriver() {
        // The analytics event is logged after the call attempt, including when that attempt fell
        // back to the permission request.
        call(R.string.driver_num);

        Analytics.logEvent(Analytics.CALL_DRIVER_TAPPED);
    }

    /**
     * phoneNumber is final because the anonymous callback captures it for the retry after the
     * permission is granted.
     */
    private void call(final String phoneNumber) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            activity.startActivity(callIntent);
        } catch (SecurityException se) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.telephone_permission_needed), Toast.LENGTH_LONG).show();

            DexterWrapper.checkSinglePermission(activity, DangerousPermission.CALL_PHONE, new DexterCallback() {
                @Override
                public void onPermissionSuccess() {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                    activity.startActivity(callIntent);
                }

                @Override
                public void onPermissionDenied() {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.telephone_permission_needed), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Resolves the resource to text and delegates to the string overload.
     */
    private void call(@StringRes int resId) {
        call(activity.getString(resId));
    }

}
