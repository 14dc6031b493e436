// Stand-in for Google Play services' Task (the Firebase Messaging client's result type).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A finished task: a result, or the exception that made it fail. Listeners are called on the main thread. */
public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
