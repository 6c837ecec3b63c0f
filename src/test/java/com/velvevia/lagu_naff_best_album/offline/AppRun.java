package com.velvevia.lagu_naff_best_album.offline;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stubs.TrackHost;

/**
 * The app's start under Robolectric, its host: the track host's stand-in runs, the player
 * activity is created, started and resumed, its services run for the intents it sends, and what
 * the screen shows is printed. Run it with: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        HttpServer trackHost = TrackHost.start(0, new File("stubs/tracks"));
        // The proxy properties send the app's HTTP requests to the track host, on whichever port
        // it bound.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(trackHost.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceHost host = new ServiceHost();
        // The service is bound before the activity is built, so the activity's bindService calls
        // reach this service's binder.
        host.bind(AudioCacheService.class);
        Audioplayer_1595124803_86c89c1bdd activity = Robolectric.buildActivity(Audioplayer_1595124803_86c89c1bdd.class).setup().get();
        RecyclerView grid = activity.trackList;
        // Rows appear only after started intents are handed on and the main looper runs, so wait
        // for the first child.
        host.runUntil(() -> grid.getChildCount() > 0);
        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) grid.getChildAt(i)).getText());
        }
        host.stop();
        trackHost.stop(0);
    }
}
