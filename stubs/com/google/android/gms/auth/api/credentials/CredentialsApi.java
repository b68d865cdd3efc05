// Stand-in for Play services' credentials API: the phone-number hint picker is a PendingIntent to an activity
// that this host lacks, so starting it only records the request (the host side answers with a Credential extra).
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class CredentialsApi {

    private static final String ACTION_HINT_PICKER = "com.google.android.gms.auth.api.credentials.HINT_PICKER";

    public CredentialsApi() {
    }

    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        final Context context = client.getContext();
        final Intent intent = new Intent(ACTION_HINT_PICKER)
                .setPackage(context.getPackageName())
                .putExtra("phoneNumberIdentifierSupported", request.phoneNumberIdentifierSupported)
                .putExtra("showCancelButton", request.hintPickerConfig != null && request.hintPickerConfig.showCancelButton);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
