package com.albedor.liveeventapp.android.base;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class TermsOfUseTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Starts the app and waits until its version check sends it to the terms screen. */
    private Intent termsAskedAtStart() throws Exception {
        // The launch's own controller is dropped; only the activities it starts matter.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent[] terms = new Intent[1];
        assertTrue(idleUntil(() -> {
            Intent next;
            // getNextStartedActivity removes one intent per call, so the loop drains the whole
            // queue on each pass and keeps only the terms intent.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(TermsOfUseActivity.class.getName())) {
                    terms[0] = next;
                }
            }
            return terms[0] != null;
        }));
        return terms[0];
    }

    @Test
    public void termsFromServerAreAskedUntilAccepted() throws Exception {
        // Set before the launch, so the terms screen loads this URL.
        backend.webContent.setTermsUrl("http://127.0.0.1:8089/web/terms");
        Activity terms = start(termsAskedAtStart()).get();
        String userId = LeaApp.getInstance().getAccountManager().getUserId();
        // The user id is read only after the launch, which has given the app one.
        assertEquals("http://127.0.0.1:8089/web/terms?tenantId=dev&userId=" + userId + "&lang=en&platform=android",
                shadowOf((WebView) terms.findViewById(R.id.terms_web_view)).getLastLoadedUrl());

        terms.findViewById(R.id.decline_terms_button).performClick();
        assertTrue(terms.isFinishing());
        // After declining, a fresh launch leads to the terms screen again.
        terms = start(termsAskedAtStart()).get();

        terms.findViewById(R.id.accept_terms_button).performClick();
        assertTrue(terms.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        // Accepting stores the flag that is read back here.
        assertTrue(LeaApp.getInstance().getSharedPreferencesStorage().readBoolean(TermsOfUseActivity.TERMS_ACCEPTED, false));

        // once accepted, the terms (from the settings) are shown without the buttons
        terms = start(new Intent(app, TermsOfUseActivity.class)).get();
        assertEquals(View.GONE, terms.findViewById(R.id.accept_terms_button).getVisibility());
        assertFalse(terms.isFinishing());
    }
}
