/*
 * Adapts Dexter's multiple-permission results to the activity's permission callbacks: each granted
 * permission goes to showPermissionGranted, each denied one to showPermissionDenied, and a
 * rationale request to the activity's rationale dialog.
 */
package uk.co.beldanor.lib.activities.patterns;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class AppMultiplePermissionListener implements MultiplePermissionsListener {

    private final AmberActivity activity;

    public AppMultiplePermissionListener(AmberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        for (PermissionGrantedResponse response : report.getGrantedPermissionResponses()) {
            activity.showPermissionGranted(response.getPermissionName());
        }
        for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
            activity.showPermissionDenied(response.getPermissionName(), response.isPermanentlyDenied());
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Dexter waits on this token, and the activity's dialog resolves it by continuing or
        // cancelling the request.
        activity.showPermissionRationale(token);
    }
}
