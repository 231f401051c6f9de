/*
 * Shows a playlist of tracks in a list and drives a bound audio playback service and a bound
 * download-cache service from it. On creation the playlist is either built at once from resource
 * arrays or requested from a playlist manager service, whose answers arrive as local broadcasts
 * and replace the screen's playlist; onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. Control buttons and row clicks send
 * action intents to the audio service, and its state broadcasts drive the seek bar, time labels,
 * title and play/pause buttons, but only while the service holds this screen's playlist. A per-row
 * context menu leads to a track-info lookup shown in managed dialogs, to setting a track as a
 * system sound after two permission steps, to sharing and to download actions. Shuffle and repeat
 * modes live in shared preferences and are copied onto both this screen's playlist and the one the
 * service holds.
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
import android.graphics.Color;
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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistAdapter hands the activity itself to
 * the adapter's constructor for these roles, so row taps arrive in onItemClick and row menus in
 * onCreateContextMenu.
 */
public class Audio18978 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; the five feature switches declared near the end of the class
     * (ringtone, notification, alarm, row share and share menu) take their starting value from it,
     * so each of those features starts enabled.
     */
    private static boolean defaultEnabled = true;

    /**
     * One checker serves all instances; isParentReachable asks it about this activity under the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read in onCreate.
     * KEY_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable rather than a flag, and
     * its presence on restore means a lookup was still running.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Holds the text last shown as track title, so onCreate can put it back on a recreated screen
     * before the service reconnects.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Toolbar swatch colour, taken only when the swatch is not white; it also becomes the
     * background of the music controls bar.
     */
    private int swatchColor;
    /**
     * Becomes true when the activity hands back a non-configuration instance during recreation and
     * false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Content view of the FINISH_TRACK_INFO dialog, inflated in onCreateDialog; it is null until
     * that dialog is first created, which is why onPrepareDialog and onSaveInstanceState check it
     * before looking up children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState, restored in onCreate, applied after layout in onPrepareDialog and reset
     * to 0 by updateTrackInfoDialog whenever a new result arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections. A null or empty value hides that section's heading,
     * divider and text; showTrackInfo always blanks artist, album and year, so those sections only
     * show with values restored from a saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens the result dialog until its OK button or cancel; it
     * is saved with the instance state, and when set at creation it makes the playlist load with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * URL for which live-stream lookups are skipped, since isNewHtml reports it as not new.
     * Declared volatile so a write made on another thread is visible to the main thread; restored
     * from the instance state in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is set before showDialog(FIND_TRACK_INFO), read in
     * onPrepareDialog and kept until the lookup ends or is cancelled, so onSaveInstanceState can
     * carry it across recreation; null means no lookup is wanted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. It is cancelled with interruption in onDestroy and when the
     * progress dialog is cancelled, and resetTrackInfoRequest clears it once a result is shown.
     */
    MetadataTask trackInfoTask;
    /**
     * 30000 ms, so a non-live lookup gets 30 seconds before trackInfoTimeout runs.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 30000;
    /**
     * Posted with that delay once a non-live lookup starts and removed by cancelTrackInfoTimeout.
     * It is created once per activity because Handler.removeCallbacks only removes the very
     * Runnable instance that was posted.
     */
    private final Runnable trackInfoTimeout = new Audio18978_TrackInfoErrorRunnable(this);
    /**
     * Squares the cache entries with the playlist; started each time the cache service connects
     * and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Context-menu group and row of a sound request waiting for a permission answer; -1 in both
     * means nothing waits. startRingtoneAction and requestWriteSettingsPermission set them, and
     * every answer, refusal or cancel clears them again.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Last text shown as track title; setTrackTitle is the only writer, and refreshPlaybackUi and
     * the stop handling compare it with the "no track" string.
     */
    private String statusText;

    /**
     * Receivers registered with the LocalBroadcastManager, so they only get broadcasts sent inside
     * this app's process. Each field is null while its receiver is unregistered; onStart creates
     * and registers one only when null and onStop nulls it, so no receiver is registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColour, int textColour) {
        if (backgroundColour != Color.WHITE) {
            swatchColor = backgroundColour;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColour);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio18978_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached, under the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

/*
 *  Overridden system functions
 */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the three receivers with it,
        // so it is fetched first thing after super.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio18978_activity_title);

        // The controls id names a ViewStub in the layout; inflating it swaps in the music_controls
        // layout. With setInflatedId(View.NO_ID) the inflated view keeps the id from its own
        // layout instead of taking one from the stub.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and guarded against null, so a layout without one of the
        // buttons still works; play and pause stay cached in fields because updatePlayButtons
        // toggles them on every state change.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so adapter updates need not re-measure it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet looked up; the app title id feeds the share text used when nothing is
        // playing.
        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppTitleId(this);
        }

        // True when the info dialog was open or a lookup was running before recreation; it only
        // decides the maximum age of the playlist load further down.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // Present only when a lookup was under way; onPrepareDialog reads it when the
            // FIND_TRACK_INFO dialog is next prepared.
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The saved title is shown at once; setTrackTitle also stores it in statusText again.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags are restored here, although playlistExpandable and needRefresh are
            // worked out again below when the playlist manager is not loading.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start at once; -1 means none. It is consumed by
            // refreshPlaylistAdapter or onServiceConnected, whichever first finds both a playlist
            // and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlayRefresh = false;
        // When the manager is not already loading, expandability is decided afresh. An expandable
        // list asks the manager for its saved copy, at most one day old: 24 * 60 * 60 * 1000 =
        // 86,400,000 ms; with the info dialog open or a lookup pending the age is 0. A fixed list
        // is built right here.
        if (!Audio18978_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio18978_track_types,
                    R.array.Audio18978_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                requestPlaylistLoad(maxAgeMilliseconds);
            } else {
                // The fixed list comes from four parallel resource arrays of files, titles,
                // descriptions and types, with the persisted shuffle and repeat modes and the
                // class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio18978/playlist_6";
                builder = builder.addTracks(this, R.array.Audio18978_track_files, R.array.Audio18978_track_titles,
                        R.array.Audio18978_track_descriptions, R.array.Audio18978_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                // Creates or updates the adapter and may start an auto-play track if the service
                // is already bound.
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running, so its broadcast will deliver the playlist. Only on a
            // first start is expandability worked out here; after recreation the restored values
            // stand. A running expansion shows the refresh progress again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio18978_track_types,
                        R.array.Audio18978_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio18978_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Rotation at creation goes into lastRotation; -1 remains when no display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White means the controls take the toolbar theme's colour until the real swatch arrives
        // in onToolbarSwatchReady.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playlist's player state and current index, so
        // restoreListIndex can scroll back later.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Shows a finished lookup. The request is cleared first so a recreated screen will not repeat
     * it, then the dialog work is posted to the handler, which was created on the main thread, so
     * it runs there whatever thread calls this. The text fields are filled, the scroll offset
     * reset, showingTrackInfo set and the result dialog shown; onPrepareDialog then copies the
     * fields into its views.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        resetTrackInfoRequest();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is neither kept
                    // for reuse nor restored after recreation, and the next lookup builds a fresh
                    // one.
                    removeDialog(FIND_TRACK_INFO);
                    // A null result, or the value DownloadResult.empty() returns (compared by
                    // reference), gives only the item title and no stream status section.
                    if (result != null && result != DownloadResult.empty()) {
                        String NEW_LINE = System.getProperty("line.separator");
                        // With a song title the heading spans lines, e.g. item "Morning Show" and
                        // song "Song A" give "Morning Show", a blank line, then "Song A"; without
                        // one it is just the item title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NEW_LINE + NEW_LINE + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // A non-zero serverStatus reads as online, zero as offline; the current
                        // and unique listeners, peak, maximum and bitrate lines follow, each after
                        // a line separator.
                        if (result.serverStatus != 0) {
                            trackInfoShoutcast += getString(R.string.metadata_status_online);
                        } else {
                            trackInfoShoutcast += getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast += NEW_LINE + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += NEW_LINE + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += NEW_LINE + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += NEW_LINE + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so the dialog hides their sections; the
                    // description comes straight from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(FINISH_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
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
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        cancelTrackInfoTimeout();
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Display rotation read in onCreate; -1 until then or when no display was returned.
     */
    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is re-checked on restart, after resetting the ad helper. If
        // the manager's saved status is EXPANDED the list is expanded again; if SAVED it is
        // reloaded when older than one day; any other status leaves the current list.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio18978_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == FINISH_TRACK_INFO) {
            // Skipped until onCreateDialog has inflated the view, and when the result dialog has
            // already been closed.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the "no title" string instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                // Each of the artist, album, year, stream and description sections follows one
                // rule: a non-empty value makes heading, divider and text visible, otherwise all
                // three are set to GONE so no empty section takes space.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                } else {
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                } else {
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new text has been laid out; only the description section restores the
                        // scroll position.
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
                } else {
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
        } else if (id == FIND_TRACK_INFO) {
            // A null item, e.g. after the lookup was cancelled, only takes the progress dialog
            // down again.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use a live-metadata task, but only when isNewHtml says the URL
                // differs from lastBadHtml; otherwise the dialog goes straight to an empty result
                // showing title and description.
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        LiveMetadataTask liveTask = new LiveMetadataTask(new Audio18978_TrackDownloadListener(this, item));
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio18978_TrackInfoHandler(this, item);
                    // Asset tracks are read through an AssetFileDescriptor: the path is the
                    // playlist folder, or Playlist.ASSET_FOLDER without a playlist, joined with
                    // the item URL, e.g. folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null
                    // or empty folder leaves the URL as is.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filepath = item.url;
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                filepath = folder + "/" + filepath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio18978_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other non-live track is looked up over HTTP from its URL.
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.url});
                    }
                    // A tag lookup that has not answered in time gives up with a message.
                    if (trackInfoTask != null && handler != null) {
                        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(FIND_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ids of the managed dialogs passed to showDialog, removeDialog and the two dialog callbacks.
     */
    static final int FINISH_TRACK_INFO = 2;
    static final int FIND_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case FINISH_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Closing the result dialog by OK or cancel clears showingTrackInfo, so it is not
                // saved as open and does not force a fresh playlist load on recreation.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int w) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case FIND_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog removes the timeout first; then, if a task is
                // still running, it is cancelled and the request dropped so a recreated screen
                // will not restart it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTrackInfoTimeout();
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(FIND_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modesItem = menu.findItem(R.id.shuffle_mode);
        if (modesItem != null) {
            SubMenu submenu = modesItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem optionItem = submenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        MenuItem playbackModesItem = menu.findItem(R.id.repeat_mode);
        if (playbackModesItem != null) {
            SubMenu submenu = playbackModesItem.getSubMenu();
            if (submenu != null) {
                int playbackModeOption = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        playbackModeOption = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        playbackModeOption = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem optionItem = submenu.findItem(playbackModeOption);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry always answers with a "no current track" message.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist and the
                // list is rebuilt.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                // The share text is built in order: while the service is prepared, its now-playing
                // text (unless empty or the "no track" string) plus the URL of a remote current
                // item; otherwise the current playlist row through buildNowPlayingText; and if
                // still empty, the app title.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    String appTitle = AppInfo.getAppTitle(this, appTitleId);
                    text = getString(R.string.listening_to, appTitle);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Builds "listening to" text for one item. An item without a title gives just its URL;
     * otherwise the non-empty album, artist and genre follow in parentheses, joined by ", ", and a
     * remote item appends its URL after a space. E.g. title "Song", album "Live", genre "Jazz" and
     * no artist give "Song (Live, Jazz)". A null item, or one with neither title nor URL, gives
     * "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String userTitle = item.title;
            if (userTitle == null || userTitle.length() <= 0) {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                if (haveAlbum || haveArtist || haveGenre) {
                    String details = userTitle + " (";
                    if (haveAlbum) {
                        details += album;
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                        if (haveGenre) {
                            details += ", " + genre;
                        }
                    } else if (haveArtist) {
                        details += artist;
                        if (haveGenre) {
                            details += ", " + genre;
                        }
                    } else if (haveGenre) {
                        details += genre;
                    }
                    userTitle = details + ")";
                }
                text = userTitle;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
        }
        // An empty text stays empty, so the caller can name the app instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or 0 without a playlist, with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", playTrack);
                playIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist; otherwise just
            // the local current index moves and the list redraws to mark it, and with no playlist
            // a message is shown.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, naming the new state in a
            // message.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each
            // step with a message.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

/*
 *  Interface implementation
 */

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable()) {
                contextMenu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_SET_ALARM_TONE, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
            // Downloads are offered by the state of the row's entry in the bound cache service;
            // a live stream gets none.
            if (audioItem != null && cacheService != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                CacheItem.CacheState cacheState = cacheService.getItem(audioItem.url).state;
                // Queued or downloading rows offer cancelling, cached rows offer deleting, and any
                // other row offers both download-and-play and plain download.
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(CONTEXT_MENU_GROUP_RESET_CACHE_STATE, position, 0,
                            R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(audioItem.url)) {
                    contextMenu.add(CONTEXT_MENU_GROUP_DELETE_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                            R.string.audio_context_menu_download_and_play);
                    contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // The row becomes the pending item, and showing the progress dialog makes
                // onPrepareDialog start the lookup.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(FIND_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    // Setting a sound first needs the system write-settings permission; once it
                    // holds, startRingtoneAction goes on to the storage permission and the request
                    // itself.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(CONTEXT_MENU_GROUP_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(CONTEXT_MENU_GROUP_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM_TONE:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(CONTEXT_MENU_GROUP_SET_ALARM_TONE, id);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM_TONE, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // Sharing a row uses the same text rules as the share menu entry, falling
                        // back to the app title.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String appTitle = AppInfo.getAppTitle(this, appTitleId);
                                    text = getString(R.string.listening_to, appTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable, non-live items qualify. A play intent naming the row,
                        // player type, playlist id and manager action prefix, plus a pending
                        // intent that reloads the playlist from its JSON file, is wrapped in a
                        // PendingIntent for the cache service to use after the download.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            int code = NotificationIds.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev27966.app197686.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio18978_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev27966.app197686.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio18978_PlaylistManager.createLoadIntent(this, "Audio18978_playlist.json");
                            // Fresh request codes from NotificationIds.nextId() keep each
                            // PendingIntent distinct, since PendingIntents that differ only in
                            // extras would otherwise match an earlier one.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playIntent = PendingIntent.getService(this, code, intent, 0);
                            if (playIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the download is asked for by starting the service with an intent
                                // carrying the URL and the auto-play intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // A plain download goes through the bound service when there is one,
                            // else the cache service is started with auto-play off.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.startDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RESET_CACHE_STATE:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            cacheService.cancelDownload(fromUri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                // Both play groups start the row the same way.
                case CONTEXT_MENU_GROUP_PLAY_ANYWAY: {
                    playTrackAt(id);
                    break;
                }
                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; auto-play is turned off first.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY_FROM_START_ANYWAY:
                    // Restarting from the top: on the current row the service seeks to 0 and the
                    // cached progress is zeroed; on another row only the cached progress is
                    // zeroed, which needs the cache service. The list redraws when either
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(id), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(id), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                    // Deleting a download uses the bound cache service, or starts it with a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getStreamingMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The player is bound with a START action and player type 0; both binds use
            // BIND_AUTO_CREATE, so the services are created if not already running.
            Intent startIntent = new Intent("com.mivorio.dev27966.app197686.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev27966.app197686.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager answers for load, failed load, save, expansion and errors.
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Before the service connects this shows the idle state; onServiceConnected refreshes
        // again once it arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio18978_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache sync task makes its loop stop at the next row and skips the list
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player connection is unbound even while still binding, since bindService has already
        // been called for it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are dropped so they are looked up again; a null seekBar also
        // ends the progress loop at its next tick.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and forgets any request to show it.
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        bundle.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        bundle.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_TONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Context-menu group ids; the first three also serve as permission request codes in
     * startRingtoneAction and onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_TONE = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_RESET_CACHE_STATE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ANYWAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_START_ANYWAY = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

/*
 *  Private methods
 */

    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Moves the playlist's current index to the row, then plays it through the service when the
     * adapter has an item there and the service is known.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null item from the adapter, or no service yet, stops here after the index has moved.
        AudioItem selectedItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", position);
            startService(startIntent);
            // titleView is dropped so the next title update looks it up again.
            titleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the controls; when bound they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track where possible
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so the isEqualTo check compares the
        // service's list with the new one. A different list that is not the same playlist leaves
        // the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise that item is found again in the new list, first by
                    // item and then by URL, and -1 results when it cannot be found.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTracks(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied onto the new list before the service takes it, so row
                // states stay correct.
                newPlaylist.playerState = audioService.getState();
            }
            // With no playlist in the service the new list is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused and only its text changed, so quick repeated mode changes update one
     * message rather than stacking new ones. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * Picks the control and indicator colours and tints the bar's icons and texts. White text
     * means the toolbar theme's primary colour, when the theme attribute is set; any other colour
     * is used as it is.
     */
    private void applyToolbarColors(final int textColour) {
        if (textColour == Color.WHITE) {
            final int toolbarTheme = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ScreenHelper.getPrimaryColor(ScreenHelper.getThemedContext(this, toolbarTheme));
            }
        } else {
            controlColor = textColour;
        }
        indicatorColor = controlColor;
        // Indicators take the theme's secondary colour, with controlColor passed in, when the
        // theme attribute is set, else they match controlColor.
        final int toolbarTheme = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ScreenHelper.getSecondaryColor(ScreenHelper.getThemedContext(this, toolbarTheme), controlColor);
        }
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the filter colour.
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(controlColor);
        }
    }


    /**
     * Records the text in statusText and shows it; the view is looked up lazily and cached until
     * onStop or playTrackAt clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Both time labels are looked up on first use and cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Second permission step for setting a sound: storage write access. The request is stored
     * first; without the permission the user may first see a reason dialog whose OK asks for it
     * with the group number as request code and whose refusal or cancel clears the request, or
     * else the system prompt comes at once. Answers arrive in onRequestPermissionsResult.
     */
    private void startRingtoneAction(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio18978.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already held the sound is set now and the request cleared.
            switch (type) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM_TONE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Starts SetRingtoneService for one row after checking each precondition in turn, with a
     * message for each failure: external storage mounted, a playlist, a valid row, a non-live
     * track and, for a ringtone only, a device with telephony. The item, playlist folder and sound
     * type go in the intent.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the three RingtoneManager types; any other type throws IllegalArgumentException,
     * and every caller passes one of those three.
     */
    private String soundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The write-settings check exists from Android 6.0 (API 23, M) on; below that the permission
     * counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * First permission step: the request is stored and a dialog explains it. OK opens the system
     * write-settings screen for this package with request code 50, answered in onActivityResult;
     * refusing or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev27966.app197686"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        startRingtoneAction(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by its which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only, missing or unmounted storage does not.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * A device without telephony reports PHONE_TYPE_NONE; when no TelephonyManager is returned the
     * phone is assumed available.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Asks the manager service to rebuild the list from the four track arrays and then save it to
     * the JSON file. The template, with the current modes and the class name as id, is set as the
     * manager's current playlist before the service starts. The refresh progress shows until the
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio18978_PlaylistManager.class);
        // Build a playlist from the template
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio18978/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio18978_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio18978_track_files);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio18978_track_titles);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio18978_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio18978_track_types);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio18978_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age in
     * milliseconds; the receiver takes PLAYLIST_LOADED as the new list and answers
     * PLAYLIST_NOT_LOADED by expanding.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.action.LOAD",
                null, this, Audio18978_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio18978_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

/*
 *  Service connection
 */

    private boolean serviceBinding = false;
    /**
     * True from onServiceConnected until a disconnection or onStop; together with serviceBinding
     * it keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Services taken from their binders on connection; audioService is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheServiceHolder cacheHolder;

    /**
     * On connection the screen syncs with the player: controls refresh, and a paused service on
     * this playlist starts the blinking time label.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist takes this one; when it holds the same
                // playlist this screen adopts the service's instance, so both then share one
                // object and the adapter shows it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending auto-play runs now, an explicit track taking precedence over track 0,
                // and both requests are consumed.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlayRefresh = false;
                } else if (pendingAutoPlayRefresh) {
                    playTrackAt(0);
                    pendingAutoPlayRefresh = false;
                }
            }
            // The icons follow the modes, which may now come from the service when no preferences
            // are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio18978_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio18978.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

/*
 *  Broadcast receivers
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
     * Takes the playlist manager's answers. Loaded and expanded lists replace this screen's
     * playlist with the manager's current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only when it is bound and either has no playlist
                // or holds the same one as this screen before the swap; && binds tighter than ||.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap so the new list keeps the screen's current
                // shuffle and repeat settings.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist builtinPlaylist = Audio18978_PlaylistManager.getCurrentPlaylist();
                if (builtinPlaylist != null) {
                    playlist = builtinPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again and the controls refreshed; an expanded one
                    // skips both, since the expansion request already asked for a save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist builtinPlaylist = Audio18978_PlaylistManager.getCurrentPlaylist();
                if (builtinPlaylist != null) {
                    playlist = builtinPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws on an unknown name.
                // Only ERROR_EXPANDING changes the screen, by hiding the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls; every broadcast is dropped unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.STATE");
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing: the service's title, the pause button, a steady time label and a
                    // zeroed bar. Playing: a full refresh, which also restarts the progress loop.
                    // Paused: the play button and a blinking time label. Stopped: a zeroed bar and
                    // time, the play button, and the title blanked unless it shows the "no track"
                    // text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        hideTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        hideTimeLabel();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        hideTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws after each state change so the row states follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is held, e.g. after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev27966.app197686.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the "no track" string; with the service stopped, a title
                // other than that string is blanked instead of replaced.
                String newTitle = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev27966.app197686.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev27966.app197686.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

/*
 *  Private operations
 */

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio18978.PlaylistManager.action.SAVE",
                null, this, Audio18978_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio18978_playlist.json");
        Audio18978_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the pause button while playing this screen's playlist and the play button otherwise;
     * exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean validPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (validPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (validPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinking and makes the time label visible, since a blink may have left it hidden;
     * without the timer or the label it does nothing.
     */
    private void hideTimeLabel() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Off shows the repeat icon in the indicator colour; one-track and all-tracks use the control
     * colour and differ by icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = controlColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ScreenHelper.getColorAttribute(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and this playlist, updates the icon and stores the mode's
     * name under PREF_REPEAT_MODE with commit, which writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sequential shows the shuffle icon in the indicator colour; shuffle keeps the icon and takes
     * the control colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = controlColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Make sure the shuffle mode on the playlist held by the audio service is updated,
        // and that it is reshuffled if necessary
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it does not hold the same tracks as
                // this screen's list; with the same tracks it keeps its order.
                boolean reshuffleNeeded = true;
                if (playlist != null) {
                    reshuffleNeeded = !audioPlaylist.hasSameTracks(playlist);
                }
                if (reshuffleNeeded) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. readShuffleMode returns a mode whenever the preferences exist,
     * using SEQUENTIAL as default, so the playlist and service fallbacks apply only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * True only when the service and a playlist exist and isSamePlaylist matches the service's
     * list; most UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stored as the enum's name; a missing entry means OFF, and an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Stored as the enum's name; a missing entry means SEQUENTIAL, and an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * A named file that anything opening the same name shares, unlike getPreferences in
     * saveListPosition, whose file belongs to this activity class alone.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app197686.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row, 0 when none is (NO_POSITION is -1), plus the playlist's
     * player state and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only gives it the new playlist; then the
     * scroll position is restored.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio18978));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        // An auto-play request runs only when the service is stopped, or paused on another
        // playlist, so it does not interrupt current playback; an explicit track is consumed
        // either way. Without a playlist or service the requests wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlayer)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlayRefresh) {
                boolean samePlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlayer)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending, so pendingAutoPlayRefresh is left as it is.
                return;
            }
            pendingAutoPlayRefresh = false;
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. While the service holds
     * this playlist the bar is enabled; otherwise the controls reset to idle with the "no track"
     * title and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // When prepared, the bar's maximum is the duration, and -1 positions or durations
                // show "0:00"; the progress loop starts only while playing.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when there is no title view
                    // or text, or the text is the "no track" string, so an error message stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service and update the time label; programmatic progress
                // changes pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * needRefresh keeps the refresh menu entry; refreshMenuItem is that entry once the menu
     * exists; startProgressWhenReady records a progress request made before then.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Expands the refresh entry's action view, or records the request for onCreateOptionsMenu to
     * replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and forgets any stored request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

/*
 *  Settings
 */

    int appTitleId = -1; // Initialized in onCreate()

    /**
     * Row to start on arrival, from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Replaced by the stored streaming mode in each onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Preference keys; both modes are stored as enum names.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Starting colours, replaced by applyToolbarColors from onCreate on.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Feature switches for the context-menu entries and the share menu entry.
     */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * Asks for track 0 to start once playlist and service are both there; cleared in onCreate and
     * after it is used.
     */
    private boolean pendingAutoPlayRefresh;
    /**
     * True when the track arrays need the manager to expand them; it decides loading in onCreate,
     * saving in onStop and re-checking in onRestart.
     */
    private boolean playlistExpandable;

/*
 *  Member variables
 */

    private TextView titleView;

    /**
     * Each tick flips the time label between visible and invisible; blinkVisible starts false, so
     * ticks go invisible, visible, invisible and so on. It runs while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Updates the bar and time label from the service and reposts itself every 1000 ms while it
     * plays; it stops when playback stops, the service is gone or onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

/*
 *  Handler
 */

    private final Handler handler = new Handler();

/*
 * Inner classes
 */

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; the activity's fields are read through it on the
         * background thread.
         */
        Audio18978 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheReadable = NetworkUtils.canUseCache();
                boolean canDownload = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list AudioItem.empty() is compared;
                    // isCurrentItem is always used together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;
                        boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // An entry marked finished but whose file is gone, or whose cache is
                            // unreadable, is marked unfinished.
                            if (cacheItem.finished) {
                                boolean fileExists = cacheReadable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setItemFinished(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry becomes finished if its file exists, and
                                // otherwise drops back to NONE.
                                boolean fileExists = cacheReadable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.cacheService.setItemFinished(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only when the network allows downloads and
                            // the item is downloadable and not live.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    activity.cacheService.startDownload(audioItem.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming mark on a row that is not the service's
                                // current track becomes STOPPED.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's entry mirrors the player even if it was never
                        // downloaded: STREAMING or PLAYING while playing, PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.finished) {
                                boolean fileExists = cacheReadable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setItemFinished(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheReadable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.cacheService.setItemFinished(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
        @Override
        protected void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
}
