// Stand-in for Play services' SMS retriever client: this host has no SMS inbox to watch, so starting succeeds
// and any SMS_RETRIEVED_ACTION broadcast comes from the host side.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
