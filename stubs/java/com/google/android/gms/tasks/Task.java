// Stand-in for Play services' com.google.android.gms.tasks.Task: a result or a failure that arrives
// once; every listener runs on the main thread, also when it is added after the task completed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    protected Task() {
    }

    /** Completes the task once; the waiting listeners are posted to the main thread. */
    protected final synchronized boolean finish(TResult result, Exception exception) {
        if (complete)
            return false;
        complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable r : waiting)
            onMainThread(r);
        waiting.clear();
        return true;
    }

    protected static void onMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private synchronized void whenComplete(Activity activity, Runnable r) {
        // an Activity-scoped listener is dropped once its activity is gone
        Runnable run = activity == null ? r : () -> {
            // Runs unless the activity is destroyed by the time the listener fires, unlike Play
            // services, which removes an Activity-scoped listener in onStop.
            if (!activity.isDestroyed())
                r.run();
        };
        if (complete)
            onMainThread(run);
        else
            waiting.add(run);
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized TResult getResult() {
        if (!complete)
            throw new IllegalStateException("Task is not yet complete");
        if (exception != null)
            throw new RuntimeExecutionException(exception);
        return result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(null, () -> {
            if (exception == null)
                listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(null, () -> {
            if (exception != null)
                listener.onFailure(exception);
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(null, listener);
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        whenComplete(activity, () -> listener.onComplete(this));
        return this;
    }
}
