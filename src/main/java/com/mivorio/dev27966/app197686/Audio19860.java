/*
 * Shows one fixed list of tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps a download state per track. The list is
 * either built straight from resource arrays or loaded, expanded and saved by
 * Audio19860_PlaylistManager, which answers with local broadcasts. AudioService sends state,
 * position and title broadcasts that update the seek bar, times, title and play/pause buttons. The
 * playlist field is handed to the service through setPlaylist, and shuffle and repeat modes are
 * kept in SharedPreferences. onStart binds both services and registers the receivers; onStop
 * unbinds and unregisters them.
 */
package com.mivorio.dev27966.app197686;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev27966.app197686.Playlist.RepeatMode;
import com.mivorio.dev27966.app197686.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The class is its own button, row-tap and context-menu listener, so taps on the control buttons,
 * taps on list rows and long-presses on rows all arrive in onClick, onItemClick,
 * onCreateContextMenu and onContextItemSelected below.
 */
public class Audio19860 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A {@link BroadcastReceiver} that watches for updates from the {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev27966.app197686.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A {@link BroadcastReceiver} that watches for updates from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the bound service holds this screen's playlist, so
            // playback of another list never moves this seek bar or title. Before the service
            // connects, isCurrentTrackPlaying is false and nothing here runs.
            if (!isCurrentTrackPlaying()) return;

            if ("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.STATE");
                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant, and NullPointerException when the extra is missing, so the sender has
                // to put a valid state name in the STATE extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the label takes the service's now-playing text, the
                    // pause button shows, any blink stops, and position and time go back to zero
                    // before the first position broadcast arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // refreshPlaybackUi reads duration and position from the service and, because
                    // the service is now playing, posts the one-second progressTicker.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        break;
                    }
                    // The title is blanked only when it is not already the no-track text, so that
                    // placeholder stays on screen after a stop.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused is the only state that starts the blink of the current-time label;
                    // the other three states call hideTimeBlink, which stops it and leaves the
                    // label visible.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change all rows are redrawn so the list picks up the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent. The same value sets the
                    // seek bar and, formatted by TimeFormatter, the current-time label.
                    int position = intent.getIntExtra("com.mivorio.dev27966.app197686.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty title falls back to the no-track text. A real title that
                // arrives while the service is stopped is blanked, unless the label already shows
                // the no-track text, which matches the Stopped branch above.
                String title = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if (!"com.mivorio.dev27966.app197686.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev27966.app197686.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. Its message, when present, replaces
                // the title label until the next title or state change.
                String message = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A {@link BroadcastReceiver} that watches for updates from the {@link Audio19860_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // forceReplay is computed against the list shown before the swap below. It is true
                // when the service has no list or holds the same one, and then the service is
                // given the loaded list afresh.
                boolean forceReplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the loaded list replaces the field, so the loaded list
                // takes the screen's current shuffle and repeat choices instead of the ones stored
                // with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio19860_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshList runs, so the autoplay checks in
                    // refreshList compare against the list the service now holds.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist publishes the list through setCurrentPlaylist and asks the
                    // manager to write Audio19860_playlist.json.
                    savePlaylist();
                    if (forceReplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blink, so a paused service that holds
                    // this list gets its blinking time restarted here.
                    if (audioService != null && isCurrentTrackPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is built again from the resource arrays.
                // expandPlaylist also starts the refresh indicator that the EXPANDED branch below
                // stops.
                expandPlaylist();
            }
            else if ("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the LOADED branch, but the list is not saved here, since
                // expandPlaylist sends SAVE_AFTER_EXPANDING. The refresh indicator is stopped even
                // when no list came back.
                boolean forceReplay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio19860_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (forceReplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshIndicator();
            }
            else if (!"com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast with an ERROR_EXPANDING status changes the screen, by
                // stopping the refresh indicator. valueOf throws for a status name that is not a
                // PlaylistStatus constant.
                String stateName = intent.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING: {
                            stopRefreshIndicator();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     * Broadcast receivers
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the AudioCacheService entry of each playlist track with the files on disk and
     * with what AudioService is doing, off the UI thread, then redraws the list if anything
     * changed. cacheConnection creates and starts one each time the cache service connects, and
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Must be set before execute(), because doInBackground reads the activity's playlist, both
         * services and isCachedFile through this field.
         */
        Audio19860 activity;

        @Override
        protected final Boolean doInBackground(Void... nothing) {
            // Set to true whenever an entry is changed. onPostExecute uses it to decide whether
            // the adapter is notified.
            boolean listChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // canUseCache gates the file checks. When it is false, cacheFileExists stays
                // false, so every finished entry is marked unfinished and every DOWNLOADED entry
                // is reset to NONE.
                boolean cacheAccess = NetworkUtils.canUseCache();
                boolean cacheDownload = NetworkUtils.canDownload();
                // With AudioService bound, entries are also matched against the service's current
                // track. The else branch further down runs only the file checks.
                if (activity.audioService != null) {
                    // When the service holds another list, currentItem is AudioItem.empty(), and
                    // the current-track branches below are further gated by currentList.
                    boolean currentList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked once per track, so cancel(true) from onStop ends the loop at the
                        // next item. Changes already made to earlier entries remain.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentItemSame = item.isSameTrack(currentItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean cacheFileExists = false;
                                // A finished entry whose file is gone, or whose file cannot be
                                // checked because cache access is off, is marked unfinished.
                                if (cacheItem.finished) {
                                    cacheFileExists = cacheAccess && activity.isCachedFile(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFinished(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked finished is settled either
                                    // way: finished if its file exists, otherwise reset to NONE.
                                    // Both outcomes count as a change.
                                    cacheFileExists = cacheAccess && activity.isCachedFile(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFinished(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                // if the download is queued, then start it
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download starts only when canDownload allows it and the
                                // track is downloadable and not a live source. Otherwise it stays
                                // queued until a later sync.
                                if (cacheDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                }
                                // set cache item to stopped if it's not the current item
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Example: with the service playing another list, currentList
                                    // is false, so a STREAMING entry for this track becomes
                                    // STOPPED and the list is marked changed.
                                    if (!currentList || !currentItemSame) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // set current item if this is the current item
                            if (currentList && currentItemSame) {
                                // Runs for the current track whether or not it has a cache entry.
                                // Playing maps to STREAMING or PLAYING according to isStreaming,
                                // paused maps to PAUSED, and a stopped service leaves the entry
                                // untouched.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound service there is no current track, so only the finished and
                    // DOWNLOADED file checks run, and PLAYING or STREAMING states are not touched.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean cacheFileExists = false;
                                if (cacheItem.finished) {
                                    cacheFileExists = cacheAccess && activity.isCachedFile(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFinished(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheFileExists = cacheAccess && activity.isCachedFile(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setItemFinished(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A task that was cancelled after its background work does not touch the list.
            if (isCancelled()) return;
            // The adapter is notified only when doInBackground changed at least one entry.
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /*
     * Preference keys
     */
    private static final String PREF_KEY_LIST_POSITION = "listIndex";

    /**
     * Group ids of context-menu items. onCreateContextMenu adds each item with one of these groups
     * and the track position as its item id, and onContextItemSelected switches on the group. The
     * ringtone, notification and alarm ids are also the request codes of the permission flow.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP       =  1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP   =  2;
    private static final int CONTEXT_MENU_ALARM_GROUP          =  3;
    private static final int CONTEXT_MENU_SHARE_GROUP          =  4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP     =  6;
    private static final int CONTEXT_MENU_CACHE_GROUP          = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP       = 12;
    private static final int CONTEXT_MENU_CANCEL_GROUP         = 13;
    private static final int CONTEXT_MENU_DELETE_GROUP         = 19;
    private static final int CONTEXT_MENU_PLAY_GROUP           = 14;
    private static final int CONTEXT_MENU_PLAY_TOGGLE_GROUP    = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP          = 16;
    private static final int CONTEXT_MENU_STOP_GROUP           = 17;
    private static final int CONTEXT_MENU_RESET_GROUP          = 18;

    // Dialog ids
    static final int SHOW_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog: preparing GET_TRACK_INFO starts a tag lookup under a progress
     * dialog, and SHOW_TRACK_INFO shows what the lookup found.
     */
    static final int GET_TRACK_INFO = 3;

    // Context and options menu features
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the share item of the options menu, separately from the share entry of the context
     * menu.
     */
    private boolean shareMenuEnabled = true;

    private String getSoundTypeLabel(int ringtoneType) {
        // Maps a RingtoneManager type to the label used in error toasts. Any other type throws
        // IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    private String describeTrack(AudioItem item) {
        // Builds share text: the title, then the non-empty album, artist and genre in that order
        // inside one pair of parentheses. Example: title Song, no album, artist Band and genre
        // Rock give Song (Band, Rock). An item with no title uses its url alone. The result is
        // wrapped in the listening_to string unless it is empty.
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasArtist || hasGenre) {
                    desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasGenre) {
                            desc += ", " + genre;
                        }
                    }
                    else if (hasArtist) {
                        desc += artist;
                        if (hasGenre) {
                            desc += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        desc += genre;
                    }
                    desc += ")";
                }
                else {
                    desc = title;
                }
                // The url is appended only on the titled path and only for remote items. Example:
                // Song (Band, Rock) followed by a space and the url.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    desc = item.url;
                }
            }
        }
        // An empty result is returned unwrapped, so callers can test its length and substitute the
        // app title.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /*
     * Track Info
     */
    private View trackInfoView;
    /**
     * -1 means the title id has not been looked up yet; onCreate fills it in once.
     */
    int appTitleId = -1;
    /**
     * True from the moment showTrackInfo shows the info dialog until OK or cancel closes it. It
     * and the trackInfo strings are saved in onSaveInstanceState so the dialog can be rebuilt
     * after the activity is recreated.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, captured on save and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. A non-null value restored in onCreate forces the
     * playlist to load with a maximum age of 0.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * 30000 ms, or 30 seconds, before trackInfoTimeout runs for a lookup that has not answered.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 30000;
    /**
     * Posted on handler when a tag lookup starts, and removed by cancelTrackInfoTimeout.
     */
    private final Runnable trackInfoTimeout = new Audio19860_TrackInfoErrorRunnable(this);

    // metadata is not requested again for this url
    volatile String lastBadUrl;

    // whether the refresh action is shown in the options menu
    private boolean needRefreshAction;

    /**
     * Track position waiting on a permission or settings grant; -1 means no request is pending.
     */
    private int pendingPosition = -1;

    /*
     * Ringtone and other sound permissions
     */
    private int pendingRequestCode = -1;
    /**
     * Both pending fields are kept until the permission flow ends, because the permission result and the rationale
     * dialog read them back. They are reset to -1 on every exit path.
     */
    private void applyWithStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // With storage write already granted, the sound is set at once and the pending pair is
        // cleared. A request code other than the three sound groups sets nothing but still clears
        // the pair.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE_GROUP: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_GROUP: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ALARM_GROUP: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
        else {
            // When Android asks for a rationale, the dialog's OK button sends the request with
            // pendingRequestCode. Otherwise the request goes out directly with requestCode, and
            // onRequestPermissionsResult finishes the flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // need to request the permission
                                        ActivityCompat.requestPermissions(Audio19860.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // cancel the setting process
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by its which argument. Cancelling
        // with back or an outside tap goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Audio controls
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * One Toast instance is created on first use and reused by showToast.
     */
    private Toast toast = null;
    /**
     * Default until applyToolbarColors replaces it. textColor tints the buttons and labels, and
     * indicatorColor tints the shuffle and repeat icons in their off state.
     */
    private int textColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackSource streamSetting = PlaybackSource.STREAM;

    /*
     * Toast helper
     */
    private void showToast(String message) {
        // Null or empty messages show nothing. Later messages reuse the same toast with new text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Playlist handling
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * Playback status display
     */
    private void setCurrentTime(String time) {
        // The view is looked up on first use and then cached in the field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Last title passed to setTrackTitle, kept even when no title view exists. It is compared with
     * the no-track text in several places and saved across recreation.
     */
    private String statusText;
    private void setTrackTitle(String title) {
        // Stored before the view lookup, so onSaveInstanceState still has the text when the layout
        // has no title view.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /*
     * Playback state checks
     */
    private boolean isCurrentTrackPlaying() {
        // True whenever the bound service holds this screen's playlist, whatever its play state;
        // false with no service or no playlist.
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    private boolean canWriteSettings() {
        // Below API level M no runtime grant exists for writing system settings, so the answer is
        // true there.
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none. A false result removes the ringtone menu entry and blocks setting a ringtone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFile(String filename) {
        // False without a bound cache service or with a null or empty file name, so CacheSyncTask
        // treats such entries as missing files.
        boolean exists = false;
        if (cacheService != null && filename != null && filename.length() > 0) {
            File file = new File(cacheService.getFilePath(filename));
            exists = file.exists();
        }
        return exists;
    }

    private boolean isNewUrl(String url) {
        // A null url is never new. A url equal to lastBadUrl is not new, which keeps its metadata
        // from being requested again.
        return url != null && !url.equals(lastBadUrl);
    }

    private static boolean isStorageMounted() {
        // setAsSound works only while external storage reports MEDIA_MOUNTED, which means it is
        // mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Playback controls
     */
    private void playTrack(int position) {
        // The list's current index follows the tap even when no service is bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // The service gets this list, and the play intent carries the tapped index.
            // startService also creates the service if it is not running.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio19860.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;
            // When the service is not bound yet, binding with the play intent leads to
            // onServiceConnected, which refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /*
     * Refresh indicator
     */
    private boolean startProgressWhenReady;
    /**
     * Null whenever the options menu has no refresh item, in which case starting the indicator is
     * deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    private void startRefreshIndicator() {
        // The refresh item's action view is expanded while the manager works and collapsed by
        // stopRefreshIndicator. Without the menu yet, the start is remembered and
        // onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /*
     * Playlist expansion
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the list and the service are ready. refreshList and
     * onServiceConnected consume it and reset it to false.
     */
    private boolean playbackPending;

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load Audio19860_playlist.json, no older than maxAgeMillis.
        // PlaylistManagerReceiver handles the broadcasts that follow.
        Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.action.LOAD", null, Audio19860.this, Audio19860_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio19860_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19860_PlaylistManager.class);
        // An empty list carrying this screen's name, id, source and current modes is published
        // through setCurrentPlaylist before the manager is started. The four resource array ids
        // travel as extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio19860/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio19860_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19860_track_files);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19860_track_titles);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19860_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19860_track_types);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio19860_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Stopped by the PLAYLIST_EXPANDED branch, by an ERROR_EXPANDING status, or in onStop.
        startRefreshIndicator();
    }

    /*
     * Shuffle and repeat modes
     */
    private SharedPreferences getSettingsPrefs() {
        // Shuffle and repeat modes live in this named private preference file. Scroll position and
        // player state go to getPreferences in saveListPosition.
        return getSharedPreferences("com.mivorio.dev27966.app197686.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode wins, then the playlist's, then the service's, then OFF. The saved getter
        // already defaults to OFF when no key is stored.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, ending in SEQUENTIAL. The saved getter defaults to
        // SEQUENTIAL when no key is stored.
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /*
     * Scroll position
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when no row is fully visible
            // (NO_POSITION), for example when a single row is taller than the list.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_POSITION, position);
                    if (playlist != null) {
                        // Player state and current index are stored beside the scroll position;
                        // restoreScrollPosition reads back only the position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously. This runs in onPause and before a manual
                    // refresh.
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top. refreshList calls this after every adapter update.
            int position = prefs.getInt(PREF_KEY_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /*
     * Shuffle and repeat mode UI updates
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SEQUENTIAL gets the shuffle icon in indicatorColor. SHUFFLE keeps the current
            // drawable and is tinted textColor. Any other value resets the icon to indicatorColor
            // and returns before the shared tint line.
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                }
                case SHUFFLE: {
                    color = textColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // OFF gets the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
            // textColor, and ALL_TRACKS the repeat icon in textColor. The SRC_IN filter after the
            // switch sets the final tint.
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ScreenHelper.getColorAttribute(this, R.attr.colorPrimary));
                    color = textColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Audio service functions
     */
    private void refreshList() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll position.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio19860);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A pending autoplay from the AutoPlayTrack extra is handled here when the list
            // arrives after the service connected. onServiceConnected handles the opposite order,
            // without these stopped or paused checks.
            if (pendingAutoPlayTrack >= 0) {
                boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different list.
                // The pending request is cleared even when nothing is started.
                if (audioService.isStopped() || (audioService.isPaused() && !currentListPlaying)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                playbackPending = false;
            }
            else if (playbackPending) {
                // Same rule for a plain pending start, which plays the first track.
                boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentListPlaying)) {
                    playTrack(0);
                }
                playbackPending = false;
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * Track index taken from the AutoPlayTrack intent extra, -1 for none. It is consumed once both
     * the list and the service are available.
     */
    private int pendingAutoPlayTrack = -1;

    void syncServicePlaylist(Playlist pl) {
        // Hands pl to the service. When the service already holds an equivalent list, the current
        // index and player state are first carried over to pl.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Only a recreated copy of the service's playlist is handed over; the current
                    // track of the new copy is matched to the service's current track.
                    if (!servicePlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is kept only while it still points at the service's current
                    // track. Example: the service plays its third track but its list index is -1,
                    // so pl is searched for that item, then for its url, and index 2 is set if
                    // either search finds it.
                    if (currentIndex == -1 || !AudioItem.areSameTracks(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look up the service's current track, first as the same item, then by url.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = pl.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = pl.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // If the index is valid, then set it. If not, leave it at the default.
                    if (pl.isValidIndex(currentIndex)) {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                // Player state is copied whenever the service has a list, even when the index was
                // left alone.
                pl.playerState = audioService.getState();
            }
            // Reached only when the service has no list or an equivalent one. A different list
            // returns early, and the service keeps it.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        // The list travels through the static setCurrentPlaylist, not the intent; only the file
        // name is an extra.
        Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.action.SAVE", null, Audio19860.this, Audio19860_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio19860_playlist.json");
        Audio19860_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each tick flips the current-time label between visible and invisible, at a rate chosen by
     * BlinkTimer. It is started on pause and stopped by hideTimeBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void hideTimeBlink() {
        // Leaves the label visible, so stopping in the middle of a blink does not leave the time
        // hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so it lapses on
            // its own after a pause or stop. A position of -1 shows 0:00 and is passed to the seek
            // bar as is.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    private void refreshPlaybackUi() {
        // The seek bar is looked up each time rather than taken from the field, because onStop
        // sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the bound service holds this list. Otherwise the else
            // branch resets everything to the no-track state.
            if (audioService != null && isCurrentTrackPlaying()) {
                seekBar.setEnabled(true);
                // Before the service is prepared, duration and position are not read, and the bar
                // stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the label only when no title is shown or it is
                    // the no-track text, so a title or error message already set by a broadcast is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    time = "0:00";
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh. Only drags by the user seek, and
                // only while this list is the service's list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentTrackPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A request to show playing is downgraded when the service holds another list. Exactly one
        // of play and pause is visible after this call.
        playing = playing && isCurrentTrackPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Audio Service
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart and playTrack do not bind again before the
     * connection arrives. onStop clears it and unbinds.
     */
    private boolean bindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's serviceReference. audioService can still be null
            // here, and the code below checks for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service that holds this list gets its blinking time back after rebinding.
            if (audioService != null && isCurrentTrackPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already has this playlist, use the service's copy so the
                    // list picks up its order.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The service has no playlist yet, so give it ours.
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshList, a pending autoplay is started here without checking whether
                // the service is stopped or paused.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playbackPending = false;
                }
                else if (playbackPending) {
                    playTrack(0);
                    playbackPending = false;
                }
            }
            // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service, which is now available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each receiver is created and registered in onStart, then unregistered and set to null in
     * onStop. The null checks keep it to one registration each.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /* Audio Cache Service */
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected of cacheConnection until it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;

    private CacheServiceHolder cacheHolder;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // selectFile and mergeAndDelete run before the first CacheSyncTask starts, so the task
            // sees the entries they produce.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio19860_cache.dat");
            // A new task runs on every connection, with its activity field set before execute.
            // onStop cancels the current one.
            task = new CacheSyncTask();
            task.activity = Audio19860.this;
            task.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flags are cleared; cacheService keeps its reference.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Created while the activity is constructed, so it is tied to that thread's Looper, and posted
     * runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /*
     * Android system functions
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio19860_activity_title);

        // The music controls are inflated from the stub into place. If inflate returns null, the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the child layout size
        // in the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and kept, because the share fallbacks pass it to AppInfo.getAppTitle.
        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppTitleId(this);
        }

        boolean forceRefresh = false;
        // Restores the track-info dialog state, status text and refresh flags. An open info dialog
        // or a pending lookup sets forceRefresh.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            forceRefresh = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                forceRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playbackPending = false;
        // While the manager is idle, the list is either loaded through it or built inline. While
        // it is busy, only the flags and the indicator are restored, and the list comes later in a
        // broadcast.
        if (!Audio19860_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio19860_track_types, R.array.Audio19860_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60000 ms is 86,400,000 ms, one day. It drops to 0 when track info was
                // showing or being fetched before recreation.
                long maxAgeMs = 24 * 60 * 60000;
                if (showingTrackInfo || forceRefresh) {
                    maxAgeMs = 0;
                }
                loadPlaylist(maxAgeMs);
            }
            else {
                // A list that needs no expansion is built here from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio19860/playlist_4";

                builder = builder.addTracks(this,
                        R.array.Audio19860_track_files,
                        R.array.Audio19860_track_titles,
                        R.array.Audio19860_track_descriptions,
                        R.array.Audio19860_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // After recreation the flags came from the saved state, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio19860_track_types, R.array.Audio19860_track_files);
            }
            if (Audio19860_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Every item added below uses the track position as its item id, and onContextItemSelected
        // reads it back with getItemId.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; notification and alarm entries need only their
        // flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
        // Downloads are offered by the state of the row's entry in the bound cache service; a
        // live stream gets none.
        if (item != null && cacheService != null && item.isDownloadable() && !item.source.isLive()) {
            // QUEUED or DOWNLOADING offers cancel, a cached track offers delete, and anything else
            // offers both download-and-play and plain download.
            CacheItem.CacheState cacheState = cacheService.getItem(item.url).state;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_CANCEL_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheService.isCached(item.url)) {
                menu.add(CONTEXT_MENU_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete_download);
            }
            else {
                menu.add(CONTEXT_MENU_CACHE_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE_GROUP: {
                if (ringtoneEnabled) {
                    // Write access to system settings is checked first. Without it,
                    // requestWriteSettings shows a dialog, and the storage step resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        applyWithStoragePermission(CONTEXT_MENU_RINGTONE_GROUP, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_RINGTONE_GROUP, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_GROUP: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(CONTEXT_MENU_NOTIFICATION_GROUP, position);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_GROUP, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ALARM_GROUP: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(CONTEXT_MENU_ALARM_GROUP, position);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_ALARM_GROUP, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SHARE_GROUP: {
                if (!shareEnabled) {
                    break;
                }
                // The share text comes from describeTrack for the chosen row. A missing playlist
                // or item shows a toast and shares nothing.
                Intent shareIntent = null;
                if (playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String textToShare = describeTrack(audioItem);
                        // An item with neither title nor url falls back to the app title inside
                        // the listening_to text.
                        if (textToShare.length() == 0) {
                            textToShare = AppInfo.getAppTitle(this, appTitleId);
                            textToShare = getString(R.string.listening_to, textToShare);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            case CONTEXT_MENU_TRACK_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // showDialog(GET_TRACK_INFO) leads to onPrepareDialog, which starts the
                        // lookup for pendingItem.
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO);
                    }
                }
                break;
            }

            case CONTEXT_MENU_CACHE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Two PendingIntents get fresh NotificationIds request codes, so they do
                        // not replace each other: one plays this track in AudioService and goes to
                        // the cache service with the download, and one reloads the playlist and
                        // rides inside the play intent.
                        int pendingPlay = NotificationIds.nextId();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev27966.app197686.audio.action.PLAY", null, Audio19860.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_MANAGER_PREFIX", Audio19860_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev27966.app197686.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio19860_PlaylistManager.createLoadIntent(Audio19860.this, "Audio19860_playlist.json");
                        intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, pendingPlay, intent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly. Otherwise the DOWNLOAD
                            // action starts the cache service with the same url and autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, pi);
                            } else {
                                intent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(Audio19860.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD_GROUP: {
                if (playlist != null) {
                    Intent intent;
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Same split as above but with AUTOPLAY false and no play intent.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.startDownload(audioItem.url);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_CANCEL_GROUP: {
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }

            case CONTEXT_MENU_PLAY_GROUP:
            case CONTEXT_MENU_PLAY_TOGGLE_GROUP: {
                playTrack(position);
                break;
            }

            case CONTEXT_MENU_PAUSE_GROUP: {
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act on the service only when it holds this list and
                    // the chosen row is the list's current index.
                    boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentListPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio19860.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_STOP_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentListPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio19860.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_RESET_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Resetting the current track seeks the player to 0 and zeroes its stored
                    // progress. For any other track only the stored progress is zeroed, which
                    // needs the cache service, and rows are redrawn only if something was done.
                    boolean didIt = false;
                    if (currentListPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        didIt = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                            didIt = true;
                        }
                    }
                    if (didIt) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_DELETE_GROUP: {
                if (playlist != null) {
                    Intent intent;
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise the DELETE
                        // action starts the cache service with the url.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, including those that did nothing because a service or
        // item was missing.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_GROUP: {
                // Only the first result is checked, since a single permission was requested. The
                // position comes from the pending field because the callback carries none.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPosition is the track position stored when the request began.
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every request code, whether or not the permission was
        // granted.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void setAsSound(int position, int soundType) {
        // Checks run in order: storage mounted, playlist present, valid position with an item, not
        // a live source, and telephony for ringtones. Each failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (!audioItem.source.isLive()) {
                        boolean start = true;
                        // A device without telephony can still set notification and alarm sounds.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            start = false;
                        }
                        if (start) {
                            // The item, the playlist folder and the sound type go to
                            // SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts reach
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteSettings(int requestCode, int trackPosition) {
        // The pending pair is stored so onActivityResult can resume the request after the system
        // write-settings screen returns with request code 50.
        pendingRequestCode = requestCode;
        pendingPosition = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app's
                                // package.
                                Uri uri = Uri.parse("package:com.mivorio.dev27966.app197686");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. Access is checked again with canWriteSettings, and when it
        // is granted and a request is pending, the flow continues with the storage permission
        // step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen refreshes an expandable list: an EXPANDED status expands
        // it again, and a SAVED status reloads it with a one-day maximum age. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio19860_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMs = 24 * 60 * 60000;
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a change made in the preferences screen applies on return.
        streamSetting = PodcastPreferences.getStreamingMode(this);
        // The audio service is bound with the START action and player type 0. The cache service is
        // bound in the same step, so both are guarded by the audio flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev27966.app197686.audio.action.START", null, Audio19860.this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register for local broadcasts
        if (audioReceiver == null) {
            // The five actions sent by AudioService. TRACK_CHANGED is registered, but the receiver
            // changes nothing for it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app197686.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app197686.Audio19860.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date even before the service connects; with no service they
        // show the no-track state.
        refreshPlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs as the activity is torn down for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio19860_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // cancel(true) makes the sync loop stop at its next isCancelled check, and onPostExecute
        // then skips the redraw.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        // bindRequested covers a bind that has not connected yet, so unbindService is called for
        // it too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so lookups after a restart find the current views.
        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /** Undoes the posted timeout of a tag lookup once its answer is in. */
    void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    /** The info dialog shows a new track from its top. */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** The lookup is over, so a recreated screen does not start it again. */
    void resetTrackInfoRequest() {
        metadataTask = null;
        pendingItem = null;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and its timeout removed before the activity is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        cancelTrackInfoTimeout();
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * Toolbar handling
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means the swatch has no background colour; then only the text colours are applied
        // again.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    private void applyToolbarColors(int textColor) {
        // -1 takes textColor from the primary colour of the toolbar theme. If the theme attribute
        // is missing, the previous textColor stays.
        if (textColor == -1) {
            int styleId = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ScreenHelper.getPrimaryColor(ScreenHelper.getThemedContext(this, styleId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        // indicatorColor starts as textColor and becomes the theme's secondary colour when a
        // toolbar theme exists.
        indicatorColor = this.textColor;
        int styleId = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            indicatorColor = ScreenHelper.getSecondaryColor(ScreenHelper.getThemedContext(this, styleId), this.textColor);
        }

        // Play, pause, previous, next and the labels take textColor. Shuffle and repeat start in
        // indicatorColor until their update methods apply a mode colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19860_activity_title);
    }

    /**
     * Task that syncs the cache item states with the playlist.
     */
    private Audio19860.CacheSyncTask task;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sEnabled = true;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * Options menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown on the toolbar with its own icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when a refresh action is needed. A refresh started before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                // Anything other than SEQUENTIAL checks the shuffle-on item.
                int checkedId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check the repeat-off item.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shuffle choices are not marked handled, so the base class also sees them. Repeat
            // choices are handled only when a playlist exists.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Shows only a toast; nothing scrolls.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio19860.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String textToShare = "";
                // With a prepared service, shares its now-playing text, unless that is the
                // no-track text, plus the url of a remote current item. Otherwise describes this
                // list's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare = textToShare + currentItem.url;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        textToShare = describeTrack(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the app title is shared inside the listening_to text.
                if (textToShare.length() == 0) {
                    textToShare = AppInfo.getAppTitle(this, appTitleId);
                    textToShare = getString(R.string.listening_to, textToShare);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved first, so the rebuilt list reopens at the same place
                // through restoreScrollPosition.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /*
     * View.onClickListener callback
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and starts it at the list's current index,
                // or at 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio19860.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio19860.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio19860.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this list. Otherwise only this
                // list's current index moves and the rows redraw; no playback starts.
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio19860.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentTrackPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio19860.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE and shows a confirmation
                // toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Tapping repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                // back to OFF, with a toast at each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmation) {
        if (playlist != null) {
            // Our list is shuffled before the service's copy is considered, so hasSameTracks
            // sees the new order.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // the service's copy is shuffled on its own unless it shares the order of ours
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The mode is stored in preferences, so getShuffleMode returns it ahead of the playlist's
        // or service's own mode.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only taps on the indicator show a toast.
        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String confirmation) {
        // The service, the list, the indicator and the preference all receive the mode. Unlike
        // shuffle, nothing is reordered.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Track info dialog
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        // A non-empty result adds the stream's song title after two line separators, and builds
        // the server block on separate lines: online or offline, current and unique listeners,
        // peak, maximum and bitrate.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied on every call, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // save does not restore the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            showingTrackInfo = false;
                                        }
                                    })
                        .create();
                break;
            }

            case GET_TRACK_INFO: {
                // Indeterminate progress dialog shown while a lookup runs.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling removes the timeout. When a task is running, it also stops
                        // the task, drops the request, and removes the dialog so the next
                        // showDialog builds it afresh.
                        cancelTrackInfoTimeout();
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Audio19860.this.removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO) {
            // Each optional section (artist, album, year, server status, description) shows its
            // heading, line and text only when its string is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Falls back to the track_has_no_title text when the title is null or empty.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied after layout through post, and only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO) {
            // Preparing GET_TRACK_INFO starts the lookup: live sources query the stream unless
            // their url failed before, assets are read from the asset folder, and other items go
            // through HTTP.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A url equal to lastBadUrl skips the query, and the dialog shows with an
                    // empty result.
                    if (isNewUrl(item.url)) {
                        pendingItem = item;
                        LiveMetadataTask task = new LiveMetadataTask(new Audio19860_TrackDownloadListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio19860_TrackInfoHandler(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = item.url;
                            // Example: folder music and url a.mp3 open music/a.mp3; a null or
                            // empty folder opens the url as is.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the request is dropped, and because
                            // metadataTask is null no timeout is posted below; the item goes to
                            // Audio19860_ShowTrackInfoRunnable on the handler instead.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio19860_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    }
                    // A tag lookup that has not answered in time gives up with a message.
                    if (metadataTask != null && handler != null) {
                        // trackInfoTimeout runs after 30 seconds unless cancelTrackInfoTimeout
                        // removes it first.
                        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
                    }
                }
            }
            else {
                // With no pending item, the progress dialog is swapped for the info dialog on a
                // later pass of the handler's loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO);
                            showDialog(SHOW_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    void showTrackInfo(final AudioItem audioItem, final DownloadResult trackInfo) {
        // The request state is cleared at once, and the dialogs are swapped on the handler's
        // thread whichever thread calls this.
        resetTrackInfoRequest();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO);
                    applyTrackInfo(audioItem, trackInfo);
                    // The scroll offset is reset, so a new track's info is shown from the top.
                    updateTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }
}
