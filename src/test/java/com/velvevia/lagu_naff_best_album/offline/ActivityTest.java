/*
 * Robolectric tests that drive the Audioplayer_1595124803_86c89c1bdd activity against a local HTTP
 * server from TrackHost, which serves files from stubs/tracks. The JVM's HTTP proxy points at that
 * server, so the tracks' http URLs on other host names are fetched from it. AudioCacheService is
 * bound through ServiceHost, and host.runUntil is used to wait for asynchronous work to reach a
 * condition. The tests cover: loading and saving the playlist, the grid's column count on normal
 * and large screens, downloading a tapped track into the cache, and the long-press info dialog or
 * toast.
 */
package com.velvevia.lagu_naff_best_album.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubs.TrackHost;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer trackHost;
    private ServiceHost host;
    private AudioCacheService cacheService;
    private ActivityController<Audioplayer_1595124803_86c89c1bdd> controller;

    @Before
    public void setUp() throws Exception {
        // The port actually used is read back from the server's address on the next lines.
        trackHost = TrackHost.start(0, new File("stubs/tracks"));
        // With these properties set, HttpURLConnection sends plain http requests to the stub
        // server whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(trackHost.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This is also cleared before the second start in the first test, so each start does not
        // reuse a playlist set earlier.
        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost();
        cacheService = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Every test calls start or columnsWhenTwiceAsWide, so controller is set by the time this
        // runs.
        controller.destroy();
        host.stop();
        trackHost.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the activity and waits until the grid shows the given number of rows. */
    private RecyclerView start(int rows) throws Exception {
        // setup() runs create, start, resume and visible, so the grid can lay out its rows.
        controller = Robolectric.buildActivity(Audioplayer_1595124803_86c89c1bdd.class).setup();
        RecyclerView grid = controller.get().trackList;
        host.runUntil(() -> grid.getChildCount() == rows);
        return grid;
    }

    /** Returns the texts of the grid's rows. */
    private static String[] rows(RecyclerView grid) {
        String[] texts = new String[grid.getChildCount()];
        // Each row view is cast to TextView, so the tests assume the rows are plain text views.
        for (int i = 0; i < texts.length; i++) texts[i] = ((TextView) grid.getChildAt(i)).getText().toString();
        return texts;
    }

    @Test
    public void firstStartExpandsAndSavesAndTheNextLoads() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        // No playlist file exists yet, so the rows are expected to match the titles in the
        // resource arrays.
        RecyclerView grid = start(titles.length);
        assertArrayEquals(titles, rows(grid));
        // The save happens after the rows appear, so the test waits for both the file and the
        // SAVED status.
        host.runUntil(() -> app.getFileStreamPath(Audioplayer_1595124803_86c89c1bdd.PLAYLIST_FILENAME).exists()
                && Audioplayer_1595124803_86c89c1bdd_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        controller.destroy();
        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.setCurrentPlaylist(null);
        // The second start reads the saved file, and the status reported for it is FRESH.
        assertArrayEquals(titles, rows(start(titles.length)));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1595124803_86c89c1bdd_PlaylistManager.readStatus(app));
    }

    /** Returns the column count once the grid is twice as wide as the screen. */
    private int columnsWhenTwiceAsWide() throws Exception {
        // visible() is left out at first, so the span count can be checked before the grid has a
        // width.
        controller = Robolectric.buildActivity(Audioplayer_1595124803_86c89c1bdd.class).create().start().resume();
        RecyclerView grid = controller.get().trackList;
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) grid.getLayoutManager();
        assertEquals(Audioplayer_1595124803_86c89c1bdd.SPAN_COUNT_HINT, manager.getSpanCount());
        controller.visible();
        host.runUntil(() -> grid.getWidth() > 0);
        assertEquals(Audioplayer_1595124803_86c89c1bdd.SPAN_COUNT_HINT, manager.getSpanCount());
        grid.layout(0, 0, 2 * grid.getWidth(), grid.getHeight());
        // Calling this again makes the manager recompute its columns for the doubled width.
        manager.onAttachedToWindow(grid);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridKeepsTheHintOnANormalScreen() throws Exception {
        assertEquals(Audioplayer_1595124803_86c89c1bdd.SPAN_COUNT_HINT, columnsWhenTwiceAsWide());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void gridFitsColumnsToALargeScreen() throws Exception {
        // Columns as wide as the screen's share of the hint: twice the hint on a twice as wide grid.
        assertEquals(2 * Audioplayer_1595124803_86c89c1bdd.SPAN_COUNT_HINT, columnsWhenTwiceAsWide());
    }

    @Test
    public void tapDownloadsTheTrackIntoTheCache() throws Exception {
        // This expects the resource playlist to hold three tracks.
        RecyclerView grid = start(3);
        grid.getChildAt(0).performClick();
        String url = app.getResources().getStringArray(R.array.track_files)[0];
        // The cache is polled until it reports the file. The bytes are then compared with the
        // stub's copy served through the proxy.
        host.runUntil(() -> cacheService.hasFile(url));
        assertArrayEquals(Files.readAllBytes(new File("stubs/tracks/lagu_1.mp3").toPath()),
                Files.readAllBytes(new File(cacheService.getFilePath(url)).toPath()));
    }

    /** Returns the info dialog if one shows, or null. */
    private static AlertDialog infoDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise the loading
        // dialog would be taken as the info dialog.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    @Test
    public void longPressShowsTrackInfoOrAToast() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket gives a port number with nothing listening on
        // it, so the last track cannot be fetched.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The four tracks are: a tagged file, an untagged file, a path not under stubs/tracks, and
        // the closed port. The description and type arrays hold only nulls.
        Playlist playlist = new Playlist.PlaylistExpander("album", "Best Album").addTracks(
                new String[] {"http://tracks.example.com/naff/lagu_1.mp3", "http://tracks.example.com/naff/lagu_3.mp3",
                    "http://tracks.example.com/naff/missing.mp3", "http://127.0.0.1:" + closedPort + "/lagu_1.mp3"},
                new String[] {"Tagged", "Untagged", "Missing", "Unreachable"}, new String[4], new String[4]).build();
        // The playlist is saved under the activity's file name before the start, so the activity
        // shows these four rows instead of the resource playlist.
        new Playlist.PlaylistLoader(playlist).save(app, Audioplayer_1595124803_86c89c1bdd.PLAYLIST_FILENAME);
        RecyclerView grid = start(4);

        grid.getChildAt(0).performLongClick();
        host.runUntil(() -> infoDialog() != null);
        AlertDialog tagged = infoDialog();
        assertEquals("Tagged", shadowOf(tagged).getTitle().toString());
        assertEquals("Artist: Naff\nAlbum: Best Album\nYear: 2008\nComment: \nURL: http://tracks.example.com/naff/lagu_1.mp3",
                shadowOf(tagged).getMessage().toString());

        grid.getChildAt(1).performLongClick();
        // getLatestAlertDialog still returns the first dialog until a new one shows, so the wait
        // also requires a different instance.
        host.runUntil(() -> infoDialog() != null && infoDialog() != tagged);
        AlertDialog untagged = infoDialog();
        assertEquals("Untagged", shadowOf(untagged).getTitle().toString());
        assertEquals("Artist: \nAlbum: \nYear: \nComment: \nURL: http://tracks.example.com/naff/lagu_3.mp3",
                shadowOf(untagged).getMessage().toString());

        // Rows 2 and 3 are the two failing tracks. Each must raise the toast count above its value
        // before the long press.
        for (int row = 2; row < 4; row++) {
            int toasts = ShadowToast.shownToastCount();
            grid.getChildAt(row).performLongClick();
            host.runUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The progress dialog is removed and no new info dialog is made.
            assertNull(shadowOf(controller.get()).getDialogById(3));
            // The untagged dialog is still the one held under id 2, so a failure does not replace
            // it.
            assertSame(untagged, shadowOf(controller.get()).getDialogById(2));
        }
        assertTrue(controller.get().trackInfoShown);
    }
}
