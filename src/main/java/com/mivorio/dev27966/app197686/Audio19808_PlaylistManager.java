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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on a single worker thread. CANCEL is
 * intercepted in onStartCommand. Each status change is also written to shared preferences so other
 * components can poll it through readStatus.
 */
public class Audio19808_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev27966.app197686.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "Audio19808.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "Audio19808.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "Audio19808.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "Audio19808.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = ACTION_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "Audio19808.PlaylistManager.broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = ACTION_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Members.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance. It is replaced only by a successful load or
     * expand, or by setCurrentPlaylist. EXPAND and SAVE both read it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Create an intent to load a playlist. The intent disables the maximum age check.
     * @param context Context.
     * @param filename Filename of the playlist to load.
     * @return Intent to start the load operation.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio19808_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check. Leaving the extra out gives the one-day default in
        // onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio19808_PlaylistManager() {
        super("Audio19808_PlaylistManager");
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load(), so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Returns without touching status, so it stays as set before the call. The caller
                // decides between the cancelled broadcast and the not-loaded one.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()){
                    // Task was cancelled, or an error occurred.
                    return null;
                }
                // A negative age means the stored timestamp is later than now, and it counts as
                // expired. Example: with a limit of 86,400,000 ms (one day), a timestamp
                // 90,000,000 ms old gives STALE.
                long ageInMillis = now - playlistLoader.timestamp;
                // A limit of zero or less turns the age check off; createLoadIntent relies on
                // this.
                if (maxAgeInMillis > 0
                        && (ageInMillis < 0
                                || ageInMillis > maxAgeInMillis))
                {
                    // A limit on the playlist's age was passed and the loaded playlist has expired.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent checks for cancellation, stores
                // currentPlaylist or broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the value of Status preference from shared prefs. Can be used
     * as a quick means of testing the current status of the service.
     * @param ctx Activity context.
     * @return Last detected status of the service. If the status can't be determined, returns
     * {@link com.mivorio.dev27966.app197686.PlaylistStatus#UNKNOWN}. Note the return value may
     * not be accurate; for instance, if the status returned is {@link PlaylistStatus#SAVING}, the playlist
     * may have been completely saved by the time this function returns.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // constant name, for example after an enum constant is renamed.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private static final String PREF_NAME = ACTION_PREFIX + "Audio19808.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Get the action prefix used by this service's actions and broadcasts.
     * @return Action prefix used by this service.
     */
    public static String getActionPrefix() {
        // Common prefix shared by the actions and the broadcast actions, ending in a dot.
        return ACTION_PREFIX + "Audio19808.PlaylistManager.";
    }

    /**
     * Set the playlist that's currently managed by this service.
     * @param playlist Current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING plus an error
        // broadcast; filename may be null in that broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a save already
        // underway is not cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            // Can't do anything. Silently exit.
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are written together. Each broadcast reads the field, and
     * readStatus reads the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Use the local broadcast manager.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Put status in the extra data.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Get a reference to the current playlist.
     * @return Current playlist, or null if it hasn't been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine whether the service is currently expanding a playlist.
     * @param ctx Activity context.
     * @return True if the service is expanding a playlist; otherwise false.
     * The return value is not necessarily 100% accurate. For example,
     * if this function returns a false value, the service may have just
     * transitioned from an expanding state to a non-expanding state.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether the service is currently loading or expanding
     * a playlist.
     * @param ctx Activity context.
     * @return True if the service is loading or expanding a playlist;
     * otherwise false. The return value is not necessarily 100%
     * accurate. For example, if this function returns a false value,
     * the service may have just transitioned from an expanding state
     * to a non-expanding state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether the service is currently saving or expanding
     * a playlist.
     * @param ctx Activity context.
     * @return True if the service is saving or expanding a
     * playlist; otherwise false. The return value is not necessarily
     * 100% accurate. For example, if this function returns a false
     * value, the service may have just transitioned from a saving or
     * expanding state to a non-saving/non-expanding state.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the broadcast manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during SAVING, so an unfinished save file is not left behind
        // by the shutdown.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                // It is computed as an int and then widened to long.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked first, so a cancel reports CANCELLED_LOADING even if
                    // a playlist was read. AudioService may already have been told about that
                    // playlist.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Keep the loaded playlist as the current one.
                        Audio19808_PlaylistManager.currentPlaylist = playlist;

                        // Put the filename of the playlist in the extra data.
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        // Put the playlist's id in the extra data.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    else {
                        // Send a "not found", "stale" or "unable to load" broadcast.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Put status in the extra data.
                        localIntent.putExtra(EXTRA_STATUS, status.name());

                        // Put the filename in the extra data.
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(localIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already set by a load or by setCurrentPlaylist.
                // Otherwise it ends in ERROR_EXPANDING with no id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing id extra falls back to 0, and getStringArray then throws
                    // Resources.NotFoundException. All four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Only id, name and the four metadata fields below come from the
                            // current playlist. The tracks come entirely from the resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Supply data taken from the currently-loaded playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                newPlaylist =
                                        playlistExpander
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Keep the expanded playlist as the current one.
                        Audio19808_PlaylistManager.currentPlaylist = newPlaylist;

                        // Put the playlist's id in the extra data.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcaster.sendBroadcast(localIntent);

                        // Runs after the EXPANDED broadcast, so listeners get EXPANDED first and
                        // then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null current playlist into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Handle cancel here, since #onHandleIntent() runs on a single worker thread
                // and would only see it after the current work is done.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
