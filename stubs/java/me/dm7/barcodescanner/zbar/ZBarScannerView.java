// Stand-in for me.dm7.barcodescanner:zbar 1.9.8, whose view loads the native zbar library and
// cannot run on a JVM. There is no camera picture: a test or run puts a code in front of the
// camera with scan(text). As in the real view, the camera only runs between startCamera() and
// stopCamera(), and only with the CAMERA permission; a code is seen only while it runs. A seen
// code stops the preview and goes, on the main thread, to the ResultHandler that was set, which is
// used once (the app sets it again before the next scan).
package me.dm7.barcodescanner.zbar;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean previewing;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        previewing = getContext().checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void stopCamera() {
        previewing = false;
    }

    /**
     * Stand-in only: the camera sees a code with this text. Returns false when the camera is not
     * running, so nothing was seen.
     */
    public boolean scan(String contents) {
        if (!previewing) {
            return false;
        }
        final Result result = new Result();
        result.setContents(contents);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ResultHandler handler = resultHandler;
                resultHandler = null;
                previewing = false;
                if (handler != null) {
                    handler.handleResult(result);
                }
            }
        });
        return true;
    }
}
