/*
 * Runs playlist load, expand, save and cancel requests for the app, handling each queued intent on
 * the IntentService worker thread. Every step records a status in shared preferences and reports
 * its outcome through local broadcasts. A load reads a file through a PlaylistLoader, rejects it
 * if its timestamp is outside the allowed age, and otherwise stores it in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus resource string
 * arrays and may then save it, while a save writes currentPlaylist to a named file. Cancel
 * requests arrive on the main thread in onStartCommand and set the volatile flags and loader or
 * expander states that the worker checks after its work.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio19860_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread; the loader is replaced on every load and
     * every save.
     */
    private volatile Playlist.PlaylistLoader loader;        // the object responsible for loading (and saving) the playlist
    private volatile Playlist.PlaylistBuilder expander;     // the object responsible for expanding the current playlist
    private LocalBroadcastManager broadcaster;              // the broadcaster used to send status messages
    /**
     * Mirrored into shared preferences by setStatus, so the static status queries see the same
     * value from other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the status of the latest operation
    /**
     * Set on the main thread by a CANCEL intent and read by the worker after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelRequested;               // set to true when a cancel request arrives
    /**
     * Static so it outlives a single service instance and is reachable through the static getter
     * and setter; replaced by setCurrentPlaylist, a successful load or a successful expansion.
     */
    private static Playlist currentPlaylist;                // the current playlist (if we have one)

    public Audio19860_PlaylistManager() {
        // The name given to the worker thread that runs onHandleIntent.
        super("Audio19860_PlaylistManager");
    }

    /* package */static Intent createLoadIntent(Context context, String playlistFilename) {
        // Supplies a max age of 0, which turns off the staleness test in loadPlaylist because that
        // test only runs when the limit is above 0; without this extra, onHandleIntent would use a
        // 24-hour default.
        Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.action.LOAD", null, context,
                Audio19860_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes without cancellation or failure and the
     * file's age is within the limit; for example, with a limit of 86400000 and a timestamp
     * 90000000 ms old, age exceeds the limit, the status becomes STALE and null is returned. A
     * cancelled or failed loader also yields null but leaves the status untouched, so the caller's
     * LOADING stays in place.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, is treated as stale just
                    // like an old one.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it as
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /* package */static PlaylistStatus readStatus(ContextWrapper context) {
        // Yields UNKNOWN when nothing has been stored yet; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager",
                0);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(name);
        }
        return value;
    }

    /**
     * The prefix shared by every action and broadcast string this class uses.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.";
    }

    /* package */static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * and an error broadcast, as does an IOException while writing. The early return after success
     * keeps the error path from running.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Each change is written with commit, which is synchronous, so a static status query made
     * right after returns the new step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPreference("STATUS", status);
    }

    /**
     * LocalBroadcastManager delivers only to receivers in this process; the broadcaster is
     * assigned in onCreate, so every broadcast helper depends on onCreate having run.
     */
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which operation failed and how; the filename and
     * playlist id extras are added only when known.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /* package */static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here, so callers see a busy state during an expansion too.
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /* package */static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, since an expansion may finish with a save.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcaster exists before
        // onHandleIntent needs it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone so the write is not marked cancelled;
        // otherwise a running or pending loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.action.LOAD".equals(action))
            {
                // Load the playlist from the supplied file; if it's older (or newer) than [maxAgeMillisecs] return null
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
                long maxAge = intent.getLongExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // An empty or missing filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is only examined after loading completes; the expander is
                    // included because a cancel aimed at an earlier expansion leaves it marked as
                    // cancelled.
                    if (cancelRequested || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // We found a fresh playlist; notify everyone
                        Intent outent = new Intent();
                        outent.setAction("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        outent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        outent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", filename);
                        outent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(outent);
                    } else {
                        // We didn't find a fresh playlist; let the caller know

                        Intent outent = new Intent();
                        outent.setAction("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the miss, for example STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed or was cancelled
                        // without an exception.
                        outent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS", status.name());
                        outent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(outent);
                    }
                }
            } else if ("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.action.EXPAND".equals(action))
            {
                // Generate a new playlist by appending the contents of the supplied arrays to the current playlist

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Captured once so a concurrent setCurrentPlaylist cannot change the base partway
                // through the expansion.
                Playlist basePlaylist = currentPlaylist;     // expand whatever the current playlist is right now
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String baseId = basePlaylist.id;
                    int filesResId =
                            intent.getIntExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveToFilename =
                            intent.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME");
                    // An empty filename forces no save; a null filename still lets the extra
                    // decide, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(saveToFilename)
                            ? false
                            : intent.getBooleanExtra(
                                    "com.mivorio.dev27966.app197686.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before building starts returns early with
                    // CANCELLED_EXPANDING and no new playlist.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The builder takes the base playlist's id and name, so the expanded
                            // playlist keeps the same id.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id,
                                    basePlaylist.name);
                            if (expander != null) {
                                // Get the new files and tracks and expand the playlist

                                String[] newFiles = res.getStringArray(filesResId);
                                String[] newTitles = res.getStringArray(titlesResId);
                                String[] newDescriptions = res.getStringArray(descriptionsResId);
                                String[] newTrackTypes = res.getStringArray(trackTypesResId);

                                // Copies the base playlist's metadata so the expansion changes
                                // only the track list.
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.author = basePlaylist.author;
                                expander.link = basePlaylist.link;

                                playlist = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation of the builder is checked after build, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even if a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent outent = new Intent();
                        outent.setAction("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        outent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        outent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(outent);

                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                }
            } else if ("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.action.SAVE".equals(action))
            {
                // Save the current playlist to the file specified in the intent
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;     // always save the current playlist
                savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs intents one after
            // another, and a CANCEL intent would otherwise wait behind the work it is meant to
            // stop. The intent is still passed to super and queued, where its onHandleIntent
            // branch does nothing.
            if ("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;         // may be checked during processing
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any running loader
                // or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
