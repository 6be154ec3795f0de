// Stand-in for Firebase Storage's com.google.firebase.storage.StorageTask: a cancellable Task that
// also reports its progress to listeners on the main thread.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class StorageTask<ResultT> extends Task<ResultT> {
    private final List<OnProgressListener<? super ResultT>> progressListeners = new CopyOnWriteArrayList<>();
    volatile boolean canceled;

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        super.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        super.addOnFailureListener(listener);
        return this;
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** @return false when the task has already completed */
    public boolean cancel() {
        if (isComplete())
            return false;
        // Only the flag is set: unlike Firebase, cancel here neither ends the task nor calls its
        // listeners.
        canceled = true;
        return true;
    }

    void progress(ResultT snapshot) {
        onMainThread(() -> {
            for (OnProgressListener<? super ResultT> listener : progressListeners)
                listener.onProgress(snapshot);
        });
    }
}
