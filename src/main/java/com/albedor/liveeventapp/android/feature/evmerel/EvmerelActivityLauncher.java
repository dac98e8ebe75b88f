/*
 * Acts as a pass-through screen: on creation it configures the fanzone SDK with the application
 * context, launches the fanzone activity and finishes itself, so the back stack keeps only the
 * fanzone screen.
 */
package com.albedor.liveeventapp.android.feature.evmerel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evmerel.Evmerel.FNPFanzone;
import com.evmerel.Evmerel.FNPFanzoneActivity;

public class EvmerelActivityLauncher extends AppCompatActivity {

    private final String evmerelEventGroupSelector = "YOUR_EVENT_GROUP_SELECTOR";
    private final String evmerelAppSelector = "YOUR_APP_SELECTOR";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FNPFanzone.configure(getApplicationContext(), new FNPFanzone.ConfigurationResultHandler() {
            @Override
            public void handle(Boolean aBoolean) {
                if (!aBoolean) {
                }
            }
        });
        // Started right after configure is called, without waiting for the result handler.
        startEvmerelActivity();
        finish();
    }

    public void startEvmerelActivity() {
        Intent fanzoneIntent = new Intent(this, FNPFanzoneActivity.class);
        fanzoneIntent.putExtra("hideCloseButton", false);
        this.startActivity(fanzoneIntent);
    }
}
