/*
 * Displays a downloaded image from a local file path and lets the user copy it into a Wallet
 * folder under the shared Pictures directory. onCreateView decodes the path from its argument into
 * the image view and wires the close and save buttons. The save button either calls saveImage
 * directly or first requests external-storage write permission, and a grant leads back to
 * saveImage through onRequestPermissionsResult. After a successful copy the file goes to the media
 * scanner, whose callback confirms the save on the UI thread and then closes the screen.
 */
package com.evmerel.Evmerel;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FNPWalletPreviewFragment extends Fragment {

    /**
     * Bundle key for the local file path; FNPWalletFragment fills it with the downloaded file's
     * path string.
     */
    public static final String WalletPreviewArgumentImageURL = "url";

    private View rootView = null;

    private String url = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.evmerel_wallet_preview, container, false);

        url = getArguments().getString(WalletPreviewArgumentImageURL);

        FNPAppearanceController appearance = FNPAppearanceController.sharedInstance();

        rootView.findViewById(R.id.walletPreviewLayout).setBackgroundColor(appearance.backgroundColor);

        ((Button) rootView.findViewById(R.id.walletPreviewSaveButton)).setTextColor(appearance.foregroundColor);

        PPTintImage.tintViewBackground(rootView.findViewById(R.id.walletPreviewSaveButton), appearance.buttonColor);

        ImageView walletPreviewImageView = (ImageView) rootView.findViewById(R.id.walletPreviewImageView);

        // decodeFile returns null when the file is missing or is not a decodable image; the view
        // then just shows the background color.
        Bitmap bitmap = BitmapFactory.decodeFile(url);

        if (bitmap != null) {
            walletPreviewImageView.setImageBitmap(bitmap);
        } else {
            walletPreviewImageView.setBackgroundColor(appearance.backgroundColor);
        }

        rootView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        rootView.findViewById(R.id.walletPreviewSaveButton).setEnabled(true);
        rootView.findViewById(R.id.walletPreviewSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permission checks apply only above API 22; on older versions the copy
                // starts at once. When a request is made, the copy waits for
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                } else {
                    saveImage(false);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because a single permission was requested, and the
        // request code is not compared; a denial does nothing and leaves the save button enabled
        // for another try.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveImage(true);
        }
    }

    /**
     * showAlert picks the confirmation style: true shows an OK dialog that closes the screen,
     * while false relabels and disables the save button and closes the screen 2 seconds later. The
     * copy runs on the calling thread, which is the main thread for both callers.
     */
    void saveImage(final Boolean showAlert) {
        String imageSavedFullPath = null;

        try {
            // Example: a path ending in /files/ticket.png is copied to Pictures/Wallet/ticket.png,
            // replacing any file of that name.
            String filename = url.substring(url.lastIndexOf("/") + 1);
            File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallet");
            // The mkdirs result is ignored; if the folder cannot be created, the FileOutputStream
            // constructor throws and the saved path stays null.
            storageDir.mkdirs();
            File mediaFile = new File(storageDir, filename);
            FileOutputStream fos;
            fos = new FileOutputStream(mediaFile);
            FileInputStream fis;
            fis = new FileInputStream(url);
            byte[] buffer = new byte[1024];
            int rc;

            while ((rc = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, rc);
            }
            fis.close();
            fos.close();

            // Set only after both streams close without an exception, so a non-null value means
            // the whole file was copied.
            imageSavedFullPath = mediaFile.getPath();

        } catch (Exception e){
        }

        // When the copy failed, nothing is shown and the screen stays open.
        if (imageSavedFullPath != null) {

            // Scanning makes the new file visible to gallery apps; the null MIME array lets the
            // scanner infer the type from the file extension.
            MediaScannerConnection.scanFile(getActivity(), new String[]{imageSavedFullPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // The scan callback is not guaranteed to arrive on the main thread, so all UI
                    // work is posted to the activity's UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (showAlert) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Saved!")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                getFragmentManager().popBackStack();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            } else {

                                ((Button) rootView.findViewById(R.id.walletPreviewSaveButton)).setText(R.string.evmerel_wallet_preview_completed_button);
                                ((Button) rootView.findViewById(R.id.walletPreviewSaveButton)).setEnabled(false);

                                // Created inside the UI-thread runnable, so the handler binds to
                                // the main looper and the delayed pop runs there.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        getFragmentManager().popBackStack();
                                    }
                                }, 2000);
                            }
                        }
                    });
                }
            });
        }
    }

}
