/*
 * Packs a folder's files into a zip beside it, and extracts an archive into the folder that holds
 * it. zip writes only regular top-level files, one entry per file name, through an 8 KB buffer.
 * unzip rejects any entry whose canonical target leaves the destination folder and creates parent
 * folders as needed. Both report failure by printing the stack trace and returning null or false.
 */
package com.lormetix.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Packs the files of a folder (flat) into "<folder>.zip" beside it. Null on failure.
     */
    public static File zip(File dir) {
        if (dir == null || !dir.isDirectory()) return null;
        // The zip goes in the parent folder, so it is not among the files being packed. An
        // existing file of that name is overwritten.
        File zipFile = new File(dir.getParentFile(), dir.getName() + ".zip");
        // listFiles gives null when the folder cannot be read.
        File[] files = dir.listFiles();
        if (files == null) return null;
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                byte[] buffer = new byte[8192];
                for (File file : files) {
                    // Subfolders are skipped, so nested content is not packed.
                    if (!file.isFile()) continue;
                    out.putNextEntry(new ZipEntry(file.getName()));
                    InputStream in = new BufferedInputStream(new FileInputStream(file));
                    try {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        in.close();
                    }
                    // Each entry is closed before the next one begins.
                    out.closeEntry();
                }
            } finally {
                // Closing in finally writes the zip's central directory and releases the file,
                // even after an error.
                out.close();
            }
            // An empty folder still gives an archive with no entries.
            return zipFile;
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written archive is removed before null is returned.
            FileUtils.deleteFile(zipFile);
            return null;
        }
    }

    /**
     * Unpacks dirPath/zipName into dirPath. False when the archive is missing or broken.
     */
    public static boolean unzip(String dirPath, String zipName) {
        File dir = new File(dirPath);
        File zipFile = new File(dir, zipName);
        if (!zipFile.isFile()) return false;
        try {
            // The trailing separator makes the prefix test exact, so a folder /a/b does not accept
            // /a/bc/x.
            String root = dir.getCanonicalPath() + File.separator;
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                boolean any = false;
                while ((entry = in.getNextEntry()) != null) {
                    File target = new File(dir, entry.getName());
                    // Entries must stay inside the folder.
                    if (!target.getCanonicalPath().startsWith(root)) {
                        // An entry such as "../x" resolves outside root and aborts the whole
                        // extraction with false. Entries already written stay.
                        throw new IOException("Bad zip entry: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        //noinspection ResultOfMethodCallIgnored
                        target.mkdirs();
                    } else {
                        File parent = target.getParentFile();
                        if (parent != null && !parent.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            parent.mkdirs();
                        }
                        OutputStream out = new FileOutputStream(target);
                        try {
                            int read;
                            // read returns -1 at the end of the current entry, not at the end of
                            // the archive.
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            out.close();
                        }
                    }
                    any = true;
                    in.closeEntry();
                }
                // An archive without entries counts as a failure.
                return any;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
