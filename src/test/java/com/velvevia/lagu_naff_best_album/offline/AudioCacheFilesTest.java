/*
 * Checks how the audio cache service keeps its map in named private files: saving after a
 * download, loading a saved file in a fresh instance, switching and merging files, and the saver
 * service's error report. Each test drives the service by direct calls or intents and then runs
 * the host's loop until the expected broadcasts arrive. Because host.received returns the first
 * match in the list, tests clear the recorded broadcasts between steps, so an old SAVED or LOADED
 * cannot end a later wait at once.
 */
package com.velvevia.lagu_naff_best_album.offline;

import static com.velvevia.lagu_naff_best_album.offline.AudioCacheServiceTest.CACHE;
import static com.velvevia.lagu_naff_best_album.offline.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private TrackServer server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted before the service is created, so every test starts with
        // external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TrackServer();
        // The saver's ERROR uses another prefix, but received matches only the text after the last
        // dot, so received("ERROR") finds either the cache's or the saver's error.
        host = new ServiceHost(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.ERROR", "com.velvevia.lagu_naff_best_album.offline.AudioCacheSaver.broadcast.ERROR");
        service = host.start(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // stop destroys the services the host holds, including any made by restart, and
        // unregisters the recorder so a later test's host does not see these broadcasts.
        host.stop();
        server.stop();
    }

    /** Returns the app's private file of a cache. */
    private File file(String cacheFilename) {
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // tests expect cache files to be written.
        return RuntimeEnvironment.getApplication().getFileStreamPath(cacheFilename);
    }

    /** Names the current cache file and downloads a track into it, which saves the file. */
    private String downloadInto(String cacheFilename, String path) throws Exception {
        service.setCurrentFile(cacheFilename);
        String url = server.url(path);
        service.download(url);
        // Both broadcasts are awaited because the tests expect a finished download to save the
        // current file as well; clearing afterwards leaves the caller's own waits an empty list.
        host.runUntil(() -> host.received("DOWNLOADED") != null && host.received("SAVED") != null);
        host.broadcasts.clear();
        return url;
    }

    /** Sends the service SAVE_CACHE, optionally only if changed. */
    private void save(boolean onlyIfChanged) {
        // onStartCommand is called directly with start id 1, as startService would deliver it.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
    }

    /**
     * Starts a new service, as after a restart of the app, puts the given URIs in its unnamed
     * cache and names its cache file.
     */
    private AudioCacheService restart(String cacheFilename, String... unnamedUris) throws Exception {
        // restart destroys the running instance before building the new one, and the host keeps
        // only the new one, so later intents reach it.
        AudioCacheService other = host.restart(AudioCacheService.class);
        // A new process starts with no registered caches.
        AudioCacheService.registerCache(cacheFilename, null);
        // These URIs are READY before any file is named, so a test can check that loading keeps
        // them beside the loaded entries.
        for (String uri : unnamedUris) other.setStatus(uri, CacheItem.Status.READY);
        host.broadcasts.clear();
        other.setCurrentFile(cacheFilename);
        // Either outcome ends the wait, since a name with no file on disk is expected to end in
        // ERROR, not LOADED.
        host.runUntil(() -> host.received("LOADED") != null || host.received("ERROR") != null);
        return other;
    }

    @Test
    public void saveWritesTheCacheFileOnlyWhenChanged() throws Exception {
        downloadInto("save.cache", "/track.mp3");
        // A forced save writes the file again although the download already saved it.
        save(false);
        host.runUntil(() -> host.received("SAVED") != null);
        assertEquals("save.cache", host.received("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(file("save.cache").length() > 0);

        save(true);
        // Nothing changed since the last save, so with ONLY_IF_CHANGED no service may be started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void anotherInstanceLoadsTheSavedFile() throws Exception {
        String url = downloadInto("load.cache", "/track.mp3");
        // The path is kept to check that the restarted instance maps the URL to the same file.
        String path = service.getFilePath(url);

        String unnamed = server.url("/unnamed.mp3");
        // unnamed.mp3 is READY before load.cache is named, so afterwards both it and the saved
        // entry must be cached.
        AudioCacheService other = restart("load.cache", unnamed);
        assertEquals("load.cache", host.received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(other.isCached(unnamed));
        assertTrue(other.isCached(url));
        assertTrue(other.hasFile(url));
        assertEquals(path, other.getFilePath(url));
    }

    @Test
    public void aNameWithNoFileLeavesTheCacheEmpty() throws Exception {
        AudioCacheService other = restart("missing.cache");
        assertNotNull(host.received("ERROR"));
        assertNull(host.received("LOADED"));
        assertFalse(other.isCached(server.url("/track.mp3")));
    }

    @Test
    public void switchingFilesSavesTheCurrentOne() throws Exception {
        String url = downloadInto("first.cache", "/track.mp3");
        // Naming another file is expected to save first.cache under its own name and drop its
        // entries from memory.
        service.setCurrentFile("second.cache");
        host.runUntil(() -> host.received("SAVED") != null);
        assertEquals("first.cache", host.received("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(file("first.cache").exists());
        assertFalse(service.isCached(url));

        // No wait runs before the check, so the entry must be back as soon as setCurrentFile
        // returns.
        service.setCurrentFile("first.cache");
        assertTrue(service.hasFile(url));
    }

    @Test
    public void loadAndMergeJoinsAndDeletesTheOtherFile() throws Exception {
        String url = downloadInto("merged.cache", "/track.mp3");
        service.setCurrentFile("main.cache");
        // main.cache has no file, so this switch gives both the save of merged.cache and an ERROR
        // for loading main.cache.
        host.runUntil(() -> host.received("SAVED") != null && host.received("ERROR") != null);
        assertFalse(service.isCached(url));
        host.broadcasts.clear();

        service.loadAndMerge("merged.cache");
        // The wait also needs merged.cache gone from disk, as merging deletes the other file.
        host.runUntil(() -> host.received("LOADED") != null && !file("merged.cache").exists());
        assertEquals("merged.cache", host.received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasFile(url));

        // Merging a file that no longer exists must start no service.
        service.loadAndMerge("merged.cache");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        service.setCurrentFile("owner.cache");
        String url = server.url("/slow.mp3");
        service.download(url);
        // Waiting for DOWNLOADING makes the switch happen while slow.mp3 is still held; the test
        // releases it only after the save.
        host.runUntil(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
        service.setCurrentFile("elsewhere.cache");
        host.runUntil(() -> host.received("SAVED") != null);
        server.release.countDown();
        host.runUntil(() -> host.received("DOWNLOADED") != null);
        assertEquals(url, host.received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished download belongs to owner.cache, so the current cache does not list it; the
        // restart on owner.cache shows it was recorded there.
        assertFalse(service.isCached(url));

        assertTrue(restart("owner.cache").hasFile(url));
    }

    @Test
    public void saverReportsAnErrorWithoutAMap() throws Exception {
        // The filename was never registered, so the saver has no map to write and must report
        // ERROR with that name and write no file.
        host.start(AudioCacheSaver.class).onStartCommand(new Intent().putExtra(EXTRA + "FILENAME", "unregistered.cache"), 0, 1);
        host.runUntil(() -> host.received("ERROR") != null);
        assertEquals("unregistered.cache", host.received("ERROR").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(file("unregistered.cache").exists());
    }
}
