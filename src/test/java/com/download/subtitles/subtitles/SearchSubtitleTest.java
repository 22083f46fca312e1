package com.download.subtitles.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.download.subtitles.simple.R;
import com.download.subtitles.subtitles.Custom.ClearableAutoCompleteTextView;
import com.download.subtitles.subtitles.Helpers.SpinnerHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import subtitlesite.SubtitleSite;

@RunWith(RobolectricTestRunner.class)
public class SearchSubtitleTest {

    private static HttpServer site;
    private SearchSubtitle activity;

    @BeforeClass
    public static void startSite() throws IOException {
        // A site address given on the command line is used as it is.
        if (System.getProperty("opensubtitles.url") == null) {
            site = SubtitleSite.start(0);
            System.setProperty("opensubtitles.url", "http://127.0.0.1:" + site.getAddress().getPort());
        }
    }

    @AfterClass
    public static void stopSite() {
        if (site != null) {
            site.stop(0);
            System.clearProperty("opensubtitles.url");
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(SearchSubtitle.class).setup().get();
        waitFor(() -> spinner().getCount() > 0);
    }

    /** The address of a port on this machine that nothing listens on. */
    private static String deadAddress() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private Spinner spinner() {
        return activity.findViewById(R.id.toolbar_spinner);
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsTheMainScreenAndKeepsTheSearchBoxWhileTheSiteIsUp() {
        start();
        assertTrue(shown(R.id.tool_bar));
        assertTrue(shown(R.id.info));
        assertTrue(shown(R.id.autoCompleteTextView));
        assertEquals(activity.getString(R.string.homeMessage), text(R.id.messageText));
        assertTrue(text(R.id.disclaimer).length() > 0);
        assertTrue(shown(R.id.adView));
        assertEquals("English", ((SpinnerHelper) spinner().getSelectedItem()).getTitle());
    }

    @Test
    public void unreachableSiteHidesTheSearchBoxAndShowsTheError() throws IOException {
        String address = System.getProperty("opensubtitles.url");
        System.setProperty("opensubtitles.url", deadAddress());
        try {
            activity = Robolectric.buildActivity(SearchSubtitle.class).setup().get();
            waitFor(() -> !shown(R.id.autoCompleteTextView));
            assertEquals(activity.getString(R.string.siteDown), text(R.id.messageText));
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        } finally {
            System.setProperty("opensubtitles.url", address);
        }
    }
}
