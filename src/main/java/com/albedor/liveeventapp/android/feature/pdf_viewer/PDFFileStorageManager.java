/*
 * Tracks when each PDF was stored, using timestamps in a private SharedPreferences file keyed by
 * "pdf_" plus the file name. shouldDownloadPdf treats a missing or older-than-timeout entry as a
 * reason to download. For an expired entry, it first deletes the local file. Callers record a new
 * timestamp with storePdfFile once a download completes.
 */
package com.albedor.liveeventapp.android.feature.pdf_viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

class PDFFileStorageManager {

    private static final String LOG_TAG = PDFFileStorageManager.class.getSimpleName();
    private static final String PDF_PREFIX = "pdf_";
    private static final String PREFS_PDFS = "prefs-pdfs";
    /**
     * 10000 * 6 = 60000 ms, so a stored file is reused for one minute.
     */
    private static final long TIMEOUT = 10000 * 6; //PDF files will be downloaded again, if this value is exceeded, in milliseconds

    private SharedPreferences sharedPreferences;

    PDFFileStorageManager(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFS_PDFS, Context.MODE_PRIVATE);
    }

    boolean shouldDownloadPdf(String filename) {
        final String pdfFile = PDF_PREFIX + filename;
        // -1 marks a file that was never stored or whose copy has been deleted.
        final long timeCreated = sharedPreferences.getLong(pdfFile, -1);
        if (timeCreated == -1) {
            Log.d(LOG_TAG, filename + " does not exist. Should download.");
            return true;
        } else {
            long now = System.currentTimeMillis();
            // Example: stored at 1,000,000 and checked at 1,070,000, the age is 70,000 ms, which
            // is above 60,000, so the file counts as expired.
            if (now - timeCreated > TIMEOUT) {
                Log.d(LOG_TAG, filename + " has expired. Should download.");
                // Deletion happens here, as a side effect of the check, before the caller
                // downloads again.
                deleteFileFromLocalStorage(filename);
                return true;
            } else {
                Log.d(LOG_TAG, filename + " is OK. Should load it from local storage.");
                return false;
            }
        }
    }

    /**
     * Records the current time, which starts the one-minute reuse window for this name.
     */
    void storePdfFile(String filename) {
        final String pdfFile = PDF_PREFIX + filename;
        sharedPreferences.edit().putLong(pdfFile, System.currentTimeMillis()).apply();
    }

    private void deleteFileFromLocalStorage(String filename) {
        final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
        // This path is always built under the external storage root, whatever getStorageDirectory
        // chose.
        final String fullPathFilename = externalStorageDir + "/" + PDFDownloader.PDFS_DIR + "/" + filename;
        final File fileToBeDeleted = new File(fullPathFilename);
        final File pdfsFolder = new File(externalStorageDir + "/" + PDFDownloader.PDFS_DIR);
        // The && short-circuits, so delete runs only for paths inside the pdfs folder.
        final boolean isDeleted = isInsideFolder(pdfsFolder, fileToBeDeleted) && fileToBeDeleted.delete();
        if (isDeleted) {
            Log.d(LOG_TAG, filename + " is successfully deleted");
            String pdfFile = PDF_PREFIX + filename;
            // The entry is reset only after a successful delete. Otherwise the old timestamp
            // stays, and each later check finds the file expired and tries the delete again.
            sharedPreferences.edit().putLong(pdfFile, -1).apply();
        } else {
            Log.d(LOG_TAG, filename + " is NOT (successfully) deleted");
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            final String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }
}
