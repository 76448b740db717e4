// Stand-in (stubs/): Google Play services Task, here always already complete (see FirebaseMessaging).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final boolean successful;

    private Task(T result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public static <T> Task<T> completed(T result) {
        return new Task<>(result, true);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
