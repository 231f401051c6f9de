/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts. The current status lives both in a volatile field
 * and in shared preferences, so other components can query it through the static readers without
 * binding. The static currentPlaylist carries a playlist from a LOAD to a later EXPAND or SAVE.
 * CANCEL is intercepted in onStartCommand on the main thread; it flips flags that the busy worker
 * checks after each step.
 */
package com.mivorio.dev27966.app197686;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio18978_PlaylistManager extends IntentService {

    /**
     * These suffixes begin with a dot and are appended to DEFAULT_ACTION_PREFIX to form full
     * action strings.
     */
    private static class Action {
        public static final String LOAD = ".action.LOAD";
        public static final String SAVE = ".action.SAVE";
        public static final String EXPAND = ".action.EXPAND";
        public static final String CANCEL = ".action.CANCEL";
    }

    private static class Broadcast {
        public static final String ERROR = ".broadcast.ERROR";
        public static final String PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    }

    /**
     * Unlike the actions, the extra keys are complete strings and are used as they stand.
     */
    private static class Extra {
        public static final String FILENAME = "com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME";
        public static final String STATUS = "com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS";
        public static final String MAX_AGE_MILLISECS = "com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID = "com.mivorio.dev27966.app197686.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.mivorio.dev27966.app197686.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app197686.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app197686.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app197686.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String PLAYLIST_ID = "com.mivorio.dev27966.app197686.PlaylistManager.extra.PLAYLIST_ID";
    }

    private static final String DEFAULT_ACTION_PREFIX =
            "com.mivorio.dev27966.app197686.Audio18978.PlaylistManager";

    private static final String PREFS_FILE = DEFAULT_ACTION_PREFIX;
    private static final String STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them, while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * This flag is only ever set to true. Any LOAD or EXPAND this instance handles afterwards
     * reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The field is static, so it outlives each service instance and is shared with other
     * components through the accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * An expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status is read from preferences, so it is available even when no service instance is
     * running. valueOf throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * The result plus "action.LOAD" equals the full LOAD action, because the prefix already ends
     * with a dot.
     */
    public static String getActionPrefix() {
        return DEFAULT_ACTION_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(DEFAULT_ACTION_PREFIX + Action.LOAD, null,
                context, Audio18978_PlaylistManager.class);
        result.putExtra(Extra.FILENAME, filename);
        // A max age of 0 disables the staleness check
        result.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public Audio18978_PlaylistManager() {
        super("Audio18978_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through loader, so the loader is left alone while the status is SAVING,
        // letting a save in progress finish.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((DEFAULT_ACTION_PREFIX + Action.CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((DEFAULT_ACTION_PREFIX + Action.LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so a CANCEL that arrives
                    // mid-load is reported even if a playlist came back.
                    if (cancelled || loader != null && loader.isCancelled() ||
                            builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return; // Cancelled
                    }
                    // A null result means loadPlaylist already set STALE, NOT_FOUND or
                    // ERROR_LOADING. The status stays LOADING when the loader failed without
                    // throwing, and that status name is sent in the notice.
                    if (loadedPlaylist != null) {
                        Intent loadedNotice = new Intent();
                        loadedNotice.setAction(DEFAULT_ACTION_PREFIX + Broadcast.PLAYLIST_LOADED);
                        loadedNotice.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting, so receivers can fetch it
                        // with getCurrentPlaylist.
                        currentPlaylist = loadedPlaylist;
                        loadedNotice.putExtra(Extra.FILENAME, filename);
                        loadedNotice.putExtra(Extra.PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedNotice);
                    } else {
                        Intent failNotice = new Intent();
                        failNotice.setAction(DEFAULT_ACTION_PREFIX + Broadcast.PLAYLIST_NOT_LOADED);
                        failNotice.addCategory(Intent.CATEGORY_DEFAULT);
                        failNotice.putExtra(Extra.STATUS, status.name());
                        failNotice.putExtra(Extra.FILENAME, filename);
                        broadcastManager.sendBroadcast(failNotice);
                    }
                }
            } else if ((DEFAULT_ACTION_PREFIX + Action.EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // A local snapshot is taken so that later changes to the static field do not
                // affect this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Extra.FILENAME);
                    // A null filename passes this test. savePlaylist later rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    Playlist result;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        result = null;
                        return; // Cancelled
                    } else if (playlist == null) {
                        result = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            result = null;
                        } else {
                            // The builder is stored in the field so that CANCEL and onDestroy can
                            // reach it. It takes only the id and name; the remaining metadata is
                            // copied below.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder == null) {
                                result = null;
                            } else {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.author = playlist.author;
                                builder.link = playlist.link;
                                result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This catches a cancel that arrived through onStartCommand while the tracks
                    // were being built.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return; // Cancelled
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        Intent expandedNotice = new Intent();
                        expandedNotice.setAction(DEFAULT_ACTION_PREFIX + Broadcast.PLAYLIST_EXPANDED);
                        expandedNotice.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before receivers are
                        // notified.
                        currentPlaylist = result;
                        expandedNotice.putExtra(Extra.PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(expandedNotice);
                        // The save runs on the same worker thread after the expanded broadcast.
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((DEFAULT_ACTION_PREFIX + Action.SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // SAVE stores whatever playlist is current when the intent is handled, not when it
                // was sent.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if ((DEFAULT_ACTION_PREFIX + Action.CANCEL).equals(action)) {
                // Via onStartCommand()
            }
        }
    }

    /**
     * Returns the loaded playlist only when it is fresh; every other outcome returns null with the
     * status already set. Example: with maxAge 86400000 and a timestamp two days old, age is
     * 172800000, so the status becomes STALE. A timestamp in the future, giving a negative age, is
     * also stale. A maxAge of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status untouched and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 ||
                            age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            boolean success = true;
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for SAVING
            // before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                success = false;
            else {
                try {
                    loader.save(this, filename);
                    // The status is set before broadcasting, so receivers that read it see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            }
            if (!success) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field and preferences are updated together, and the field is what broadcastError
     * reports. commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedNotice = new Intent();
        savedNotice.setAction(DEFAULT_ACTION_PREFIX + Broadcast.PLAYLIST_SAVED);
        savedNotice.addCategory(Intent.CATEGORY_DEFAULT);
        savedNotice.putExtra(Extra.FILENAME, filename);
        broadcastManager.sendBroadcast(savedNotice);
    }

    /**
     * The current status field is reported, so callers set the status before calling. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorNotice = new Intent();
        errorNotice.setAction(DEFAULT_ACTION_PREFIX + Broadcast.ERROR);
        errorNotice.addCategory(Intent.CATEGORY_DEFAULT);
        errorNotice.putExtra(Extra.STATUS, status.name());
        if (filename != null)
            errorNotice.putExtra(Extra.FILENAME, filename);
        if (playlistId != null)
            errorNotice.putExtra(Extra.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorNotice);
    }
}
