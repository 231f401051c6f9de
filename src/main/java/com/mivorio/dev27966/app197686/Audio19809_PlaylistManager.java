/*
 * Runs playlist jobs for the app on a background worker: loading a saved playlist file, building a
 * larger playlist from string-array resources, and saving a playlist. Callers start the service
 * with a LOAD, EXPAND, SAVE or CANCEL action intent, and it reports results through local
 * broadcasts. Each step writes a status both to a volatile field and to shared preferences, so
 * other components can poll it through readStatus and its helpers. A static current playlist links
 * the jobs: a successful load or expansion stores it, and a later EXPAND or SAVE reads it. CANCEL
 * is handled on the main thread and raises flags that the worker checks after each job.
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

public class Audio19809_PlaylistManager extends IntentService {
	/**
	 * Used as the prefix for actions and broadcasts and also as the name of the preferences file
	 * that holds the status.
	 */
	private static final String BASE_VALUE = "com.mivorio.dev27966.app197686.Audio19809.PlaylistManager";
	private static final String EXTRA_BASE = "com.mivorio.dev27966.app197686.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Fields marked volatile are written on the worker thread but read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and can be reached through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_LOAD = BASE_VALUE + ".action.LOAD";
	private static final String ACTION_EXPAND = BASE_VALUE + ".action.EXPAND";
	private static final String ACTION_CANCEL = BASE_VALUE + ".action.CANCEL";
	private static final String ACTION_SAVE = BASE_VALUE + ".action.SAVE";

	private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	
	// Various resource constants...
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

	// Broadcast intents...
	private static final String BROADCAST_PLAYLIST_LOADED = BASE_VALUE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_VALUE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_VALUE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BASE_VALUE + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = BASE_VALUE + ".broadcast.PLAYLIST_SAVED";

	// Extras for broadcast intents...
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

	// Keys for preferences (when reporting status back to GUI)
	private static final String PREF_STATUS = "STATUS";
	
	public Audio19809_PlaylistManager() {
		// IntentService uses this name for its single worker thread, which handles queued intents
		// one at a time.
		super("Audio19809_PlaylistManager");
	}

	// Builds an intent that loads the given playlist file regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio19809_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist (maxAgeMillis > 0), so any existing file is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// CANCEL is acted on here rather than in onHandleIntent because the worker thread
				// is busy with the job being cancelled. A queued CANCEL would only run after that
				// job had finished. The flag stays set for the rest of this service instance.
				cancelled = true;
				if (loader != null) {
					// Set the status to canceled so the processing for a playlist load
					// will stop (if it's currently running)...
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					// This will cancel playlist expansion (if the task is running)...
					expander.cancel();
				}
				// Try to stop running this task
				stopSelf();
			}
		}
		// The intent is still queued, including CANCEL, but onHandleIntent has no branch for
		// CANCEL and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// During a save, savePlaylist has put the loader that writes the file into this field, so
		// it is left alone. Any other running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// Set the status to canceled so the processing for a playlist load
					// will stop (if it's currently running)...
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if ((expander != null) && ((expander.isRunning() || (expander.isPending())))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default age limit is 86400000 ms (24 hours).
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded just
					// before a CANCEL is still reported as cancelled.
					if ((cancelled) || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once so the whole expansion works on the same
				// playlist even if another thread replaces it.
				final Playlist pl = currentPlaylist;
				String playlistId = null;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = pl.id;
				// Each missing id defaults to 0 and is passed straight to getStringArray, so
				// callers must supply all four.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here. A null filename passes this check,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(newFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelled) {
					// Cancelled before the expansion started...
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the old id, name and metadata, and its tracks
						// come from the four parallel resource arrays.
						expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							expander.author	= pl.author;
							expander.link	= pl.link;
							expander.description	= pl.description;
							expander.imageUrl	= pl.imageUrl;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();				
						}
					}
				}
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before the broadcast goes out and before any save.
					AudioService.onPlaylistExpanded(newPlaylist);

					broadcastPlaylistExpanded(newPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, newFilename);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Broadcasts read the status field for their STATUS extra, so this must run before each
	 * broadcastError or broadcastPlaylistNotLoaded call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null without setting a status, since the code that detected the cancel
				// or the failure has already set one.
				if (loader.isCancelled() || loader.hasFailed()) {
					// If user canceled, we don't need to set the status 
					// because that is already done whereever the cancel was detected.
					// And if the loading itself resulted in an error, then the
					// error status would have already been set.
					return playlist;
				}
				long lastMod = loader.timestamp;
				// The age is measured against the clock reading taken before the load started.
				long diff = now - lastMod;
				// A negative diff (file dated in the future) is treated as stale too. Example:
				// with maxAgeMillis 86400000, a file 90000000 ms old is STALE.
				if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis))) {
					// A stale file leaves playlist null, so the caller sends PLAYLIST_NOT_LOADED
					// with status STALE.
					setStatus(PlaylistStatus.STALE);
				} else {
					// The playlist object is only built once the file has passed the age check.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ffnfe) {
				// No playlist file has been saved yet...
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which is why onDestroy leaves it alone while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the error status and broadcast below for the failure paths
				// only.
				return;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		// The enum's name is stored so that readStatus can turn it back with valueOf.
		SharedPreferences prefs = getSharedPreferences(BASE_VALUE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call from another component right
				// after this sees the new value.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper aContext) {
		// Returns UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = aContext.getSharedPreferences(BASE_VALUE, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper aContext) {
		PlaylistStatus curStatus = readStatus(aContext);
		// Also counts EXPANDING as loading.
		return ((curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper aContext) {
		PlaylistStatus curStatus = readStatus(aContext);
		return ((curStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper aContext) {
		PlaylistStatus curStatus = readStatus(aContext);
		// Returns true for EXPANDING as well as SAVING.
		return ((curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING));
	}
	
	public static String getPrefix() {
		// The trailing dot lets callers build full names, for example getPrefix() +
		// "broadcast.PLAYLIST_LOADED" equals BROADCAST_PLAYLIST_LOADED.
		return BASE_VALUE + '.';
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this extra, such as CANCELLED_LOADING,
		// ERROR_EXPANDING or ERROR_SAVING. Filename and id are only added when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist gets the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);			
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);			
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending for the same reason as in broadcastPlaylistLoaded, and it makes a
			// later SAVE write the expanded playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);			
		}
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Lets other components supply the playlist that EXPAND and SAVE will use.
		Audio19809_PlaylistManager.currentPlaylist = currentPlaylist;
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
