/*
 * Owns a single MediaPlayer and the playlist it plays from, and is driven both by start commands
 * and by direct calls from bound screens. Each track goes through startTrack, which picks an
 * asset, a finished download from the audio_cache.dat cache, or the stream url. It prepares the
 * track asynchronously and lets onPrepared start it; on completion the playlist is asked for the
 * next track. Every change of state, track, text, seek position or error goes out as a local
 * broadcast. A play command that carries a load intent waits for the playlist manager's loaded
 * broadcast and then takes the playlist from handedOverPlaylist.
 */
package com.mivorio.dev27966.app197686;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: Preparing, then Playing, Paused or Stopped.
 * At the end of a track it moves on through the playlist as its shuffle and repeat modes say.
 * Bound by the screens, and started with the play, pause, stop, previous and next actions; each
 * change is told through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Playing, Paused, Preparing }

    private static final String PREFIX = "com.mivorio.dev27966.app197686.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The playlist managers' own PLAYLIST_ID extra, on their PLAYLIST_LOADED broadcast. */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The playlist a manager last loaded or expanded on its worker, kept for a play that waits on
     * a load (the download-and-play path).
     */
    private static volatile Playlist handedOverPlaylist;

    /**
     * Both hooks write the same slot, so the last loaded or expanded playlist wins, whatever its
     * id.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handedOverPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handedOverPlaylist = playlist;
    }

    /** Reset to 0 by the screens whenever they hand over a playlist. */
    public int startIndex;

    /**
     * Stays null until a screen or a finished load hands a playlist over; while it is null, play
     * broadcasts an error.
     */
    private volatile Playlist playlist;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText;
    private boolean autoPlay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver pendingPlayReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent and then does nothing; START_NOT_STICKY
        // keeps the system from recreating it without a pending intent.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without the extra the index is -1, which play treats as resume or play the current
            // track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load intent means the playlist isn't ready yet, so play waits for the manager's
            // load broadcast instead of using the current playlist.
            if (loadIntent != null) {
                playAfterLoad(loadIntent, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_PLAYLIST_ID), index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A track starts only when the playlist actually moved; at either end the playlist
            // stays where it is and nothing happens.
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A play still waiting on a load is dropped along with the service.
        if (pendingPlayReceiver != null) {
            broadcastManager.unregisterReceiver(pendingPlayReceiver);
        }
        super.onDestroy();
    }

    /**
     * Sends the load intent, then plays index from the playlist its manager hands over, once the
     * manager tells that the playlist with this id is loaded.
     */
    private void playAfterLoad(PendingIntent loadIntent, String managerPrefix, final String playlistId, final int index) {
        // Only the latest waiting play is kept; an earlier one is dropped before its load
        // finishes.
        if (pendingPlayReceiver != null) {
            broadcastManager.unregisterReceiver(pendingPlayReceiver);
        }
        pendingPlayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id check skips loads of other playlists by the same manager, and the
                // receiver stays registered until the right one arrives.
                Playlist loaded = handedOverPlaylist;
                if (loaded != null && android.text.TextUtils.equals(playlistId, intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
                    broadcastManager.unregisterReceiver(this);
                    pendingPlayReceiver = null;
                    // The handed-over playlist replaces the current one, repeat mode included,
                    // before play indexes into it.
                    setPlaylist(loaded);
                    play(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the intent is sent, so a fast manager's broadcast is not missed.
        broadcastManager.registerReceiver(pendingPlayReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait quietly: nothing plays and no error is
            // broadcast.
            broadcastManager.unregisterReceiver(pendingPlayReceiver);
            pendingPlayReceiver = null;
        }
    }

    /**
     * Plays the track at index. -1 resumes a paused track, or plays the current track (the first
     * when there is none); the paused current track resumes where it was.
     */
    private void play(int index) {
        // Worked cases: if index 2 is paused, play(2) or play(-1) resumes it where it was, while
        // play(3) starts track 3 from the beginning. play(-1) with no valid current index starts
        // track 0, and an out-of-range index does nothing.
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (state == PlayerState.Paused && (index == -1 || list.isCurrentIndex(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        if (index == -1) {
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        if (list.isValidIndex(index)) {
            list.setCurrentIndex(index);
            startTrack();
        }
    }

    private void startTrack() {
        // Callers must have a non-null playlist with a valid current index. Any earlier player is
        // released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        nowPlayingText = item.title;
        streaming = item.isRemote();
        // Screens hear about the track change and the new text before the state moves to
        // Preparing.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder songs and url a.mp3, the asset opened is songs/a.mp3; without a
                // folder the url is used as is.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A whole downloaded copy is played from disk instead of the url, and the track
                // then no longer counts as streaming.
                String downloaded = getDownloadedFile(item);
                if (downloaded != null) {
                    streaming = false;
                }
                player.setDataSource(downloaded != null ? downloaded : item.url);
            }
            // Playback starts later, in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable source or a player state error all end in a stop plus
            // an error broadcast.
            failTrack();
        }
    }

    /**
     * The downloaded copy of a remote track, when the shared download cache that the screens
     * select holds it whole; null otherwise.
     */
    private static String getDownloadedFile(AudioItem item) {
        // The cache is used only if AudioCacheService has registered one under this name; isCached
        // also marks the entry as just used in that map's order.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (item.isDownloadable() && cache != null && cache.isCached(item.url)) {
            File file = new File(cache.getFilePath(item.url));
            // An entry marked finished whose file has gone still falls back to the url.
            if (file.isFile()) {
                return file.getPath();
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start so the position, duration and seek calls work as soon as playback
        // begins.
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's shuffle and repeat modes decide which track comes next, if any; with no
        // next track, playback stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
        // and advance.
        return true;
    }

    private void failTrack() {
        // The title is read first so the message names the failed track; it is empty if no track
        // was ever started.
        String title = currentItem == null ? "" : currentItem.title;
        stop();
        broadcastError(getString(R.string.error_playing_track, title));
    }

    private void pause() {
        // Pausing is ignored unless the player is playing, including while it is Preparing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // currentItem and the playlist position are kept, so a later play(-1) restarts the same
        // track.
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    public void seekTo(int position) {
        // Ignored before preparation, and then no position broadcast is sent either.
        if (prepared) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    private void releasePlayer() {
        // prepared is cleared first so the getters fall back to -1 instead of touching a released
        // player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The player type extra is always 0.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service takes over the playlist's repeat mode, so getRepeatMode and the playlist
            // agree.
            repeatMode = playlist.repeatMode;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public PlayerState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The local copy answers only while no playlist is set.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /** Applies to the track now playing, through the playlist the service plays. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a track starts on its own when a playlist is handed over; the screens turn it off. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        // These getters expose the private action strings so bound screens can build play, pause,
        // stop, previous and next intents.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
