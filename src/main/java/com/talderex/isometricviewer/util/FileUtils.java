/*
 * Deletes directory trees and moves whole folders into and out of zip archives. Extraction first
 * wipes the destination, then writes each entry under it and skips any entry whose canonical path
 * leaves the destination. Zipping walks a folder through addToZip and addFileToZip, which call
 * each other, and builds entry names from the folder names on the way down.
 */
package com.talderex.isometricviewer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Children are deleted before their parent because File.delete cannot remove a non-empty
     * directory; failures are not reported, and a null listing goes straight to deleting the
     * directory itself.
     */
    public static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * Closing the ZipInputStream also closes the caller's stream.
     */
    public static void unzip(InputStream in, String destination) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            extractEntries(zin, destination);
        }
    }

    public static void unzip(String source, String destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             ZipInputStream zin = new ZipInputStream(in)) {
            extractEntries(zin, destination);
        }
    }

    /**
     * A directory recurses back into addToZip; a file becomes one entry named path + "/" + file
     * name, copied in 4096-byte chunks.
     */
    private static void addFileToZip(String path, String srcFile, ZipOutputStream zip) throws Exception {
        File file = new File(srcFile);
        if (file.isDirectory()) {
            addToZip(path, srcFile, zip);
        } else {
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            try (FileInputStream in = new FileInputStream(srcFile)) {
                zip.putNextEntry(new ZipEntry(path + "/" + file.getName()));
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * For a source folder holding a.txt and sub/b.txt, the entries are "/a.txt" and "/sub/b.txt":
     * the root call passes "/", whose children get an empty path, and nested folders append their
     * names. Only files produce entries, so empty folders are not stored. The source is deleted
     * only after the archive is closed.
     */
    public static void zip(String source, String dest, boolean deleteSource) throws Exception {
        try (FileOutputStream out = new FileOutputStream(dest);
             ZipOutputStream zip = new ZipOutputStream(out)) {
            addToZip("/", source, zip);
            zip.flush();
        }
        if (deleteSource) {
            FileUtils.deleteRecursively(new File(source));
        }
    }

    /**
     * Extracts contents from {@link ZipInputStream} to the specified destination
     *
     * @param zin         {@link ZipInputStream} used for extraction
     * @param destination folder to which zip contents will be extracted
     * @throws IOException when file cannot be created or read
     */
    private static void extractEntries(ZipInputStream zin, String destination) throws IOException {
        File destDir = new File(destination);
        //clear dir before extraction
        if (destDir.exists()) {
            deleteRecursively(destDir);
        }
        destDir.mkdir();
        // The trailing separator makes the prefix test exact; without it, an entry resolving into
        // a sibling folder such as out2 would match destination out.
        String destPath = destDir.getCanonicalPath() + File.separator;
        //store data from zip entries
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            String entryName = entry.getName();
            File entryFile = new File(destination, entryName);
            //skip entries that would land outside the destination folder
            if (!entryFile.getCanonicalPath().startsWith(destPath)) {
                continue;
            }
            // Names ending in / are directory entries and carry no data.
            if (entryName.endsWith("/")) {
                entryFile.mkdirs();
                continue;
            }
            File parentFile = entryFile.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(entryFile)) {
                byte[] data = new byte[BUFFER_SIZE];
                int bytesRead;
                // Reading stops at -1, the end of the current entry, not of the archive.
                while ((bytesRead = zin.read(data, 0, BUFFER_SIZE)) != -1) {
                    fileOutputStream.write(data, 0, bytesRead);
                }
            }
            zin.closeEntry();
        }
    }

    private static void addToZip(String path, String srcFile, ZipOutputStream zip) throws Exception {
        File folder = new File(srcFile);
        if (folder.isDirectory()) {
            String[] files = folder.list();
            if (files != null) {
                for (String file : files) {
                    if (!path.equals("/")) {
                        addFileToZip(path + "/" + folder.getName(), srcFile + "/" + file, zip);
                    } else {
                        addFileToZip("", srcFile + "/" + file, zip);
                    }
                }
            }
        } else {
            addFileToZip(path, srcFile, zip);
        }
    }
}
