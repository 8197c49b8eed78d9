package org.telmerel.eh;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's print service, for the print tests: the print manager records the jobs handed to
 * it, and the last WebView that loaded a document is kept, since the app builds its print
 * document in a WebView of its own.
 */
public final class PrintShadows {

    private PrintShadows() {
    }

    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        public static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            return null;
        }
    }

    @Implements(WebView.class)
    public static class LastWebView extends ShadowWebView {
        public static WebView last;

        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            last = real;
        }
    }
}
