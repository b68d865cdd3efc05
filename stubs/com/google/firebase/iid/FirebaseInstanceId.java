// Stand-in for Firebase's instance id: one random id per install, kept for the process and renewed by
// reset() (which FirebaseAuth.reset() calls); its token is that id.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String sId = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Host side: a new install id, as after reinstalling. */
    public static synchronized void reset() {
        sId = UUID.randomUUID().toString();
    }

    public Task<InstanceIdResult> getInstanceId() {
        synchronized (FirebaseInstanceId.class) {
            return Tasks.forResult(new InstanceIdResult(sId));
        }
    }
}
