// Stand-in for Firebase Storage's com.google.firebase.storage.StorageReference: a file or folder
// under the storage stand-in's folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    /** @param pathString a name, or names joined by slashes */
    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    /** succeeds with the file's file:// URI when the file exists, else fails */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        // A missing file fails with a FileNotFoundException, where Firebase Storage fails with a
        // StorageException for an object that does not exist.
        if (file.isFile())
            source.setResult(Uri.fromFile(file));
        else
            source.setException(new FileNotFoundException("Object does not exist at location " + file));
        return source.getTask();
    }

    /** copies the file to destinationFile in the background */
    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(file, destinationFile);
    }
}
