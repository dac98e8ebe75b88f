/*
 * Mirrors the event controller's current moment on screen while the live state is active. When the
 * view is attached to a window it subscribes to the controller's property changes. A Lightshow,
 * Live or Fanbingo state maximizes window brightness and starts a 20 ms main-looper loop that asks
 * updateMoment what changed and applies the color, the image and the link controls. Any other
 * state restores the brightness saved at construction, stops the loop and blanks the view. The
 * Context must be an Activity, because the constructor and the brightness methods cast it.
 */
package com.evmerel.Evmerel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;

public class FNPView extends RelativeLayout implements PropertyChangeListener{

    FNPEventController eventController;

    public ImageView imageView;
    public View walletButton;

    private boolean timerEnabled = false;
    private Handler timerHandler;


    /**
     * The loop reposts itself every 20 ms whether or not anything changed; it ends only when
     * disableViewUpdateTimer removes the pending run.
     */
    private Runnable updateView = new Runnable() {
        @Override
        public void run() {
            // A null or empty set means nothing is redrawn on this tick.
            EnumSet<FNPEventController.EvmerelMomentChange> change = eventController.updateMoment();
            if ((change != null) && (change.size() != 0)) {
                if (change.contains(FNPEventController.EvmerelMomentChange.Color)) {
                    int color = eventController.getMomentColor();
                    setBackgroundColor(color);
                }
                if (change.contains(FNPEventController.EvmerelMomentChange.Image)) {
                    Bitmap bitmap = eventController.getMomentImage();
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(VISIBLE);
                    } else {
                        imageView.setImageBitmap(null);
                        imageView.setVisibility(INVISIBLE);
                    }
                }
                if (change.contains(FNPEventController.EvmerelMomentChange.Link)) {
                    String link = eventController.getMomentLink();
                    // The image is clickable only for a non-empty link, and the wallet button is
                    // shown and clickable only for links starting with "pass".
                    imageView.setClickable((link != null) && (link.length() > 0));
                    boolean showWallet = (link != null) && link.startsWith("pass");
                    walletButton.setVisibility(showWallet ? VISIBLE : INVISIBLE);
                    walletButton.setClickable(showWallet);
                }
                timerHandler.postDelayed(this, 20);
            } else {
                timerHandler.postDelayed(this, 20);
            }
        }
    };

    public FNPView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        loadSubviews();
        clearView();
        // The brightness is saved before any change, so resetScreenBrightness can restore it; a
        // value of -1 means the window follows the system setting.
        screenBrightness = ((Activity)context).getWindow().getAttributes().screenBrightness;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        eventController = FNPEventController.sharedInstance();
        // Registration happens on every attach and is undone on detach, so the listener is never
        // registered twice across cycles.
        eventController.addPropertyChangeListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The blanking is posted to the main looper, so it runs after this call returns.
        clearView();
        disableViewUpdateTimer();
        if (eventController != null) {
            eventController.removePropertyChangeListener(this);
            eventController = null;
        }

    }

    private void enableViewUpdateTimer() {
        // The guard keeps a second state change from posting a second loop; two loops would each
        // repost every 20 ms.
        if (!timerEnabled) {
            timerEnabled = true;
            timerHandler = new Handler(getContext().getMainLooper());
            timerHandler.post(updateView);
        }
    }

    private void disableViewUpdateTimer() {
        if (timerEnabled) {
            timerHandler.removeCallbacks(updateView);
            timerHandler = null;
            timerEnabled = false;
        }
    }

    private void loadSubviews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.evmerel_fnpview, this, true);
        imageView = (ImageView) findViewById(R.id.fnpImage);
        walletButton = findViewById(R.id.fnpWalletButton);
    }

    private void clearView() {

        // Posting to the main looper lets clearView be called from any thread; the blanking
        // requested in the constructor therefore runs after construction finishes.
        Handler mainThreadHandler = new Handler(getContext().getMainLooper());
        Runnable setViewBlank = new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(Color.TRANSPARENT);
                imageView.setVisibility(INVISIBLE);
                walletButton.setVisibility(INVISIBLE);
            }
        };
        mainThreadHandler.post(setViewBlank);
    }

    private float screenBrightness = -1;

    private void maximizeScreenBrightness(){
        WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
        // 1.0 is the maximum value for a window brightness override.
        lp.screenBrightness = 1.f;
        ((Activity) getContext()).getWindow().setAttributes(lp);
    }

    private void resetScreenBrightness(){
        WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
        lp.screenBrightness = screenBrightness;
        ((Activity) getContext()).getWindow().setAttributes(lp);
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Other properties on the same controller, such as a start date, are ignored here.
        if (propertyChangeEvent.getPropertyName().equals("state")) {
            FNPLiveController.EvmerelState state = (FNPLiveController.EvmerelState)propertyChangeEvent.getNewValue();
            switch (state) {
                case Lightshow:
                case Live:
                case Fanbingo:
                    // Moving from one active state to another keeps the running loop and does not
                    // set the brightness again.
                    if (!timerEnabled) {
                        maximizeScreenBrightness();
                        enableViewUpdateTimer();
                    }
                    break;
                default:
                    // Every other state lands here, including Undefined, Listening, Reset and the
                    // error states.
                    resetScreenBrightness();
                    disableViewUpdateTimer();
                    clearView();
                    break;
            }
            Log.i("FNPEventController", "New State: " + state.toString());
        }
    }
}
