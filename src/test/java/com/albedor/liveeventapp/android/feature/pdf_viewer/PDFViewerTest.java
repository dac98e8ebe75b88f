/*
 * Robolectric tests that drive the PDF viewer through the web page's openPDF command. Each test
 * grants storage permissions, launches the home activity, and navigates its web view to a command
 * URL. It then starts the activity that this navigation asked for. The inherited backend serves
 * only the PDFs registered with addPdf, and tests poll with idleUntil because the download and
 * render are asynchronous. The cases are a successful view, a failed download that hands the file
 * to other apps, and a denied storage permission that is not requested twice.
 */
package com.albedor.liveeventapp.android.feature.pdf_viewer;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static com.albedor.liveeventapp.android.AppTestSupport.navigate;
import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.albedor.liveeventapp.android.R;
import com.joanzapata.pdfview.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest extends BackendTest {
    private Activity home;

    @Before
    public void startHome() throws Exception {
        // Granted before launch so the normal path shows no permission prompt; the denial test
        // later overrides read access on top of this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = launch().get();
    }

    private Activity openPdf(String name) throws Exception {
        // "files%252F" decodes once to "files%2F" and again to "files/", which is why the fallback
        // intent points at web/files/<name>. navigate must return true, meaning the command was
        // taken over rather than loaded as a page.
        assertTrue(navigate(home, "http://127.0.0.1:8089/command?commandName=openPDF&name=" + name + "&url=files%252F" + name));
        // The viewer is the activity the command started, brought to a running state by start.
        return start(shadowOf(home).getNextStartedActivity()).get();
    }

    @Test
    public void pageOpensPdfFromServerInViewer() throws Exception {
        backend.webContent.addPdf("/web/files/guide.pdf", 3);
        Activity viewer = openPdf("guide.pdf");
        assertTrue(viewer instanceof PDFViewerActivity);
        // The toolbar shows the file name without its ".pdf" extension.
        assertEquals("guide", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
        PDFView pdfView = viewer.findViewById(R.id.pdfview);
        // Three pages were registered with addPdf; the count is polled until the asynchronous load
        // finishes.
        assertTrue(idleUntil(() -> pdfView.getPageCount() == 3));
        assertEquals("guide.pdf", pdfView.getFile().getName());
        assertEquals(View.GONE, viewer.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void failedDownloadOffersPdfToOtherApps() throws Exception {
        // Nothing was registered for this name, so the download fails.
        Activity viewer = openPdf("missing.pdf");
        // A one-element array lets the lambda hand the intent out, since captured locals must be
        // effectively final.
        Intent[] external = new Intent[1];
        assertTrue(idleUntil(() -> (external[0] = shadowOf(viewer).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, external[0].getAction());
        assertEquals("http://127.0.0.1:8089/web/files/missing.pdf", external[0].getDataString());
        assertEquals("application/pdf", external[0].getType());
        assertEquals(View.GONE, viewer.findViewById(R.id.progressBar).getVisibility());

        // once the file is there, opening it again downloads and shows it
        backend.webContent.addPdf("/web/files/missing.pdf", 2);
        // A new viewer activity is opened, and this time it finds the file and renders both pages.
        PDFView pdfView = openPdf("missing.pdf").findViewById(R.id.pdfview);
        assertTrue(idleUntil(() -> pdfView.getPageCount() == 2));
    }

    @Test
    public void deniedStoragePermissionIsNotAskedForAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity viewer = openPdf("guide.pdf");
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        // The same request is answered with a denial; the assertSame then shows that no new
        // request was recorded.
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(viewer).getLastRequestedPermission());
    }
}
