/*
 * Robolectric tests of AudioCacheService and its helper services, backed by a local HTTP server. A
 * receiver records every AudioCache broadcast as a short event string. Because Robolectric only
 * records started services, runStartedServices pulls each start request and runs IntentServices by
 * calling onHandleIntent directly; any other start is kept in otherStarts. Each test begins with
 * the static cache for "audio_cache.dat" cleared and a newly created service, and tearDown
 * destroys it and stops the server. Background work is waited for by polling the main looper.
 */
package com.mivorio.dev27966.app197686;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** AudioCacheService driven with the intents the screens send; the services it starts run for real. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The package prefix that every action and extra name used by these services starts with.
     */
    private static final String P = "com.mivorio.dev27966.app197686.";
    private static final String SONG = "http://localhost:8000/song.mp3";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private org.robolectric.android.controller.ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The song is 50000 zero bytes served as audio/mpeg. The page has an .mp3 path but is
        // served as text/html, so a download of it can be refused by its content type.
        server = new LocalServer().serve("/song.mp3", "audio/mpeg", new byte[50000])
                .serve("/page.mp3", "text/html", "<html></html>".getBytes("UTF-8"));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each short name becomes a full action such as P + "AudioCache.broadcast.DOWNLOADED", and
        // the filter also requires the default category.
        for (String b : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The cache is held statically, so it is cleared here to keep one test's entries out of
        // the next.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Only create() is called; the tests start commands themselves through onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                // The prefix plus "AudioCache.broadcast." (21 characters) is cut off, and the
                // status extra is appended, so a status change to QUEUED is recorded as
                // "STATUS_CHANGE:QUEUED".
                events.add(intent.getAction().substring(P.length() + 21) + (status != null ? ":" + status : ""));
            }
        };

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.close();
    }

    private void command(String action, String url) {
        // The start id is always 1.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url), 0, 1);
        runStartedServices();
    }

    /** The host's part: runs each IntentService the code started, in order. */
    private void runStartedServices() {
        try {
            // The loop repeats until no start request is left, so services started by the services
            // it runs are drained too, in start order.
            for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // The service is built and created with the intent, then onHandleIntent is
                    // invoked by reflection because it is protected.
                    IntentService running = Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(running, started);
                } else {
                    otherStarts.add(started);
                }
                // The main looper is idled after each service, so broadcasts it posted are
                // delivered before the next one runs.
                ShadowLooper.idleMainLooper();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    private void awaitEvent(String event) throws InterruptedException {
        // The wait lasts at most 300 × 10 ms = 3 s for work on other threads, and the looper is
        // idled each turn so posted broadcasts get delivered.
        for (int i = 0; i < 300 && !events.contains(event); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void downloadStoresTheFileAndPlaysWhenAsked() throws Exception {
        // A cache file is selected before downloading, so the download is recorded in it.
        service.selectFile("audio_cache.dat");
        runStartedServices();
        // The autoplay extra carries this PendingIntent for AudioService, and after the download
        // the test expects it to appear as a non-IntentService start with ACTION_PLAY.
        PendingIntent play = PendingIntent.getService(context, 1, new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class), 0);
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", SONG)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        runStartedServices();
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList("STATUS_CHANGE:QUEUED", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED")));
        // The stored file must have exactly the 50000 bytes the server sent.
        assertEquals(50000, new File(service.getFilePath(SONG)).length());
        assertTrue(service.isCached(SONG));
        assertEquals(AudioService.ACTION_PLAY, otherStarts.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of a cached URL is expected to broadcast ALREADY_IN_CACHE and to leave
        // the service out of the foreground.
        command("DOWNLOAD", SONG);
        assertTrue(events.toString(), events.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        command("DELETE", SONG);
        // DELETED is awaited rather than checked at once, because deletion may finish after the
        // started services have run.
        awaitEvent("DELETED");
        assertFalse(new File(service.getFilePath(SONG)).exists());
        // After the delete the entry still exists, with state READY, while its file is gone.
        assertEquals(CacheItem.CacheState.READY, service.getItem(SONG).state);
    }

    @Test
    public void failedAndRefusedDownloadsGiveErrors() {
        // The server was not given this path, and the test expects both an ERROR status change and
        // an ERROR broadcast.
        command("DOWNLOAD", "http://localhost:8000/missing.mp3");
        assertTrue(events.toString(), events.contains("STATUS_CHANGE:ERROR") && events.contains("ERROR"));
        events.clear();
        // The page is served as text/html and must end in ERROR without being marked cached.
        command("DOWNLOAD", "http://localhost:8000/page.mp3");
        assertTrue(events.toString(), events.contains("ERROR"));
        assertFalse(service.isCached("http://localhost:8000/page.mp3"));
    }

    @Test
    public void aRunningDownloadCanBeCancelledAndTheQueuedOnesStillCome() throws Exception {
        String other = "http://localhost:8000/other.mp3";
        // Only the second URL is delayed by 800 ms, so the cancel sent 300 ms later finds the song
        // download running.
        server.serve("/other.mp3", "audio/mpeg", new byte[100]).delayMillis = 800;
        service.download(SONG, false, false, null);
        service.download(other, false, false, null);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The two queued download intents are fed with start ids 1 and 2, the order the service
        // started them in.
        downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        Thread.sleep(300);
        // A cancel that names nothing stops whatever is running.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class), 0, 3);
        // The downloader must not stop itself while the second download is still queued.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // The DOWNLOADED event is expected from the second URL, while the cancelled song stays
        // uncached.
        awaitEvent("DOWNLOADED");
        assertTrue(events.toString(), events.contains("STATUS_CHANGE:CANCELLED"));
        assertFalse(service.isCached(SONG));
        assertTrue(service.isCached(other));
    }

    @Test
    public void savedCacheLoadsBackAndALegacyFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap();
        legacy.setStatus("http://localhost:8000/old.mp3", CacheItem.CacheState.DOWNLOADED);
        legacy.setFinished("http://localhost:8000/old.mp3", true);
        // The legacy map is written to its own file name, which mergeAndDelete later reads and
        // removes.
        legacy.save(context, "Audio18978_cache.dat", new CancelSignal());
        // What the service held before the first selection is kept in the selected cache.
        service.setItemFinished(SONG, true);

        service.selectFile("audio_cache.dat");
        runStartedServices();
        // Merging reads the legacy file into the selected cache and then deletes that file.
        service.mergeAndDelete("Audio18978_cache.dat");
        runStartedServices();
        awaitEvent("LOADED");
        assertTrue(service.isCached("http://localhost:8000/old.mp3"));
        // Deletion may finish on another thread, so the file is polled for up to 3 s.
        for (int i = 0; i < 300 && context.getFileStreamPath("Audio18978_cache.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(context.getFileStreamPath("Audio18978_cache.dat").exists());

        // The save must write both the merged entry and the one set before the first selection.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runStartedServices();
        assertTrue(events.toString(), events.contains("SAVED"));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(context, "audio_cache.dat", new CancelSignal());
        assertTrue(saved.isCached("http://localhost:8000/old.mp3"));
        assertTrue(saved.isCached(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus("http://localhost:8000/old.mp3"));
        // Clearing the static cache forces LOAD_CACHE to read the saved file instead of reusing
        // the map in memory.
        AudioCacheService.putCache("audio_cache.dat", null);
        events.clear();
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        runStartedServices();
        assertTrue(events.toString(), events.contains("LOADED"));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached("http://localhost:8000/old.mp3"));
    }

    @Test
    public void aFullCacheDropsItsOldestEntriesWithTheirFiles() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        // Only a.mp3 gets a real file, so the test can check that the dropped entry's file is
        // deleted with it.
        File oldest = new File(other.getFilePath("http://localhost:8000/a.mp3"));
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            other.setStatus("http://localhost:8000/" + name, CacheItem.CacheState.DOWNLOADED);
        }
        oldest.getParentFile().mkdirs();
        assertTrue(oldest.createNewFile());
        List<String> dropped = new ArrayList<>();
        // A map with a limit of 2 whose callback records each dropped key; merging three entries
        // must drop exactly the first one added.
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, deleted) -> dropped.add(key));
        cache.mergeFrom(other);
        assertEquals(java.util.Arrays.asList("http://localhost:8000/a.mp3"), dropped);
        assertFalse(oldest.exists());
        assertTrue(cache.isDownloaded("http://localhost:8000/c.mp3"));
    }

    @Test
    public void cachedFilesAreReadableOnlyWhileTheStorageIsMounted() {
        // Only the mounted state lets canUseCache return true.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        assertFalse(NetworkUtils.canUseCache());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        assertTrue(NetworkUtils.canUseCache());
    }

    @Test
    public void aDownloadFinishedForAnotherCacheFileGoesIntoThatFile() throws Exception {
        service.selectFile("first.dat");
        runStartedServices();
        service.download(SONG, false, false, null);
        // The download intent is taken before the second cache file is selected, so it still names
        // the first file.
        Intent download = shadowOf(context).getNextStartedService();
        service.selectFile("second.dat");
        runStartedServices();
        // The URL is also queued in the second cache, so the result must be routed by the file
        // named in the intent, not by the current selection.
        service.setItemStatus(SONG, CacheItem.CacheState.QUEUED);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // Running the captured intent must record the song as DOWNLOADED in first.dat even though
        // second.dat is now selected.
        downloader.onHandleIntent(download);
        ShadowLooper.idleMainLooper();
        runStartedServices();
        AudioCacheMap first = new AudioCacheMap();
        first.load(context, "first.dat", new CancelSignal());
        assertTrue(first.isCached(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(SONG));

        // An update that names nothing is answered with an error.
        List<Intent> refused = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                refused.add(intent);
            }
        }, filter);
        Robolectric.buildIntentService(AudioCacheUpdater.class).create().get()
                .onHandleIntent(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, refused.size());
    }
}
