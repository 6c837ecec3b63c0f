/*
 * Checks the audio cache service on single tracks: downloading by intent or through its binder,
 * answering a repeat from the cache, failures, cancelling, deleting, binder queries and
 * least-recently-used eviction. Each test creates the service through a ServiceHost that records
 * five of its broadcasts, asks a local TrackServer for tracks, and runs the host's loop until a
 * broadcast or a status shows the work has ended. CACHE and EXTRA are package-visible because
 * AudioCacheFilesTest imports them.
 */
package com.velvevia.lagu_naff_best_album.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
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
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /** Prefix of the service's actions and broadcasts. */
    static final String CACHE = "com.velvevia.lagu_naff_best_album.offline.AudioCache.";
    /** Prefix of the extra keys. */
    static final String EXTRA = "com.velvevia.lagu_naff_best_album.offline.extra.";

    private TrackServer server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TrackServer();
        host = new ServiceHost(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.DOWNLOADING");
        service = host.start(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    /** Sends the service an intent as startService would. */
    private void send(String action, String fromUri) {
        Intent intent = new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", fromUri);
        // Each call passes start id 1; the tests do not rely on distinct ids.
        service.onStartCommand(intent, 0, 1);
    }

    /** Downloads a track through the binder and waits for the result. */
    private String download(String path, String result) throws Exception {
        String url = server.url(path);
        // The binder from onBind is cast to ServiceBinder to reach the AudioCache interface, the
        // same path a bound client takes; the test expects download to accept the URL.
        AudioCache cache = ((ServiceBinder<AudioCache>) service.onBind(new Intent())).getService();
        assertTrue(cache.download(url));
        // result names the broadcast that ends the wait, such as DOWNLOADED, ERROR or DOWNLOADING.
        host.runUntil(() -> host.received(result) != null);
        return url;
    }

    @Test
    public void downloadIntentCachesTheTrackAndAutoplays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String url = server.url("/track.mp3");
        // AUTOPLAY with a PendingIntent of action "play" asks the service to launch it once the
        // track is cached.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        host.runUntil(() -> host.received("DOWNLOADED") != null);

        File file = new File(service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(TrackServer.BYTES, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.hasFile(url));
        // The next started activity carrying "play" shows the pending intent was sent after the
        // download.
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // isForegroundStopped shows the service left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same URL again is answered from the cache.
        send("DOWNLOAD", url);
        host.runUntil(() -> host.received("ALREADY_IN_CACHE") != null);
        // One hit means the second request never reached the server.
        assertEquals(1, server.hits.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        // Both paths are expected to end in ERROR with nothing left on disk.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            // Clearing on each pass makes the second path wait for its own ERROR, not the first
            // one's.
            host.broadcasts.clear();
            String url = download(path, "ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(service.hasFile(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            // Neither the final file nor its .part file may remain after a failure.
            assertFalse(new File(service.getFilePath(url) + ".part").exists());
        }
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        // Waiting only for DOWNLOADING leaves the transfer open, as the server holds slow.mp3
        // until release is counted down.
        String url = download("/slow.mp3", "DOWNLOADING");
        NotificationManager notes = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends when the notification's progress equals half of BYTES; with 1000 bytes
        // that would be 500, the point the server pauses at.
        host.runUntil(() -> {
            Notification note = shadowOf(notes).getNotification(R.id.audio_download_notification);
            return note != null && note.extras.getInt(Notification.EXTRA_PROGRESS) == TrackServer.BYTES.length / 2;
        });

        service.cancelDownload(url);
        // A condition that is always true makes one pass: queued intents are handed on and the
        // looper idles once, so the cancel is handled before the rest is released.
        host.runUntil(() -> true);
        server.release.countDown();
        // After the release the download must end CANCELLED and leave no file.
        host.runUntil(() -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.hasFile(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("/track.mp3", "DOWNLOADED");
        String path = service.getFilePath(url);

        send("DELETE", url);
        host.runUntil(() -> host.received("DELETED") != null);
        assertEquals(url, host.received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(url));
        // deleteCached returns false for a URL that was never cached.
        assertFalse(service.deleteCached(server.url("/never.mp3")));
    }

    @Test
    public void binderAnswersQueries() throws Exception {
        String url = download("/track.mp3", "DOWNLOADED");
        AudioCache cache = ((ServiceBinder<AudioCache>) service.onBind(new Intent())).getService();
        assertTrue(cache.isCached(url));
        assertTrue(cache.hasFile(url));
        assertTrue(new File(cache.getFilePath(url)).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);

        String never = server.url("/never.mp3");
        assertFalse(cache.isCached(never));
        assertFalse(cache.hasFile(never));
        // An unknown URL gives an empty path, not null, and an item whose downloaded flag is
        // false.
        assertEquals("", cache.getFilePath(never));
        assertFalse(cache.getCacheItem(never).downloaded);
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws Exception {
        String url = download("/track.mp3", "DOWNLOADED");
        String path = service.getFilePath(url);
        // Adding DEFAULT_CACHE_SIZE entries after the track puts the cache one over its size, so
        // the oldest entry, the downloaded track, is evicted.
        for (int i = 0; i < AudioCacheService.DEFAULT_CACHE_SIZE; i++) {
            service.setStatus(server.url("/other" + i), CacheItem.Status.READY);
        }
        host.runUntil(() -> host.received("DELETED") != null);
        assertEquals(url, host.received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Eviction must delete without reporting an error.
        assertNull(host.received("ERROR"));
    }
}
