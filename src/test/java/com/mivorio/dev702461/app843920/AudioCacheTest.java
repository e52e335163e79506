/*
 * Drives AudioCacheService and FileDownloader against a local HTTP server that serves a copy of a
 * bundled tone and an HTML page. It checks that a download fills the cache and the saved index,
 * and that delete, cancel and autoplay work. It also covers merging a second index, loading and
 * saving indexes, refusing HTML replies, stopping from the progress callback, and running with no
 * network. Each test starts a fresh service whose current index file is "audio_cache.dat".
 * Commands are sent straight to onStartCommand, and the services they start are then run
 * synchronously.
 */
package com.mivorio.dev702461.app843920;

import static com.mivorio.dev702461.app843920.AudioServiceTest.P;
import static com.mivorio.dev702461.app843920.AudioServiceTest.idle;
import static com.mivorio.dev702461.app843920.AudioServiceTest.record;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    MediaServer server;
    File served;
    ServiceController<AudioCacheService> controller;
    AudioCacheService cache;
    String track;

    @Before
    public void startServerAndCache() throws IOException {
        // Each run serves from a new temp directory, so files written by one test never leak into
        // the next.
        served = Files.createTempDirectory("media").toFile();
        Files.copy(new File("stubs/media/remote_tone.ogg").toPath(), new File(served, "remote_tone.ogg").toPath());
        try (FileOutputStream page = new FileOutputStream(new File(served, "page.html"))) {
            // Serves a page with text/html content, so a download can be shown to reject a reply
            // that is not audio.
            page.write("<html></html>".getBytes());
        }
        // The port is read back through getPort(), so the track URL matches wherever the server
        // actually listens.
        server = new MediaServer(served, 0);
        track = "http://localhost:" + server.getPort() + "/remote_tone.ogg";
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Later tests read this same name back through openFileInput, so the service's index is
        // saved under "audio_cache.dat".
        cache.setCurrentFile("audio_cache.dat", true);
        runStartedServices();
    }

    @After
    public void stopServerAndCache() {
        controller.destroy();
        server.stop();
    }

    static void runStartedServices() {
        new Device().runStartedServices();
    }

    /**
     * Sends an AudioCache action carrying the URI as FROM_URI, then runs every service the command
     * started, so the whole download or delete chain has finished before the asserts run.
     */
    private void command(String action, String uri) {
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
        runStartedServices();
    }

    /**
     * Pops started-service intents until one's class name ends with the given name. Every intent
     * it passes over is consumed and lost, and it returns null once the queue is empty.
     */
    private Intent startedOf(String className) {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().endsWith(className)) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void downloadKeepsTheTrackInTheCacheAndSavesTheIndexThenDeleteRemovesIt() throws Exception {
        // Broadcasts are recorded in the order they arrive. After a download the second one is
        // expected to be SAVED, that is, the index is written after the DOWNLOADED notice.
        List<Intent> results = record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.DELETED");
        command("DOWNLOAD", track);

        File file = new File(cache.getFilePath(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.cacheMap.getState(track));
        assertTrue(cache.isCached(track));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(read(new FileInputStream(new File(served, "remote_tone.ogg"))), read(new FileInputStream(file)));
        assertEquals(P + "AudioCache.broadcast.SAVED", results.get(1).getAction());
        // Reads the index file itself, not the in-memory map, to prove the download reached the
        // disk with the absolute path of the cached file.
        AudioCacheMap saved = AudioCacheMap.readFrom(RuntimeEnvironment.getApplication().openFileInput("audio_cache.dat"));
        assertTrue(saved.isCached(track));
        assertEquals(file.getAbsolutePath(), saved.getFilePath(track));

        command("DELETE", track);
        // Deleting finishes off the test thread, so the test polls until the track is no longer
        // cached before it checks the file.
        GalleryIndexTest.waitFor(() -> !cache.isCached(track));
        assertFalse(file.exists());
        assertEquals(P + "AudioCache.broadcast.DELETED", results.get(results.size() - 1).getAction());
    }

    @Test
    public void downloadThenPlaySendsTheAutoplayIntent() {
        Intent play = new Intent(P + "audio.action.PLAY", null, cache, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 3);
        // The autoplay PendingIntent wraps a PLAY command for track 3. After the download the
        // cache should start AudioService with exactly this intent.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", track)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(cache, 7, play, 0)), 0, 1);
        Intent download = startedOf("FileDownloader");
        // The FileDownloader is built and its intent handled by hand, so the download has finished
        // on this thread before idle() lets the completion reach the cache.
        Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();

        Intent sent = startedOf("AudioService");
        assertEquals(P + "audio.action.PLAY", sent.getAction());
        assertEquals(3, sent.getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        // A server that sends 3 MB of a 6 MB track, then waits for the test before the rest.
        final java.util.concurrent.CountDownLatch rest = new java.util.concurrent.CountDownLatch(1);
        com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/slow.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Announces a 6 MB body but writes only 3 MB, then blocks on the latch. The download
            // is therefore still running when the cancel arrives.
            exchange.sendResponseHeaders(200, 6 * 1024 * 1024);
            try (java.io.OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[3 * 1024 * 1024]);
                body.flush();
                rest.await();
                body.write(new byte[3 * 1024 * 1024]);
            } catch (InterruptedException | IOException e) {
                // the download was stopped
            }
        });
        // The handler blocks on the latch, so it runs on its own executor thread and does not hold
        // up the test.
        slow.setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
        slow.start();
        final String slowTrack = "http://localhost:" + slow.getAddress().getPort() + "/slow.ogg";
        List<Intent> progress = record(P + "FileDownloader.broadcast.PROGRESS");
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", slowTrack), 0, 1);
        final Intent download = startedOf("FileDownloader");
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // onHandleIntent blocks until the body ends, so it runs on a worker thread while the test
        // sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // The first PROGRESS broadcast shows that bytes have arrived, so the cancel hits a
        // download that is already under way.
        GalleryIndexTest.waitFor(() -> !progress.isEmpty());

        // The cancel names the same URI and carries a current TIMESTAMP, so it matches the
        // download that is running.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", slowTrack)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // Releases the server's second write. The blocked read can then return, the cancelled
        // download can end, and worker.join() does not hang.
        rest.countDown();
        worker.join();
        idle();
        slow.stop(0);

        // A cancelled track is expected to end up CANCELLED, not cached, with its temp file
        // removed.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.cacheMap.getState(slowTrack));
        assertFalse(cache.isCached(slowTrack));
        assertFalse(new File(cache.cacheMap.getTempPath(slowTrack)).exists());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsUrlAndACancelWithNoExtrasIsTaken() throws Exception {
        File folder = Files.createTempDirectory("downloads").toFile();
        // TO_PATH is a folder, so the file is expected to take its name from the URL's last
        // segment, remote_tone.ogg.
        Intent download = new Intent().putExtra(P + "extra.FROM_URI", track).putExtra(P + "extra.TO_PATH", folder.getPath());
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        downloader.onHandleIntent(download);
        assertArrayEquals(read(new FileInputStream("stubs/media/remote_tone.ogg")),
                read(new FileInputStream(new File(folder, "remote_tone.ogg"))));

        List<Intent> cancelled = record(P + "FileDownloader.broadcast.CANCELLED");
        // A CANCEL with no URI and no timestamp is still expected to produce exactly one CANCELLED
        // broadcast.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2);
        idle();
        assertEquals(1, cancelled.size());
    }

    @Test
    public void anIndexSavedLoadsBackAndASecondIndexIsMergedAndDeleted() throws Exception {
        command("DOWNLOAD", track);
        // Builds a second index by hand, holding one downloaded entry, so the merge can be told
        // apart from the service's own entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://localhost/old.ogg", "/music/old.ogg");
        old.setFlag("http://localhost/old.ogg", true);
        old.setState("http://localhost/old.ogg", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.save(cache, "Audio377378_cache.dat", old);

        // MERGE_AND_DELETE is expected to add the file's entries to the running cache and then
        // delete the file, after which isNotFound reports it.
        cache.startService(new Intent(cache, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Audio377378_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        runStartedServices();
        assertTrue(cache.isCached("http://localhost/old.ogg"));
        assertTrue(cache.isCached(track));
        assertFalse(cache.getFileStreamPath("Audio377378_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(cache, "Audio377378_cache.dat"));

        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        runStartedServices();
        // Dropping the in-memory map for "audio_cache.dat" forces LOAD_CACHE to rebuild it from
        // the file that SAVE_CACHE just wrote.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 3);
        runStartedServices();
        AudioCacheMap loaded = AudioCacheService.findCacheMap("audio_cache.dat");
        assertEquals(cache.getFilePath(track), loaded.getFilePath(track));
        assertEquals("/music/old.ogg", loaded.getFilePath("http://localhost/old.ogg"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(track));
    }

    @Test
    public void aMissingIndexIsReportedAndAnHtmlReplyIsRefused() throws Exception {
        List<Intent> errors = record(P + "AudioCache.broadcast.ERROR");
        // Loading a file that does not exist is expected to broadcast ERROR with an empty FILE
        // extra, not to throw.
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"), 0, 1);
        runStartedServices();
        assertEquals("", errors.get(0).getStringExtra(P + "extra.FILE"));

        File target = new File(served, "got.ogg");
        try {
            UrlDownloader.download("http://localhost:" + server.getPort() + "/page.html", target, "audio/*",
                    Collections.singletonList("text/html"), progress(new long[1]));
            throw new AssertionError("an HTML page was taken for audio");
        } catch (IOException expected) {
            assertFalse(target.exists());
        }
    }

    /**
     * A callback that asks for progress every 1024 bytes and stores the last byte count it saw in
     * calls[0]. It returns true from every onProgress call.
     */
    private static UrlDownloader.ProgressCallback progress(final long[] calls) {
        return new UrlDownloader.ProgressCallback() {
            @Override
            public int getUpdateThreshold() {
                return 1024;
            }

            @Override
            public boolean onProgress(long progressBytes) {
                calls[0] = progressBytes;
                return true;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
            }
        };
    }

    @Test
    public void progressComesAtTheThresholdAndStopsWhenAsked() throws Exception {
        long[] calls = new long[1];
        File target = new File(served, "part.ogg");
        // Since onProgress returns true, the download is expected to stop at the first report: it
        // returns null and leaves no partial file.
        assertNull(UrlDownloader.download(track, target, "audio/*", null, progress(calls)));
        assertTrue(calls[0] >= 1024);
        assertFalse(target.exists());
    }

    @Test
    public void withoutANetworkNothingIsDownloadedAndTheNextDownloadStillSavesTheIndex() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored for the second half of the test.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkPolicy.isAllowed());
        // With no active network, downloadFile is expected to return false, start no
        // FileDownloader and post no foreground notification.
        assertFalse(cache.downloadFile(track, false, false, null));
        assertNull(startedOf("FileDownloader"));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        command("DOWNLOAD", track);
        assertTrue(AudioCacheLoader.read(cache, "audio_cache.dat").isCached(track));
        // After the download, the index on disk already holds the track, and the service has left
        // the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
