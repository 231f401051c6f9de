/*
 * Runs a playlist screen for audio tracks, with play, pause, seek, shuffle and repeat controls, by
 * binding to AudioService for playback and AudioCacheService for downloads. The track list is
 * either built directly from resource arrays or requested from the Audio19808_PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver; that receiver
 * installs the list, lines it up with the service and redraws the RecyclerView. Playback commands
 * go out as intents to the service, and its state changes come back through AudioServiceReceiver.
 * Shuffle and repeat modes are stored in shared preferences, and every later mode read goes
 * through those stored values. onStart binds both services and registers the receivers, and onStop
 * undoes each of those steps, so the two must stay paired.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and receives row clicks and
 * context-menu requests from PlaylistAdapter through the two listener interfaces.
 */
public class Audio19808 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Bundle key under which lastBadHtml survives recreation, read back in onCreate.
	 */
	private static final String LAST_HTML_KEY = "LastBad7Html";
	/**
	 * File name handed to the playlist manager for every load, save and expand request, so all
	 * three act on the same stored list.
	 */
	private static final String PLAYLIST_FILENAME = "Audio19808_playlist.json";
	/**
	 * Extra keys shared by the play, bind and download intents; the service and cache service read
	 * the same strings.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev27966.app197686.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev27966.app197686.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev27966.app197686.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev27966.app197686.extra.AUTOPLAY";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending sound assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs: DIALOG_TRACK_INFO shows results, DIALOG_GETTING_TRACK_INFO is
	 * the progress dialog whose preparation starts the lookup.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Option numbers serve three roles at once: context-menu group ids, permission request codes
	 * and the type passed to setTrackAsSound, so they must stay distinct from each other and from
	 * the download group numbers.
	 */
	private static final int OPTION_SET_RINGTONE = 1;
	private static final int OPTION_SET_NOTIFICATION = 2;
	private static final int OPTION_SET_ALARM = 3;
	private static final int OPTION_SHARE_TRACK = 4;
	private static final int OPTION_GET_TRACK_INFO = 6;

	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	int appTitleId = -1;
	/**
	 * Action and track position waiting on a permission answer; -1 in either means nothing is
	 * pending, and every exit path of the permission flow resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPosition = -1;
	/**
	 * Contents of the track info dialog; kept as fields so onSaveInstanceState can store them and
	 * onPrepareDialog can redraw the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Streaming mode read from PodcastPreferences on each onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	private Toast toast = null;
	/**
	 * Tint for enabled controls and for idle indicators; the shared default is replaced by
	 * applyToolbarColors once a theme or swatch color is known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called; onStop checks both so a bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Per-screen switches for which context-menu entries are offered; they are checked both when
	 * the menu is built and when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Current phase of the paused-time blink; flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track position from the launching intent's AutoPlayTrack extra, or -1; it is consumed once,
	 * by whichever of onServiceConnected and refreshPlaylistView first sees both a list and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private CacheServiceHolder cacheHolder;
	private boolean cacheBound;
	private CacheRefreshTask cacheTask;
	private boolean playlistExpandable;
	/**
	 * When set, the next list refresh with a bound service starts track 0; onCreate clears it.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner should start once the refresh menu item exists, because
	 * startProgress can run before onCreateOptionsMenu.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; only expandable playlists set it.
	 */
	private boolean refreshNeeded;
	/**
	 * Last text passed to setTrackTitle; saved in instance state and compared against the no_track
	 * string to decide whether a title may be replaced.
	 */
	private String statusText;
	private boolean shareOptionEnabled = true;
	/**
	 * Item whose details are being fetched and the task fetching them; a non-null trackInfoItem is
	 * saved on recreation so the progress dialog can start the lookup again.
	 */
	AudioItem trackInfoItem;
	MetadataTask infoTask;
	/**
	 * Thirty seconds before trackInfoTimeout runs after a tag lookup is started.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 30000;
	private final Runnable trackInfoTimeout = new Audio19808_TrackInfoErrorRunnable(this);
	/**
	 * Url whose live lookup is skipped, compared by isNewHtml; volatile so a write made on any
	 * thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;

	private Playlist playlist;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * A swatch of -1 means none was found, so the controls bar keeps its background; the text
	 * colors are applied in every case, and a textColor of -1 makes applyToolbarColors fall back
	 * to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the share text for a track. Example: title "Intro", artist "Band", no album or genre,
	 * playable, gives "Intro (Band) " followed by the url. Extras always appear in the order
	 * album, artist, genre. With no title the url alone is used, and a null item gives an empty
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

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
					String extra = title + " (";

					if (hasAlbum) {
						extra += album;
						if (hasArtist) {
							extra += ", " + artist;
						}
						if (hasGenre) {
							extra += ", " + genre;
						}
					} else if (hasArtist) {
						extra += artist;
						if (hasGenre) {
							extra += ", " + genre;
						}
					} else if (hasGenre) {
						extra += genre;
					}

					title = extra + ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				description = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					description = item.url;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string resource; an empty result stays
		// empty so the share callers can substitute the app title instead.
		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Records the action and position first, because the permission callbacks only get a request
	 * code and read the position back from pendingPosition. Without storage permission it returns
	 * before doing any work, either after a rationale dialog or after a direct request; the work
	 * then resumes in onRequestPermissionsResult.
	 */
	private void setTrackAsSound(int type, int index) {
		pendingPermissionRequest = type;
		pendingPosition = index;
		int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (res != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending option number, which is what
							// onRequestPermissionsResult switches on to pick the sound type.
							ActivityCompat.requestPermissions(Audio19808.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining, or any other button, drops the pending request so a later
							// callback cannot act on a stale position.
							pendingPermissionRequest = -1;
							pendingPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPosition = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);

				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		}

		// Maps each option to its RingtoneManager type; an unknown type does nothing and still
		// clears the pending state below.
		switch (type) {
		case OPTION_SET_RINGTONE:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;

		case OPTION_SET_NOTIFICATION:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case OPTION_SET_ALARM:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the stored list; the answer arrives later as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 when a track info dialog
	 * is open or being fetched, and one day otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.action.LOAD", null, this, Audio19808_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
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
	 * Called when a lookup ends. The work is posted to the handler, which was created with the
	 * activity on its thread, so the dialog calls run there whichever thread delivers the result.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult track) {
		// Clearing the request first stops onSaveInstanceState from storing the item, so a
		// recreated screen does not start the finished lookup again.
		resetTrackInfoRequest();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String trackInfo;
					// Without a result only the item's own title is shown and the server section
					// stays empty, which hides it in onPrepareDialog.
					if (track == null || track == DownloadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfo = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (track.getSongTitle().length() > 0) {
							// For item title "Radio" and song title "Song" the dialog title is
							// "Radio", a blank line, then "Song".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + track.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero serverStatus reads as online; the five status and listener
						// lines are joined with the platform line separator.
						trackInfo = getString(track.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSeparator +

								getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, track.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, track.bitrate);
					}
					trackInfoShoutcast = trackInfo;

					// Empty artist, album and year make onPrepareDialog hide those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackInfoDialog();
					// The flag must be set before showDialog, because onPrepareDialog leaves the
					// dialog unfilled while it is false.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Only SHUFFLE is drawn in activeColor; SEQUENTIAL and any other mode reset the icon and use
	 * inactiveColor. A missing button makes this a no-op.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		boolean useOverlay;

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = inactiveColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				useOverlay = true;
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;

			case SHUFFLE:
				useOverlay = false;
				color = activeColor;
				break;

			default:
				useOverlay = true;
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			}

			if (useOverlay) {
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			} else {
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, then stores it under
	 * PLAYLIST_MODE, which getShuffleMode reads first, so the stored value governs every later
	 * read.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or
				// hasSameTracks reports a difference, so a list matching the local one is not
				// shuffled a second time.
				if (playlist == null || !audioPlaylist.hasSameTracks(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		// Menu callers pass null for a silent change; the button path passes a message.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service, local list, indicator, then the REPEAT_MODE
	 * preference that getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in inactiveColor; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both finally tinted with activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			boolean useOverlay;
			int color = inactiveColor;
			switch (repeatMode) {
			case OFF:
				useOverlay = true;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;

			case ONE_TRACK:
				useOverlay = false;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				useOverlay = false;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ScreenHelper.getColorAttribute(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				useOverlay = true;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			}

			if (useOverlay) {
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			} else {
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers dismissal with back or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * The pause button shows only when the service is playing and it is playing this screen's
	 * list; in every other case the play button shows. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean selected = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (selected) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (selected) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null url other than the stored one, for example "a" against stored "b"; a
	 * null url gives false.
	 */
	private boolean isNewHtml(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen that grants this package write access to settings; the answer
	 * returns to onActivityResult with REQUEST_WRITE_SETTINGS, which continues with the stored
	 * type and position.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev27966.app197686"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPosition = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Reuses a single Toast, so a new message replaces the text of the previous one; null or empty
	 * text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 asks for the toolbar theme's primary color; if that theme attribute is
	 * missing, activeColor keeps its earlier value. inactiveColor is the theme's secondary color
	 * derived from activeColor, or equals activeColor without a theme. Transport buttons and time
	 * labels get activeColor; shuffle and repeat start in inactiveColor until their update methods
	 * run.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int resId = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context themedContext = ScreenHelper.getThemedContext(this, resId);
				textColor = ScreenHelper.getPrimaryColor(themedContext);
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int resId = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context themedContext = ScreenHelper.getThemedContext(this, resId);
			int disabledColor = ScreenHelper.getSecondaryColor(themedContext, activeColor);
			inactiveColor = disabledColor;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage, a playlist, a valid index and a non-null item, then
	 * refuses live streams and a phone ringtone on devices without telephony. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type;
	 * each failure shows its own toast instead.
	 */
	private void setRingtone(final int index, int sound) {
		boolean mounted;

		mounted = isExternalStorageMounted();

		if (mounted) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(sound)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhoneAvailable() && sound == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_TYPE", sound);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(sound)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Alarm is tested first and the switch covers the other two types; any other value throws
	 * IllegalArgumentException. The callers in this class pass only the three RingtoneManager
	 * types.
	 */
	private String getRingtoneTypeName(int sound) {
		int nameId;
		if (sound != RingtoneManager.TYPE_ALARM) {
			switch (sound) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + sound);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * The label is found on first use and cached; if the layout has no such view the text is
	 * dropped.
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
	 * Play hands the local list to the service and starts the current track, or track 0 without a
	 * list. Previous and next command the service only when it is playing this list; otherwise
	 * they just move the local selection and redraw the rows. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// startIndex is reset to 0 each time a list is handed to the service, as in
					// every other hand-over in this class.
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					// Player type 0, the same value used by the bind intent in onStart.
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's list, so playback of
	 * another list never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.STATE");
				// The STATE extra must be the name of a PlayerState constant; valueOf throws
				// otherwise.
				switch (AudioService.PlayerState.valueOf(state)) {
				case Preparing:
					// Preparing shows the pause button, clears any blink and resets the bar and
					// elapsed time for the new track.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					// Playing reloads duration and position and restarts the once-a-second
					// progress updater through refreshPlaybackUi.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// Paused starts the elapsed-time blink, which Preparing, Playing and Stopped
					// each stop.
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
					updatePlayPauseButtons(false);
					stopBlinking();

					// After a stop the title is blanked unless it already reads no_track; for
					// example an error message shown earlier is cleared, while no_track stays.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek position updates are dropped while the bar is not available, for example
				// between onStop and the next refreshPlaybackUi.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev27966.app197686.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the service is stopped a real
				// title is replaced by blank unless the current title already reads no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev27966.app197686.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev27966.app197686.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a null message leaves it unchanged.
				String message = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev27966.app197686.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands a newly loaded playlist to the bound service while keeping the service's place in it.
	 * It does nothing without a bound service or a non-null playlist. When the service holds a
	 * list that is neither this one nor the same playlist as newPlaylist, it returns early and the
	 * service keeps its own list, so loading this screen does not interrupt unrelated playback.
	 * Callers have already assigned newPlaylist to the playlist field, so the isEqualTo test
	 * compares the service's list with the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.checkConsistency();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// When the service's own index is -1 or points at a different track than the
					// one it is playing, the playing item is looked up in the new list, first as
					// an item and then by url. For example, if the service is playing the track at
					// url u and the reloaded list holds u at position 4, the new list's current
					// index becomes 4; a missing track gives -1 and the index is left alone.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTracks(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so rows can show it.
				newPlaylist.playerState = audioService.getState();
			}
			// When the service has no list at all, it also receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded list is installed and saved, a failed load
	 * triggers an expansion from resources, an expanded list is installed and ends the spinner,
	 * and an expansion error also ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, because it compares the service's list
				// with the old local list; it is true when the service has no list or holds the
				// old one.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap so the loaded list keeps the modes currently in
				// effect rather than those stored with it.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio19808_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is written back through the manager right away.
					savePlaylist();

					// A service that had no list or the previous local one is pointed at the new
					// list even when syncServicePlaylist returned early.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					// Rebinding the list resets the controls, so the paused blink is started again
					// when needed.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, except that no save is sent here; expandPlaylist
				// already asked the manager to save after expanding.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio19808_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not a list was returned.
				stopProgress();
			} else if ("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// Only ERROR_EXPANDING needs handling, to end the spinner started by
					// expandPlaylist; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share item is pinned to the action bar when sharing is on. The refresh item is kept only
	 * for expandable lists, and a spinner requested before the menu existed is started now that
	 * the item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		MenuItem item;
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Refresh saves the scroll position and rebuilds the list. Share prefers the service's
	 * now-playing text plus the url of a remote track, then the local current track through
	 * describeTrack, then the app title. The repeat items count as handled only with a list; the
	 * shuffle items change the mode but are also passed on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		int id = item.getItemId();
		if (id == R.id.refresh) {
			processed = true;
			saveListState();
			expandPlaylist();
		} else if (id == R.id.goto_current_track) {
			processed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.share) {
			processed = true;
			String message = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentTrack.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.stop) {
			processed = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * The two flags keep the services from being bound twice in one start. Each receiver is
	 * registered only if its field is null, and onStop nulls the field after unregistering, which
	 * keeps registrations paired. The closing refreshPlaybackUi may run before the service
	 * connects, in which case the no-track state shows until onServiceConnected refreshes again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackSource = PodcastPreferences.getStreamingMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev27966.app197686.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates each service if it is not already running.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev27966.app197686.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev27966.app197686.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev27966.app197686.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
	 * check, unbinds both services and unregisters the receivers. The cached title view and seek
	 * bar are dropped so they are found again after restart, which also lets the progress updater
	 * stop when it finds no bar.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio19808_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested covers a bind whose connection has not arrived yet.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopProgress();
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
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Cancels a lookup still running and its timeout so neither reaches a destroyed screen, then
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		cancelTrackInfoTimeout();
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Stores the first fully visible row and the player state so restoreListScroll can return to
	 * them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Runs in the background over every playlist row and brings the cache service's entries in
	 * line with the files on disk, the network policy and the service's current track. The
	 * activity field must be set before execute, as cacheConnection does, because doInBackground
	 * reads everything through it. The result says whether any entry changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Boolean, Void, Boolean> {
		Audio19808 activity;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			if (activity.playlist != null && activity.cacheService != null) {
				boolean updated = false;
				// Read once per run, so a policy change during the loop is seen only on the next
				// run.
				boolean allowStreamingFromCache = NetworkUtils.canUseCache();
				boolean canDownload = NetworkUtils.canDownload();
				if (activity.audioService != null) {
					// When the service plays another list, AudioItem.empty() stands in for no
					// current track.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (samePlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();
					// The loop also ends early once cancel has been called, as onStop does.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							boolean isCurrent = item.isSameTrack(currentTrack);
							if (activity.cacheService.isDownloaded(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								// A finished entry is marked unfinished when streaming from cache is
								// not allowed or its file is gone. An unfinished DOWNLOADED entry is
								// finished when its file exists and cache use is allowed, and
								// reset to NONE otherwise.
								if (cacheItem.finished) {
									if (!allowStreamingFromCache || !activity.hasValidCacheFile(cacheItem.fileName)) {
										activity.cacheService.setItemFinished(itemUri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowStreamingFromCache && activity.hasValidCacheFile(cacheItem.fileName)) {
										activity.cacheService.setItemFinished(itemUri, true);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// A queued entry starts downloading only when downloads are
								// allowed and the item is a downloadable non-live track.
								if (canDownload && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.startDownload(item.url);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) {
									// An entry still marked playing or streaming that is not the
									// service's current track is set back to STOPPED.
									if (!samePlaylist || !isCurrent) {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is skipped
							// without counting as a change.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the finished and downloaded checks run; playback
					// states are left alone.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							if (activity.cacheService.isDownloaded(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.finished) {
									if (!allowStreamingFromCache || !activity.hasValidCacheFile(cacheItem.fileName)) {
										activity.cacheService.setItemFinished(itemUri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowStreamingFromCache && activity.hasValidCacheFile(cacheItem.fileName)) {
										activity.cacheService.setItemFinished(itemUri, true);
									} else {
										activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
				return updated;
			}

			return false;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Rows are redrawn only for a completed run that changed something.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise whether a
	 * file exists at the path the service gives for that name.
	 */
	private boolean hasValidCacheFile(String fileName) {
		if (cacheService == null || fileName == null || fileName.length() == 0) {
			return false;
		}
		String filePath = cacheService.getFilePath(fileName);
		File cacheFile = new File(filePath);
		return cacheFile.exists();
	}

	/**
	 * For track context items, the item id carries the track position and the group id carries the
	 * action number, as onCreateContextMenu adds them. An item id of -1 is left entirely to
	 * super. Any handled group returns true even if its checks stopped it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		boolean processed = true;
		int groupId = item.getGroupId();
		boolean changed = false;
		switch (groupId) {
		case OPTION_SET_RINGTONE:
			// The sound options first need write access to system settings, which is always
			// granted below Android M; without it the system screen is shown and the flow resumes
			// in onActivityResult. With it, setTrackAsSound checks storage permission next.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(OPTION_SET_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(OPTION_SET_RINGTONE, trackIndex);
				}
			}
			break;

		case OPTION_SET_NOTIFICATION:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(OPTION_SET_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(OPTION_SET_NOTIFICATION, trackIndex);
				}
			}
			break;

		case OPTION_SET_ALARM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setTrackAsSound(OPTION_SET_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(OPTION_SET_ALARM, trackIndex);
				}
			}
			break;

		// Shares the selected row's description, or the app title when describeTrack gives
		// nothing.
		case OPTION_SHARE_TRACK:
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						String message = describeTrack(selectedItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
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

		// Only stores the item and shows the progress dialog; onPrepareDialog then starts the
		// actual lookup for trackInfoItem.
		case OPTION_GET_TRACK_INFO:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					trackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Group 11 downloads a track and then plays it. A PLAY intent for the service carries the
		// track index, playlist id, manager prefix, title and a PendingIntent that reloads the
		// stored list, and is itself wrapped in a PendingIntent for the cache service to fire.
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isDownloadable() &&
						!selectedItem.source.isLive()) {
					// Each PendingIntent uses a fresh id from NotificationIds.nextId as its
					// request code, so two downloads do not end up sharing one PendingIntent.
					int notificationId = NotificationIds.nextId();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent serviceIntent = new Intent("com.mivorio.dev27966.app197686.audio.action.PLAY", null,
							this, AudioService.class);
					serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (currentPlaylist != null) {
						serviceIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					String prefix = Audio19808_PlaylistManager.getActionPrefix();
					serviceIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_MANAGER_PREFIX", prefix);
					if (title != null && !title.isEmpty()) {
						serviceIntent.putExtra("com.mivorio.dev27966.app197686.extra.TITLE", title);
					}

					Intent loadIntent = Audio19808_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					serviceIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

					PendingIntent pendingIntent =
							PendingIntent.getService(this, notificationId, serviceIntent, 0);

					if (pendingIntent != null) {
						if (cacheService != null) {
							String downloadUri = selectedItem.url;
							cacheService.download(downloadUri, false, true, pendingIntent);
						} else {
							// Without a bound cache service the request goes out as a DOWNLOAD
							// intent with the autoplay PendingIntent in an extra.
							Intent startServiceIntent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							startServiceIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
							startServiceIntent.putExtra(EXTRA_AUTOPLAY, true);
							startServiceIntent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(startServiceIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Group 12 downloads without playing, through the bound service or a DOWNLOAD intent with
		// autoplay off.
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isDownloadable() &&
						!selectedItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.startDownload(selectedItem.url);
					} else {
						Intent startServiceIntent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						startServiceIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
						startServiceIntent.putExtra(EXTRA_AUTOPLAY, false);
						startService(startServiceIntent);
					}
				}
			}
			break;

		// Group 13 cancels a download, and only while the cache service is bound.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.url);
				}
			}
			break;

		// Groups 14 and 15 both play the selected row.
		case 14:
		case 15:
			playTrackAt(trackIndex);
			break;

		case 16:
			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only when this list is the one the service is playing and
					// isCurrentIndex allows the position. The start index and resume flag are reset
					// first, so a later play starts from the track's beginning.
					if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

		case 17:
			if (audioService != null) {
				if (playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

		// Group 18 clears the stored progress of the row. If it is the service's current track in
		// this list, playback also seeks back to the start; otherwise only the cached progress is
		// reset, which needs the cache service. Rows are redrawn only if something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Group 19 deletes the cached file, through the bound service or a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(selectedItem.url);
					} else {
						Intent startServiceIntent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						startServiceIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
						startService(startServiceIntent);
					}
				}
			}
			break;

		default:
			processed = false;
		}
		if (processed) {
			changed = true;
		} else {
			changed = super.onContextItemSelected(item);
		}

		return changed;
	}

	/**
	 * The request code is the option number passed by setTrackAsSound; a grant continues with the
	 * stored position, and any answer, including a denial or an empty result from an interrupted
	 * request, clears the pending state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case OPTION_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case OPTION_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case OPTION_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPosition = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * After the write-settings screen, a granted permission resumes through setTrackAsSound, which
	 * may still ask for storage permission; a refusal drops the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPosition != -1) {
					setTrackAsSound(pendingPermissionRequest, pendingPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPosition = -1;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio19808_activity_title);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the pending lookup item so a recreated screen's progress dialog starts the lookup
	 * again, plus the dialog contents, the refresh and spinner flags and the status text. The
	 * scroll position is read from the live dialog only while it is shown; otherwise the last
	 * stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString(LAST_HTML_KEY, lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The controls stub is inflated before any button is looked up, and the RecyclerView with its
	 * layout manager is set up before the playlist is built, because refreshPlaylistView needs
	 * both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio19808_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout gives its own root.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The title resource id is looked up once per instance and reused by the share paths.
		if (appTitleId == -1) {
			appTitleId = AppInfo.getAppTitleId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(LAST_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			// The restored status text is shown at once, before any service state arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		refreshPending = false;
		// When the playlist manager is idle, an expandable list is loaded from storage
		// asynchronously; otherwise the list is built right here from the resource arrays and
		// shown.
		if (!Audio19808_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio19808_track_types,
					R.array.Audio19808_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Name, source and id match those used by expandPlaylist, so both ways of building
				// the list describe the same playlist.
				builder.name = "Audio19808/playlist_2";
				builder = builder.addTracks(this,
						R.array.Audio19808_track_files,
						R.array.Audio19808_track_titles,
						R.array.Audio19808_track_descriptions,
						R.array.Audio19808_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy the list arrives later by broadcast. A restored state
			// already holds the flags, so they are recomputed only on a fresh start, and a running
			// expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio19808_track_types,
						R.array.Audio19808_track_files);

				refreshNeeded = playlistExpandable;
			}
			if (Audio19808_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Theme colors are applied now and replaced if onToolbarSwatchReady later supplies a
		// swatch.
		applyToolbarColors(-1);
	}

	/**
	 * For expandable lists the manager's stored status decides what happens on return: EXPANDED
	 * triggers a fresh expansion and SAVED reloads the list with a one-day age limit; other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio19808_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll position; both buttons end the showing state.
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the timeout, and if a task is running it is cancelled too, the
			// request is cleared and the dialog removed so the next showDialog builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelTrackInfoTimeout();
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For the info dialog each of the five sections is filled or, when its text is empty, hidden
	 * together with its heading and divider. For the progress dialog this is where the lookup for
	 * trackInfoItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				// An empty title shows the track_has_no_title string instead.
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View header = trackInfoView.findViewById(R.id.artist_heading);
			View bodyLine = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			header = trackInfoView.findViewById(R.id.album_heading);
			bodyLine = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			header = trackInfoView.findViewById(R.id.year_heading);
			bodyLine = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			bodyLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			header = trackInfoView.findViewById(R.id.description_heading);
			bodyLine = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (header != null) {
					header.setVisibility(View.VISIBLE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting delays the scroll until after this pass, when the new
						// description text is in place, so the restored offset applies to the full
						// content.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (header != null) {
					header.setVisibility(View.GONE);
				}
				if (bodyLine != null) {
					bodyLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			// With no item the progress dialog is removed in a posted step, after showDialog has
			// returned.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}

			// A live stream is queried only when its url differs from lastBadHtml; otherwise the
			// dialog opens at once with an empty result. Live lookups return before the timeout
			// below is posted.
			if (item.source.isLive()) {
				if (isNewHtml(item.url)) {
					trackInfoItem = item;
					LiveMetadataTask trackInfoTask = new LiveMetadataTask(new Audio19808_TrackDownloadListener(this, item));
					infoTask = trackInfoTask;
					trackInfoTask.execute(new String[] {item.url});
					return;
				}
				showTrackInfo(item, DownloadResult.empty());
				return;
			}

			// The item is stored again because the catch path below clears it and the
			// recreated-screen path depends on it being set while the lookup runs.
			trackInfoItem = item;
			TrackInfoListener callback = new Audio19808_TrackInfoHandler(this, item);

			if (item.isAsset()) {
				AssetMetadataTask assetTask = new AssetMetadataTask(callback);
				infoTask = assetTask;
				try {
					String url = item.url;
					String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
					String fileName;
					// Asset tracks live under the playlist folder when one is set, for example
					// folder "tracks" and url "a.mp3" give "tracks/a.mp3". If the asset cannot be
					// opened, the lookup is dropped and the dialog shows the item's own details.
					if (folder != null && !"".equals(folder)) {
						fileName = folder + "/" + url;
					} else {
						fileName = url;
					}
					assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
				} catch (IOException e) {
					e.printStackTrace();
					infoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Audio19808_ShowTrackInfoRunnable(this, item));
					}
					return;
				}
			} else {
				// Non-asset tracks are read over HTTP from the item's url.
				HttpMetadataTask httpTask = new HttpMetadataTask(callback);
				infoTask = httpTask;
				httpTask.execute(new String[] {item.url});
			}
			// A tag lookup that has not answered in time gives up with a message.
			if (handler != null) {
				handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
			}
		}
	}

	/**
	 * Marks that the framework is keeping an instance across a configuration change; onPause
	 * clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Checks the radio entry matching the current modes; any shuffle mode other than SEQUENTIAL
	 * checks shuffle_mode_on, and an unknown repeat mode falls back to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				}
				item = sub.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = sub.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Before Android M the write-settings permission is granted at install time, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony,
	 * which hides and refuses the ringtone option.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Polls the service position once a second and reschedules itself only while playing, so a
	 * pause or stop ends the loop. It does nothing once seekBar is null, which onStop ensures. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Toggles the elapsed-time label on and off while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				// Each tick shows or hides the label and flips the phase; stopBlinking leaves it
				// visible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * When the service holds no list or an empty one it is given the local list; when it holds the
	 * same playlist the local field adopts the service's instance, so both share one object and
	 * its current index, and the adapter is switched to it. A pending autoplay track, or track 0
	 * for a pending refresh, then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; the service reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The cache service gets its file selection and merge calls before the refresh task starts,
	 * and the task gets the activity reference before execute because doInBackground reads through
	 * it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio19808_cache.dat");
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio19808.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * A named preferences file holds the shuffle and repeat modes, separate from the activity's
	 * own preferences used for the list scroll position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app197686.AudioActivity", Context.MODE_PRIVATE);

		return prefs;
	}

	/**
	 * SEQUENTIAL is the default when nothing is stored; a stored value must be a ShuffleMode
	 * constant name or valueOf throws.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}

		return mode;
	}

	/**
	 * OFF is the default when nothing is stored; a stored value must be a RepeatMode constant
	 * name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}

		return mode;
	}

	/**
	 * The stored mode wins; the list, the service and SEQUENTIAL are consulted in that order only
	 * when no preferences object is available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * The list is published through the manager's static setter before the SAVE intent goes out,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.action.SAVE", null, this, Audio19808_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio19808_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The seek bar is looked up afresh on each call because onStop clears it. When the service
	 * plays this list the bar is enabled, sized to the duration and given a listener; otherwise
	 * everything is reset to the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				int duration, position;
				String time;

				if (audioService.isPrepared()) {
					duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when no view has been cached yet, no text is set
					// or it reads no_track, so an error message from the service stays visible.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);

					if (audioService.isPlaying()) {
						// The updater is started only while playing; while paused the bar stays at
						// its last position.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this list;
						// changes made from code move the label alone.
						if (fromUser && audioService != null) {
							String time;

							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							time = TimeFormatter.format(progress);
							setCurrentTimeText(time);
						}
					}
					public void onStartTrackingTouch(SeekBar bar) {
					}
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so it can be saved and shown later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The local index is set first, then the item is taken from the adapter, so position is a row
	 * number. Nothing more happens without an adapter item or a service. The title view is dropped
	 * so it is found again, and an unbound service is bound with the same play intent instead of
	 * refreshing.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio19808.this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * True only when both the service and a local list exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Needs the time label, which setCurrentTimeText looks up lazily; before that lookup the blink
	 * is left running.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Publishes a list built without calling addTracks through the manager's static setter, then
	 * sends the resource array ids and file name with SAVE_AFTER_EXPANDING set. The answer returns
	 * as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19808.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19808_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio19808.this);
		builder.name = "Audio19808/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio19808_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19808_track_files);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19808_track_titles);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19808_track_descriptions);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19808_track_types);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgress();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Creates the adapter on the first call and swaps its list afterwards, then restores the
	 * scroll position. With a service bound, a pending autoplay track or pending refresh starts
	 * playback only if the service is stopped, or paused on another list; for example a service
	 * paused on this same list is left alone. With neither pending it returns without touching
	 * refreshPending.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19808);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			boolean playing = false;
			if (autoPlayTrack >= 0) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (refreshPending) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * Each entry's group is the option number and its item id is the row position, which
	 * onContextItemSelected reads back. Track info needs a non-null item, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(OPTION_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && isPhoneAvailable()) {
					menu.add(OPTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(OPTION_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(OPTION_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(OPTION_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
				}
				// Downloads are offered by the state of the row's entry in the bound cache
				// service; a live stream gets none.
				if (item != null && cacheService != null && item.isDownloadable() && !item.source.isLive()) {
					CacheItem.CacheState cacheState = cacheService.getItem(item.url).state;
					// Queued or downloading entries offer cancel; cached ones offer delete; any
					// other state offers download and play together with plain download.
					if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					} else if (cacheService.isCached(item.url)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					} else {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
			}
		}
	}

	/**
	 * Scrolls to the row stored under listIndex in the activity's own preferences, or to the top
	 * when none is stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * NO_POSITION, as with an empty list, is stored as 0. The list's player state name and current
	 * index are stored alongside the row.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh item when it exists; otherwise progressWhenReady records the request so
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		progressWhenReady = refreshItem == null;
	}

	/**
	 * Also clears the deferred request, so a menu built later does not start a spinner for
	 * finished work.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}
}
