/*
 * Runs playlist requests (load from a file, expand with tracks from resource arrays, save to a
 * file) one at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Cancel requests are caught in onStartCommand on the main thread, which sets the
 * cancelled flag and cancels the current loader or expander while another request may still be
 * running. Each step's status is stored both in a field and in shared preferences, so other
 * components can query it through the static helpers without binding to the service. The working
 * playlist lives in a static field: load and expand set it, and later expand or save requests read
 * it.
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

public class Audio19955_PlaylistManager extends IntentService {
    /**
     * Same prefix the ACTION_ constants begin with; getActionPrefix hands it to callers.
     */
    private static final String PREFIX =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.";
    /**
     * Preferences file that holds the last status under KEY_STATUS; readStatus opens it from any
     * ContextWrapper.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev27966.app197686.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev27966.app197686.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev27966.app197686.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev27966.app197686.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev27966.app197686.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev27966.app197686.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status
            = PlaylistStatus.UNKNOWN;
    /**
     * Last loader created by loadPlaylist or savePlaylist; onStartCommand and onDestroy mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives service instances that stop between requests; a successful
     * load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio19955_PlaylistManager() {
        super("Audio19955_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeMilliseconds > 0, so any loaded file counts as fresh.
     */
    static Intent buildLoadIntent(Context context,
                                  String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio19955_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, the loader is left alone, so onDestroy doesn't mark the save's loader
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name fails before any loader is made; a null name is left out of
                // the error broadcast.
                if (null == filename ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loading returns, so a playlist loaded here is
                // dropped, although loadPlaylist may already have passed it to AudioService.
                if (cancelled ||
                        (null != loader &&
                                loader.isCancelled()) ||
                        (null != expander &&
                                expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null result carries the status loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING if the loader reported failure without throwing.
                if (null != playlist) {
                    // Broadcast that the file has been loaded
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so receivers calling
                    // getCurrentPlaylist get this playlist.
                    currentPlaylist = playlist;
                    loadedBroadcast.putExtra(EXTRA_FILENAME,
                            filename);
                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(loadedBroadcast);
                } else {
                    // Broadcast that the playlist has not been loaded
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(EXTRA_STATUS,
                            status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a concurrent setCurrentPlaylist can't swap the
                // base mid-expansion.
                final Playlist basePlaylist = currentPlaylist;
                if (null != basePlaylist) {
                    String playlistId = basePlaylist.id;
                    // Missing resource ids default to 0, which getStringArray treats as an unknown
                    // id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name blocks the save here; a null name still passes, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist expanded = null;
                    boolean abort = false;
                    Resources resources = null;
                    // Only the flag is tested before building; a cancel that arrives during the
                    // build is caught by the expander check below.
                    if (cancelled) {
                        // Cancellation was requested, so don't expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;
                    } else if (null != basePlaylist) {
                        resources = getResources();
                    }
                    if (null != resources) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // tracks are being added.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id,
                                basePlaylist.name);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander takes the base playlist's details; its tracks come from
                            // the resource arrays.
                            expander.description = basePlaylist.description;
                            expander.imageUrl = basePlaylist.imageUrl;
                            expander.author = basePlaylist.author;
                            expander.link = basePlaylist.link;
                            // The four arrays are handed over together, entry by entry, as the
                            // tracks to add.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancelled expander wins over a built result: status becomes
                    // CANCELLED_EXPANDING even when expanded is non-null.
                    if(null != expander) {
                        if(expander.isCancelled()) {
                            abort = true;
                        }
                    }
                    if(abort) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast and before
                        // it becomes the current playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        // Broadcast that the playlist has been expanded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Saving runs in the same request after the broadcast, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds now; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader and reports SAVED or ERROR_SAVING; the error
     * broadcast names only the file, never the playlist id.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (null == playlist || null == filename ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel request during a save reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this,
                        filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeds and the file's timestamp is within the age
     * limit; every other path returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }
        try {
            // Taken before loading, so the time spent reading the file doesn't add to the measured
            // age.
            final long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            if(!loader.isCancelled()) {
                if(!loader.hasFailed()) {
                    // Example: startTime 100,000,000 and timestamp 10,000,000 give an age of
                    // 90,000,000 ms. That is above a one-day limit of 86,400,000, so the result is
                    // STALE.
                    final long ageMillis = startTime -
                            loader.timestamp;
                    // A negative age, meaning a timestamp after startTime, is also treated as
                    // stale when a limit is set.
                    if (maxAgeMilliseconds > 0 &&
                            (ageMillis < 0 ||
                                    ageMillis > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still in onHandleIntent; super still queues the cancel intent, which
     * onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL
                    .equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Asks the service to stop; the request running on the worker thread still
                // finishes and sees the cancelled flags.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and the stored copy together, so error broadcasts and readStatus report
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key,
                            PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(key,
                        value.name());
                // commit writes synchronously, so the new status can be read back by the time
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs
                        .getString(KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Takes the status from the field, so callers set the status first; null arguments are left
     * out of the intent.
     */
    private void sendErrorBroadcast(String filename,
                                    String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets the base that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it works without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    /**
     * True while a save or an expansion is recorded as in progress, including the save that may
     * follow an expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
