// Stand-in for Play services' resolvable API error: starts the status's resolution intent for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(Status status) {
        super(status);
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (mStatus.getResolution() == null) {
            throw new IntentSender.SendIntentException("No resolution for status " + mStatus.getStatusCode());
        }
        activity.startIntentSenderForResult(mStatus.getResolution().getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
