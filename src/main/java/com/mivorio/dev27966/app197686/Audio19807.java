/*
 * Shows the app's audio playlist in a RecyclerView with player controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * built directly from four resource arrays, or, when those arrays make it expandable, it is
 * loaded, expanded and saved by Audio19807_PlaylistManager, which reports back through local
 * broadcasts. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so every service call here must allow for a service that is
 * not connected yet. Shuffle and repeat modes are stored in private preferences and copied into
 * both the activity's playlist and the service's. Context-menu entries hand tracks to a ringtone
 * service after the write-settings and storage permission steps, share track text, fetch track
 * metadata into a managed dialog, and start, cancel or delete downloads.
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

import java.io.File;
import java.io.IOException;

public class Audio19807 extends MivorioActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Storage-permission request codes: requestRingtonePermission and onRequestPermissionsResult
	 * map 1, 2 and 3 to the ringtone, notification and alarm types of RingtoneManager. 50 is
	 * instead the activity-result code of the system write-settings screen.
	 */
	private final static int REQUEST_RINGTONE_PERMISSIONS = 1;
	private final static int REQUEST_NOTIFICATION_SOUND_PERMISSIONS = 2;
	private final static int REQUEST_ALARM_SOUND_PERMISSIONS = 3;
	private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Group ids of the track context menu. onContextItemSelected switches on the group id to pick
	 * the action, while the item id carries the row position.
	 */
	private final static int MENU_GROUP_CREATE_RINGTONE = 1;
	private final static int MENU_GROUP_CREATE_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_CREATE_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	
	private static boolean                  firstRun = true;
	
    /**
     * Static, so one checker serves every instance of this activity; only isParentReachable uses
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog pass between
     * them.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    private int						swatchColor;
    private String                  statusText;
    /**
     * Set only in serviceConnection and cleared in onDestroy. Binding is asynchronous, so nearly
     * every use checks it for null first.
     */
    private AudioService            audioService;
    private AudioCacheService		cacheService;
    private boolean					cacheBound;
    private AudioServiceReceiver	audioReceiver;
    private SetRingtoneReceiver	 	ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * These flags gate the context-menu entries when the menu is built and again when an entry is
     * handled. All of them start out true.
     */
    private boolean					ringtoneEnabled = true;
    private boolean					notificationEnabled = true;
    private boolean					alarmEnabled = true;
    private boolean					shareEnabled = true;

    /**
     * Read in onCreateOptionsMenu. When true, the share action is pinned to the toolbar with its
     * icon; when false, it is removed from the menu.
     */
    private boolean					shareMenuShown = true;

    /**
     * Inflated in onCreateDialog and filled from the trackInfo* strings in onPrepareDialog. Those
     * strings and the scroll offset are saved in onSaveInstanceState, so a recreated activity
     * shows the same info.
     */
    private View					trackInfoView;
    int								trackInfoScrollY;
    String							trackInfoTitle;
    String							trackInfoAlbum;
    String							trackInfoArtist;
    String							trackInfoYear;
    String							trackInfoShoutcast;
    String							trackInfoDescription;
    /**
     * The track whose metadata is being fetched. A non-null value also marks a lookup in progress;
     * it is saved as "GettingTrackInfo", and onCreate treats its presence as a lookup to resume.
     */
    AudioItem						pendingItem;
    MetadataTask                    metadataTask;
    /**
     * 30000 ms is 30 s. A non-live lookup that has not finished by then runs trackInfoTimeout on
     * the handler.
     */
    private static final long       TRACK_INFO_TIMEOUT_MILLIS = 30000;
    private final Runnable          trackInfoTimeout = new Audio19807_TrackInfoErrorRunnable(this);
    /**
     * A live stream whose URL equals this value is not fetched again; isNewHtml compares against
     * it.
     */
    volatile String				    lastBadHtml;

    /**
     * True when the resource arrays need PlaylistManager expansion. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean					playlistExpandable;
    private int						displayRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int                     autoPlayTrack = -1;
    private boolean					autoPlayPending;
    /**
     * Set to true while the activity retains state across a configuration change, and reset in
     * onPause.
     */
    private boolean                 configChanging;

    // List members
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app title id has not been read yet.
     */
    int appTitleId = -1;
    
    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh item was removed;
     * showRefreshMenu then records the request in progressStartPending.
     */
    private MenuItem				refreshMenuItem;
    /**
     * True when the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu applies it.
     */
    private boolean					progressStartPending;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable playlists.
     */
    private boolean					needsRefresh;
    /**
     * True while the track info dialog is open. onCreate also reads it back to choose a load age
     * of 0 instead of one day.
     */
    boolean							showingTrackInfo;

    // State
    private int                     pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingRequestArg carry the request code and row position across the
     * permission dialogs and the settings screen. -1 in either means no request is pending.
     */
    private int						pendingRequestArg = -1;
    private Playlist 				playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackSource           playbackSource = PlaybackSource.STREAM;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected. onStart uses it to
     * avoid binding twice, and onStop uses it to unbind a connection that has not completed.
     */
    private boolean					serviceBound = false;
    private boolean					serviceBinding = false;
    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast					toast = null;
    private SeekBar					seekBar;
    private TextView				currentTimeView;
    private TextView				totalTimeView;
    private TextView				titleView;
    private ImageButton				playButton;
    private ImageButton				pauseButton;
    /**
     * Tints for the player controls. applyToolbarColors replaces both defaults, and the indicator
     * methods read them.
     */
    private int						activeColor = 0xDFFFFFFF;
    private int						inactiveColor = 0xDFFFFFFF;

    /**
     * Flipped on each blinkTimer tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean					timeBlinkOn = false;
    private final Handler			handler = new Handler();
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask			cacheTask;
    private CacheServiceHolder		cacheHolder;

	/**
	 * onServiceConnected unwraps the service from ServiceBinder, refreshes the seek bar, and
	 * blinks the time label if our playlist is paused. It then reconciles playlists: an empty
	 * service playlist is seeded with ours, and a matching one is adopted so both sides share one
	 * object. Any pending auto-play runs last, once both exist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
		    updateSeekBar();
		    // Paused playback is shown by blinking the time label; the broadcast receiver's Paused
		    // case does the same.
		    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
			    if (blinkTimer != null) {
		            blinkTimer.start();
		        }   
			}

			if (playlist != null && audioService != null) {
			    Playlist listContents = audioService.getPlaylist();
			    if (listContents == null || listContents.size() == 0) {
			        // Old service, or no contents - reseed with fresh contents.
			        audioService.setPlaylist(playlist);
                    // Seeding resets the service's start index to 0 and turns its auto-play off.
                    audioService.startIndex = 0;
			        audioService.setAutoPlay(false);
			    }
			    else {
			        // Adopt the service's playlist if it matches this one.
			        if (playlist.isSamePlaylist(listContents)) {
			            // After this assignment the activity and the service hold the same
			            // Playlist object, so index changes made by the service show in the list.
			            // The adapter is pointed at it as well.
			            playlist = listContents;
			            audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
			            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
		                if (adapter != null) {
		                    adapter.setPlaylist(listContents);
		                }
			        }
			    }

		        // A specific track from the intent takes precedence over a generic pending
		        // auto-play (track 0). Both are cleared so each fires once.
		        if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
		        }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

		    }
            // Indicators are refreshed even when playlist is null; in that case the modes come
            // from preferences or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Runs selectFile and mergeAndDelete with the two cache file names first, then starts
            // CacheSyncTask. The task reads cacheService, so it must start after the field is set.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio19807_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio19807.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHolder = null;
        }

    };

    /**
     * Each tick toggles the time label's visibility. showCurrentTime stops the timer and forces
     * the label visible; onServiceConnected, the Paused broadcast and PLAYLIST_LOADED start it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle the current time display.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

	/**
	 * Polls the service once per second while it plays. It reschedules itself only while
	 * isPlaying() holds, so a pause or stop ends the loop; updateSeekBar restarts it.
	 */
	private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio19807_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE. This file is separate from getPreferences, which
        // saveListState uses.
        return getSharedPreferences("com.mivorio.dev27966.app197686.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Most UI updates and every AudioServiceReceiver broadcast are gated on this, so a service
     * busy with another playlist leaves this screen alone.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs the bound cache service to turn a file name into a path. A null or empty name gives
     * false without touching the file system.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * the playlist it plays is ours. The views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
	    boolean isPlayingThis = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band, 1999)"; a
     * remote item then gets " " plus its URL. An item with no title falls back to its URL alone,
     * without details. A non-empty result is wrapped in R.string.listening_to; an empty one is
     * returned as is, and callers substitute the app title.
     */
    private String buildTrackText(AudioItem trackItem) {
        String trackDescription = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = false;
                String trackAlbum = trackItem.album;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                String trackArtist = trackItem.artist;
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                String trackYear = trackItem.year;
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                String details = "";
                // Commas go only between the parts that are present: album alone gives "(Album)",
                // and year alone gives "(1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    details += " (";
                    if (hasAlbum) {
                        details += trackAlbum;
                        if (hasArtist) {
                            details += ", " + trackArtist;
                        }
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    }
                    else if (hasArtist) {
                        details += trackArtist;
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        details += trackYear;
                    }
                    details += ")";
                }
                trackDescription = trackTitle + details;
                // Add URL if present.
                if (trackItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += trackItem.url;                
                }
            }
            else {
                String trackUrl = trackItem.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackDescription = trackItem.url;
                }
            }
        }
        // With nothing to describe, the empty string is returned instead of a bare listening_to
        // prefix.
        String trackText = trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : trackDescription;
        return trackText;
    }

    /**
     * Before Android 6.0 (API 23, M) there is no runtime write-settings grant, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * With no TelephonyManager the device counts as having telephony. PHONE_TYPE_NONE marks a
     * device without telephony.
     */
    private boolean hasTelephony() {
        boolean canUse = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            canUse = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return canUse;
    }

    /**
     * Each check shows a toast and returns. The order is storage mounted, playlist present, valid
     * index, not a live stream, and telephony for the ringtone type. The item, the playlist folder
     * and the type then go to SetRingtoneService, whose results arrive as broadcasts for
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the phone ringtone needs telephony; notification and alarm sounds are still
        // allowed.
        if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_ITEM", selectedItem);
        ringtoneIntent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(ringtoneIntent);
    }

    /**
     * The pending code and row are stored first, because both the rationale dialog and
     * onRequestPermissionsResult read them later. If storage permission is already granted, the
     * matching setRingtone call runs at once and the pending values are cleared.
     */
    private void requestRingtonePermission(final int requestCode, final int selectedItemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = selectedItemIndex;
        // Permission is missing: either explain first and request on OK, or request directly. The
        // outcome arrives in onRequestPermissionsResult, which uses pendingRequestArg as the row.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio19807.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // Reached only with permission already granted. Codes other than the three ringtone codes
        // do nothing but clear the pending values.
        switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSIONS:
            setRingtone(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
            setRingtone(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_ALARM_SOUND_PERMISSIONS:
            setRingtone(selectedItemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }
            
    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This step comes before the storage permission when the app may not write system settings. OK
     * opens the system screen for this package, and onActivityResult with code 50 continues the
     * flow.
     */
    private void requestSettingsPermission(final int requestCode, final int selectedItemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = selectedItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev27966.app197686"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }
    
    /**
     * Each label setter looks its view up on first use and caches it; onStop clears titleView and
     * seekBar so that they are looked up again.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * statusText mirrors the title label. It is saved with the instance state and compared with
     * R.string.no_track to decide whether a real title is shown.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until the time label has been looked up, since blinking only happens on a
     * cached view.
     */
    private void showCurrentTime() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneNameId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneNameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneNameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneNameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneNameId);
    }

    /**
     * OFF and the default case use the plain icon with the inactive tint. ONE_TRACK switches to
     * the repeat-one icon, and ALL_TRACKS uses the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
        	case OFF:
        		indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    		    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case ONE_TRACK:
        		indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        		indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case ALL_TRACKS:
        		indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(ScreenHelper.getColorAttribute(this, R.attr.colorPrimary));
        		indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            	break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }        
    }

    /**
     * SEQUENTIAL resets the icon with the inactive tint. SHUFFLE only retints the current drawable
     * with the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
        	case SEQUENTIAL:
        		indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    		    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case SHUFFLE:
        		indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        		break;
        	default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Preferences come first. loadRepeatMode returns null only when getPrefs returns null, because
     * the stored value defaults to "OFF"; only then do the playlist, the service or OFF supply the
     * mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The playlist is handed over through a static setter before the manager service starts with
     * the SAVE action and the shared JSON file name. Completion comes back as the PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
			"com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.action.SAVE",
			null, this, Audio19807_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio19807_playlist.json");
        Audio19807_PlaylistManager.setCurrentPlaylist(playlist);        
		startService(intent);
	}
    
    /**
     * afterMillisecs travels as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED, which
     * installs the playlist, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long afterMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.action.LOAD",
                null, this, Audio19807_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio19807_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS", afterMillisecs);
        startService(intent);
    }
	
	/**
	 * Hands the manager a playlist shell with the name, source, current modes and the class name
	 * as id, plus the four resource array ids, and asks it to save after expanding. The spinner
	 * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio19807_PlaylistManager.class);
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.name = "Audio19807/playlist_1";
	    builder.source = Playlist.PlaylistSource.AUTOMATIC;
	    builder.shuffleMode = getShuffleMode();
	    builder.repeatMode = getRepeatMode();
	    builder.id = getClass().getName();
	    Audio19807_PlaylistManager.setCurrentPlaylist(builder.build());        
        intent.putExtra(
                "com.mivorio.dev27966.app197686.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19807_track_files);
        intent.putExtra(
                "com.mivorio.dev27966.app197686.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19807_track_titles);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19807_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19807_track_types);
        intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio19807_playlist.json");
        intent.putExtra(
                "com.mivorio.dev27966.app197686.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
	}

    /**
     * The adapter is created on the first call; later calls only swap its playlist. The list then
     * scrolls back to the row saved by saveListState, and any pending auto-play runs.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19807));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Returns early without a RecyclerView, so no auto-play can start before onCreate has set
        // the view up.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts when the service is stopped, or
                // when it is paused on a different playlist. Playing, or paused on ours, leaves
                // playback alone, but autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Nothing was requested; autoPlayPending is already false, so returning early
                // skips no state change.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Keeps the service's playlist in step with a freshly loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or a loaded playlist nothing happens. When the service has no
        // playlist, the loaded one is simply installed.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // A service playlist equal to ours needs no index repair. One that is a different
                // playlist altogether is left untouched by the early return.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service list says index 3, but item 3 is not the service's
                    // current item, and that item sits at index 5 of the loaded list. The loaded
                    // list then gets index 5. An item missing from the loaded list is looked up by
                    // URI; if that also fails, the index stays -1 and is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTracks(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied across, so the loaded list keeps showing what the
                // service is doing.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Start index 0 follows the installation, as elsewhere in the activity.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Play reinstalls our playlist in the service and starts from its current index. Prev and next
     * go through the service only while it plays our playlist; otherwise they move the list's own
     * current row and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The play action, and every other action sent here, comes from the bound service
                // instance, so these buttons do nothing until the service has connected.
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = 0;
                if (playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
            break;   
        case R.id.pause:
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.prev:
            // When another playlist is playing, prev only moves the highlighted row here and does
            // not disturb the service.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
            break;
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            break;
        case R.id.indicator_shuffle:
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            // The cycle drives the toast text as well; the default case covers no mode, so the
            // state is left unchanged.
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
            default:
                break;
            }
            break;

        }
    }

    /**
     * Sets the mode on our playlist and reshuffles it when turning shuffle on, then applies the
     * mode to the service's playlist. The service list is reshuffled only when its tracks differ
     * from ours; otherwise the shuffle above stands. The mode is stored with commit, which writes
     * synchronously, and an optional toast follows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        
        Playlist playingList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        }
        if (playingList != null) {
            playingList.shuffleMode = mode;
            // If the seed playlist has changed, reshuffle so the new
            // playlist is randomly mixed into the list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no playlist of our own there is nothing to compare, so the service list is
                // reshuffled.
                boolean matches = (playlist == null) ?
                    false : playingList.hasSameTracks(playlist);
                if (!matches) {
                    playingList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The stored name is read back by loadShuffleMode through valueOf, so it has to remain an
        // enum constant name.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);        
        }
    }

    /**
     * Same sequence as setShuffleMode without any shuffling: service, playlist, indicator,
     * preference, then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);        
        }
    }

    // Shared preference values
    private Playlist.ShuffleMode loadShuffleMode() {
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(text);
        }
        return shuffle;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(text);
        }
        return repeat;
    }

    /**
     * Empty or null messages are ignored. The single Toast is created lazily and its text replaced
     * on each call.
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
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }
   
    /**
     * The current index moves even when nothing can play. Playing needs an adapter item at the
     * position and a service. The service gets our playlist with auto-play off, then a PLAY intent
     * with TRACK_INDEX. An unbound service is bound again with the same intent; a bound one just
     * refreshes the seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
        AudioItem selectedItem = (adapter == null) ? null : adapter.getItem(position); 
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again.
                this.titleView = null;
                if (!this.serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }
 
    /**
     * Every entry's item id is the row position and its group id the action, which is how
     * onContextItemSelected recovers both. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_CREATE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_CREATE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_CREATE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }        
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // Downloads are offered by the state of the row's entry in the bound cache service; a
        // live stream gets none. The groups are the cases of onContextItemSelected.
        if (selectedItem != null && cacheService != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
            // A queued or downloading track offers cancel (13), a cached one offers delete (19),
            // and any other offers download-and-play (11) and download (12).
            CacheItem.CacheState cacheState = cacheService.getItem(selectedItem.url).state;
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheService.isCached(selectedItem.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * A NO_POSITION item id is not a track row and goes straight to super. For the three ringtone
     * groups, a missing write-settings grant routes through requestSettingsPermission first;
     * otherwise the storage permission step starts directly.
     */
    @SuppressWarnings("resource")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        case MENU_GROUP_CREATE_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_RINGTONE_PERMISSIONS, position);
                }
                else {
                    requestSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, position);
                }
            }
            return true;
        case MENU_GROUP_CREATE_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, position);
                }
                else {
                    requestSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, position);
                }
            }
            return true;
        case MENU_GROUP_CREATE_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_ALARM_SOUND_PERMISSIONS, position);
                }
                else {
                    requestSettingsPermission(REQUEST_ALARM_SOUND_PERMISSIONS, position);
                }
            }
            return true;
        case MENU_GROUP_SHARE:
            if (shareEnabled) {
                Intent share = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String trackText = buildTrackText(selectedItem);
                        // An empty description becomes "listening to" plus the app title, the same
                        // fallback the toolbar share uses.
                        if (trackText.length() == 0) {
                            trackText = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleId));
                        }            
                        
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, trackText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null) {
                    startActivity(share);
                }
            }
            return true;
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to start the lookup.
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        case 11: {
            // Download the track with priority, then play it.
            if (playlist != null) {
                AudioItem playItem = playlist.getItem(position);
                if (playItem != null && playItem.isDownloadable() && !playItem.source.isLive()) {
                    // Each PendingIntent gets its own request code from NotificationIds, because
                    // PendingIntents that differ only in extras would otherwise be treated as the
                    // same one.
                    int resultId = NotificationIds.nextId();
                    // Builds the PLAY intent that the cache service later fires: track index,
                    // player type 0, playlist id, manager action prefix, optional title, and a
                    // PendingIntent that reloads the saved playlist.
                    Playlist currentPlaylist = playlist;
                    String mediaTrackName = playItem.title;
                    Intent intent = new Intent(
                        "com.mivorio.dev27966.app197686.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        // Set standard playlist information into the intent
                        // for AudioService to use.
                        intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_MANAGER_PREFIX", Audio19807_PlaylistManager.getActionPrefix()); 
                    if (mediaTrackName != null && !mediaTrackName.isEmpty()) {
                        intent.putExtra("com.mivorio.dev27966.app197686.extra.TITLE", mediaTrackName);
                    }
                    Intent loadIntent = Audio19807_PlaylistManager.createLoadIntent(this, "Audio19807_playlist.json");
                    // The load PendingIntent takes its own nextId, so it cannot collide with the
                    // play PendingIntent's resultId.
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                    // Flags 0 with a fresh request code creates a separate PendingIntent for this
                    // request.
                    PendingIntent pendingIntent = PendingIntent.getService(this, resultId, intent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service takes the call directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                        // PendingIntent attached.
                        if (cacheService != null) {
                            cacheService.download(playItem.url, false, true, pendingIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                "com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", playItem.url);
                            cacheIntent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                    // Reached only when PendingIntent.getService returned null.
                    Toast.makeText(
                        this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        case 12: {
            // Cache the track for offline use.
            if (playlist != null) {
                AudioItem playItem = playlist.getItem(position);
                if (playItem != null && playItem.isDownloadable() && !playItem.source.isLive()) {
                    // The same download without auto-play: a started intent with AUTOPLAY false
                    // when unbound, startDownload when bound.
                    if (cacheService == null) {
                        Intent cacheIntent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", playItem.url);
                        cacheIntent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                    else {   
                        cacheService.startDownload(playItem.url);
                    }
                }
            }
            return true;
        }
        case 13: {
            // Cancelling needs the bound service; there is no intent fallback for it.
            if (playlist != null && cacheService != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null) {
                    cacheService.cancelDownload(downloadItem.url);
                }
            }
            return true;
        }
        // Both groups simply play the row.
        case 14:
        case 15: {
            playTrack(position);
            return true;
        }
        // Pause applies only when the service plays our playlist and this row is its current
        // index; other rows are ignored.
        case 16: {
            if (audioService != null && playlist != null) {
                boolean isPlayingThisPlaylist =
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(position));
                if (isPlayingThisPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            return true;
        }
        case 17: {
            if (audioService != null && playlist != null) {
                boolean isPlayingThisPlaylist =
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(position));
                if (isPlayingThisPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            return true;
        }
        case 18: {
            // Rewind the track to the beginning.
            if (audioService != null && playlist != null) {
                // The playing row is seeked to 0 and its stored progress reset; any other row only
                // has its stored progress reset, which needs the cache service. The list is
                // redrawn only if something changed.
                boolean refreshAdapter = false;
                boolean isPlayingThisPlaylist =
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(position));
                if (isPlayingThisPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(position), 0);
                    }
                    refreshAdapter = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUrl(position), 0);
                    refreshAdapter = true;
                }
                if (refreshAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        }
        case 19: {
            // Delete the cached track.
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null) {
                    // With no bound cache service, the delete goes out as a DELETE intent carrying
                    // the track URL.
                    if (cacheService == null) {
                        Intent cacheIntent = new Intent(
                            "com.mivorio.dev27966.app197686.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", downloadItem.url);
                        startService(cacheIntent);
                    }
                    else {
                        cacheService.deleteCachedFile(downloadItem.url);
                    }
                }
            }
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Returning from the write-settings screen: if the grant now exists and both pending values
     * are set, the flow continues with the storage permission. Otherwise the pending request is
     * dropped. Every other result goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both values must be set. The rationale dialog's cancel clears both, so a stale
                // half request cannot go on.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses pendingRequestArg as the row, since the system callback carries only the code. The
     * pending values are cleared afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSIONS:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM_SOUND_PERMISSIONS:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared after any result, granted or not, so a later request starts clean.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }
    
    /**
     * Order matters here: the controls stub is inflated before any button lookup, the RecyclerView
     * is set up before refreshPlaylistView can run, and saved state is restored before the
     * playlist source is chosen.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Every receiver in onStart registers through this local manager, and onStop unregisters
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio19807_activity_title);
        
        // Inflate music controls if needed.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        
        // Play and pause views are cached in fields for updatePlayPauseButtons; the other buttons
        // need only a listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonView;
        buttonView = (ImageButton)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below do not check for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The title id is read once and reused as the share fallback.
        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppTitleId(this);
        }
        
		// Restore any saved instance state.
		boolean gettingTrackInfo = false;
        // gettingTrackInfo is true when the track info dialog was shown or its data was still being
        // fetched.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The keys here must match those written in onSaveInstanceState, "LastBad7Html"
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }

        // Only a specific track comes from the intent; generic auto-play starts out off.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file, and any
        // other playlist is built on the spot from the four arrays. While it is still busy, as
        // after a recreation, its broadcast will deliver the playlist, so only the flags and
        // spinner are restored.
        if (!Audio19807_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio19807_track_types, R.array.Audio19807_track_files);

            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable playlists.
                needsRefresh = true;
                // Load the saved playlist if it is less than a day old.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {    
                // The same name, modes and class-name id as expandPlaylist uses, but with tracks
                // added directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio19807/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, 
                    R.array.Audio19807_track_files,
                    R.array.Audio19807_track_titles,
                    R.array.Audio19807_track_descriptions,
                    R.array.Audio19807_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Without saved state the flags are recomputed from the resource arrays; with saved
            // state the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio19807_track_types, R.array.Audio19807_track_files);
                needsRefresh = playlistExpandable;
            }
            
            // If the playlist is expanding, then bring up the waiting spinner.
            if (Audio19807_PlaylistManager.isExpanding(this)) {
                // Turns into progressStartPending if the menu does not exist yet.
                showRefreshMenu();
            }        
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Enable ad
		AdHelper.loadAd(
			this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get orientation information
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Kept in displayRotation, the field declared above.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
	}

    /**
     * The seek bar is looked up afresh on each call. With no service, or when another playlist
     * plays, every control resets to "no track" at 0:00. Otherwise the bar takes the duration as
     * its maximum, the labels show position and length, polling starts if playing, and a listener
     * is attached that seeks on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The adapter is redrawn too, so no row stays highlighted as playing.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Until the service is prepared there is no duration, so the bar only resets to 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                
                // An existing real title is kept; it is replaced only when nothing, or the "no
                // track" text, is shown.
                if (titleView == null || 
                    statusText == null || 
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getCurrentPosition();
                String curTimeString = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    curTimeString = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(curTimeString);

                int duration = audioService.getDuration();
                curTimeString = "0:00";
                if (duration != -1) {
                    curTimeString = TimeFormatter.format(duration);
                }
                setTotalTime(curTimeString);
                
                // Starts the one-second polling loop in progressRunnable.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            
            // Only user drags seek, and only while our playlist plays. The label follows the drag
            // either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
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
    }
        
    /**
     * Creates the two managed dialogs. OK or cancel on the info dialog clears showingTrackInfo.
     * Cancelling the progress dialog stops the timeout and the task, and removes the dialog so the
     * next showDialog builds a fresh one and onPrepareDialog starts a new lookup.
     */
    @Override
	protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = 
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = 
                new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }});
            android.support.v7.app.AlertDialog alert = builder.create();
            dialog = alert;            
            break;
		// An indeterminate spinner; the lookup itself starts in onPrepareDialog, not here.
		case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelTrackInfoTimeout();
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
			            removeDialog(DIALOG_GETTING_TRACK_INFO);
			       }
				}
			});
			break;
		default:
            dialog = super.onCreateDialog(id);
			break;
		}
        return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each section's heading, divider and text are
	 * shown when its string is non-empty and hidden otherwise. For the progress dialog, the
	 * metadata lookup for pendingItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) { 
        super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
            // The title always shows, with a placeholder when the track has none.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    titleText.setText(text);
                }
                View heading = null;
                View line = null;
                TextView textView = null;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = 
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the ScrollView knows
                            // its content height. trackInfoScrollY is 0 for a new track and the
                            // saved value after recreation.
                            scrollView.post(new Runnable() { 
                                public void run() { 
                                    scrollView.scrollTo(
                                        0, trackInfoScrollY); 
                                } 
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
	    	// A live stream is fetched only when its URI differs from lastBadHtml. Otherwise an empty
	    	// result is shown at once. Assets are read from the playlist folder, and anything else
	    	// is fetched over HTTP.
	    	final AudioItem item = pendingItem;
	    	// Live streams are checked against lastBadHtml first; a URL that equals it shows an
	    	// empty result without a task.
	    	if (item != null) {
	    		String urlString = item.url;
	    		
	        	if (item.source.isLive()) {
	        		// Check if url is new.
	        		if (!isNewHtml(item.url)) {
	        			// Issue the result rather than executing the task.
						showTrackInfo(item, DownloadResult.empty());
	        		}
	        		else {
						// Each task is kept in metadataTask so that cancelling the dialog and
						// onDestroy can stop it.
						pendingItem = item;
		            	LiveMetadataTask task =
		            		new LiveMetadataTask(new Audio19807_TrackDownloadListener(this, item));
		            	metadataTask = task;
		            	task.execute(new String[]{urlString});
	        		}
	        	}
	        	else {
					pendingItem = item;
	            	if (item.isAsset()) {
	            		AssetMetadataTask task =
	            			new AssetMetadataTask(new Audio19807_TrackInfoHandler(this, item));
	            		metadataTask = task;
	            		try {
	            			String assetName = urlString;
	            			// Example: folder "tracks" and url "a.mp3" open "tracks/a.mp3"; a null
	            			// or empty folder opens "a.mp3" as is.
	            			String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
	            			if (folder != null && !("".equals(folder))) {
	            				assetName = folder + "/" + assetName;
	            			}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
				            if (handler != null) {
				                handler.post(new Audio19807_ShowTrackInfoRunnable(this, item));
				            }
						}
	            	}
	            	else {
		            	HttpMetadataTask task =
		            		new HttpMetadataTask(new Audio19807_TrackInfoHandler(this, item));
		            	metadataTask = task;
		            	task.execute(new String[]{urlString});
	            	}
	            	// A tag lookup that has not answered in time gives up with a message.
	            	if (metadataTask != null && handler != null) {
	            		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
	            	}
	        	}
	    	}
	    	else if (handler != null) {
	            // There is no item to look up, as after a recreation without a lookup, so the
	            // spinner is removed on the next pass of the message loop.
	            handler.post(new Runnable() {
	                @Override
					public void run() {
	                    removeDialog(DIALOG_GETTING_TRACK_INFO);
	                }
	            });
	    	}
		}
	}
	
	/**
	 * True for any non-null value different from lastBadHtml; null gives false. It only compares
	 * and stores nothing.
	 */
	private boolean isNewHtml(final String htmlOrUrl) {
		boolean isNew = false;
		
		if (htmlOrUrl != null && !htmlOrUrl.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew; 
	}
	
	/**
	 * Clears the lookup state at once, then on the handler swaps the spinner for the info dialog.
	 * The trackInfo* fields are filled from the item and the result, and showingTrackInfo is set
	 * before showDialog so that onPrepareDialog fills the sections.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
    	resetTrackInfoRequest();
        if (handler != null) {
            handler.post(new Runnable() {
				@Override
				public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutCastInfo = "";
                    // No result gives the item title alone. A result adds a blank line and the
                    // song title when one exists, plus a block of lines for server status,
                    // listeners, peak, maximum and bitrate.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A serverStatus of 0 reads as offline, and any other value as online.
                        shoutCastInfo = getString((result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator +  
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked, so their sections are hidden, and the
                    // description comes from the item.
                    trackInfoShoutcast = shoutCastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
        }
	}

    /**
     * The refresh item stays only when needsRefresh is set; a spinner requested earlier is applied
     * now that the item exists. The result comes from the three-argument super overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		}
		else {
			menu.removeItem(R.id.share);
		}
        // refreshMenuItem is captured here because showRefreshMenu and hideRefreshMenu act on it.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }    

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
    /**
     * Handles refresh, repeat, shuffle, share, stop and go-to-current. Whatever this method does
     * not mark as processed goes to super.
     */
    @SuppressWarnings("resource")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processedItem = false;
        Intent share = null;
        String trackText = "";
        switch (item.getItemId()) {
        case R.id.refresh:
        	// The scroll position is saved first, so the expanded list can restore it in
        	// refreshPlaylistView.
        	this.saveListState();
            expandPlaylist();
            processedItem = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processedItem = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processedItem = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processedItem = true;
            }
            break;
        case R.id.share:
            // A prepared service supplies the now-playing text, minus the "no track" placeholder,
            // plus the URL for remote items. Otherwise the text is built from the playlist's
            // current row.
            if (audioService != null && audioService.isPrepared()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, trackName);
                }            
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackItem.url;
                }
            }
            else {
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        trackText = buildTrackText(trackItem);
                    }
                }
            }
            // With nothing to share, the text falls back to "listening to" plus the app title.
            if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleId));
            }
            share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(share);
            processedItem = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processedItem = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processedItem = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            processedItem = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processedItem = true;
            break;
        default:
            break;
        }
        return processedItem || super.onOptionsItemSelected(item);
    }        

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
	 * the info dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
        if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}

    	// Saved unconditionally, so the rule against refetching a live stream URL survives
    	// recreation.
    	outState.putString("LastBad7Html", lastBadHtml);

	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

	}

	/**
	 * Marks a configuration change in progress; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	   
	@Override
	protected void onUserLeaveHint() {
		
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, together with the player state and
	 * current track, in the activity's own preferences. restoreListScroll reads "listIndex" back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
		    int itemNumber = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (itemNumber == RecyclerView.NO_POSITION) {
		        itemNumber = 0;
		    }
		    SharedPreferences props = getPreferences(Context.MODE_PRIVATE);
		    if (props != null) {
		        SharedPreferences.Editor propsEditor = props.edit();
		        if (propsEditor != null) {
		            propsEditor.putInt("listIndex", itemNumber);
		            if (playlist != null) {
		                propsEditor.putString("playerState", playlist.playerState.name());
		                propsEditor.putInt("currentTrack", playlist.getCurrentIndex());
		            }
		            propsEditor.commit();
		        }
		    }
		}
	}

    /**
     * Scrolls to the row saved under "listIndex", or row 0 if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences props = getPreferences(Context.MODE_PRIVATE);
        if (props != null) {
            int itemNumber = props.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemNumber);
            }
        }
    }

    /**
     * If the refresh item exists, it is handed to MenuItemCompat at once. Otherwise
     * progressStartPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressStartPending = pending;
    }

    /**
     * Collapses the spinner if the item exists, and always drops any pending request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * -1 as background leaves the controls' color unchanged. The text color is passed on, and -1
     * there again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	    if (backgroundColor != -1) {
	    	swatchColor = backgroundColor;
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null) {
	            musicControls.setBackgroundColor(swatchColor);
	        }
	    }
		applyToolbarColors(textColor);
	}

	/**
	 * A textColor of -1 means deriving the colors from the toolbar theme. If the theme attribute
	 * is missing, activeColor keeps its previous value. inactiveColor equals activeColor unless a
	 * theme supplies its own.
	 */
	private void applyToolbarColors(int textColor) {
        // Derive the player control colors from the toolbar theme.
        if (textColor == -1) {
            // activeColor changes only when the toolbar theme attribute resolves to a non-zero id.
            int theme = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ScreenHelper.getPrimaryColor(ScreenHelper.getThemedContext(this, theme));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        // The theme is read again to derive inactiveColor from activeColor; without a theme the
        // two stay equal.
        int theme = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ScreenHelper.getSecondaryColor(ScreenHelper.getThemedContext(this, theme), activeColor);
        }

        // Play, pause, prev, next and both time labels use activeColor. The shuffle and repeat
        // indicators start with inactiveColor until their update methods retint them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }   
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }   
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }   
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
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
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Cancels the lookup and removes the posted timeout, so neither runs against a destroyed
     * activity. audioService is cleared last.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        cancelTrackInfoTimeout();
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Saves the expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the three receivers, drops cached views, and collapses
     * the spinner.
     */
    @Override
	public void onStop() {
        super.onStop();
	    if (playlistExpandable && !Audio19807_PlaylistManager.isSaving(this)) {
	        savePlaylist();
	    }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
	    // serviceBinding is included because bindService was called and must be matched even if
	    // the connection never completed.
	    if (serviceBound || serviceBinding) {
	        unbindService(serviceConnection);
	        serviceBound = false;
	        serviceBinding = false;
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
	    // Cleared so the views are looked up again after onStart.
	    titleView = null;
	    seekBar = null;
		hideRefreshMenu();
	}

	/**
	 * Binds both services when neither bound nor binding, registers the three receivers with the
	 * local broadcast manager, then shows the reset controls until onServiceConnected fills them
	 * in.
	 */
	@Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getStreamingMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                "com.mivorio.dev27966.app197686.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound only together with the audio service, in this branch.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // again, so start/stop pairs do not register twice.
        if (audioReceiver == null) {
            IntentFilter filter =
        		new IntentFilter("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.mivorio.dev27966.app197686.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    broadcastManager.registerReceiver(ringtoneReceiver, filter);
                }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, filter);
                }
        }
        // The service is usually not connected yet, so this shows the reset "no track" state.
        updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdHelper.loadAd(
    			this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
   
    /**
     * Coming back to an expandable playlist: if it was expanded, it is expanded again; if it was
     * saved, the saved copy is loaded when younger than 86,400,000 ms, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Audio19807_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }            
    }
    
	/**
	 * Saves the list scroll on every pause, so refreshPlaylistView can restore it later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
        configChanging = false;
    }
    
    /**
     * Runs off the UI thread to reconcile each playlist row's cache entry with its file and with
     * playback, and returns true if any entry changed. onPostExecute redraws the list only when
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio19807 activity;
        
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast is safe.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * It reads the activity's fields from the background thread; a null playlist or cache
         * service skips the whole pass and returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network and cache permissions are read once per pass, not once per row.
                boolean cacheAllowed = NetworkUtils.canUseCache();
                boolean canDownload = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() stands in for the current
                    // item, so no row matches as playing.
                    AudioItem currentTrackItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String url = trackItem.url;
                        boolean isPlayingTrack = trackItem.isSameTrack(currentTrackItem);
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A finished entry whose file is gone, or whose cache use is not
                            // allowed, is marked unfinished. A downloaded but unfinished entry
                            // becomes finished if its file exists, and is reset to NONE otherwise.
                            if (cacheItem.finished) {
                                boolean cacheFileExists = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                if (!cacheFileExists) {
                                    activity.cacheService.setItemFinished(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                if (cacheFileExists) {
                                    activity.cacheService.setItemFinished(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when the network allows it and
                            // the track is downloadable and not live.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                    activity.cacheService.startDownload(trackItem.url);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A row still marked as playing or streaming that is not the
                                // current track of our playlist is set to STOPPED.
                                if (!playingPlaylist || !isPlayingTrack) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's entry then follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playingPlaylist && isPlayingTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);   
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; queue and playback states are
                    // left as they are.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String url = trackItem.url;
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.finished) {
                                boolean cacheFileExists = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                if (!cacheFileExists) {
                                    activity.cacheService.setItemFinished(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                if (cacheFileExists) {
                                    activity.cacheService.setItemFinished(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }        
    }

    /**
     * Every broadcast is ignored unless the service plays our playlist. State changes update the
     * controls and then redraw the list. Position changes move the bar, text changes set the
     * title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                    intent.getStringExtra("com.mivorio.dev27966.app197686.extra.STATE");
            	AudioService.PlayerState state =
                    AudioService.PlayerState.valueOf(stateStr);
			    // Stopped resets the bar and time and clears a real title. Playing refreshes the
			    // whole seek bar. Paused starts the blink. Preparing shows the service's
			    // now-playing text from 0:00.
			    switch (state) {
            	case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
			        showCurrentTime();
			        // Only a real title is cleared; the "no track" placeholder stays.
			        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			            setTrackTitle("");
			        }
            		break;

            	case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
			        showCurrentTime();
            		break;

            	case Paused:
                    updatePlayPauseButtons(false);
			        if (blinkTimer != null) {
	                    blinkTimer.start();
			        }
            		break;
            		
            	case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
			        showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
				    break;

            	default:
            	    break;
            	}
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
            else if ("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED".equals(action)) {
                // Needs seekBar from updateSeekBar; before that, position broadcasts are dropped.
                if (seekBar != null) {
                    int pos =
                        intent.getIntExtra("com.mivorio.dev27966.app197686.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the "no track" placeholder.
                String text = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // When stopped with a message other than no track set, clear the text.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev27966.app197686.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev27966.app197686.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch, and their message, when present,
                // replaces the title; TRACK_CHANGED gets no handling here.
                String text = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
     * Installs playlists that the manager loaded or expanded, re-expands when loading fails, and
     * hides the spinner when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // old playlist: true when the service has none or plays the same one.
                boolean playing =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read first and reapplied to the loaded list, so preferences
                // override whatever modes were saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	Playlist loadedPlaylist = Audio19807_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            	    // The loaded list replaces ours, is synced into the service, redrawn and saved
            	    // again; then the controls refresh and a paused track blinks.
            	    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
	            	refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
	                if (playing) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }
	                updateSeekBar();
	                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
	                    if (blinkTimer != null) {
	                        blinkTimer.start();
	                    }   
	                }
	           }	               
            }
            else if ("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, such as one older than the requested age, so the playlist
                // is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same installation as for a loaded playlist, without the save, since
                // expandPlaylist asked the manager to save after expanding; the spinner is hidden
                // afterwards.
                boolean playing =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	Playlist expandedPlaylist = Audio19807_PlaylistManager.getCurrentPlaylist();
            	if (expandedPlaylist != null) {
            	    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
	            	refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
	                if (playing) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }
	            }
                hideRefreshMenu();
            }
            else if (!"com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusName;
            	statusName = intent.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS");
                // The status name is converted with valueOf, which throws for an unknown name.
                // Only ERROR_EXPANDING leads to hiding the spinner.
                if (statusName != null) {
                	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                	switch (status) {
                	case ERROR_EXPANDING:
                		hideRefreshMenu();
                		break;
                	default:
                	    break;
                	}
                }
            }

        }

    }

}
