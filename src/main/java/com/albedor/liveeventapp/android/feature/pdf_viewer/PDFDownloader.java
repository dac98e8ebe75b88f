/*
 * Downloads a PDF from a URL into a "pdfs" folder, then reports the local path or the error to a
 * listener. The constructor picks a storage root and makes sure the folder exists.
 * storeAndDownloadFile rejects names that would resolve outside that folder and creates the empty
 * file. It then streams the HTTP response into the file on the global dispatcher. The listener is
 * shared with callers through the callback interface, and PDFS_DIR and getStorageDirectory are
 * reused by other classes to find stored files.
 */
package com.albedor.liveeventapp.android.feature.pdf_viewer;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

class PDFDownloader {

    private static final String LOG_TAG = PDFDownloader.class.getSimpleName();
    static final String PDFS_DIR = "pdfs";
    private DownloadFinishedListener listener;
    private String storageDir;

    /**
     * onDownloadFinished and download errors are reported from the dispatcher's worker thread. A
     * rejected file name is reported on the caller's thread before any work is queued.
     */
    interface DownloadFinishedListener {

        void onDownloadFinished(String filename);

        void onDownloadFailed(Throwable t);
    }

    /**
     * mkdir creates only the last folder level; if it fails, the failure is only logged and
     * construction still succeeds.
     */
    PDFDownloader(DownloadFinishedListener listener, Context context) {
        this.listener = listener;
        storageDir = getStorageDirectory(context);
        final File pdfsFolder = new File(storageDir, PDFS_DIR);
        if (!pdfsFolder.exists()) {
            final boolean hasBeenCreated = pdfsFolder.mkdir();
            if (hasBeenCreated) {
                Log.d(LOG_TAG, pdfsFolder.getAbsolutePath() + " has been successfully created");
            } else {
                Log.d(LOG_TAG, pdfsFolder.getAbsolutePath() + " has NOT been successfully created");
            }
        } else {
            Log.d(LOG_TAG, pdfsFolder.getAbsolutePath() + "exists");
        }
    }

    /**
     * Example: with a root of /sdcard, the name "../x.pdf" resolves to /sdcard/x.pdf, which lies
     * outside /sdcard/pdfs/. The call then fails at once and nothing is downloaded.
     */
    void storeAndDownloadFile(final String filename, final String url) {
        final File pdfsFolder = new File(storageDir + "/" + PDFS_DIR);
        final File fileToBeStored = new File(pdfsFolder, filename);
        if (!isInsideFolder(pdfsFolder, fileToBeStored)) {
            Log.d(LOG_TAG, "Invalid pdf file name: " + filename);
            listener.onDownloadFailed(new IOException("Invalid pdf file name: " + filename));
            return;
        }
        try {
            // createNewFile returns false when the file already exists; in both cases, and after
            // an IOException, the download still runs, and FileOutputStream overwrites any old
            // content.
            final boolean hasBeenCreated = fileToBeStored.createNewFile();
            if (hasBeenCreated) {
                Log.d(LOG_TAG, fileToBeStored.getAbsolutePath() + " has been successfully created");
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "Failed to create " + filename + ": " + e.getMessage());
        }
        downloadFile(url, fileToBeStored);
    }

    private void downloadFile(final String url, final File localFile) {
        Log.d(LOG_TAG, "downloading pdf file: " + url);
        // The Callable returns null; results reach the caller only through the listener.
        Dispatch.getGlobalDispatcher().execute(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(localFile);
                    URL fileUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int bufferLength;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, bufferLength);
                    }
                    fileOutputStream.close();
                    // Called only after the copy loop has ended and the output stream has been
                    // closed.
                    listener.onDownloadFinished(localFile.getAbsolutePath());
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Failed to download / store pdf file: " + e.getMessage());
                    e.printStackTrace();
                    listener.onDownloadFailed(e);
                }
                return null;
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test; if canonicalisation
     * fails, the file is treated as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator stops sibling folders from matching. For example,
            // /sdcard/pdfs2/a.pdf does not start with "/sdcard/pdfs/".
            final String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses the external storage root when it is mounted; otherwise the app's cache directory.
     */
    static String getStorageDirectory(Context context) {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                Environment.getExternalStorageDirectory().toString() :
                context.getCacheDir().toString();
    }

}
