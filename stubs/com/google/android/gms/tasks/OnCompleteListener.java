// Stand-in for Google Play services' task completion listener (used with the Firebase Messaging stand-in).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
