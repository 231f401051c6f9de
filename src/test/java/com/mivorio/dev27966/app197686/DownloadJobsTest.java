/*
 * Checks the download menu of a remote row on each of five screens, running every test once per
 * activity class. Each run launches the screen through ScreenHost against a LocalServer that first
 * serves only the playlist file named after the screen. Tests add or omit the track body to drive
 * success, a 404 or a slow download. Menu choices are made on row 2, whose track is REMOTE, and
 * host.settle then lets the cache, downloader and player finish. Error messages from the cache
 * arrive as local broadcasts and are collected in errors.
 */
package com.mivorio.dev27966.app197686;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The download choices of a remote row, on each screen that binds the download cache. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadJobsTest {
    private static final String REMOTE = "http://localhost:8000/remote.mp3";
    /**
     * The choices row 2 offers while it has no file: the tests pick 11 to download and play, and
     * 12 to download only.
     */
    private static final List<Integer> DOWNLOADS = Arrays.asList(11, 12);
    private final ScreenHost host = new ScreenHost();
    private final Class<? extends MivorioActivity> type;
    private final List<String> errors = new ArrayList<>();
    /**
     * 40000 bytes, all set to 7 in setUp, so that the downloaded file can be compared byte for
     * byte.
     */
    private final byte[] song = new byte[40000];
    private LocalServer server;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;

    /**
     * The name pattern "{0}" labels each run with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio18978.class}, {Audio19807.class}, {Audio19808.class}, {Audio19860.class}, {Audio19955.class}});
    }

    public DownloadJobsTest(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            errors.add(intent.getStringExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE"));
        }
    };

    @Before
    public void setUp() throws Exception {
        Arrays.fill(song, (byte) 7);
        IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(errorReceiver, filter);
        // Only the playlist path is registered; the track is served per test, and leaving it out
        // gives the 404 case.
        server = new LocalServer().serve("/" + type.getSimpleName() + ".m3u", "audio/x-mpegurl", ScreenJobsTest.M3U.getBytes("UTF-8"));
        controller = host.launch(type);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Closing the server frees the fixed port for the next run.
        server.close();
        host.close();
    }

    /**
     * Returns the row's context menu group ids, filtered to the four download-related ids in menu
     * order: [11, 12] when nothing is cached, [13] while downloading, [19] once downloaded, and
     * empty for row 3.
     */
    private List<Integer> downloadChoices(int row) {
        List<Integer> groups = ScreenHost.contextGroups(screen, row);
        groups.retainAll(Arrays.asList(11, 12, 13, 19));
        return groups;
    }

    @Test
    public void downloadBringsTheWholeFileAndThenOffersDelete() throws Exception {
        server.serve("/remote.mp3", "audio/mpeg", song);
        assertEquals(DOWNLOADS, downloadChoices(2));
        assertEquals(new ArrayList<Integer>(), downloadChoices(3));
        ScreenHost.contextChoice(screen, 2, 12);
        host.settle();
        assertArrayEquals(song, Files.readAllBytes(new File(host.cache.getFilePath(REMOTE)).toPath()));
        assertEquals(Arrays.asList(19), downloadChoices(2));
    }

    @Test
    public void deleteRemovesTheDownloadAndOffersDownloadsAgain() throws Exception {
        // Seeds the cache as if a download had completed, by writing the file and marking the item
        // finished and DOWNLOADED, so that row 2 offers 19.
        File file = new File(host.cache.getFilePath(REMOTE));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        host.cache.setItemFinished(REMOTE, true);
        host.cache.setItemStatus(REMOTE, CacheItem.CacheState.DOWNLOADED);
        ScreenHost.contextChoice(screen, 2, 19);
        // The delete finishes off the test thread, so this polls up to 300 times 10 ms, about
        // three seconds, idling the looper on each pass.
        for (int i = 0; i < 300 && file.exists(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
        host.settle();
        assertEquals(DOWNLOADS, downloadChoices(2));
    }

    @Test
    public void downloadAndPlayPlaysTheFileAlsoWithTheServerGone() throws Exception {
        server.serve("/remote.mp3", "audio/mpeg", song);
        // The player can open the downloaded file, not the network address.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(REMOTE)) ? null
                : new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Playing the network address would fail under this provider, so isStreaming being false
        // shows that choice 11 plays the downloaded file.
        ScreenHost.contextChoice(screen, 2, 11);
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals("Remote tune", host.audio.getCurrentItem().title);
        assertFalse(host.audio.isStreaming());
        // Cycling the activity through its lifecycle must leave the cache item in the PLAYING
        // state.
        controller.pause().stop().start().resume();
        host.settle();
        assertEquals(CacheItem.CacheState.PLAYING, host.cache.getItem(REMOTE).state);

        // With the server gone, stopping and then clicking the row again can only succeed by
        // playing the cached file.
        server.close();
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        ScreenHost.row(screen, 2).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void aSlowDownloadCanBeCancelled() throws Exception {
        server.serve("/remote.mp3", "audio/mpeg", song);
        // A delay of 1500 ms keeps the request pending long enough to cancel it mid-download.
        server.delayMillis = 1500;
        ScreenHost.contextChoice(screen, 2, 12);
        // The menu choice only records a start of FileDownloader; the test creates the service and
        // runs onHandleIntent on its own thread, the way an IntentService worker would.
        Intent start = nextStart(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(start));
        worker.start();
        // After 300 ms the request is still waiting on the server delay, so the foreground
        // notification shows the downloading status and the row offers only 13.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(host.app.getString(R.string.status_downloading),
                shadowOf(shadowOf(host.cache).getLastForegroundNotification()).getContentTitle());
        assertEquals(Arrays.asList(13), downloadChoices(2));
        ScreenHost.contextChoice(screen, 2, 13);
        // The system hands the cancel to the downloader that is running.
        downloader.onStartCommand(nextStart(FileDownloader.class), 0, 2);
        // Bounded wait so that a downloader that ignores the cancel fails the test instead of
        // hanging it.
        worker.join(5000);
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(REMOTE).state);
        assertFalse(errors.toString(), errors.contains(host.app.getString(R.string.error_invalid_parameters)));
        assertFalse(host.cache.isCached(REMOTE));
        assertEquals(DOWNLOADS, downloadChoices(2));
    }

    /**
     * Takes recorded service starts in order, discarding any for other services, and returns the
     * first match; the intents it passes over are consumed, and it throws once the record is
     * empty.
     */
    private Intent nextStart(Class<?> service) {
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
        }
        throw new AssertionError("nothing started " + service);
    }

    @Test
    public void aFileTheServerLacksIsReportedAndOffersDownloadAgain() throws Exception {
        // No body is registered for the track, so the server answers 404; the test expects an
        // error naming the status and address, an ERROR state, no file left behind and the
        // download choices offered again.
        ScreenHost.contextChoice(screen, 2, 12);
        host.settle();
        assertTrue(errors.toString(), errors.contains("HTTP 404 for " + REMOTE));
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(REMOTE).state);
        assertFalse(new File(host.cache.getFilePath(REMOTE)).exists());
        assertEquals(DOWNLOADS, downloadChoices(2));
    }
}
