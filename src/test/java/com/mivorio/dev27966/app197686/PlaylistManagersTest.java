/*
 * Drives each screen's playlist manager service directly, once per screen name from screens(), by
 * loading the class "<screen>_PlaylistManager" and calling its static methods and onHandleIntent
 * through reflection. setUp serves a two-entry M3U playlist for the screen from a LocalServer,
 * registers a local receiver that records every broadcast sent under the screen's prefix, and
 * resets the manager's static current playlist to an empty one. The tests then feed EXPAND, SAVE,
 * LOAD and CANCEL intents and check three things: the recorded broadcasts, the status the manager
 * reports, and the playlist it keeps and hands to AudioService. The server is closed after every
 * test.
 */
package com.mivorio.dev27966.app197686;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import org.robolectric.RuntimeEnvironment;

/** Each screen's manager, driven with the intents and arrays its screen sends it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Prefix shared by every extra key; unlike actions and broadcasts, extras are not namespaced
     * per screen, so the filename extra is EXTRA + "FILENAME" for all six managers.
     */
    private static final String EXTRA = "com.mivorio.dev27966.app197686.PlaylistManager.extra.";

    /**
     * The name pattern puts the screen name into each test's display name, so a failure shows
     * which manager broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> result = new ArrayList<>();
        for (String screen : new String[] {"Audio18978", "Audio19807", "Audio19808", "Audio19809", "Audio19860", "Audio19955"}) {
            result.add(new Object[] {screen});
        }
        return result;
    }

    private final String screen;
    /**
     * Namespace for this screen's actions (prefix + "action.") and broadcasts (prefix +
     * "broadcast."); lastBroadcast strips it again.
     */
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in the order the manager sent, but only once the main looper is
     * idled, which handle() does after each intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private LocalServer server;

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
        this.prefix = "com.mivorio.dev27966.app197686." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        // The expansion test relies on the two entries: a relative "remote.mp3", resolved against
        // the server the playlist came from, and a live entry with duration -1.
        server = new LocalServer().serve("/" + screen + ".m3u", "audio/x-mpegurl",
                ("#EXTM3U\n#EXTINF:61,Remote, one\nremote.mp3\n#EXTINF:-1,Live one\nhttp://localhost:8000/live\n").getBytes("UTF-8"));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // A broadcast that carries the default category still matches this filter; without it,
        // such a broadcast would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The current playlist is static state of the manager class, so it is reset here to an
        // empty playlist with this screen's id and name; the double-brace subclass sets the
        // builder's fields before build().
        setCurrentPlaylist(new Playlist.PlaylistBuilder(context) {{ id = screen; name = screen + "/playlist"; }}.build());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Class<?> manager() throws ClassNotFoundException {
        // ClassNotFoundException here means the screen has no manager class under the expected
        // name.
        return Class.forName("com.mivorio.dev27966.app197686." + screen + "_PlaylistManager");
    }

    private Object callStatic(String name, Class<?> type, Object arg) throws Exception {
        // getDeclaredMethod needs the exact parameter type and a method declared on the manager
        // itself; the null receiver below means it must be static.
        Method method = manager().getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        callStatic("setCurrentPlaylist", Playlist.class, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        Method method = manager().getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        // The status reader is found by return type rather than by name, taking the first declared
        // method that returns PlaylistStatus; it is called statically with the application context
        // cast to ContextWrapper.
        for (Method m : manager().getDeclaredMethods()) {
            if (m.getReturnType() == PlaylistStatus.class) {
                m.setAccessible(true);
                return (PlaylistStatus) m.invoke(null, (ContextWrapper) context);
            }
        }
        throw new AssertionError("no status reader");
    }

    private IntentService startedManager() throws Exception {
        // Builds and creates the service without sending it any intent; tests then feed intents to
        // onHandleIntent on the test thread.
        return (IntentService) Robolectric.buildIntentService(manager().asSubclass(IntentService.class)).create().get();
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        Method method = manager().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        // LocalBroadcastManager delivers on the main looper, so idling it here puts the handler's
        // broadcasts into the list before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) throws Exception {
        return new Intent(prefix + "action." + action, null, context, manager());
    }

    private Intent load(String filename, long maxAge) throws Exception {
        // maxAge is in milliseconds; a saved file older than this is reported STALE instead of
        // loaded.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(boolean save) throws Exception {
        return intent("EXPAND").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILES_RES_ID", id(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", id(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(screen + "_track_types"));
    }

    private int id(String array) {
        // Returns 0 when the screen has no array of that name, and the manager then receives 0 as
        // the resource id.
        return context.getResources().getIdentifier(array, "array", context.getPackageName());
    }

    private String lastBroadcast() {
        // Yields e.g. "broadcast.PLAYLIST_LOADED"; throws IndexOutOfBoundsException when nothing
        // has been received yet.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(prefix.length());
    }

    private static Playlist handedOver() throws Exception {
        // AudioService keeps the playlist handed to it in a static field; the identity checks
        // below prove that the manager's own object was handed over.
        Field field = AudioService.class.getDeclaredField("handedOverPlaylist");
        field.setAccessible(true);
        return (Playlist) field.get(null);
    }

    @Test
    public void expandSavesAndLoadGivesTheSamePlaylist() throws Exception {
        handle(startedManager(), expand(true));
        List<String> actions = new ArrayList<>();
        for (Intent b : broadcasts) {
            actions.add(b.getAction().substring(prefix.length()));
        }
        // With saving on, the expanded broadcast must come first and the saved one second, with
        // nothing else in between.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), actions);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = currentPlaylist();
        assertTrue(handedOver() == expanded);
        // Four items: two from the screen's arrays (item 0 is an asset), then the two M3U entries,
        // with the relative "remote.mp3" resolved on the local server.
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Remote, one", expanded.getItem(2).title);
        assertEquals("http://localhost:8000/remote.mp3", expanded.getItem(2).url);
        assertTrue(expanded.getItem(3).source.isLive());

        // Shuffle, repeat and the current index are changed before saving, so the round trip
        // proves they are written to the file as well as the tracks.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(2);
        handle(startedManager(), intent("SAVE").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
        // Clearing the current playlist leaves the load below as the only source of the result.
        setCurrentPlaylist(null);
        // 86400000 ms is one day; the file has just been written, so the status is FRESH.
        handle(startedManager(), load(screen + "_playlist.json", 86400000L));
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = currentPlaylist();
        // isEqualTo compares the playlists themselves; the modes and the index are asserted one by
        // one after it.
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(handedOver() == loaded);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        handle(startedManager(), intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        File old = context.getFileStreamPath("old.json");
        // Backdates the file by two days, twice the one-day limit passed to load, so load
        // broadcasts NOT_LOADED with "STALE" in its STATUS extra.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        handle(startedManager(), load("old.json", 86400000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

        // A name with no file gives the same NOT_LOADED broadcast, but the status reads NOT_FOUND.
        handle(startedManager(), load("missing.json", 86400000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // An empty filename counts as a failure, not a miss: an ERROR broadcast and ERROR_LOADING
        // status.
        handle(startedManager(), load("", 86400000L));
        assertEquals("broadcast.ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelStopsARunningOrQueuedExpansion() throws Exception {
        // Every server response now waits 3000 ms, so the expansion is still fetching when the
        // cancel arrives.
        server.delayMillis = 3000;
        final IntentService service = startedManager();
        final Method method = manager().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        final Intent expand = expand(true);
        // onHandleIntent blocks, so the expansion runs on its own thread and leaves the test
        // thread free to send CANCEL.
        Thread worker = new Thread(() -> {
            try {
                method.invoke(service, expand);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // Polls for up to 5 s until the manager reports EXPANDING, then waits a further 300 ms
        // before cancelling.
        long deadline = System.currentTimeMillis() + 5000;
        while (status() != PlaylistStatus.EXPANDING && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // The cancel comes in through onStartCommand while the worker is still inside
        // onHandleIntent; the worker must then finish within the 5 s join.
        service.onStartCommand(intent("CANCEL"), 0, 2);
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // After a cancelled expansion the current playlist has no first item, so getItem(0)
        // returns null.
        assertNull(currentPlaylist().getItem(0));

        // An expansion still queued when the cancel comes ends cancelled, with one error.
        IntentService fresh = startedManager();
        fresh.onStartCommand(intent("CANCEL"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Counting the broadcasts first lets the next check prove that the queued expansion sends
        // exactly one.
        int sent = broadcasts.size();
        handle(fresh, expand(false));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(sent + 1, broadcasts.size());
    }
}
