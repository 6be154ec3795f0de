// Stand-in for Firebase Storage's com.google.firebase.storage.FirebaseStorage: the bucket is the
// folder that the system property firebase.storage.dir names (stubs/sample/storage when unset).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            String dir = System.getProperty("firebase.storage.dir");
            instance = new FirebaseStorage(new File(dir == null || dir.isEmpty() ? "stubs/sample/storage" : dir));
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
