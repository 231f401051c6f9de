/*
 * Tests three asynchronous metadata lookups. LiveMetadataTask, given a stream address, reads the
 * comma-separated "/7.html" status page from the same server. HttpMetadataTask and
 * AssetMetadataTask read tags through MediaMetadataRetriever, here backed by
 * ShadowMediaMetadataRetriever entries keyed by data source. Every listener appends to one shared
 * results list, and awaitResults polls and idles the main looper until the expected number of
 * deliveries has arrived.
 */
package com.mivorio.dev27966.app197686;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    /**
     * Holds a DownloadResult, an error string, a TrackInfo or "none", in delivery order.
     */
    private final List<Object> results = new ArrayList<>();

    private final LiveMetadataTask.DownloadListener liveListener = new LiveMetadataTask.DownloadListener() {
        @Override
        public void onResult(DownloadResult result) {
            results.add(result);
        }

        @Override
        public void onError(String error, int code) {
            // Records the error and code separated by a space, for example the stream address
            // followed by " -1".
            results.add(error + " " + code);
        }
    };

    private final TrackInfoListener tagListener = info -> results.add(info == null ? "none" : info);

    /**
     * Polls up to 500 times 10 ms, about five seconds, and then requires the exact count, so extra
     * deliveries also fail.
     */
    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, results.size());
    }

    @Test
    public void liveStatusIsReadOnlineAndOffline() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Fields map as listeners 12, status 1, peak 30, maximum 100, unique 9 and bitrate
            // 128; the title keeps every text after the sixth comma, its own commas included.
            server.serve("/7.html", "text/html",
                    "<html><body>12,1,30,100,9,128,Band, The - Song, Live</body></html>".getBytes("UTF-8"));
            new LiveMetadataTask(liveListener).execute("http://localhost:8000/stream");
            awaitResults(1);
            DownloadResult online = (DownloadResult) results.get(0);
            assertEquals("Band, The - Song, Live", online.getSongTitle());
            assertEquals(1, online.serverStatus);
            assertEquals(12, online.currentListeners);
            assertEquals(9, online.uniqueListeners);
            assertEquals(30, online.peakListeners);
            assertEquals(100, online.maxListeners);
            assertEquals(128, online.bitrate);

            // An offline page has status 0 and nothing after the last comma, which yields an empty
            // title.
            server.serve("/7.html", "text/html", "<html><body>0,0,30,100,0,0,</body></html>".getBytes("UTF-8"));
            new LiveMetadataTask(liveListener).execute("http://localhost:8000/stream");
            awaitResults(2);
            DownloadResult offline = (DownloadResult) results.get(1);
            assertEquals(0, offline.serverStatus);
            assertEquals("", offline.getSongTitle());
        }
    }

    @Test
    public void aMissingStatusPageReportsTheUrlThenTheEmptyResult() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // With no page registered the server answers 404; the listener gets onError with the
            // stream address and -1, then the shared empty result, checked by identity.
            new LiveMetadataTask(liveListener).execute("http://localhost:8000/stream");
            awaitResults(2);
            assertEquals("http://localhost:8000/stream -1", results.get(0));
            assertSame(DownloadResult.empty(), results.get(1));
        }
    }

    @Test
    public void tagsOfRemoteFilesAndAssetsAreRead() throws Exception {
        String tagged = "http://localhost:8000/tagged.mp3";
        // The metadata key must equal the data source the task builds, here the address with an
        // empty header map.
        DataSource source = DataSource.toDataSource(tagged, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The two lookups run concurrently, so the TrackInfo is taken from whichever position it
        // landed in.
        new HttpMetadataTask(tagListener).execute(tagged);
        new HttpMetadataTask(tagListener).execute("http://localhost:8000/plain.mp3");
        awaitResults(2);
        TrackInfo info = (TrackInfo) (results.get(0) instanceof TrackInfo ? results.get(0) : results.get(1));
        assertEquals("Artist", info.artist);
        assertEquals("1999", info.year);
        assertNull(info.album);
        assertTrue(results.contains("none"));

        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/Audio18978_1.wav");
        // Asset metadata is keyed by the opened descriptor with its start offset and length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        new AssetMetadataTask(tagListener).execute(fd);
        awaitResults(3);
        assertEquals("Album", ((TrackInfo) results.get(2)).album);
    }

    @Test
    public void aCancelledLookupDeliversNothing() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The 500 ms delay keeps the request pending while the task is cancelled; the
            // one-second sleep lets it finish, and nothing may reach the listener.
            server.delayMillis = 500;
            server.serve("/7.html", "text/html", "1,1,1,1,1,1,Song".getBytes("UTF-8"));
            LiveMetadataTask task = new LiveMetadataTask(liveListener);
            task.execute("http://localhost:8000/stream");
            task.cancel(true);
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
            assertFalse(results.iterator().hasNext());
        }
    }
}
