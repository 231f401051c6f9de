/*
 * Audio screen that shows a playlist either built from its resource arrays or loaded and expanded
 * by Audio19809_PlaylistManager, and drives playback through a bound AudioService. onStart binds
 * the service and registers two local receivers; onStop saves an expandable list, unbinds and
 * unregisters them. When the service already holds the same list, the screen adopts the service's
 * instance, so index, state and modes are shared; shuffle and repeat live in shared preferences. A
 * track-info lookup starts when the progress dialog is prepared and ends in the info dialog, a
 * toast after the timeout, or a cancel.
 */
package com.mivorio.dev27966.app197686;

import android.Manifest;
import android.app.Dialog;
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The sixth audio screen, in the template of its siblings: a playlist from its arrays, kept by
 * Audio19809_PlaylistManager, played through AudioService, with track info, sounds and sharing.
 */
public class Audio19809 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One checker for all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Saved playlist file name that every load, expand and save intent passes to the manager.
     */
    private static final String PLAYLIST_FILE = "Audio19809_playlist.json";
    /**
     * Prefix of the manager's action and broadcast names; the receiver filter and the intents are
     * all built on it.
     */
    private static final String MANAGER_PREFIX = Audio19809_PlaylistManager.getPrefix();
    /**
     * Prefix for every extra key the manager intents carry.
     */
    private static final String EXTRA = "com.mivorio.dev27966.app197686.PlaylistManager.extra.";
    /**
     * Preference keys for the modes; the stored values are enum names read back with valueOf.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the state kept across recreation; KEY_GETTING_TRACK_INFO holds the pending item
     * itself, not a flag.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_GENRE = "TrackInfoGenre";
    private static final String KEY_TRACK_INFO_COMMENT = "TrackInfoComment";
    private static final String KEY_TRACK_INFO_LOCATION = "TrackInfoLocation";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    /** Context menu groups; 1 to 3 are also the permission request codes. */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_TONE = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * Group 6 is only a context menu group and is never used as a permission request code.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * 30000 ms, so a lookup gets 30 seconds before the timeout runnable fires.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 30000;

    /**
     * Created with the activity, so it runs posted work on the main thread; used for the timeout
     * and for dialog work started from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The same instance is posted and later removed, so removeCallbacks in cancelTrackInfoTimeout
     * can find it.
     */
    private final Runnable trackInfoTimeout = new TrackInfoErrorTask(this);
    /**
     * Each tick flips the current-time view between visible and invisible; started on Paused,
     * stopped on any other state and in onStop.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    });
    /**
     * Re-posts itself each second only while the service plays this screen's list, so the chain
     * ends by itself once playback stops or moves to another list.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && audioService.isPlaying() && isPlayingCurrentPlaylist() && seekBar != null) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                setText(R.id.time_current, TimeFormatter.format(Math.max(position, 0)));
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private RecyclerView recyclerView;
    private Playlist playlist;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * shows it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decided in onCreate: true means the list comes from the manager, false means it is built
     * here from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Colours for active controls and for inactive indicators, both replaced by
     * applyToolbarColors.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * -1 until onCreate reads the label id; share uses it for its fallback text.
     */
    private int appTitleId = -1;
    /**
     * Sound group and row waiting on a permission; a type of -1 means nothing is pending. Neither
     * is kept in the saved instance state.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Fields shown by the info dialog, written by onTrackResolved and the lookup listeners, read
     * by updateTrackInfoDialog, and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    /**
     * True while the info dialog is meant to be up; onPrepareDialog refills the view only then.
     */
    boolean showingTrackInfo;
    /** The live stream URL whose status page could not be read; it is not asked again. */
    volatile String lastBadHtml;
    /**
     * Item to look up: set before showDialog(3), read by onPrepareDialog, cleared by
     * resetTrackInfoRequest.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so onDestroy and the progress dialog's cancel can stop it.
     */
    MetadataTask trackInfoTask;

    private AudioService audioService;
    /**
     * serviceBinding blocks a second bindService between onStart and the connection callback;
     * serviceBound turns true in onServiceConnected.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between onStart and onStop, which is how onStart knows to register them.
     */
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver playlistManagerReceiver;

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

    /**
     * A white swatch background is not copied to the controls bar, while the text colour is
     * applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColour, int textColour) {
        if (backgroundColour != Color.WHITE) {
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColour);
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
        return getString(R.string.Audio19809_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio19809_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout rather than taking a new
        // one.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        musicControlsStub.setInflatedId(View.NO_ID);
        musicControlsStub.inflate();
        // The activity's onClick handles all six buttons, told apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service plays this playlist.
                if (fromUser && audioService != null && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Read once here; share uses it when there is nothing playing to name.
        appTitleId = AppInfo.getAppTitleId(this);

        // A restored pending item lets onPrepareDialog start the lookup again when the progress
        // dialog comes back after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoGenre = savedInstanceState.getString(KEY_TRACK_INFO_GENRE);
            trackInfoComment = savedInstanceState.getString(KEY_TRACK_INFO_COMMENT);
            trackInfoLocation = savedInstanceState.getString(KEY_TRACK_INFO_LOCATION);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
        }

        // Checked once from the type and file arrays; the answer picks between the manager and a
        // direct build.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio19809_track_types, R.array.Audio19809_track_files);
        if (playlistExpandable) {
            // A saved list no older than one day is used; otherwise the manager expands the arrays.
            if (!Audio19809_PlaylistManager.isLoading(this)) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            } else if (Audio19809_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // A list that needs no expanding is built at once from the four arrays and given to
            // the adapter.
            Playlist.PlaylistBuilder builder = newPlaylistBuilder();
            playlist = builder.addTracks(this, R.array.Audio19809_track_files, R.array.Audio19809_track_titles,
                    R.array.Audio19809_track_descriptions, R.array.Audio19809_track_types).build();
            refreshPlaylistAdapter();
        }
        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Theme colours apply until the toolbar swatch reports its own through
        // onToolbarSwatchReady.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads may also be loaded later, when the base activity calls this.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding is asked for once; both flags stay set until onStop unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the start action and the player type; BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent startIntent = new Intent("com.mivorio.dev27966.app197686.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Registration happens only when the receiver is absent, since onStop sets both to null
        // before onStart can run again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app197686.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Controls are set from whatever service state is known; with no service yet, the seek bar
        // is disabled and play is shown.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is written out on every stop unless the manager is already saving.
        if (playlistExpandable && playlist != null && !Audio19809_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // A bind still pending is unbound too, so no connection callback reaches a stopped screen.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Both receivers are dropped so broadcasts stop reaching a hidden screen; onStart
        // registers new ones.
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        // Stops any blinking left from a pause.
        blinkTimer.stop();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its listener does not open a dialog on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        cancelTrackInfoTimeout();
        resetTrackInfoRequest();
        // Cleared so nothing left running in this instance reaches the service after destruction.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The ad fallback order starts again from the first network.
            AdHelper.reset();
            // The manager's status picks the catch-up step: EXPANDED re-runs the expansion, SAVED
            // reloads with the one-day limit, any other status does nothing.
            PlaylistStatus status = Audio19809_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mirrors the restore block in onCreate key for key; pendingTrackInfoItem and the strings
        // may be null.
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_GENRE, trackInfoGenre);
        outState.putString(KEY_TRACK_INFO_COMMENT, trackInfoComment);
        outState.putString(KEY_TRACK_INFO_LOCATION, trackInfoLocation);
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
    }

    /*
     *  Menus
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // Only an expandable list keeps the refresh action; a spinner asked for before the menu
        // existed is shown now.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens; a
        // repeat mode other than ONE_TRACK or ALL_TRACKS shows as off.
        SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)
                .setChecked(true);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        repeat.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent with the service's own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.shuffle_mode_off:
                // Menu choices pass null, so unlike the buttons they show no toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.goto_current_track:
                // This entry always shows the no-current-track message.
                showToast(getString(R.string.no_current_track));
                return true;
            case R.id.refresh:
                // Refresh re-expands the list from the arrays and shows the spinner.
                expandPlaylist();
                return true;
            case R.id.share: {
                // What plays, from the service when it has a track, else the list's current item.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The service's placeholder text for no track is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    // A remote item adds its URL, with a space only when a title was already
                    // written.
                    if (playingItem != null && playingItem.isRemote()) {
                        text += (text.length() > 0 ? " " : "") + playingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                share(text);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void share(String text) {
        // Empty text is replaced by the listening_to string built around the app's own title.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleId));
        }
        // ACTION_SEND with text/plain hands the text to whichever app the user picks.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
    }

    /** "title (album, artist, genre)" with the parts the item has, then the URL of a remote item. */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder details = new StringBuilder();
        // Example: album "A", no artist, genre "G" give details "A, G" and text "Song (A, G)";
        // with all three empty the text is just "Song".
        for (String part : new String[] {item.album, item.artist, item.genre}) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        String text = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
        if (item.isRemote()) {
            text += (text.length() > 0 ? " " : "") + item.url;
        }
        // Wrapped in listening_to only when something was built; an empty title with no details
        // and no URL returns the empty string, and share then uses the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Every entry uses the row position as its item id, so onContextItemSelected gets the
            // row back from getItemId and the group picks the action.
            contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            contextMenu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            contextMenu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            contextMenu.add(CONTEXT_MENU_GROUP_SET_ALARM_TONE, position, 0, R.string.audio_context_menu_alarm_sound);
            contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // The row is read again from the current list; if it no longer exists the base class gets
        // the call.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                // The lookup starts in onPrepareDialog(3), which reads pendingTrackInfoItem.
                pendingTrackInfoItem = item;
                showDialog(3);
                return true;
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
            case CONTEXT_MENU_GROUP_SET_ALARM_TONE:
                // Before API 23 no write-settings grant is needed; from then on the user is first
                // sent to the system screen for it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                    startRingtoneAction(menuItem.getGroupId(), position);
                } else {
                    requestWriteSettingsPermission(menuItem.getGroupId(), position);
                }
                return true;
            case CONTEXT_MENU_GROUP_SHARE:
                share(buildNowPlayingText(item));
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /*
     *  Sounds
     */

    private void requestWriteSettingsPermission(int type, int position) {
        // The pending pair outlives the trip to the system screen, where onActivityResult picks it
        // up.
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens that settings page for this app alone.
                    permissionIntent.setData(Uri.parse("package:com.mivorio.dev27966.app197686"));
                    startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST);
                } else {
                    // Declining clears only the type; onActivityResult checks the type, so the old
                    // position is not used.
                    pendingType = -1;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not checked; only whether the grant is now held decides whether the
        // sound is set.
        if (requestCode == WRITE_SETTINGS_REQUEST && pendingType != -1 && Settings.System.canWrite(this)) {
            startRingtoneAction(pendingType, pendingPosition);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void startRingtoneAction(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        // Storage permission comes next: when granted the sound is set at once, otherwise a
        // rationale or a direct request follows with the group as request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsSound(position, soundType(type));
            pendingType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // pendingType still holds the group here, since startRingtoneAction set it
                        // before the dialog opened; cancel clears it instead.
                        ActivityCompat.requestPermissions(Audio19809.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                    } else {
                        pendingType = -1;
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound groups; the row comes from pendingPosition, because the
        // callback carries only the code.
        if (requestCode >= CONTEXT_MENU_GROUP_SET_RINGTONE && requestCode <= CONTEXT_MENU_GROUP_SET_ALARM_TONE) {
            // An empty result array, as after an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, soundType(requestCode));
            }
            // The pending type is cleared whether or not the grant came.
            pendingType = -1;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private static int soundType(int group) {
        // Group 1 maps to ringtone, 2 to notification, and any other value, group 3 included, to
        // alarm.
        return group == CONTEXT_MENU_GROUP_SET_RINGTONE ? RingtoneManager.TYPE_RINGTONE
                : group == CONTEXT_MENU_GROUP_SET_NOTIFICATION ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
    }

    private void setAsSound(int position, int type) {
        String label = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // Checks run in order: storage mounted, item present, not a live stream; only a stored
        // track reaches SetRingtoneService.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(getString(R.string.unable_to_set_no_external_storage, label));
        } else if (item == null) {
            showToast(getString(R.string.error_could_not_get_selected_item));
        } else if (item.source.isLive()) {
            showToast(getString(R.string.unable_to_set_live_stream, label));
        } else {
            // playlist is non-null here, since item came from it; the service gets the item, the
            // list's folder and the sound type.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_TYPE", type);
            startService(ringtoneIntent);
        }
    }

    /** The same listener serves both buttons. */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create().show();
    }

    /*
     *  Track info
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the info dialog; its view is kept in trackInfoView so updateTrackInfoDialog
        // can fill it, and both OK and cancel clear showingTrackInfo.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        } else if (id == 3) {
            // Dialog 3 is the indeterminate spinner shown while a lookup runs.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup; the dialog is built afresh next time.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    cancelTrackInfoTimeout();
                    resetTrackInfoRequest();
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is refilled only while info is meant to show, so a dialog restored after
            // recreation shows the saved fields.
            if (showingTrackInfo) {
                updateTrackInfoDialog();
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            // With no pending item there is nothing to look up; the removal is posted so it runs
            // after the current showDialog call finishes.
            if (item == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            } else if (item.source.isLive() && item.url.equals(lastBadHtml)) {
                // A stream whose status page failed before is not asked again.
                onTrackResolved(item, DownloadResult.empty());
            } else {
                if (item.source.isLive()) {
                    // Each task is stored in trackInfoTask before it starts, so a cancel can reach
                    // it.
                    LiveMetadataTask task = new LiveMetadataTask(new AudioDownloadListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.url);
                } else if (item.isAsset()) {
                    try {
                        // Assets open from the list's folder, or from Playlist.ASSET_FOLDER when
                        // no list exists; AssetMetadataTask then owns and closes the descriptor.
                        AssetFileDescriptor fd = getAssets().openFd((playlist != null ? playlist.folder : Playlist.ASSET_FOLDER) + "/" + item.url);
                        AssetMetadataTask task = new AssetMetadataTask(new TrackInfoLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(fd);
                    } catch (IOException e) {
                        // A failed open posts ShowTrackInfoTask instead, and the return skips
                        // posting the timeout.
                        handler.post(new ShowTrackInfoTask(this, item));
                        return;
                    }
                } else {
                    // Any other item is read from its URL by HttpMetadataTask.
                    HttpMetadataTask task = new HttpMetadataTask(new TrackInfoLoadListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.url);
                }
                // A lookup that has not answered in time gives up with a message.
                handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
            }
        }
    }

    /** Shows a live stream's status with the item's own details. */
    void onTrackResolved(final AudioItem item, final DownloadResult result) {
        // Timeout and request are cleared at once on the calling thread; the dialog work is posted
        // to the handler, which runs it on the main thread.
        cancelTrackInfoTimeout();
        resetTrackInfoRequest();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String newLine = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoComment = "";
                // Compared by reference with DownloadResult.empty(), the value passed when a
                // stream's status page is skipped; null or that value leaves only the item title
                // and an empty comment.
                if (result != null && result != DownloadResult.empty()) {
                    if (result.getSongTitle().length() > 0) {
                        // Example: item "Radio" and song "Tune" give "Radio", two line separators,
                        // then "Tune"; an empty song title keeps just "Radio".
                        trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                    }
                    // serverStatus 0 reads as offline and any other value as online; current and
                    // unique listeners, peak, max and bitrate then follow one per line.
                    trackInfoComment = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoGenre = "";
                // For streams the item's description is shown in the location section.
                trackInfoLocation = item.description;
                updateTrackInfoDialog();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** Undoes the posted "unable to get track info" once the answer is in. */
    void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    /** The lookup is over, so a recreated screen does not start it again. */
    void resetTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Fills the info dialog's view from the fields; an empty section is hidden. */
    void updateTrackInfoDialog() {
        // Returns when dialog 2 has not been built yet; onPrepareDialog fills it once it has.
        if (trackInfoView == null) {
            return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title shows the track_has_no_title string instead.
        title.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackInfoGenre);
        showSection(R.id.comment_heading, R.id.comment_line, R.id.comment_text, trackInfoComment);
        showSection(R.id.location_heading, R.id.location_line, R.id.location_text, trackInfoLocation);
        // Scrolls back to the top, so a long earlier entry does not leave the view scrolled down.
        trackInfoView.scrollTo(0, 0);
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        // Heading, divider line and text share one visibility: a null or empty value hides all
        // three.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /*
     *  Playback
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and asks it to play the list's current row,
                // or row 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service plays this playlist it does the moving; otherwise only the cursor.
            if (isPlayingCurrentPlaylist()) {
                // audioService is non-null here, because isPlayingCurrentPlaylist returns true
                // only with a service.
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.moveToPrevious();
                } else {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                }
                // Only the cursor moved, so the adapter redraws to show the new current row.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                showToast(getString(R.string.error_no_playlist));
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the list's, so it stays right even before a
            // list exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Ignored until both the list and the service exist, or for a negative row.
        if (position < 0 || playlist == null || audioService == null) {
            return;
        }
        // The row becomes current before the service gets the list, so the list and the intent's
        // index agree.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Controls are refreshed straight away rather than waiting for the service's broadcast.
        refreshPlaybackUi();
    }

    private boolean isPlayingCurrentPlaylist() {
        // False without a service or a list; the match uses isSamePlaylist rather than instance
        // identity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceReference; the null check below
            // covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list; a service holding the same list wins and its
                // instance replaces ours; a service playing another list is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the service's instance, so changes on either side are seen by both.
                    playlist = servicePlaylist;
                    refreshPlaylistAdapter();
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
            }
            refreshPlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private void refreshPlaybackUi() {
        // Seek bar and times follow the service only when it has this list prepared; otherwise the
        // bar is disabled and set to 0.
        boolean playing = audioService != null && isPlayingCurrentPlaylist() && audioService.isPrepared();
        seekBar.setEnabled(playing);
        if (playing) {
            int duration = audioService.getDuration();
            int position = audioService.getCurrentPosition();
            // Negative duration or position values from the service are clamped to 0.
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(Math.max(position, 0));
            setText(R.id.track_title, audioService.getNowPlayingText());
            setText(R.id.time_current, TimeFormatter.format(Math.max(position, 0)));
            setText(R.id.time_total, TimeFormatter.format(Math.max(duration, 0)));
            if (audioService.isPlaying()) {
                // Removing before posting keeps a single progress chain even when this method runs
                // many times.
                seekBar.removeCallbacks(progressRunnable);
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        updatePlayButtons(audioService != null && audioService.isPlaying());
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while this screen's list is playing; playback of another list shows
        // play here.
        boolean pauseShown = isPlaying && isPlayingCurrentPlaylist();
        findViewById(R.id.play).setVisibility(pauseShown ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(pauseShown ? View.VISIBLE : View.GONE);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another screen's playlist are not shown here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(
                        intent.getStringExtra("com.mivorio.dev27966.app197686.extra.STATE"));
                // Every state change stops the blink and shows the time; only Paused starts
                // blinking again.
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
                if (state == AudioService.PlayerState.Paused) {
                    updatePlayButtons(false);
                    blinkTimer.start();
                } else if (state == AudioService.PlayerState.Stopped || state == AudioService.PlayerState.Preparing) {
                    seekBar.setProgress(0);
                    setText(R.id.time_current, "0:00");
                    // Preparing shows the pause button as if already playing; Stopped shows play.
                    updatePlayButtons(state == AudioService.PlayerState.Preparing);
                } else {
                    refreshPlaybackUi();
                }
                // The state is stored on the list for the adapter, which then redraws every row.
                playlist.playerState = state;
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED".equals(action)) {
                int position = intent.getIntExtra("com.mivorio.dev27966.app197686.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setText(R.id.time_current, TimeFormatter.format(position));
            } else if ("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.NOW_PLAYING_TEXT");
                // A null or empty title falls back to the no_track string.
                setText(R.id.track_title, title == null || title.length() == 0 ? getString(R.string.no_track) : title);
            } else if ("com.mivorio.dev27966.app197686.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE");
                // An error without a message leaves the title as it was.
                if (message != null) {
                    setText(R.id.track_title, message);
                }
            }
        }
    }

    /*
     *  Shuffle and repeat, kept in the preferences all screens share
     */

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app197686.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Defaults are SEQUENTIAL shuffle and OFF repeat when nothing has been stored.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Visits this screen's list and the service's list, which may be the same object.
        for (Playlist list : new Playlist[] {playlist, audioService != null ? audioService.getPlaylist() : null}) {
            if (list != null) {
                list.shuffleMode = shuffleMode;
                // A list the service shares with this screen is shuffled once.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (list == playlist || !list.hasSameTracks(playlist))) {
                    list.shuffle();
                }
            }
        }
        // commit writes at once, so a screen opened next reads the new mode.
        getPrefs().edit().putString(PREF_SHUFFLE_MODE, shuffleMode.name()).commit();
        updateShuffleIcon(shuffleMode);
        if (toastMessage != null) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The service gets the repeat mode by a call and this list by its field, both before
            // the preference is saved.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        getPrefs().edit().putString(PREF_REPEAT_MODE, repeatMode.name()).commit();
        updateRepeatIcon(repeatMode);
        if (toastMessage != null) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Shuffle on uses the control colour, shuffle off the indicator colour.
        shuffleButton.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? controlColor : indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        // ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ
        // only in colour.
        repeatIndicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? indicatorColor : controlColor, PorterDuff.Mode.SRC_IN);
    }

    private void applyToolbarColors(int textColour) {
        // WHITE stands for "use the theme": the colours come from the toolbar theme.
        int toolbarTheme = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
        // Example: a red swatch text colour makes controlColor red; WHITE with a toolbar theme
        // takes the theme's primary colour; WHITE with no theme keeps the current controlColor.
        if (textColour != Color.WHITE) {
            controlColor = textColour;
        } else if (toolbarTheme != 0) {
            controlColor = ScreenHelper.getPrimaryColor(ScreenHelper.getThemedContext(this, toolbarTheme));
        }
        // Indicators take a colour derived from the theme with controlColor passed in, or
        // controlColor itself when there is no toolbar theme.
        indicatorColor = toolbarTheme != 0
                ? ScreenHelper.getSecondaryColor(ScreenHelper.getThemedContext(this, toolbarTheme), controlColor) : controlColor;
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(controlColor);
        }
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One Toast is kept, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast;

    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    /*
     *  Playlist
     */

    /** The identity every build of this screen's playlist shares. */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio19809/playlist_3";
        builder.id = getClass().getName();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes are read from preferences each time a list is built.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        return builder;
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as row-click and context-menu
            // listener; later lists are swapped into it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19809));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        // onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, as the age
        // limit.
        Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio19809_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /** Rebuilds the playlist from the arrays, expanding its playlist entry, and saves it. */
    private void expandPlaylist() {
        // A list built with no tracks but this screen's identity is handed over first; the manager
        // fills it from the four arrays named by resource id.
        Audio19809_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Audio19809_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio19809_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio19809_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio19809_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio19809_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshAction();
    }

    private void savePlaylist() {
        // The list reaches the manager through its static holder; the intent carries only the file
        // name.
        Audio19809_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio19809_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    private void showRefreshAction() {
        // Without a menu yet, the flag defers the spinner to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A list that could not be loaded is expanded from the arrays instead.
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                // Only an expansion error stops the spinner; other errors are ignored here.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                    hideRefreshAction();
                }
            } else if (Audio19809_PlaylistManager.getCurrentPlaylist() != null) {
                // LOADED or EXPANDED: the manager's list, with the user's modes, replaces ours.
                Playlist loaded = Audio19809_PlaylistManager.getCurrentPlaylist();
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // The service takes the new list only when it has none or holds the same list;
                // then the playing item's row becomes current and the player state carries over.
                if (audioService != null && (audioService.getPlaylist() == null || loaded.isSamePlaylist(audioService.getPlaylist()))) {
                    AudioItem playing = audioService.getCurrentItem();
                    // indexOf returns -1 when the playing item is not in the new list, which keeps
                    // the loaded list's own current index.
                    if (playing != null && loaded.indexOf(playing) != -1) {
                        loaded.setCurrentIndex(loaded.indexOf(playing));
                    }
                    loaded.playerState = audioService.getState();
                    audioService.setPlaylist(loaded);
                    audioService.startIndex = 0;
                }
                playlist = loaded;
                refreshPlaylistAdapter();
                refreshPlaybackUi();
                // Any spinner ends once a list has arrived.
                hideRefreshAction();
            }
        }
    }
}
