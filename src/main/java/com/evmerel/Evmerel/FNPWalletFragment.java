/*
 * Shows a tinted waiting screen while a pass downloads in the background, then hands the file
 * either to an external viewer or to an in-app image preview. onCreateView reads the URL argument,
 * styles the screen, wires the close button and starts downloadPass. DownloadPassTask saves the
 * file into app-private storage off the main thread, and its onPostExecute picks the next step.
 * The resolveInfo field is read twice and must not change in between: downloadPass uses it to
 * choose which file to fetch, and onPostExecute uses it to choose how to open that file.
 */
package com.evmerel.Evmerel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FNPWalletFragment extends Fragment {

    /**
     * Bundle key under which callers must supply the download URL; the arguments bundle and this
     * value are used without a null check.
     */
    public static final String WalletArgumentURL = "url";

    private View rootView = null;
    private String url = null;

    /**
     * When null, the image version of the pass is downloaded and previewed in-app; otherwise the
     * original file is downloaded and opened with an external activity.
     */
    ResolveInfo resolveInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.evmerel_waiting, container, false);

        url = getArguments().getString(WalletArgumentURL);

        updateAppearance();

        rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack closes this screen but does not cancel a download already
                // started.
                getFragmentManager().popBackStack();
            }
        });

        downloadPass();

        return rootView;
    }

    private void updateAppearance() {
        FNPAppearanceController appearance = FNPAppearanceController.sharedInstance();

        ((TextView) rootView.findViewById(R.id.waitingTitle)).setText(R.string.evmerel_wallet_screen_title);

        ((TextView) rootView.findViewById(R.id.waitingMessage)).setText(R.string.evmerel_wallet_screen_message);

        ((ImageView) rootView.findViewById(R.id.waitingImage)).setImageResource(R.drawable.evmerel_icon_cloud_prize);

        // Must follow setImageResource, since the tint is applied to whatever drawable the view
        // currently holds.
        PPTintImage.tintImageView((ImageView) rootView.findViewById(R.id.waitingImage), appearance.foregroundColor);

        rootView.findViewById(R.id.waitingLayout).setBackgroundColor(appearance.backgroundColor);

        ((TextView) rootView.findViewById(R.id.waitingTitle)).setTextColor(appearance.foregroundColor);

        ((TextView) rootView.findViewById(R.id.waitingMessage)).setTextColor(appearance.foregroundColor);

        ((ProgressBar) rootView.findViewById(R.id.waitingSpinner)).getIndeterminateDrawable().setColorFilter(appearance.foregroundColor, PorterDuff.Mode.MULTIPLY);
    }


    private void downloadPass() {
        if (resolveInfo == null) {
            // No external app for the pass, so download its image version for the internal preview.
            url = url.substring(0, url.lastIndexOf(".")) + ".png";
        }

        DownloadPassTask task = new DownloadPassTask();
        // Each onCreateView call reaches this point, so recreating the view starts a new download.
        task.execute(url);
    }

    private void openPassFile(Uri uri) {
        Intent passIntent = new Intent(Intent.ACTION_VIEW);
        // The pkpass MIME type lets the system resolve an activity registered for pass files, and
        // the flag lets that activity read the URI.
        passIntent.setDataAndType(uri, "application/vnd.apple.pkpass");
        passIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(passIntent);
    }

    /**
     * Replaces this waiting screen with FNPWalletPreviewFragment and passes it the downloaded file
     * path.
     */
    private void openPassPreview(Uri uri) {
        // Set up the new fragment and pass the URL to it.
        Fragment newFragment = new FNPWalletPreviewFragment();
        Bundle args = new Bundle();
        args.putString(FNPWalletPreviewFragment.WalletPreviewArgumentImageURL, uri.toString());

        newFragment.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        // Close current fragment.
        fragmentManager.popBackStack();
        // The pop is queued before this transaction, so the waiting screen's entry is removed and
        // back from the preview skips it.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
        // The "Wallet Preview" tag and back-stack name let this entry be found or popped by name
        // later.
        transaction.replace(R.id.eventLayout, newFragment, "Wallet Preview");
        transaction.addToBackStack("Wallet Preview");
        transaction.commit();
    }

    /**
     * Takes one URL and returns the absolute local path of the saved file, or null when the URL is
     * malformed, the status is 400 or higher, or any exception is thrown.
     */
    private class DownloadPassTask extends AsyncTask<String, Void, String> {
        // Downloads pkpass file to file system, returns filepath
        protected String doInBackground(String... urls) {
            String fileURL = null;

            try {
                URL urlFile = new URL(urls[0]);
                String filename = urls[0].substring(urls[0].lastIndexOf("/") + 1);

                HttpURLConnection connection = (HttpURLConnection) urlFile.openConnection();
                // Only the connect phase is bounded, at 5 seconds; no read timeout is set.
                connection.setConnectTimeout(5000);

                connection.setUseCaches(false);

                // Any status below 400 counts as success; for 400 and above nothing is written and
                // null is returned.
                if (connection.getResponseCode() < 400) {
                    InputStream inputStream = connection.getInputStream();
                    FileOutputStream outputStream = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
                    BufferedOutputStream fileBufferedOutputStream = new BufferedOutputStream(outputStream, 1024);

                    byte data[] = new byte[1024];

                    int count;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((count = inputStream.read(data)) != -1) {
                        fileBufferedOutputStream.write(data, 0, count);
                    }

                    inputStream.close();

                    fileBufferedOutputStream.flush();
                    fileBufferedOutputStream.close();

                    connection.disconnect();

                    // Built from getFilesDir, the same directory openFileOutput wrote to, e.g. the
                    // files directory followed by /ticket.png.
                    fileURL = getActivity().getFilesDir() + "/" + filename;
                }
            } catch (MalformedURLException me) {
                Log.e("FNPWalletFragment", "Found invalid URL for file.");
            } catch (IOException ie) {
                Log.e("FNPWalletFragment", "Could not open connection to download file.");
            } catch (Exception e) {
            }

            return fileURL;
        }

        /**
         * Runs on the main thread; a null path only logs, so the waiting screen stays until the
         * user closes it.
         */
        protected void onPostExecute(String filePath){
            if (filePath == null) {
                Log.i("FNPWalletFragment", "Failed to download file.");
            } else {
                if (resolveInfo == null) {
                    openPassPreview(Uri.parse(filePath));
                } else {
                    openPassFile(Uri.parse(filePath));
                }
            }
        }
    }
}
