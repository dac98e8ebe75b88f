/*
 * Walks the intro as configured and checks where it ends: three pages, each left with its own
 * button, and the last button finishes the intro and starts home with the artists drawer element
 * selected and its page loaded from the backend.
 */
package com.albedor.liveeventapp.android.feature.intro;

import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class IntroTest extends BackendTest {
    @Test
    public void introShowsConfiguredPagesAndEndsOnConfiguredItem() throws Exception {
        Activity intro = start(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class)).get();
        // Idles so the pager's first page is attached before its counter is read.
        shadowOf(Looper.getMainLooper()).idle();
        // introTutorial: favorite, login and finish are enabled
        assertEquals("1/3", ((TextView) intro.findViewById(R.id.pageCounter)).getText().toString());
        intro.findViewById(R.id.gotIt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // skip leaves the login page without logging in.
        intro.findViewById(R.id.skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(R.id.proceedToAllArtists).performClick();

        assertTrue(intro.isFinishing());
        // The finishing intro starts home and passes the element in the DRAWER_ELEMENT_ID extra;
        // starting that intent checks that home selects it.
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals("artists", home.getStringExtra("DRAWER_ELEMENT_ID"));
        HomeActivity homeActivity = (HomeActivity) start(home).get();
        assertEquals("artists", homeActivity.getSelectedItemName());
        assertTrue(shadowOf((WebView) homeActivity.findViewById(R.id.web_view)).getLastLoadedUrl()
                .startsWith("http://127.0.0.1:8089/web/artists?"));
    }
}
