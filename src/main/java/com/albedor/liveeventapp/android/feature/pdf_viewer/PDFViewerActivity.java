/*
 * Shows a PDF named by the "pdf-name" extra, fetched from the "pdf-url" extra. On Android M and
 * later, it first obtains read and then write storage permission, one request at a time. It then
 * either loads a stored copy that PDFFileStorageManager still considers fresh, or downloads the
 * file with PDFDownloader. On a failed download, or a stored copy that is missing or outside the
 * folder, it hands the URL to an external viewer. The listener field links the downloader's
 * background callbacks back to the UI thread.
 */
package com.albedor.liveeventapp.android.feature.pdf_viewer;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.joanzapata.pdfview.PDFView;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.ToolbarActivity;

import java.io.File;
import java.io.IOException;

public class PDFViewerActivity extends ToolbarActivity {

    private static final String LOG_TAG = PDFViewerActivity.class.getSimpleName();
    public static final String PDF_NAME = "pdf-name";
    public static final String PDF_URL = "pdf-url";

    private PDFView pdfView;
    private String filename;
    private String url;

    /**
     * Request codes are not told apart in onRequestPermissionsResult; any grant re-runs the same
     * check chain.
     */
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 3;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 4;

    /**
     * Download callbacks arrive off the UI thread, so each one posts its view work through
     * runOnUiThread.
     */
    private PDFDownloader.DownloadFinishedListener pdfDownloadListener = new PDFDownloader.DownloadFinishedListener() {

        @Override
        public void onDownloadFinished(String filePath) {
            Log.d(LOG_TAG, "Finished downloading pdf file: " + filePath);
            // Stored only now, so a failed or interrupted download is not taken for a valid file.
            new PDFFileStorageManager(PDFViewerActivity.this).storePdfFile(filename);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(filePath);
                    pdfView.fromFile(file)
                            .showMinimap(true)
                            .enableSwipe(true)
                            .load();
                    showProgressBar(false);
                }
            });
        }

        @Override
        public void onDownloadFailed(Throwable t) {
            Log.d(LOG_TAG, "Failed to download pdf file: " + t.getMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressBar(false);
                    // A failed download falls back to an external viewer for the remote URL.
                    showPdfInExternalBrowser();
                }
            });
        }
    };

    /**
     * Example chain: read not granted, so it is requested; once it is granted, the next pass
     * requests write; once write is granted, the third pass proceeds to storage.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void handleStoragePermissions() {
        if (!isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
        } else if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                && !isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            proceedWithStorageActions();
        }
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        pdfView = (PDFView) findViewById(R.id.pdfview);

        // Without extras there is neither a name nor a URL, so the activity closes.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        filename = getIntent().getExtras().getString(PDF_NAME);
        url = getIntent().getExtras().getString(PDF_URL);

        if (!TextUtils.isEmpty(filename)) {
            // Every ".pdf" in the name is removed, e.g. "guide.pdf" becomes the title "guide".
            setTitle(filename.replace(".pdf", ""));
        }

        // Below M, storage permissions are granted at install time, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            handleStoragePermissions();
        } else {
            proceedWithStorageActions();
        }
    }

    private void proceedWithStorageActions() {
        final PDFFileStorageManager pdfFileStorageManager = new PDFFileStorageManager(this);
        // A false result means a timestamp less than a minute old exists for this name.
        if (!pdfFileStorageManager.shouldDownloadPdf(filename)) {
            final String storageDir = PDFDownloader.getStorageDirectory(PDFViewerActivity.this);
            final String fullPathFilename = storageDir + "/" + PDFDownloader.PDFS_DIR + "/" + filename;
            Log.d(LOG_TAG, "Loading stored pdf file: " + fullPathFilename);
            final File file = new File(fullPathFilename);
            final File pdfsFolder = new File(storageDir + "/" + PDFDownloader.PDFS_DIR);
            // A fresh record whose file is gone or lies outside the folder falls back to the
            // external viewer instead of showing nothing.
            if (isInsideFolder(pdfsFolder, file) && file.exists()) {
                pdfView.fromFile(file)
                        .showMinimap(true)
                        .enableSwipe(true)
                        .load();
            } else {
                showPdfInExternalBrowser();
            }
        } else {
            // The progress bar is hidden again by whichever listener callback runs.
            showProgressBar(true);
            final PDFDownloader pdfDownloader = new PDFDownloader(pdfDownloadListener, this);
            pdfDownloader.storeAndDownloadFile(filename, url);
        }
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.pdf_viewer_activity);
    }

    /**
     * The URL is read again from the intent extras; if no installed app handles PDFs, a toast is
     * shown instead.
     */
    private void showPdfInExternalBrowser() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final Intent externalPdfViewerIntent = new Intent(Intent.ACTION_VIEW);
                final String pdfUrl = getIntent().getExtras().getString(PDF_URL);
                externalPdfViewerIntent.setDataAndType(Uri.parse(pdfUrl), "application/pdf");
                try {
                    startActivity(externalPdfViewerIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(PDFViewerActivity.this, "No Application available to view pdf", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Same prefix test as in PDFDownloader: the trailing separator keeps sibling folders such as
     * "pdfs2" from matching.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            final String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean isPermissionGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One permission is requested per call, so each result holds exactly one entry.
     */
    private void requestPermission (String permission, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied permission is not asked for again, which would prompt the user in a loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Re-entering the check asks for the next missing permission, or proceeds once both
            // are granted.
            handleStoragePermissions();
        }
    }
}
