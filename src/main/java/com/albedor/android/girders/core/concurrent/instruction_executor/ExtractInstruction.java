/*
 * Unpacks a zip archive in the application files directory into a destination directory there, in
 * two passes over the entries. The first pass sums the uncompressed sizes into totalSize. The
 * second pass writes each entry through copyWithProgress, so the inherited running byte count
 * yields one percentage for the whole archive. Directory entries only create folders, and file
 * entries whose canonical path falls outside the destination are refused with an IOException.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extract an archive from the application files to another directory in the application files
 * directory.
 * 
 */
public class ExtractInstruction extends AbstractProgressInstruction {

    private static final long serialVersionUID = -6791735543383842499L;

    private static final int BUFFER = 4 * 1024; // 4K

    /**
     * Reset at the start of each execute before the sizes are summed.
     */
    private transient int totalSize;

    public ExtractInstruction(String source, String destination) {
        super(source, destination);
    }

    @Override
    public boolean execute(Context context) throws IOException {
        long start = System.currentTimeMillis();

        File sourceFile = getSourceFile();
        ZipFile zipFile = new ZipFile(sourceFile);
        try {
            // Used as the output directory for the entries; getDestinationFile also creates its
            // parent directories.
            File destinationFile = getDestinationFile();

            totalSize = 0;
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                totalSize += entry.getSize();
            }

            // first pass computed the total size, second pass extracts the entries
            e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                unzipEntry(context, zipFile, entry, destinationFile);
            }
        } finally {
            // Closed in finally, so the archive is released even when an entry fails.
            zipFile.close();
        }

        long end = System.currentTimeMillis();
        long time = end - start;
        Log.v("TIME", "Extracting '" + source + "' took " + time + " ms");

        return true;

    }

    private void unzipEntry(Context context, ZipFile zipFile, ZipEntry entry, File outputDir) throws IOException {

        if (entry.isDirectory()) {
            createDir(new File(outputDir, entry.getName()));
            return;
        }

        String fileNameAndPath = entry.getName();
        // For example, an entry named "../x" resolves to a sibling of outputDir, whose canonical
        // path lacks the outputDir-plus-separator prefix, so it is rejected before any directory
        // is made.
        File outputFile = new File(outputDir, fileNameAndPath);
        // refuse entries that would be written outside of the output directory
        if (!outputFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Entry outside of target dir: " + fileNameAndPath);
        }
        // Creates the parent folders of entries whose directory entry comes later in the archive
        // or is absent.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        InputStream zipInputStream = zipFile.getInputStream(entry);
        OutputStream fileOutputStream = new FileOutputStream(outputFile);
        // copyWithProgress closes both streams, so no stream is left open after an entry.
        copyWithProgress(context, zipInputStream, fileOutputStream, BUFFER, totalSize);
    }

    /**
     * Failure throws an unchecked exception rather than returning false, so it leaves execute as a
     * RuntimeException.
     */
    private void createDir(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
