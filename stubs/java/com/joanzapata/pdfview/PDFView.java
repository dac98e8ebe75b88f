// Stand-in for com.joanzapata.pdfview:android-pdfview 1.0.x, which cannot be had. It renders
// nothing: load() reads the file given to fromFile, keeps it, and counts its pages from the PDF's
// page objects (getPageCount; 0 when the file can't be read or is not a PDF, and page objects
// inside compressed object streams are not seen). The app passes no listeners, so none are
// called; minimap and swipe have no effect.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String LOG_TAG = "PDFView";
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private File file;
    private int pageCount;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Stand-in only: the file last loaded, or null. */
    public File getFile() {
        return file;
    }

    private void load(File file) {
        this.file = file;
        pageCount = 0;
        try {
            // Counts on the calling thread; the real load decodes the file in a background task,
            // so pages are known later.
            pageCount = countPages(readAll(file));
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot read " + file, e);
        }
        invalidate();
    }

    private static String readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.ISO_8859_1);
        }
    }

    private static int countPages(String pdf) {
        if (!pdf.startsWith("%PDF-")) {
            return 0;
        }
        int pages = 0;
        Matcher pageObjects = PAGE_OBJECT.matcher(pdf);
        while (pageObjects.find()) {
            pages++;
        }
        return pages;
    }

    public class Configurator {

        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
            PDFView.this.load(file);
        }
    }
}
