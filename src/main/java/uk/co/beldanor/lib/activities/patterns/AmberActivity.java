/*
 * Abstract base activity that ties each screen into the shared permission flow, app-active
 * tracking and navigation drawer. onCreate calls the subclass's checkPermissions. That method can
 * pass a DangerousPermissionGroup to _checkAllPermissions, which pairs an
 * AppMultiplePermissionListener with a snackbar listener and sends both through DexterWrapper.
 * Denials reach subclasses through showPermissionDenied and then onPermissionDenied. The rationale
 * dialog resumes or cancels the pending Dexter request through its token. bootstrapDrawer wires
 * the toolbar-based drawer once a layout is in place.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public abstract class AmberActivity extends AppCompatActivity {

    /**
     * Global drawer toolbar
     */
    private Toolbar     actionBar;

    /**
     * Global drawer helper
     */
    private DrawerHelper drawerHelper;

    /**
     * These activities started and not yet stopped; the next one starts before the last one stops.
     */
    private static int startedActivities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkPermissions runs inside super.onCreate, before any subclass code that follows its
        // own super call, so a layout set after that call is not there yet; _checkAllPermissions
        // does nothing when the ViewGroup it gets is null.
        checkPermissions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the app active in shared settings for as long as one of these activities is
        // visible and opens an analytics session; onStop reverses both in the same order.
        startedActivities++;
        AmberApp.getSettings().setAppActive(true);
        Analytics.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--startedActivities == 0) {
            AmberApp.getSettings().setAppActive(false);
        }
        Analytics.onEndSession(this);
    }

    /**
     * Mandatory method, called from onCreate, in which subclasses check the permissions they need.
     */
    public abstract void checkPermissions();

    /**
     * Checks the permissions of the given group, showing a snackbar with a settings button on any denial.
     * @param activity
     *          current activity as proxy for showing others flags (dialog, snackbar, settings page etc)
     * @param view
     *          ViewGroup to show snackbar msgs
     * @param permissionGroup
     *          group of permissions to check
     */
    public void _checkAllPermissions(final AmberActivity activity, final ViewGroup view,
                                 final DangerousPermissionGroup permissionGroup) {
        // Without an activity or a view to anchor the snackbar, no request is made and no callback
        // will fire.
        if (activity == null || view == null) {
            return;
        }
        // The composite forwards every Dexter result to both listeners: the app listener, and a
        // snackbar on the given view when any permission in the group is denied, with a button
        // that opens the app's system settings page.
        AppMultiplePermissionListener appListener = new AppMultiplePermissionListener(activity);
        CompositeMultiplePermissionsListener listener = new CompositeMultiplePermissionsListener(
                appListener,
                SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(view, getString(R.string.permissions_toast_msg))
                        .withOpenSettingsButton(getString(R.string.permissions_settings))
                        .build());
        // Each group maps to a fixed permission set in DexterWrapper. ALL falls to
        // checkAllPermissions, which asks only for contacts and location. A null group throws
        // NullPointerException here, because the check above covers only activity and view.
        switch (permissionGroup) {
            case CONTACTS:
                DexterWrapper.checkContactsPermissions(listener);
                break;
            case LOCATION:
                DexterWrapper.checkLocationPermissions(listener);
                break;
            case TELEPHONE:
                DexterWrapper.checkPhonePermissions(listener);
                break;
            case STORAGE:
                DexterWrapper.checkStoragePermissions(listener);
                break;
            default:
                DexterWrapper.checkAllPermissions(listener);
                break;
        }
    }

    /**
     * Callback method on permission denied.
     * @param permission
     *          permission requested
     */
    public abstract void onPermissionDenied(String permission);


    /**
     * Callback method on permission denied.
     * @param permission
     *          permission requested
     * @param isPermanentlyDenied
     *          unused
     */
    public void showPermissionDenied(String permission, boolean isPermanentlyDenied) {
        // Only forwards to the subclass hook and drops the permanent-denial flag, so a subclass
        // cannot tell a permanent denial from a one-time one.
        onPermissionDenied(permission);
    }

    /**
     * Callback method on permission granted.
     * @param permission
     *          permission requested
     */
    public void showPermissionGranted(String permission) {

    }

    /**
     * Shows a dialog explaining why permissions are needed; OK continues the request,
     * cancel or dismissing the dialog cancels it.
     * @param token
     *      token used to continue or cancel the Dexter request.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showPermissionRationale(final PermissionToken token) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.permissions_dialog_title))
                .setMessage(getString(R.string.permissions_dialog_msg))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.cancelPermissionRequest();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.continuePermissionRequest();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Covers the dialog being closed without a button, such as by back press
                        // or an outside touch, so the Dexter request is not left waiting on the
                        // token.
                        token.cancelPermissionRequest();
                    }
                })
                .show();
    }

    /**
     * Bootstrap GUI navigation drawer support
     * @return a DrawerHelper instance
     */
    public DrawerHelper bootstrapDrawer() {
        // findViewById needs the layout already set and containing a view with id actionBar;
        // otherwise the field stays null and the drawer gets no toolbar.
        this.actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(this.actionBar);
        // The helper receives the support action bar that setSupportActionBar has just installed,
        // so these two calls must stay in this order.
        this.drawerHelper = new DrawerHelper(this, getSupportActionBar(), this.actionBar);
        this.drawerHelper.setTitle(R.string.navigation_title);
        // The same instance stays in the field, so callers configuring the returned helper change
        // the activity's drawer.
        return this.drawerHelper;
    }
}
