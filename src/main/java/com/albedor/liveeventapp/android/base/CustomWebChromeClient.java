/*
 * Handles a web page's request to pick a file by showing a dialog that offers the gallery or the
 * camera, then starting the matching activity for a result. The pending page callback is kept,
 * either the newer Uri[] form or the older single-Uri form, and getters expose it and the camera's
 * temp Uri to other code. answerWithNoFile resolves both with null when the user cancels or camera
 * permission is refused. On Android M and later, the dialog waits for a camera permission check
 * through HomeActivity, whose listener opens the dialog or answers with no file.
 */
package com.albedor.liveeventapp.android.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.permissions.PermissionHandlingActivity;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

import java.io.File;

public class CustomWebChromeClient extends WebChromeClient {

    /**
     * Passed to startActivityForResult so that a result can be told apart as a camera capture
     * (111) or a gallery pick (112).
     */
    public static final int IMAGE_CAPTURE_REQUEST_CODE = 111;
    public static final int IMAGE_GALLERY_REQUEST_CODE = 112;

    private static final String IMAGE_NAME = "camera_temp_img.jpg";

    private Activity activity;
    /**
     * At most one request of each form is pending at a time; answering it also clears it to null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;
    private Uri cameraTempUri;


    public CustomWebChromeClient(Activity activity) {
        this.activity = activity;
        cameraTempUri = createTempFile();
    }

    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A new request that arrives while an older one is still pending first answers the older
        // one with null, so that older request does not wait for ever.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        // Before M, camera permission is granted at install time, so the dialog opens at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showSelectImageDialog();
        } else {

            // The cast needs the hosting activity to be a HomeActivity; any other activity raises
            // ClassCastException here.
            HomeActivity permissionHandlingActivity = (HomeActivity) activity;
            // When this returns false, the dialog is not shown here; permissionResultListener,
            // passed with request code 2221, later opens it or answers with no file.
            if (permissionHandlingActivity.isPermissionGiven(new String[]{Manifest.permission.CAMERA}, 2221, permissionResultListener)) {
                showSelectImageDialog();
            }
        }

        // Returning true tells WebView the app takes the request, so the stored callback must
        // later get a value or null.
        return true;
    }

    /**
     * Older WebView entry point: it stores the single-Uri callback and opens the dialog directly,
     * without the permission check.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUploadMessage = uploadMsg;
        showSelectImageDialog();
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The capture hint is ignored, so the user always chooses between gallery and camera.
        openFileChooser(uploadMsg, acceptType);
    }

    private void showSelectImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                answerWithNoFile();
            }
        });
        // Back or a touch outside the dialog cancels it; the page is then answered the same way.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                answerWithNoFile();
            }
        });
        builder.setItems(new CharSequence[]{"Upload from gallery", "Take a photo"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = null;
                        int requestCode = 0;
                        // which is the index into the items array: 0 is the gallery, 1 is the
                        // camera.
                        if (which == 1) {
                            intent = new Intent();
                            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Extra output to instruct camera intent to save image to cameraTempUri
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraTempUri);
                            requestCode = IMAGE_CAPTURE_REQUEST_CODE;
                        } else if (which == 0) {
                            intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            requestCode = IMAGE_GALLERY_REQUEST_CODE;
                        }

                        if (intent != null) {
                            activity.startActivityForResult(intent, requestCode);
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * The file name is fixed, so each capture writes to the same cache file and replaces the one
     * before. Only the Uri is made here; the file itself is left for the camera app to write.
     */
    private Uri createTempFile() {
        // getExternalCacheDir returns null when external storage is unavailable; the app's own
        // cache directory is used then.
        File cacheDir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        File tmpFile = new File(cacheDir, IMAGE_NAME);
        // create parent directories if needed.
        tmpFile.getParentFile().mkdirs();
        return Uri.fromFile(tmpFile);
    }

    public Uri getCameraTempUri() {
        return cameraTempUri;
    }

    private PermissionHandlingActivity.PermissionResultListener permissionResultListener = new PermissionHandlingActivity.PermissionResultListener() {
        @Override
        public void onPermissionResult(boolean permissionsGranted) {
            if (permissionsGranted) {
                // The dialog opens only after the permission result arrives.
                showSelectImageDialog();
            } else {
                Toast.makeText(activity, "You cannot upload photos", Toast.LENGTH_LONG).show();
                answerWithNoFile();
            }
        }
    };

    /**
     * Answers the page's pending file request with no file, as WebView expects when the chooser
     * closes without a choice, so that the page's file input works again.
     */
    public void answerWithNoFile() {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return mFilePathCallback;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> mFilePathCallback) {
        this.mFilePathCallback = mFilePathCallback;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return mUploadMessage;
    }
}
