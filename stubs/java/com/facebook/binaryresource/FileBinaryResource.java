// Stand-in for com.facebook.binaryresource.FileBinaryResource: a cached entry held in a file.
package com.facebook.binaryresource;

import java.io.File;

public class FileBinaryResource implements BinaryResource {
    private final File file;

    private FileBinaryResource(File file) {
        this.file = file;
    }

    public static FileBinaryResource create(File file) {
        return new FileBinaryResource(file);
    }

    public File getFile() {
        return file;
    }
}
