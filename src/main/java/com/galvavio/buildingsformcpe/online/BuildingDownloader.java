/*
 * Downloads a building's block data from Firebase Storage into the app cache, shows its progress
 * in a dialog fragment and counts the download in the Realtime Database. downloadBuilding opens
 * the dialog and probes the zipped copy's download URL. It then has downloadFile fetch either the
 * zipped copy, to be unpacked, or the plain copy from arrays, to be zipped afterwards, so on
 * success the callback gets both a directory and a zip. The dialog helpers reach the fragment
 * through its shared tag. fetchDownloadUrl separately resolves image URLs from the images folder.
 */
package com.galvavio.buildingsformcpe.online;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talderex.isometricviewer.util.FileUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.galvavio.buildingsformcpe.AppSingleton;

import java.io.File;
import java.io.IOException;

public class BuildingDownloader {

    /**
     * volatile, so a thread that sees a non-null instance in the unlocked check also sees the
     * fields the constructor set.
     */
    private volatile static BuildingDownloader instance;

    /**
     * Each one points at a top-level folder of the default bucket: images serves fetchDownloadUrl,
     * and the other two hold the zipped and plain forms of block data.
     */
    private StorageReference imagesRef;
    private StorageReference zippedArraysRef;
    private StorageReference arraysRef;

    public BuildingDownloader() {
        StorageReference storageRef = FirebaseStorage.getInstance()
                .getReference();

        imagesRef = storageRef.child("images");
        zippedArraysRef = storageRef.child("zippedArrays");
        arraysRef = storageRef.child("arrays");
    }

    public static BuildingDownloader getInstance() {
        // styled like a singleton
        if (instance == null) {
            synchronized (BuildingDownloader.class) {
                // Checked again under the lock, since two threads can both pass the first null
                // check and only the first one into the block should create the instance.
                if (instance == null) {
                    instance = new BuildingDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Fetches storageRef/fileLabel and, on success, leaves the building as the directory
     * tempReading and as tempReading.zip before calling downloadCallback. With needsExtraction the
     * fetched file is the zip and is unpacked. Without it the file lands at tempReading/fileLabel
     * and is then zipped. A null databaseRef means no download is counted.
     */
    private void downloadFile(Activity activity, StorageReference storageRef, String fileLabel,
                              DatabaseReference databaseRef,
                              boolean needsExtraction,
                              DownloadCallback downloadCallback) {

        // Both names are fixed, so each download replaces the temp files of the one before it.
        final File zipFile = new File(activity.getCacheDir(), "tempReading.zip");
        final File unzippedFile = new File(activity.getCacheDir(), "tempReading");

        File newFile;
        // Only the download target is cleared: the old zip when a zip is fetched, or else the
        // whole directory, recreated empty so the raw file can go inside it.
        if (needsExtraction) {
            newFile = zipFile;
            FileUtils.deleteRecursively(newFile);
        } else {
            newFile = unzippedFile;
            FileUtils.deleteRecursively(newFile);
            unzippedFile.mkdir();
            newFile = new File(newFile, fileLabel);
        }

        // Each listener call returns the same download task, and that task is what the dialog
        // receives through setDialogTask.
        setDialogTask(activity, storageRef.child(fileLabel).getFile(newFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        AppSingleton.logEvent("finishDownloadingBuilding");
                        if (needsExtraction) {
                            try {
                                FileUtils.unzip(zipFile.getAbsolutePath(),
                                        unzippedFile.getAbsolutePath());
                            } catch (IOException e) {
                                // Not counted and not handed on, as for a failed download.
                                AppSingleton.logEvent("errorUnzipping");
                                dismissDialog(activity);
                                return;
                            }
                        } else {
                            // zipFile is handed on for the offline copy, so it must hold this
                            // building too.
                            try {
                                FileUtils.zip(unzippedFile.getAbsolutePath(), zipFile.getAbsolutePath(), false);
                            } catch (Exception e) {
                                AppSingleton.logEvent("errorZipping");
                            }
                        }
                        // A zip error above is only logged, so the counter and the callback still
                        // run in that case.
                        dismissDialog(activity);
                        if (databaseRef != null) {
                            incrementDownloadCount(databaseRef);
                        }
                        downloadCallback.onDownloaded(unzippedFile, fileLabel, zipFile);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // On this path only the dialog closes and the error is logged;
                        // downloadCallback is never called.
                        dismissDialog(activity);
                        AppSingleton.logEvent("errorDownloadingBuilding " + exception.getMessage());
                    }
        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                long byteTransferred = taskSnapshot.getBytesTransferred();
                long totalByte = taskSnapshot.getTotalByteCount();
                // Percent done, e.g. 512 of 2048 bytes gives 25; 0 while the total is not known.
                int progress = totalByte > 0 ? (int) (byteTransferred * 100 / totalByte) : 0;
                setDialogProgress(activity, progress);
            }
        }));
    }

    /**
     * Adds one to the integer at databaseRef inside a transaction, so two clients downloading at
     * once don't overwrite each other's increment, e.g. 41 becomes 42. The database may run
     * doTransaction more than once with newer data, which is why it computes only from
     * mutableData. With no integer at the node, getValue gives null and the data is committed
     * unchanged, so a missing counter is not created.
     */
    private void incrementDownloadCount(DatabaseReference databaseRef) {
        databaseRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer count = mutableData.getValue(Integer.class);

                if (count == null) {
                    return Transaction.success(mutableData);
                }

                count = count + 1;

                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {

            }
        });
    }

    /**
     * Like the two helpers below, it looks up the fragment that showDownloadDialog added under its
     * tag and does nothing if none or another type is found. dismissAllowingStateLoss lets it
     * close even after the activity saved its state.
     */
    public void dismissDialog(Activity activity) {
        Fragment prev = activity.getFragmentManager().findFragmentByTag("downloadingDialog");
        if (prev instanceof DownloadingDialogFragment) {
            DownloadingDialogFragment dialog = (DownloadingDialogFragment) prev;
            dialog.dismissAllowingStateLoss();
        }
    }

    public void setDialogProgress(Activity activity, int progress) {
        Fragment prev = activity.getFragmentManager().findFragmentByTag("downloadingDialog");
        if (prev instanceof DownloadingDialogFragment) {
            DownloadingDialogFragment dialog = (DownloadingDialogFragment) prev;
            dialog.setDownloadProgress(progress);
        }
    }

    public void setDialogTask(Activity activity, StorageTask downloadTask) {
        // Skipped once the activity is destroyed or finishing, as showDownloadDialog also does.
        if (activity.isDestroyed()|| activity.isFinishing()) {
            return;
        }
        Fragment prev = activity.getFragmentManager().findFragmentByTag("downloadingDialog");
        if (prev instanceof DownloadingDialogFragment) {
            DownloadingDialogFragment dialog = (DownloadingDialogFragment) prev;
            dialog.setDownloadTask(downloadTask);
        }
    }

    /**
     * Opens the dialog first so the later helpers can find it by tag. getDownloadUrl on the zipped
     * copy serves as an existence check: if it succeeds, the zip is fetched and extracted. On any
     * failure, the same name is fetched from arrays and zipped locally. Either way the count goes
     * to buildings/category/key/downloads.
     */
    public void downloadBuilding(Activity activity, BuildingOnline building,
                                 DownloadCallback downloadCallback) {
        showDownloadDialog(activity);

        final StorageReference zipFileRef = zippedArraysRef.child(building.getFileBlocksUrl());
        final DatabaseReference databaseBuildingRef = FirebaseDatabase.getInstance().getReference()
                .child("buildings")
                .child(building.getCategory())
                .child(building.getKey())
                .child("downloads")
                .getRef();

        zipFileRef.getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        downloadFile(activity, zippedArraysRef, building.getFileBlocksUrl(),
                                databaseBuildingRef, true, downloadCallback);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        downloadFile(activity, arraysRef, building.getFileBlocksUrl(),
                                databaseBuildingRef, false, downloadCallback);
                    }
        });
    }

    /**
     * Resolves images/child to a download URL for uriCallback. The listener is bound to activity,
     * so it is dropped once that activity stops. A failed lookup makes getResult throw
     * RuntimeExecutionException, which is only logged, and the callback is not called.
     */
    public void fetchDownloadUrl(Activity activity, String child, UriCallback uriCallback) {
        final StorageReference storageRef = imagesRef.child(child);
        storageRef.getDownloadUrl().addOnCompleteListener(activity, new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                try {
                    uriCallback.onUriReceived(task.getResult());
                } catch (RuntimeExecutionException e) {
                    Log.d("tester", " no more: " + child);
                }
            }
        });
    }

    public void showDownloadDialog(Activity activity) {
        if (activity.isDestroyed()|| activity.isFinishing()) {
            return;
        }
        // commitAllowingStateLoss lets the dialog be added after the activity has saved its state,
        // where commit would throw.
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment fragment = new DownloadingDialogFragment();
        // The tag is how dismissDialog, setDialogProgress and setDialogTask find this dialog.
        ft.add(fragment, "downloadingDialog").commitAllowingStateLoss();
    }

    public interface UriCallback {
        void onUriReceived(Uri uri);
    }

    /**
     * onDownloaded receives the tempReading directory that holds the building, the storage name it
     * was fetched under and the tempReading.zip copy.
     */
    public interface DownloadCallback {
        void onDownloaded(File extractedFile, String fileLabel, File zipFile);
    }
}
