/*
 * Shows one audio playlist in a RecyclerView and drives an AudioService that plays it, by sending
 * it intents with the service's own actions. The service reports back through local broadcasts,
 * which update the seek bar, the title and the play and pause buttons. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio19955_PlaylistManager, whose
 * answer arrives as a broadcast and is then synced into the service. A bound AudioCacheService
 * tracks downloads, and CacheSyncTask reconciles its entries with the files on disk and with the
 * player state. onStart binds both services and registers the receivers, and onStop undoes each
 * step; shuffle and repeat modes persist in shared preferences.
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

public class Audio19955 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Gives this screen the audio_main layout. Every findViewById in this class looks up ids from
	 * it or from the music_controls layout that onCreate inflates into its stub.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means the title resource id has not been fetched yet. onCreate fills it once per
	 * instance, and both share paths fall back to the app title it names when a track gives no
	 * share text.
	 */
	int appTitleId = -1;

	/**
	 * Context menu group ids. onCreateContextMenu puts one of these in the group id and the row
	 * position in the item id, and onContextItemSelected switches on the group. The three sound
	 * ids also serve as permission request codes in applySound and onRequestPermissionsResult, so
	 * they must stay distinct from other request codes that reach super.
	 */
	private static final int ID_CONTEXTITEM_SET_AS_RINGTONE = 1;
	private static final int ID_CONTEXTITEM_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int ID_CONTEXTITEM_SET_AS_ALARM_SOUND = 3;
	private static final int ID_CONTEXTITEM_SHARE = 4;
	private static final int ID_CONTEXTITEM_TRACK_INFO = 6;

	/**
	 * Group ids for cache and playback actions, each handled by its own case in
	 * onContextItemSelected. Any new id must not clash with the values above, because the group id
	 * alone selects the case.
	 */
	private static final int ID_CONTEXTITEM_ADD_TO_CACHE = 11;
	private static final int ID_CONTEXTITEM_START_CACHE_DOWNLOAD = 12;
	private static final int ID_CONTEXTITEM_STOP_CACHE_DOWNLOAD = 13;
	private static final int ID_CONTEXTITEM_BEGIN_PLAYING_TRACK = 14;
	private static final int ID_CONTEXTITEM_TOGGLE_PLAYING_TRACK = 15;
	private static final int ID_CONTEXTITEM_PAUSE_PLAYING_TRACK = 16;
	private static final int ID_CONTEXTITEM_STOP_PLAYING_TRACK = 17;
	private static final int ID_CONTEXTITEM_MARK_TRACK_AS_PLAYED = 18;
	private static final int ID_CONTEXTITEM_REMOVE_TRACK_FROM_CACHE = 19;

	private static boolean firstRun = true;

	/**
	 * Ids passed to showDialog. They live in a different id space from the context menu groups, so
	 * sharing the value 2 with a menu group is harmless.
	 */
	static final int ID_DIALOG_TRACK_INFO = 2;
	static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

	// Preferences
	private static final String PREFERENCES = "com.mivorio.dev27966.app197686.AudioActivity";
	/**
	 * Keys in the PREFERENCES file. The modes are stored by enum name and read back with valueOf,
	 * so renaming a ShuffleMode or RepeatMode constant makes a saved value throw
	 * IllegalArgumentException on the next read.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Mirrors the text last passed to setTrackTitle. It is saved in the instance state, and it is
	 * compared with the no_track string to decide whether a title may be cleared or replaced.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Background colour reported by onToolbarSwatchReady, which also paints the music controls
	 * with it.
	 */
	private int toolbarColor;

	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop. The
	 * null checks in onStart stop a second registration of the same receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The playlist shown in the list. onServiceConnected can swap it for the service's own
	 * instance when both are the same playlist, and the playlist manager receiver replaces it with
	 * the manager's current playlist.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. It is null before the
	 * first connection, so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	/**
	 * Started anew on each cache service connection and cancelled in onStop, so a sync never
	 * outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	/**
	 * The metadata lookup in progress, or null. The progress dialog's cancel listener and
	 * onDestroy cancel it, and resetTrackInfoRequest drops it once a result is shown.
	 */
	MetadataTask trackInfoTask;
	/**
	 * 30000 ms, so a tag lookup that has not answered within 30 seconds runs trackInfoTimeout.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 30000;
	/**
	 * Posted on handler when a non-live lookup starts in onPrepareDialog, and removed by
	 * cancelTrackInfoTimeout. Because it is a single final instance, removeCallbacks can find and
	 * remove the exact runnable that was posted.
	 */
	private final Runnable trackInfoTimeout = new TrackInfoErrorRunnable(this);
	/**
	 * The item whose details the progress dialog is fetching. It is saved as a parcelable, so a
	 * recreated activity knows a lookup was pending and onCreate counts it as restoring track
	 * info.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Compared against a live item's URL in isNewHtml to decide whether stream metadata is
	 * fetched. It is volatile, so a write made on any thread is seen by the UI thread's reads, and
	 * it survives recreation through the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is saved in onSaveInstanceState, reset
	 * to 0 by updateTrackInfoDialog, and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown in the track info dialog. They are saved and restored across recreation, so
	 * a dialog reopened after rotation shows the same details without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set up in onCreate. saveScroll and restoreScroll work through layoutManager, and several
	 * methods call recyclerView.getAdapter() without a null check on recyclerView itself.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * needRefresh keeps the refresh item in the options menu. refreshPending remembers that
	 * progress should be shown as soon as that item exists, for example when expanding starts
	 * before the menu is created.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	private boolean refreshPending;
	/**
	 * The refresh menu item, or null while the menu is not built or refresh is removed.
	 * showRefresh and hideRefresh do nothing visible without it.
	 */
	private MenuItem refreshItem;
	private boolean boundToCacheService;

	/**
	 * View references are looked up lazily and cached. onStop nulls seekBar and trackTitleView so
	 * the next start finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheServiceHolder cacheHolder;
	/**
	 * Replaced in onStart with the streaming mode from PodcastPreferences.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	/**
	 * -1 means no track should play automatically. onCreate reads it from the launching intent's
	 * AutoPlayTrack extra, and refreshList or onServiceConnected consumes it once, whichever finds
	 * both the playlist and the service first.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstTrack;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * A single Toast is reused by showToast, so quick mode changes replace the message on screen
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so every runnable posted to it touches views on the UI thread.
	 */
	private final Handler handler = new Handler();
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Builds the share text: the title, then the non-blank artist, album and year in parentheses
	 * joined by ", ", then the URL for remote items. For example, title "Song", artist "Band" and
	 * year "1999" give "Song (Band, 1999)". Without a title the URL alone is used, and a null item
	 * gives an empty string. A non-empty result is wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String playing = "";

		if (item != null && item.title != null && item.title.length() > 0)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasArtist || hasAlbum || hasYear)
			{
				playing = title;

				playing += " (";
				if (hasArtist)
				{
					playing += artist;

					if (hasAlbum)
					{
						playing += ", " + album;
					}

					if (hasYear)
					{
						playing += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					playing += album;

					if (hasYear)
					{
						playing += ", " + year;
					}
				}
				else if (hasYear)
				{
					playing += year;
				}
				playing += ")";
			}
			else
			{
				playing = title;
			}

			// For a remote item a space and the URL follow the title text. For example, a track
			// titled Song by Band gives "Song (Band)" followed by a space and its URL.
			if (item.isRemote())
			{
				if (playing.length() > 0)
				{
					playing += " ";
				}
				playing += item.url;
			}
		}
		else if (item != null && item.url != null && item.url.length() > 0)
		{
			playing = item.url;
		}

		// An empty result stays empty rather than being wrapped, so callers can test length() == 0
		// and substitute the app title instead.
		return playing.length() > 0 ? getString(R.string.listening_to, playing) : playing;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * that the file exists at the path cacheService.getFilePath builds for that name.
	 */
	private boolean isCacheFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache service's entries for every playlist track on a background thread,
	 * reading the activity through the audio field, which must be set before execute. With the
	 * player bound it also mirrors play states onto entries and starts queued downloads. Without
	 * the player it only fixes finished flags. It returns whether anything changed, so
	 * onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio19955 audio;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Collects whether any entry changed, so the list is redrawn once at the end rather
			// than once for each entry.
			boolean updated = false;

			if (audio.playlist != null && audio.cacheService != null)
			{
				// The network permissions are read once per run, so every track in one pass is
				// judged by the same answers.
				boolean syncAllowed = NetworkUtils.canUseCache();
				boolean downloadAllowed = NetworkUtils.canDownload();

				if (audio.audioService != null)
				{
					boolean playingCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() is used as
					// the current item. isCurrent is only acted on together with
					// playingCurrentPlaylist below.
					AudioItem current = playingCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = audio.playlist.size();
					// isCancelled is checked before each track, so onStop's cancel(true) ends the
					// loop at the next track boundary.
					for (int t=0; t < trackCount && !isCancelled(); t++)
					{
						AudioItem track = audio.playlist.getItem(t);
						if (track != null)
						{
							String url = track.url;
							boolean isCurrent = track.isSameTrack(current);

							if (audio.cacheService.isDownloaded(url))
							{
								CacheItem item = audio.cacheService.getItem(url);

								if (item.finished)
								{
									// A finished entry loses its finished flag when syncing is not
									// allowed or its file is gone, so the list stops showing it as
									// downloaded.
									if (!syncAllowed || !audio.isCacheFileAvailable(item.fileName))
									{
										audio.cacheService.setItemFinished(url, false);
										updated = true;
									}
								}
								else
								{
									// An unfinished DOWNLOADED entry is marked finished if syncing
									// is allowed and its file exists. Otherwise it is reset to
									// NONE.
									if (item.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (syncAllowed && audio.isCacheFileAvailable(item.fileName))
										{
											audio.cacheService.setItemFinished(url, true);
										}
										else
										{
											audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}

								// The state is taken from the item as read at the top of this
								// pass, before the changes above.
								CacheItem.CacheState state = item.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									// Queued downloads start only when downloading is allowed, and
									// only for a downloadable track that is not a live stream.
									if (track.isDownloadable() && !track.source.isLive())
									{
										audio.cacheService.startDownload(track.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrent))
								{
									// An entry still marked PLAYING or STREAMING that is not the
									// current track of this playlist in the service is set back to
									// STOPPED, so only one row keeps a play state.
									audio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current track's entry follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. A stopped player leaves
							// the entry as it is.
							if (playingCurrentPlaylist && isCurrent)
							{
								if (audio.audioService.isPlaying())
								{
									if (audio.audioService.isStreaming())
									{
										audio.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audio.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if (audio.audioService.isPaused())
								{
									audio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player, only the finished and DOWNLOADED reconciliation
					// runs. No downloads start and no play states are set.
					int trackCount = audio.playlist.size();
					for (int t=0; t < trackCount && !isCancelled(); t++)
					{
						AudioItem track = audio.playlist.getItem(t);
						if (track != null)
						{
							String url = track.url;
							if (audio.cacheService.isDownloaded(url))
							{
								CacheItem item = audio.cacheService.getItem(url);

								if (item.finished)
								{
									if (!syncAllowed || !audio.isCacheFileAvailable(item.fileName))
									{
										audio.cacheService.setItemFinished(url, false);
										updated = true;
									}
								}
								else
								{
									if (item.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (syncAllowed && audio.isCacheFileAvailable(item.fileName))
										{
											audio.cacheService.setItemFinished(url, true);
										}
										else
										{
											audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground returns a boxed Boolean, which this cast unboxes.
			boolean updateView = (boolean)result;
			if (!isCancelled() && updateView && audio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null)
				{
					// The adapter is only told of a change when the pass really updated an entry,
					// so an unchanged cache causes no redraw.
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Handles the music control buttons wired in onCreate. Play hands this playlist to the service
	 * and starts it at the playlist's current index. Pause and stop send the service's own
	 * actions. Previous and next go through the service only while it plays this playlist;
	 * otherwise they move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// The playlist is given to the service before the intent is sent, so the
						// play action works on this list. The index falls back to 0 when there is
						// no playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev:
				{
					if (isPlayingCurrentPlaylist())
					{
						// isPlayingCurrentPlaylist already proved audioService non-null, so using
						// it here is guarded.
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.moveToPrevious();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next:
				{
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						// The local playlist moves with AdvanceReason.MANUAL when the service is
						// busy with another list, and only the highlighted row changes.
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles the mode. SEQUENTIAL becomes SHUFFLE and any other mode becomes
					// SEQUENTIAL, and each change is saved and announced with a toast.
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. setRepeatMode applies each step
					// to the service and the playlist, saves it and shows the matching toast.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
							mode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(mode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							mode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(mode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							mode = Playlist.RepeatMode.OFF;
							setRepeatMode(mode, getString(R.string.repeat_is_off));
							break;
					}
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static and shared by every instance, and is asked about the "material"
		// parent.
		return parentChecker.isReachable(this, "material");
	}

	/***********
	 * Playlist
	 **************************************************************************/
	private void expandPlaylist()
	{
		// Asks the playlist manager service to expand the tracks from the resource arrays. First
		// it makes the manager's current playlist an empty AUTOMATIC list carrying the current
		// modes and this class name as id. The result is saved to the JSON file and reported as a
		// PLAYLIST_EXPANDED or ERROR broadcast, and showRefresh shows progress until hideRefresh
		// runs.
		Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19955_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio19955/playlist_5";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The id is the class name, the same as the playlist built directly in onCreate, so both
		// ways produce playlists with the same id.
		builder.id = getClass().getName();
		Audio19955_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19955_track_files);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19955_track_titles);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19955_track_descriptions);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19955_track_types);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio19955_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefresh();
	}

	/**
	 * Creates the adapter the first time and otherwise hands it the new playlist, then restores
	 * the saved scroll. A pending autoPlayTrack wins over playFirstTrack, and both are cleared
	 * after one attempt even when playback was not started.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19955);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		// Both the playlist and the service must exist. If the service is not bound yet, the flags
		// stay set and onServiceConnected acts on them instead.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only while the service is stopped, or is paused on a
				// different playlist. A service playing, or paused on this playlist, is left
				// alone.
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstTrack = false;
			}
			else if (playFirstTrack)
			{
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
				{
					playTrack(0);
				}
				playFirstTrack = false;
			}
		}
	}

	/**
	 * Hands newPlaylist to the service, carrying over the service's current track when the service
	 * already holds an equivalent but unequal copy. If the service holds an unrelated playlist it
	 * returns without handing anything over. If the service holds no playlist, newPlaylist is
	 * given as it is. Both callers assign the playlist field to newPlaylist first, so the
	 * isEqualTo check compares against the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's own index is kept only when its item there is still the
					// service's current item. For example, index 3 pointing at another track than
					// the one playing triggers a search of newPlaylist, first by item and then by
					// URL.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTracks(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, meaning no current item or no match, fails isValidIndex and
					// leaves newPlaylist's own current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the two playlists are equal, so newPlaylist
				// always carries the service's state before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode gives null only when getPrefs returns null. With no stored key it gives
	 * OFF, so the playlist and service fallbacks below serve only that null case.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
		// constant name.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Stored in the activity's own getPreferences file, apart from the shared PREFERENCES file
	 * used for modes.
	 */
	private static final String LIST_INDEX = "listIndex";

	/**
	 * Scrolls to the first fully visible row saved by saveScroll, or to the top when nothing has
	 * been saved.
	 */
	private void restoreScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Records the first fully visible row together with the playlist's player state and current
	 * index. commit writes synchronously, so the values are on disk before onPause returns and
	 * before a refresh starts expanding.
	 */
	private void saveScroll()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, for example in an empty list; it is saved as 0.
			int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleItemIndex == RecyclerView.NO_POSITION)
			{
				visibleItemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, visibleItemIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/*******************
	 * Playlist complete
	 ************************************************************/

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
	}

	/**
	 * Moves the playlist to index and, when the adapter has an item there and the service is
	 * bound, hands the playlist to the service and starts playing that index without auto play.
	 * The item is looked up through the adapter, so the adapter must show the same playlist.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlayback's title test succeed, so the
			// title is fetched again from the service.
			trackTitleView = null;
			// When the service is not bound, the play intent is also used to bind it, and
			// onServiceConnected then refreshes the controls. Otherwise the controls are refreshed
			// at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayback();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(ID_CONTEXTITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone())
			{
				menu.add(ID_CONTEXTITEM_SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(ID_CONTEXTITEM_SET_AS_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(ID_CONTEXTITEM_SET_AS_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(ID_CONTEXTITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Downloads are offered by the state of the row's entry in the bound cache service; a
			// live stream gets none.
			if (item != null && cacheService != null && item.isDownloadable() && !item.source.isLive())
			{
				CacheItem.CacheState cacheState = cacheService.getItem(item.url).state;
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(ID_CONTEXTITEM_STOP_CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				else if (cacheService.isCached(item.url))
				{
					menu.add(ID_CONTEXTITEM_REMOVE_TRACK_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
				}
				else
				{
					menu.add(ID_CONTEXTITEM_ADD_TO_CACHE, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(ID_CONTEXTITEM_START_CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row position from onCreateContextMenu. -1 marks an item not built
		// there, which goes to super.
		int index = item.getItemId();
		if (index != -1)
		{
			Intent intent = null;
			switch (item.getGroupId())
			{
				// Setting a sound needs the write-settings grant first. Without it,
				// requestWriteSettings sends the user to system settings and onActivityResult
				// resumes with the pending type and position. With it, applySound goes on to check
				// storage permission.
				case ID_CONTEXTITEM_SET_AS_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							applySound(ID_CONTEXTITEM_SET_AS_RINGTONE, index);
						}
						else
						{
							requestWriteSettings(ID_CONTEXTITEM_SET_AS_RINGTONE, index);
						}
					}
					break;
				}
				case ID_CONTEXTITEM_SET_AS_NOTIFICATION_SOUND:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							applySound(ID_CONTEXTITEM_SET_AS_NOTIFICATION_SOUND, index);
						}
						else
						{
							requestWriteSettings(ID_CONTEXTITEM_SET_AS_NOTIFICATION_SOUND, index);
						}
					}
					break;
				}
				case ID_CONTEXTITEM_SET_AS_ALARM_SOUND:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							applySound(ID_CONTEXTITEM_SET_AS_ALARM_SOUND, index);
						}
						else
						{
							requestWriteSettings(ID_CONTEXTITEM_SET_AS_ALARM_SOUND, index);
						}
					}
					break;
				}
				// Shares the row's now-playing text as plain text, falling back to the app title
				// when the item yields an empty string. Each failure path shows a toast instead of
				// starting the share.
				case ID_CONTEXTITEM_SHARE:
				{
					if (shareEnabled)
					{
						String stringToShare;
						if (playlist != null)
						{
							AudioItem audio = playlist.getItem(index);
							if (audio != null)
							{
								stringToShare = getNowPlayingText(audio);
								if (stringToShare.length() == 0)
								{
									stringToShare = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case ID_CONTEXTITEM_TRACK_INFO:
				{
					// Records the item and opens the progress dialog. The lookup itself is started
					// in onPrepareDialog, which reads gettingTrackInfo.
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(index);
						if (audio != null)
						{
							gettingTrackInfo = audio;
							showDialog(ID_DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case ID_CONTEXTITEM_ADD_TO_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(index);
						if (audio != null && audio.isDownloadable() && !audio.source.isLive())
						{
							// Builds a play intent for this track and wraps it in a PendingIntent
							// for the cache service to use with the download. Each PendingIntent
							// gets a fresh request code from NotificationIds.nextId, so intents
							// for different tracks do not match and replace one another.
							int startAudioRequestId = NotificationIds.nextId();
							Playlist local = playlist;
							String title = audio.title;

							// The PLAY intent names AudioService directly instead of asking a
							// bound instance for its action, so it can be built while the player
							// service is not bound.
							Intent autoPlayIntent = new Intent("com.mivorio.dev27966.app197686.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev27966.app197686.extra.TRACK_INDEX", index);
							autoPlayIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
							if (local != null)
							{
								autoPlayIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_ID", local.id);
							}
							autoPlayIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_MANAGER_PREFIX", Audio19955_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								autoPlayIntent.putExtra("com.mivorio.dev27966.app197686.extra.TITLE", title);
							}
							// A second PendingIntent lets the receiver reload this playlist from
							// its JSON file through the playlist manager before playing, passed
							// along with the manager's action prefix and the playlist id.
							Intent playlistLoadIntent = Audio19955_PlaylistManager.buildLoadIntent(this, "Audio19955_playlist.json");
							autoPlayIntent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), playlistLoadIntent, 0));
							PendingIntent pi = PendingIntent.getService(this, startAudioRequestId, autoPlayIntent, 0);
							if (pi != null)
							{
								// When the cache service is bound it is called directly. Otherwise
								// a DOWNLOAD intent carrying the same URL and autoplay
								// PendingIntent starts the service.
								if (cacheService != null)
								{
									cacheService.download(audio.url, false, true, pi);
								}
								else
								{
									intent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", audio.url);
									intent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case ID_CONTEXTITEM_START_CACHE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(index);
						if (audio != null && audio.isDownloadable() && !audio.source.isLive())
						{
							// Same two routes as above but without autoplay: a direct
							// startDownload when bound, or a DOWNLOAD intent with AUTOPLAY false.
							if (cacheService != null)
							{
								cacheService.startDownload(audio.url);
							}
							else
							{
								intent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", audio.url);
								intent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case ID_CONTEXTITEM_STOP_CACHE_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem audio = playlist.getItem(index);
						if (audio != null)
						{
							cacheService.cancelDownload(audio.url);
						}
					}
					break;
				}
				case ID_CONTEXTITEM_REMOVE_TRACK_FROM_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(index);
						if (audio != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audio.url);
							}
							else
							{
								intent = new Intent("com.mivorio.dev27966.app197686.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", audio.url);
								startService(intent);
							}
						}
					}
					break;
				}
				case ID_CONTEXTITEM_PAUSE_PLAYING_TRACK:
				{
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing. For any other row the selection is consumed with no
					// effect.
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case ID_CONTEXTITEM_STOP_PLAYING_TRACK:
				{
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case ID_CONTEXTITEM_BEGIN_PLAYING_TRACK:
				case ID_CONTEXTITEM_TOGGLE_PLAYING_TRACK:
				{
					playTrack(index);
					break;
				}
				case ID_CONTEXTITEM_MARK_TRACK_AS_PLAYED:
				{
					// Resets the track's saved progress to 0. For the current track of the playing
					// playlist it also seeks the player to 0, and the list is redrawn whenever
					// something was reset.
					if (audioService != null && playlist != null)
					{
						boolean updated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUrl(index), 0);
							}
							updated = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUrl(index), 0);
							updated = true;
						}
						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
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
	 * Stores the request as pending, then makes sure WRITE_EXTERNAL_STORAGE is granted before
	 * setting the sound. The context menu id doubles as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set. When the system says to show a
	 * rationale, a confirm dialog comes first, and declining or cancelling clears the pending
	 * request.
	 */
	private void applySound(int type, int index)
	{
		pendingType = type;
		pendingPosition = index;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio19955.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingPosition = -1;
									break;
								default:
									pendingType = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// With permission already granted, the menu id is mapped to its RingtoneManager type,
			// and the pending request is cleared since nothing waits for a callback.
			switch (type)
			{
				case ID_CONTEXTITEM_SET_AS_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				case ID_CONTEXTITEM_SET_AS_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ID_CONTEXTITEM_SET_AS_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Checks that storage is mounted, the playlist and row exist and the track is not live, then
	 * hands the item, folder and sound type to SetRingtoneService. A ringtone also needs a phone;
	 * the other sound types do not. Each failed check shows its own toast.
	 */
	private void setAsSound(int index, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (!item.source.isLive())
					{
						if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/********************
	 * Audio service
	 *******************************************************************************/

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the track info dialog state so a recreated activity can show the same dialog, or
		// resume a pending lookup, without asking again. The scroll position is read from the live
		// dialog view at save time.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// The key must match the one onCreate reads back.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		// refreshPending is stored under this key and restored in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is bound and holds a playlist that isSamePlaylist accepts as
		// this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Moves the seek bar and time label to the player position, then posts itself again after 1000
	 * ms while the service is playing. It stops rescheduling once playback ends, and
	 * updatePlayback starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int playerPosition = audioService.getCurrentPosition();
				String position = "0:00";
				if (playerPosition != -1)
				{
					seekBar.setProgress(playerPosition);
					position = TimeFormatter.format(playerPosition);
				}
				else
				{
					seekBar.setProgress(playerPosition);
				}
				setCurrentTime(position);
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The three setters look their view up only once and do nothing while the view is missing.
	 */
	private void setCurrentTime(String positionString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(positionString);
		}
	}

	private void setTotalTime(String durationString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(durationString);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the saved instance state still
		// holds the latest title.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void updateControls(boolean playing)
	{
		// The pause button is only shown while this activity's playlist is the one playing
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Takes the service from the binder, refreshes the controls, and starts blinking if this
	 * playlist is paused. It then adopts the service's playlist instance when it is a non-empty
	 * copy of this one, or gives this playlist to a service that holds none. Finally it runs a
	 * pending auto play, which here does not check the player state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayback();
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is a different list is left alone, and this
				// activity keeps showing its own.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection it selects audio_cache.dat, merges the entries of Audio19955_cache.dat into it
	 * and deletes that file, and then starts a new CacheSyncTask. The task's audio field is set
	 * before execute because doInBackground reads it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			boundToCacheService = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio19955_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.audio = Audio19955.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			boundToCacheService = false;
			cacheHolder = null;
		}
	};

	// Service binder

	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop. onStart skips binding while it or serviceBound
	 * is set, and onStop unbinds when either is set.
	 */
	private boolean serviceBinding = false;

	// Ringtone support

	private boolean ringtoneEnabled = true;
	/**
	 * Flags that decide which context and options menu entries appear; all are on here.
	 * shareInMenu pins the share action to the toolbar.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasPhone()
	{
		// A missing TelephonyManager gives -1, which differs from PHONE_TYPE_NONE (0), so such a
		// device counts as having a phone.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = telMgr != null ? telMgr.getPhoneType() : -1;
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Broadcast receivers for when actions complete.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev27966.app197686.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**************
	 * Options menu
	 ********************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Pins the share action when shareInMenu is set, and keeps the refresh item only while
		// needRefresh holds. If expanding began before the menu existed, refreshPending makes
		// showRefresh expand the item now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu)
		{
			MenuItem miShare = menu.findItem(R.id.share);
			if (miShare != null)
			{
				miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				miShare.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Playlist expansion
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean used = false;
		Intent intent;

		// Repeat items need a playlist. The stop item sends the service's stop action, and
		// goto_current_track only shows a toast.
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					used = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					used = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					used = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				used = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				used = true;
				break;
			}
			case R.id.share:
			{
				// Prefers the service's now-playing text while it has a prepared track, skipping
				// the no_track placeholder and appending a remote track's URL. Otherwise it uses
				// the playlist's current item, and the app title when both give nothing.
				String stringToShare = "";

				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						stringToShare = getString(R.string.listening_to, title);
					}

					AudioItem audio = audioService.getCurrentItem();
					if (audio != null && audio.isRemote())
					{
						if (stringToShare.length() > 0)
						{
							stringToShare += " ";
						}
						stringToShare += audio.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					stringToShare = getNowPlayingText(playlist.getCurrentItem());
				}
				if (stringToShare.length() == 0)
				{
					stringToShare = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTitleId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
				used = true;
				startActivity(intent);
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so refreshList can return to it
				// once the expanded playlist arrives.
				saveScroll();
				expandPlaylist();

				used = true;
				break;
			}
		}

		return used || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to this playlist, shuffling it for SHUFFLE, and to the service's playlist.
	 * The service's list is shuffled only when its tracks differ from this playlist's. The mode is
	 * then shown, saved and announced.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast: it is created once with empty text and then given each new message.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SEQUENTIAL resets the icon and uses the dim indicator colour, and SHUFFLE tints with
		// mainColor. An unknown mode resets both and returns early.
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = mainColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, then updates the indicator, saves the mode
	 * and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// ONE_TRACK switches to the repeat-one icon, and both active modes are tinted with
		// mainColor while OFF uses the indicator colour.
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = mainColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ScreenHelper.getColorAttribute(this, R.attr.colorPrimary));
					color = mainColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayback()
	{
		// While this playlist plays, the seek bar gets the track duration as its maximum and the
		// current position, with "0:00" for -1. The title is refreshed when it is missing or shows
		// no_track, and progressUpdater is scheduled if the player is playing. Otherwise every
		// control is reset to its idle state and the list is redrawn.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is taken from the service only when the view was cleared, nothing
					// was set, or it still shows the no_track placeholder, so a text set by a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String position;
					int playerPosition = audioService.getCurrentPosition();
					if (playerPosition != -1)
					{
						seekBar.setProgress(playerPosition);
						position = TimeFormatter.format(playerPosition);
					}
					else
					{
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTime(position);

					String playerDuration;
					duration = audioService.getDuration();
					if (duration != -1)
					{
						playerDuration = TimeFormatter.format(duration);
					}
					else
					{
						playerDuration = "0:00";
					}
					setTotalTime(playerDuration);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek. progressUpdater sets progress with fromUser false,
						// so its updates never seek. The playlist check is repeated because the
						// service may have switched lists since the listener was attached.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updateControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlink()
	{
		// Blinking can only be stopped once the time view is resolved, and the view is left
		// visible afterwards.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick of BlinkTimer flips the time view between visible and invisible. It is started
	 * while paused and stopped by stopBlink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	/**
	 * Applies player broadcasts to the controls, and drops all of them while the service plays
	 * another playlist. STATE_CHANGED resets or refreshes the controls by the new state and then
	 * redraws the list. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and
	 * ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED".equals(action))
			{
				String stringExtra = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.STATE");
				// The state travels as the enum constant's name and is parsed back with valueOf.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stringExtra);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayback();
						updateControls(true);
						stopBlink();
						break;
					case Paused:
						updateControls(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updateControls(false);
						stopBlink();
						// On stop the title is cleared, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int playerPosition = intent.getIntExtra("com.mivorio.dev27966.app197686.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playerPosition);
					String position = TimeFormatter.format(playerPosition);
					setCurrentTime(position);
				}
			}
			else if ("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String stringExtra = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A text arriving while the player is stopped
				// becomes "", unless the title shows no_track. For example, a stale title sent
				// after stopping does not reappear.
				if (stringExtra == null || stringExtra.length() == 0)
				{
					stringExtra = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						stringExtra = "";
					}
				}
				setTrackTitle(stringExtra);
			}
			else if ("com.mivorio.dev27966.app197686.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.mivorio.dev27966.app197686.broadcast.ERROR".equals(action))
			{
				String stringExtra = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE");
				if (stringExtra != null)
				{
					setTrackTitle(stringExtra);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist
	 * with the saved modes, sync it into the service and redraw. LOADED also saves it and
	 * refreshes playback, and EXPANDED ends the refresh progress. NOT_LOADED falls back to
	 * expanding, and an ERROR_EXPANDING status also ends the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service
				// with the old playlist. It is also true when the service holds no playlist at
				// all.
				boolean currentPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio19955_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// savePlaylist makes this playlist the manager's current one and asks it to
					// save it to the JSON file.
					savePlaylist();
					if (currentPlaylistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayback();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When there is nothing to load, the playlist is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentPlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio19955_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (currentPlaylistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefresh();
			}
			else if ("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefresh();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * If the menu item does not exist yet, refreshPending stays true and onCreateOptionsMenu shows
	 * the progress once it builds the menu.
	 */
	private void showRefresh()
	{
		refreshPending = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
	}

	private void hideRefresh()
	{
		// hideRefresh clears the pending flag even without a menu item, so a finished expand is
		// not shown later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/*************************
	 * Permissions (level 23+)
	 ******************************************************************/
	private int pendingType = -1;
	/**
	 * pendingType and pendingPosition hold a sound request while a permission answer is awaited.
	 * -1 means nothing is pending.
	 */
	private int pendingPosition = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the context menu id that applySound used. A grant calls setAsSound
		// with the pending row directly, and a denial does nothing. The pending request is cleared
		// afterwards on every path, including the one handed to super.
		switch (requestCode)
		{
			case ID_CONTEXTITEM_SET_AS_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ID_CONTEXTITEM_SET_AS_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ID_CONTEXTITEM_SET_AS_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no write-settings grant to check, so this is always true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Keeps the request as pending and, after confirmation, opens the system write-settings screen
	 * for this package with request code 50. onActivityResult picks the request up again, while
	 * declining or cancelling clears it.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingType = type;
		pendingPosition = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev27966.app197686"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingPosition = -1;
							break;
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingPosition = -1;
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 matches the request code used in requestWriteSettings. The grant is re-checked
		// instead of relying on resultCode, and applySound may still ask for storage permission
		// next.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
				{
					applySound(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves the OK and Cancel buttons, and its which argument tells them
		// apart.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/*********************
	 * Playlist management
	 *****************************************************************/
	private void savePlaylist()
	{
		// Makes the manager's current playlist this one and asks it to write
		// Audio19955_playlist.json. Completion arrives as PLAYLIST_SAVED.
		Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.action.SAVE", null, this, Audio19955_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio19955_playlist.json");
		Audio19955_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/********************
	 * Track info dialog
	 ************************************************************************************************************/
	private boolean isNewHtml(String html)
	{
		// True when html is non-null and differs from lastBadHtml; null is never new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * With metadata other than DownloadResult.empty(), compared by reference, the title gets the
	 * stream's song title after a blank line. The shoutcast block lists status, listener counts,
	 * peak, maximum and bitrate, one per line, with status online when serverStatus is non-zero.
	 * Artist, album and year are set empty, so onPrepareDialog hides them.
	 */
	private void setLiveTrackInfo(AudioItem item, DownloadResult metadata)
	{
		String shoutcast;
		if (metadata != null && metadata != DownloadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending request first, so a recreated screen will not start the lookup again. The
	 * dialog work is posted to handler, so it runs on the UI thread whatever thread calls this;
	 * the progress dialog is removed before the info dialog opens.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metadata)
	{
		resetTrackInfoRequest();
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
					setLiveTrackInfo(item, metadata);
					updateTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(ID_DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog. For the info dialog it sets the title, or a placeholder when
		// it is empty, and shows each optional section with its heading and line only when its
		// text is non-empty, hiding all three otherwise.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case ID_DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// The saved scroll is applied only when a description is shown, and it
							// is posted so it runs after the dialog is laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore the saved scroll position once the dialog's view has been laid out
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case ID_DIALOG_GETTING_TRACK_INFO:
			{
				// Starts the lookup each time the progress dialog is prepared, including after
				// recreation, when gettingTrackInfo comes back from the saved state. With no item,
				// removal of the dialog is posted instead of done inside this callback.
				final AudioItem item = gettingTrackInfo;
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					return;
				}

				// Live streams use LiveMetadataTask with no timeout posted. Other items use an
				// asset or HTTP task and post trackInfoTimeout.
				if (item.source.isLive())
				{
					// A live stream is queried only when its URL differs from lastBadHtml. Otherwise
					// the dialog opens without stream metadata.
					boolean newHtml = isNewHtml(item.url);
					if (newHtml)
					{
						gettingTrackInfo = item;
						LiveMetadataTask task = new LiveMetadataTask(new TrackDownloadListener(this, item));
						trackInfoTask = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					gettingTrackInfo = item;
					TrackInfoListener callBacks = new TrackInfoHandler(this, item);
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callBacks);
						trackInfoTask = task;
						try
						{
							// The asset path joins the playlist folder, or Playlist.ASSET_FOLDER
							// without a playlist, to the item URL. For example, folder "audio" and
							// URL "a.mp3" open "audio/a.mp3", while an empty folder leaves the URL
							// as it is.
							String fromFile = item.url;
							String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							if (folder != null && !"".equals(folder))
							{
								fromFile = folder + "/" + fromFile;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fromFile);
							task.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and the
							// progress dialog gives way to the item's own details.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null)
							{
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						HttpMetadataTask task = new HttpMetadataTask(callBacks);
						trackInfoTask = task;
						task.execute(item.url);
					}
					// A tag lookup that has not answered in time gives up with a message.
					if (trackInfoTask != null && handler != null)
					{
						// After a failed asset open trackInfoTask is null, so no timeout is posted
						// for a lookup that never started.
						handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
					}
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Each dialog is built only when it is first needed for its id. The info dialog keeps its
		// inflated view in trackInfoView, and its OK button and cancel both clear
		// showingTrackInfo. Cancelling the progress dialog removes the timeout, and if a task is
		// running it also cancels the task, forgets the item and removes the dialog.
		Dialog dialog;
		switch (id)
		{
			case ID_DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case ID_DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						cancelTrackInfoTimeout();
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/** Undoes the posted timeout of a tag lookup once its answer is in. */
	void cancelTrackInfoTimeout()
	{
		handler.removeCallbacks(trackInfoTimeout);
	}

	/** The info dialog shows a new track from its top. */
	void updateTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/** The lookup is over, so a recreated screen does not start it again. */
	void resetTrackInfoRequest()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running lookup and removes the pending timeout, so neither reaches this
		// activity after it is destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		cancelTrackInfoTimeout();
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// saveScroll runs on every pause, so the list position survives leaving the screen.
		saveScroll();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle
		MenuItem miShuffleMode = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu items that match the current shuffle and repeat modes each time the
		// menu is shown.
		if (miShuffleMode != null)
		{
			SubMenu submenu = miShuffleMode.getSubMenu();
			if (submenu != null)
			{
				MenuItem miMode = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (miMode != null)
				{
					miMode.setChecked(true);
				}
			}
		}

		// Repeat
		MenuItem miRepeatMode = menu.findItem(R.id.repeat_mode);
		if (miRepeatMode != null)
		{
			SubMenu submenu = miRepeatMode.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem miMode = submenu.findItem(repeatModeId);
				if (miMode != null)
				{
					miMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Binds the player with the START action and PLAYER_TYPE 0, and the cache service, only
		// when neither a binding nor a bound connection exists. Then it registers the three local
		// receivers, each at most once, and shows the idle controls until the service connects.
		playbackSource = PodcastPreferences.getStreamingMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev27966.app197686.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev27966.app197686.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening for broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev27966.app197686.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev27966.app197686.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev27966.app197686.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev27966.app197686.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev27966.app197686.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlayback();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio19955_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			// Cancelling the sync task keeps it from reading the services after they are unbound
			// below.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (boundToCacheService)
		{
			unbindService(cacheConnection);
			boundToCacheService = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these references makes the next start look the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		// For an expandable playlist it resets AdHelper and reloads by the manager's last status.
		// EXPANDED triggers a new expand, and SAVED loads the file when it is at most one day old
		// (86,400,000 ms = 24 × 60 × 60 × 1000).
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio19955_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000);									// 1 day
			}
		}
	}

	private void startPlaylistLoad(long maxAgeMillis)
	{
		// Asks the manager to load the JSON file if it is no older than maxAgeMillis. The answer
		// arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand.
		Intent intent = new Intent("com.mivorio.dev27966.app197686.Audio19955.PlaylistManager.action.LOAD", null, this, Audio19955_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", "Audio19955_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The local broadcast manager must be fetched before onStart registers receivers with it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio19955_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// setInflatedId(View.NO_ID) keeps the inflated root's own id from its layout, so
			// findViewById(R.id.music_controls) in onToolbarSwatchReady finds the inflated layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null)
		{
			shuffleModeButton.setOnClickListener(this);
		}
		ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null)
		{
			repeatModeButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appTitleId is fetched once per instance.
		if (appTitleId == -1)
		{
			appTitleId = AppInfo.getAppTitleId(this);
		}

		// restoringTrackInfo is true when the info dialog was showing or a lookup was pending when
		// the state was saved.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// autoPlayTrack defaults to -1 when the launching intent carries no AutoPlayTrack
			// extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstTrack = false;
		// If the manager is idle, an expandable playlist is loaded from its file, with a maximum
		// age of one day that drops to 0 when track info is being restored. Otherwise the playlist
		// is built at once from the four resource arrays and shown.
		if (!Audio19955_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio19955_track_types, R.array.Audio19955_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				long maxAge = 86400000;	// 1 day
				if (showingTrackInfo || restoringTrackInfo)
				{
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio19955/playlist_5";
				builder = builder.addTracks(this, R.array.Audio19955_track_files, R.array.Audio19955_track_titles, R.array.Audio19955_track_descriptions, R.array.Audio19955_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy the playlist arrives later by broadcast. A fresh start
			// only works out the flags, and a running expand shows its progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio19955_track_types, R.array.Audio19955_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio19955_PlaylistManager.isExpanding(this))
			{
				showRefresh();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 means no body text colour is known yet, so applyToolbarColors takes one from the
		// toolbar theme.
		applyToolbarColors(-1);
	}

	private int rotation = -1;

	/**
	 * Starting tints, replaced by applyToolbarColors once a theme or swatch colour is known.
	 */
	private int mainColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
	{
		// A background of -1 leaves the controls' background unchanged, while the text colour is
		// always passed on, with -1 meaning use the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	private void applyToolbarColors(int bodyTextColor)
	{
		// With -1 the main colour comes from the toolbar theme's primary colour, and mainColor
		// stays as it was when the theme attribute is missing. The indicator colour is the theme's
		// secondary colour derived from mainColor. Controls and labels are then tinted with
		// mainColor, and the shuffle and repeat indicators with indicatorColor.
		if (bodyTextColor == -1)
		{
			int res = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
			if (res != 0)
			{
				bodyTextColor = ScreenHelper.getPrimaryColor(ScreenHelper.getThemedContext(this, res));
				mainColor = bodyTextColor;
			}
		}
		else
		{
			mainColor = bodyTextColor;
		}

		indicatorColor = mainColor;
		int res = ScreenHelper.getResourceAttribute(this, R.attr.toolbar_theme);
		if (res != 0)
		{
			indicatorColor = ScreenHelper.getSecondaryColor(ScreenHelper.getThemedContext(this, res), mainColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(mainColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(mainColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(mainColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio19955_activity_title);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is loaded again into the same contentAdLayout that onCreate used.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
}
