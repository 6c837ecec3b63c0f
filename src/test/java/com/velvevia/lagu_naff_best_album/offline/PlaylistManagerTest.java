/*
 * Checks the playlist manager service: loading a saved playlist file and judging its age,
 * expanding the current playlist from the album's resource arrays, saving, cancelling work under
 * way, and a second manager class that shares the loading and expanding code. Tests hand intents
 * to onStartCommand directly and mostly go through run, which clears the recorded broadcasts and
 * waits for one action, so each result read belongs to that call. The current playlist is static
 * state on the manager class, so setUp resets it before every test and tests set it to null to
 * reach the error paths. Results are read both from a broadcast's STATUS extra and from readStatus
 * on the app context.
 */
package com.velvevia.lagu_naff_best_album.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** Prefix of the 86c89c1bdd manager's actions and broadcasts. */
    static final String MANAGER = Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getActionPrefix();
    /** Prefix of the extra keys. */
    static final String EXTRA = "com.velvevia.lagu_naff_best_album.offline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Audioplayer_1595124803_86c89c1bdd_PlaylistManager manager;

    @Before
    public void setUp() {
        // One ERROR broadcast serves load, expand and save failures; its STATUS extra tells them
        // apart.
        host = new ServiceHost(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
        manager = host.start(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.class);
        // The empty "album" playlist titled "Best Album" is what load and expand tests compare
        // against.
        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("album", "Best Album").build());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Hands the manager an intent and waits for a broadcast of the given action. */
    private Intent run(Intent intent, String action) throws Exception {
        host.broadcasts.clear();
        manager.onStartCommand(intent, 0, 1);
        // The wait ends on the first broadcast of the action since the clear, and that same intent
        // is returned.
        host.runUntil(() -> host.received(action) != null);
        return host.received(action);
    }

    /** Returns an intent of one of the manager's actions. */
    private Intent action(String name) {
        return new Intent(MANAGER + "action." + name);
    }

    /** Returns an EXPAND intent with the album's arrays. */
    static Intent expand(String action, String extra) {
        // The method is static and takes both prefixes so the last test can build an EXPAND intent
        // for the other manager; the extras carry resource ids of the four arrays, not their
        // contents.
        return new Intent(action).putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Asserts that a playlist holds the album's tracks. */
    static void assertAlbum(Playlist playlist) {
        String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_titles);
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_files);
        // The count must match and entry i's title and url must equal entry i of track_titles and
        // track_files, so order matters.
        assertEquals(titles.length, playlist.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.tracks.get(i).title);
            assertEquals(files[i], playlist.tracks.get(i).url);
        }
    }

    /** Returns the status carried by a broadcast. */
    private static String status(Intent intent) {
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadAnswersFreshStaleMissingAndEmpty() throws Exception {
        // This expansion names a file but does not save, so the explicit SAVE is what writes
        // album.json.
        run(expand(MANAGER + "action.EXPAND", EXTRA).putExtra(EXTRA + "FILENAME", "album.json"), "PLAYLIST_EXPANDED");
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "album.json"), "PLAYLIST_SAVED");
        // Clearing the playlist makes the following load fill it from the file alone.
        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.createLoadIntent(app, "album.json"), "PLAYLIST_LOADED");
        assertEquals("album", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1595124803_86c89c1bdd_PlaylistManager.readStatus(app));
        assertEquals("Best Album", Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getCurrentPlaylist().title);
        assertAlbum(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getCurrentPlaylist());

        // The file is set to 2 × 86,400,000 = 172,800,000 ms old; against a MAX_AGE_MILLISECS of
        // one day it is over the limit, so NOT_LOADED with STALE is expected.
        app.getFileStreamPath("album.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = action("LOAD").putExtra(EXTRA + "FILENAME", "album.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("STALE", status(run(stale, "PLAYLIST_NOT_LOADED")));
        Intent missing = Audioplayer_1595124803_86c89c1bdd_PlaylistManager.createLoadIntent(app, "missing.json");
        // A name with no file is a plain NOT_LOADED with NOT_FOUND.
        assertEquals("NOT_FOUND", status(run(missing, "PLAYLIST_NOT_LOADED")));
        Intent empty = Audioplayer_1595124803_86c89c1bdd_PlaylistManager.createLoadIntent(app, "");
        // An empty name is instead expected as an ERROR broadcast with ERROR_LOADING.
        assertEquals("ERROR_LOADING", status(run(empty, "ERROR")));
    }

    @Test
    public void expandAddsTheArraysAndSaves() throws Exception {
        run(expand(MANAGER + "action.EXPAND", EXTRA), "PLAYLIST_EXPANDED");
        // Without FILENAME or SAVE_AFTER_EXPANDING the status stays EXPANDED.
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1595124803_86c89c1bdd_PlaylistManager.readStatus(app));
        assertAlbum(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getCurrentPlaylist());
        // assertSame requires AudioService.playlist to be the very object the manager holds.
        assertSame(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // The playlist is reset to empty so the saved file can hold just the album's tracks, as
        // assertAlbum checks their count.
        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("album", "Best Album").build());
        run(expand(MANAGER + "action.EXPAND", EXTRA).putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");
        run(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.createLoadIntent(app, "saved.json"), "PLAYLIST_LOADED");
        assertAlbum(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.getCurrentPlaylist());

        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, so ERROR with ERROR_EXPANDING is
        // expected.
        assertEquals("ERROR_EXPANDING", status(run(expand(MANAGER + "action.EXPAND", EXTRA), "ERROR")));
    }

    @Test
    public void saveWritesTheFileOrReportsAnError() throws Exception {
        // setUp's empty playlist is enough to write a file of nonzero length.
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), "PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath("list.json").length() > 0);

        // SAVE without FILENAME must fail with ERROR_SAVING.
        assertEquals("ERROR_SAVING", status(run(action("SAVE"), "ERROR")));
        Audioplayer_1595124803_86c89c1bdd_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", status(run(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"), "ERROR")));
        // With no playlist the save fails before creating the file.
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelStopsALoadAndAnExpansionUnderWay() throws Exception {
        // A named pipe holds the load open until the test writes to it.
        File pipe = app.getFileStreamPath("pipe.json");
        // The files directory may not exist yet, and mkfifo cannot create the pipe without it.
        pipe.getParentFile().mkdirs();
        // mkfifo must be on the test machine; exit code 0 confirms the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening a FIFO for reading blocks until a writer opens it, so this load stays under way.
        manager.onStartCommand(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.createLoadIntent(app, "pipe.json"), 0, 1);
        // The expansion gets start id 2 while the load is still blocked.
        manager.onStartCommand(expand(MANAGER + "action.EXPAND", EXTRA), 0, 2);
        // The asserts expect the expansion to wait behind the load: only loading is reported, and
        // isExpanding and isSavingOrExpanding stay false.
        host.runUntil(() -> Audioplayer_1595124803_86c89c1bdd_PlaylistManager.readStatus(app) == PlaylistStatus.LOADING);
        assertTrue(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1595124803_86c89c1bdd_PlaylistManager.isSavingOrExpanding(app));

        // CANCEL arrives while the load is blocked and the expansion is queued.
        manager.onStartCommand(action("CANCEL"), 0, 3);
        // The writer opens the pipe so a blocked open can return; if the load has already stopped,
        // any failure is ignored.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write("{}".getBytes());
            } catch (Exception e) {
                // The load stopped before opening the pipe.
            }
        });
        // Opening a FIFO for writing blocks until a reader opens it, so the thread is a daemon and
        // cannot keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        List<String> statuses = new ArrayList<>();
        // The status list is rebuilt on each pass because broadcasts keeps growing; the wait ends
        // once the expansion reports CANCELLED_EXPANDING.
        host.runUntil(() -> {
            statuses.clear();
            for (Intent intent : host.broadcasts) statuses.add(status(intent));
            return statuses.contains("CANCELLED_EXPANDING");
        });
        // The load's cancellation must be reported first, and neither LOADED nor EXPANDED may
        // appear.
        assertEquals("CANCELLED_LOADING", statuses.get(0));
        assertNull(host.received("PLAYLIST_LOADED"));
        assertNull(host.received("PLAYLIST_EXPANDED"));
    }

    @Test
    public void theOtherManagerLoadsAndExpandsThroughTheSameLoaderAndExpander() throws Exception {
        String prefix = Audioplayer_1595124561_7af25318bb_PlaylistManager.getActionPrefix();
        // The other manager's extras use this different prefix, so its broadcasts are read with
        // it.
        String extra = "com.exampledev.lagu_naff_best_album.offline.PlaylistManager.extra.";
        // A second host records the other manager's broadcasts; setUp's host only listens for the
        // first prefix.
        ServiceHost other = new ServiceHost(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED");
        Audioplayer_1595124561_7af25318bb_PlaylistManager service = other.start(Audioplayer_1595124561_7af25318bb_PlaylistManager.class);
        // The file is written through the first manager, so the other one reads a file it did not
        // write.
        run(expand(MANAGER + "action.EXPAND", EXTRA).putExtra(EXTRA + "FILENAME", "shared.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");

        service.onStartCommand(Audioplayer_1595124561_7af25318bb_PlaylistManager.loadIntent(app, "shared.json"), 0, 1);
        other.runUntil(() -> other.received("PLAYLIST_LOADED") != null);
        assertEquals("album", other.received("PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
        assertAlbum(Audioplayer_1595124561_7af25318bb_PlaylistManager.getCurrentPlaylist());

        // A playlist with a different title shows that expansion adds tracks but keeps the current
        // title.
        Audioplayer_1595124561_7af25318bb_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("other", "Other Album").build());
        service.onStartCommand(expand(prefix + "action.EXPAND", extra), 0, 2);
        other.runUntil(() -> other.received("PLAYLIST_EXPANDED") != null);
        assertEquals("Other Album", Audioplayer_1595124561_7af25318bb_PlaylistManager.getCurrentPlaylist().title);
        assertAlbum(Audioplayer_1595124561_7af25318bb_PlaylistManager.getCurrentPlaylist());
        assertSame(Audioplayer_1595124561_7af25318bb_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        // This class reports status through getStatus rather than readStatus.
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1595124561_7af25318bb_PlaylistManager.getStatus(app));
        // tearDown stops only the first host, so this one must be stopped here to unregister its
        // recorder.
        other.stop();
    }
}
