// Stand-in for the push instance id: fails (no push service) unless a test has set a token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static volatile String token;
    private final String id = UUID.randomUUID().toString();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    /** The host's part: a token makes getInstanceId() succeed; null makes it fail again. */
    public static void setToken(String newToken) { token = newToken; }

    public Task<InstanceIdResult> getInstanceId() {
        final String t = token;
        // With no token set, this stub fails at once, whereas the real class fetches a token from
        // the push service.
        if (t == null) return Tasks.forException(new IllegalStateException("No push service is available on this device"));
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() { return id; }

            @Override
            public String getToken() { return t; }
        });
    }
}
