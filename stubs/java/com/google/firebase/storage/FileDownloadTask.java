// Stand-in for Firebase Storage's com.google.firebase.storage.FileDownloadTask: copies a storage file
// to a local file on a background thread, reporting progress, then succeeds or fails (also when
// cancelled) on the main thread.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    FileDownloadTask(File source, File destination) {
        new Thread(() -> {
            long total = source.length();
            long done = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (canceled)
                        throw new CancellationException("The download was cancelled");
                    out.write(buffer, 0, n);
                    done += n;
                    progress(new TaskSnapshot(done, total));
                }
            } catch (IOException | CancellationException e) {
                // Fails with the raw IOException or CancellationException (a FileNotFoundException
                // for a missing source), where Firebase Storage fails with a StorageException.
                finish(null, e);
                return;
            }
            finish(new TaskSnapshot(done, total), null);
        }, "FileDownloadTask").start();
    }
}
