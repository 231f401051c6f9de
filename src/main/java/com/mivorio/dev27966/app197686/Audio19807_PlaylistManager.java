/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports each outcome to the rest of the app through local broadcasts. onHandleIntent takes LOAD,
 * EXPAND and SAVE requests one at a time: loadPlaylist and savePlaylist use
 * Playlist.PlaylistLoader, and expansion builds a new playlist through Playlist.PlaylistBuilder.
 * The static currentPlaylist carries a loaded playlist into later EXPAND and SAVE requests, so a
 * LOAD, or setCurrentPlaylist, must supply one first. Status changes go through setStatus, which
 * keeps the volatile field and also persists the name to shared preferences, where the static
 * isLoading-style helpers read it. CANCEL is caught in onStartCommand on the main thread, which
 * sets flags that the worker checks after its long calls.
 */
package com.mivorio.dev27966.app197686;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19807_PlaylistManager extends IntentService {
	/**
	 * Latest status set by setStatus; its name becomes the STATUS extra of error and not-loaded
	 * broadcasts. It is volatile because onDestroy and onStartCommand read it on the main thread
	 * while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader from the most recent load or save. CANCEL and onDestroy mark it cancelled by setting
	 * its state directly.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Builder used by the most recent EXPAND, kept so that cancellation can reach it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set by CANCEL and not reset within this instance, so any LOAD or EXPAND still queued in the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and stays visible to other classes through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Action names start with this prefix. Extra keys use the shorter
	 * "com.mivorio.dev27966.app197686.PlaylistManager." prefix instead.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, because every result is sent through it.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unfinished loading is abandoned unless a save is under way
		if (this.status != PlaylistStatus.SAVING) {
			// Only a loader that has not finished is marked cancelled; a completed one is left as
			// it is.
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, including during a save.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	public Audio19807_PlaylistManager() {
		super("Audio19807_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loadPlaylist returns, so a load that a CANCEL
					// interrupted reports CANCELLED_LOADING even if it produced a playlist.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent
								.setAction("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						loadedBroadcastIntent
								.putExtra(
										"com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME",
										filename);
						loadedBroadcastIntent
								.putExtra(
										"com.mivorio.dev27966.app197686.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						this.broadcastManager.sendBroadcast(loadedBroadcastIntent);
					} else {
						// Reached when loading produced nothing and no cancel was seen; the STATUS
						// extra then holds the reason loadPlaylist set, such as STALE or
						// NOT_FOUND.
						Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent
								.setAction("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						notLoadedBroadcastIntent.putExtra(
								"com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS",
								this.status.name());

						notLoadedBroadcastIntent
								.putExtra(
										"com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME",
										filename);
						this.broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if ("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// All four ids default to 0. Resources.getStringArray throws NotFoundException
					// for an id it cannot resolve, so callers must pass real array resources.
					int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev27966.app197686.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev27966.app197686.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev27966.app197686.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev27966.app197686.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					String saveFilename = intent
							.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME");

					// A null filename passes this check; if SAVE_AFTER_EXPANDING is true,
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.mivorio.dev27966.app197686.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
									playlistToExpand.name);

							if (this.expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Metadata is copied from the loaded playlist, so the expanded one
								// keeps its author, link, description and image.
								this.expander.author = playlistToExpand.author;
								this.expander.link = playlistToExpand.link;
								this.expander.description = playlistToExpand.description;
								this.expander.imageUrl = playlistToExpand.imageUrl;

								expandedPlaylist = this.expander.addTracks(filenames, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// If resources were unavailable, expander may still be null and
					// expandedPlaylist is null, which leads to ERROR_EXPANDING.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then currentPlaylist is replaced and
							// receivers are notified.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent playlistExpandedBroadcastIntent = new Intent();
							playlistExpandedBroadcastIntent
									.setAction("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedBroadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedBroadcastIntent
									.putExtra(
											"com.mivorio.dev27966.app197686.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
							// The save runs after the expanded broadcast, so the status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent
						.getStringExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; a null playlist or filename reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.action.CANCEL"
					.equals(action)) {
			}
		}
	}

	/**
	 * Returns the loaded playlist only when it is neither cancelled nor failed and is fresh
	 * enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The age is measured from the moment the request started, not from when loading
				// finished.
				long startTime = System.currentTimeMillis();
				this.loader.load(this, filename);

				// A cancelled or failed load sets no new status, so status stays LOADING and null
				// is returned.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
				} else {
					// A non-positive maximum age accepts a playlist of any age
					long playlistAge = startTime - this.loader.timestamp;
					if (maxAgeMillisecs <= 0L || (0L <= playlistAge && playlistAge <= maxAgeMillisecs)) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException err) {
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader; while status is SAVING, onDestroy leaves this loader
			// alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException err) {
					err.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.PLAYLIST_SAVED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", filename);

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra is read from the field, so callers set the status before calling this;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.STATUS",
				this.status.name());

		if (filename != null) {
			intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Persisted under the key "STATUS", the key that getStatus reads.
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev27966.app197686.Audio19807.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * A maximum age of 0 turns off the freshness check, so a saved playlist of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filepath) {
		Intent intent = new Intent(
				"com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.action.LOAD", null,
				context, Audio19807_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.FILENAME", filepath);
		intent.putExtra("com.mivorio.dev27966.app197686.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev27966.app197686.Audio19807.PlaylistManager.action.CANCEL"
					.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stopping triggers onDestroy, which cancels anything still pending.
				stopSelf();
			}

		}

		// The superclass queues every intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, startFlags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet; otherwise it returns the persisted name,
	 * which may belong to an earlier service instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev27966.app197686.Audio19807.PlaylistManager", 0);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while SAVING and also while EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
