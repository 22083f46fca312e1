/*
 * Drives the SearchSubtitle screen under Robolectric against a real HTTP site: a local
 * SubtitleSite server by default, or the site named by the opensubtitles.url property, which
 * OpenSubtitlesSite reads on every request. Helpers find views, type into the search box, pick
 * suggestions from its drop-down and tap result rows. Each wait runs the main looper while the
 * screen's background work finishes. Tests that need a failure point the property at a port with
 * no listener and restore it in finally, so later tests reach the working site again.
 */
package com.download.subtitles.subtitles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
            // Port 0 lets the system choose a free port, which is read back to build the address.
            site = SubtitleSite.start(0);
            System.setProperty("opensubtitles.url", "http://127.0.0.1:" + site.getAddress().getPort());
        }
    }

    @AfterClass
    public static void stopSite() {
        if (site != null) {
            site.stop(0);
            // The property is cleared only when this class set it, so an address given from
            // outside stays.
            System.clearProperty("opensubtitles.url");
        }
    }

    /** The address of a port on this machine that nothing listens on. */
    private static String deadAddress() throws IOException {
        // Opening a socket on port 0 reserves a free port; closing it at the end of the try leaves
        // nothing listening there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 500 rounds, each running 10 ms of looper time and sleeping 10 ms of real time,
        // about 5 seconds in all. The sleep lets background threads progress, and idleFor runs the
        // tasks they post to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A condition that is still false after the last round fails the test here.
        assertTrue(done.getAsBoolean());
    }

    /** Lets the screen lay out, then waits until the progress dialog closes. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Reads the most recent dialog, so it assumes that the step just taken made the screen
        // show one.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void start() {
        activity = Robolectric.buildActivity(SearchSubtitle.class).setup().get();
        // setup creates, starts and resumes the activity, and the wait then holds until the
        // spinner has its language entries.
        waitFor(() -> spinner().getCount() > 0);
    }

    private Spinner spinner() {
        return activity.findViewById(R.id.toolbar_spinner);
    }

    private ClearableAutoCompleteTextView box() {
        return activity.findViewById(R.id.autoCompleteTextView);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> languages() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < spinner().getCount(); i++) {
            titles.add(((SpinnerHelper) spinner().getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private void selectLanguage(String language) {
        // Languages are looked up by title, so the tests do not depend on the order in which the
        // site sends them.
        spinner().setSelection(languages().indexOf(language));
        settle();
    }

    /** Types into the search box and waits for the site's suggestions. */
    private void type(String text) {
        ListAdapter before = box().getAdapter();
        box().setText(text);
        // Compares by identity: the wait ends once the box holds any adapter other than the one it
        // had before typing.
        waitFor(() -> box().getAdapter() != before);
    }

    private List<String> suggestions() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < box().getAdapter().getCount(); i++) {
            // Each suggestion item is a map that stores the shown title under the key itemVal.
            names.add(((Map<?, ?>) box().getAdapter().getItem(i)).get("itemVal").toString());
        }
        return names;
    }

    /** Taps a suggestion in the drop-down below the search box. */
    private void pick(String title) {
        box().showDropDown();
        // AutoCompleteTextView offers no public access to its drop-down list, so the private
        // mPopup field is read instead.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(box(), "mPopup")).getListView();
        int position = suggestions().indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private View row(int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Builds a fresh row view from the list's adapter rather than reading an on-screen child,
        // so it works whether or not the row has been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private int rows() {
        return ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount();
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.menu_name)).getText().toString();
    }

    private int rowIcon(int position) {
        // Compares the resource id that Robolectric's shadow records for the drawable.
        return shadowOf(((ImageView) row(position).findViewById(R.id.rowTypeImage)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int position) {
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(row(position), position, position);
    }

    @Test
    public void startShowsTheMainScreenAndKeepsTheSearchBoxWhileTheSiteIsUp() {
        start();
        assertTrue(shown(R.id.tool_bar));
        assertTrue(shown(R.id.toolbar_spinner));
        assertTrue(shown(R.id.info));
        assertTrue(shown(R.id.autoCompleteTextView));
        assertEquals(activity.getString(R.string.homeMessage), text(R.id.messageText));
        assertTrue(text(R.id.disclaimer).length() > 0);
        assertTrue(shown(R.id.adView));
    }

    @Test
    public void unreachableSiteHidesTheSearchBoxAndShowsTheError() throws IOException {
        String address = System.getProperty("opensubtitles.url");
        // The new activity's requests all go to the refused port, because the address is read on
        // each request.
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

    @Test
    public void spinnerListsTheSiteLanguagesSortedWithEnglishChosen() {
        start();
        // Expected in alphabetical order, while the local site lists English first and the map
        // keeps no order, so this checks that the screen sorts the names.
        assertEquals(Arrays.asList("Dutch", "English", "French", "German"), languages());
        assertEquals("English", ((SpinnerHelper) spinner().getSelectedItem()).getTitle());
    }

    @Test
    public void infoIconOpensTheInfoDialog() {
        start();
        activity.findViewById(R.id.info).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialogInfoTitle), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void typedTextBringsMatchingTitlesAsSuggestions() {
        start();
        type("win");
        // With the local site, matching ignores case and finds the text anywhere in a film or
        // series name, so win gives these two films and not Harbour Watch.
        assertEquals(Arrays.asList("Winter Harbour", "Winter Harbour Returns"), suggestions());
    }

    @Test
    public void clearIconEmptiesTheBoxAndBringsBackTheHomeMessage() {
        start();
        type("Win");
        pick("Winter Harbour");
        assertFalse(shown(R.id.messageText));
        ClearableAutoCompleteTextView box = box();
        // An ACTION_UP one pixel inside the right edge falls within the end padding that holds the
        // clear icon, which ClearableAutoCompleteTextView treats as a clear.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.getWidth() - 1, box.getHeight() / 2f, 0));
        assertEquals("", box.getText().toString());
        assertTrue(shown(R.id.messageText));
        assertEquals(activity.getString(R.string.homeMessage), text(R.id.messageText));
    }

    @Test
    public void pickingAFilmListsItsSubtitles() {
        start();
        type("Win");
        pick("Winter Harbour");
        assertEquals("Selected > Winter Harbour", text(R.id.breadCrumbs));
        assertEquals(1, rows());
        // The row puts release name, download count, type and CD count on separate lines: 1520
        // downloads, srt and one CD in the local catalog.
        assertEquals("Winter.Harbour.2019.720p\nDownloads - 1520\nType - srt\n#CD - 1", rowText(0));
        assertEquals(R.drawable.ic_download, rowIcon(0));
    }

    @Test
    public void aFilmWithNoSubtitlesInTheLanguageShowsNoResults() {
        start();
        selectLanguage("French");
        type("Win");
        // The local catalog has only an English subtitle for this film, so with French chosen the
        // answer has no rows.
        pick("Winter Harbour Returns");
        assertEquals(activity.getString(R.string.noresults), text(R.id.messageText));
        assertFalse(shown(R.id.listView));
    }

    @Test
    public void pickingASeriesListsItsEpisodesAndAnEpisodeItsSubtitles() {
        start();
        type("Har");
        pick("Harbour Watch");
        assertEquals(2, rows());
        assertEquals("Season 1\nEpisode 1 - Pilot", rowText(0));
        // An episode row shows the next-level icon rather than the download icon, and tapping it
        // lists that episode's subtitles.
        assertEquals(R.drawable.ic_next, rowIcon(0));
        tap(0);
        settle();
        assertEquals("Selected > Harbour Watch > Season 1 > Episode 1 - Pilot", text(R.id.breadCrumbs));
        assertEquals("Harbour.Watch.S01E01\nDownloads - 400\nType - srt\n#CD - 1", rowText(0));
    }

    @Test
    public void choosingAnotherLanguageReloadsTheFilmsSubtitles() {
        start();
        type("Win");
        pick("Winter Harbour");
        selectLanguage("French");
        // The film stays picked, so choosing a new language loads the same title's subtitles
        // again.
        assertEquals("Winter.Harbour.2019.FR\nDownloads - 310\nType - srt\n#CD - 1", rowText(0));
    }

    @Test
    public void choosingAnotherLanguageReloadsTheEpisodesSubtitles() {
        start();
        type("Har");
        pick("Harbour Watch");
        // Row 1 is episode 2, whose French subtitle has 88 downloads in the local catalog.
        tap(1);
        settle();
        selectLanguage("French");
        assertEquals("Harbour.Watch.S01E02.FR\nDownloads - 88\nType - srt\n#CD - 1", rowText(0));
    }

    @Test
    public void tappingASubtitleUnpacksItIntoDownloads() throws IOException {
        start();
        type("Win");
        pick("Winter Harbour");
        tap(0);
        String title = activity.getString(R.string.dialogDownloadTitle);
        // The download finishes in the background; the wait ends once the latest dialog carries
        // the download title.
        waitFor(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The expected name is the film title with spaces turned into underscores, an underscore,
        // then the zip entry's name, since Decompress writes prefix plus entry name.
        File file = new File(downloads, "Winter_Harbour_Winter.Harbour.2019.720p.srt");
        // Downloads must hold exactly this one file, so no other file, such as the fetched zip, is
        // left there.
        assertArrayEquals(new String[]{file.getName()}, downloads.list());
        assertEquals("1\n00:00:01,000 --> 00:00:04,000\nWinter.Harbour.2019.720p (eng)\n",
                new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getCompletedDownloadsCount());
        // The unpacked file is registered with the download manager as a completed download.
        assertEquals(file.getAbsolutePath(), manager.getCompletedDownload(0).getPath());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().contains(downloads.getPath()));
    }

    @Test
    public void aFailingSiteShowsTheErrorAndTheScreenStaysUsable() throws IOException {
        start();
        type("Win");
        String address = System.getProperty("opensubtitles.url");
        System.setProperty("opensubtitles.url", deadAddress());
        try {
            // Only the pick meets the refused port, because the suggestions were fetched before
            // the address changed.
            pick("Winter Harbour");
        } finally {
            System.setProperty("opensubtitles.url", address);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertEquals(activity.getString(R.string.noresults), text(R.id.messageText));
        // Typing and picking again after the address is restored must work, which shows that the
        // failure left the screen usable.
        type("Win");
        pick("Winter Harbour");
        assertEquals(1, rows());
    }
}
