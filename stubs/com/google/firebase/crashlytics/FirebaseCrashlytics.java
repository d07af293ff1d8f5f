// Stand-in for Firebase Crashlytics (Google's crash-report service; it needs a Firebase project
// and build id): it logs what it is given with android.util.Log, tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    public static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    public void setUserId(String id) {
        Log.i(TAG, "userId " + id);
    }
}
