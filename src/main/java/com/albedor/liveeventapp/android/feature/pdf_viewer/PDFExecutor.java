/*
 * Handles the "openPDF" command by reading the "name" and "url" query parameters. The URL is
 * URL-decoded and prefixed with the configured web app base URL. The name and full URL are then
 * passed as extras to PDFViewerActivity, which is started from the stored context.
 */
package com.albedor.liveeventapp.android.feature.pdf_viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PDFExecutor implements CommandExecutor {

    public static final String NAME = "openPDF";

    private static final String LOG_TAG = PDFExecutor.class.getSimpleName();

    private Context context;

    public PDFExecutor(Context context) {
        this.context = context;
    }

    @Override
    public void executeCommand(Uri commandUri) {
        final String filename = commandUri.getQueryParameter("name");
        // If decoding throws UnsupportedEncodingException, url stays empty, so the viewer receives
        // the base URL followed by "/".
        String url = "";
        try {
            url = URLDecoder.decode(commandUri.getQueryParameter("url"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(LOG_TAG, "Failed to decode message: " + e.getMessage());
        }
        String baseUrl = LeaApp.getInstance().getConfig().getString("web_app.baseUrl");
        final Intent internalPdfViewerIntent = new Intent(context, PDFViewerActivity.class);
        internalPdfViewerIntent.putExtra(PDFViewerActivity.PDF_NAME, filename);
        internalPdfViewerIntent.putExtra(PDFViewerActivity.PDF_URL, baseUrl + "/" + url);
        context.startActivity(internalPdfViewerIntent);
    }
}
