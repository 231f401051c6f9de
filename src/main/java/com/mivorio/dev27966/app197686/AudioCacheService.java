/*
 * Holds the app's current AudioCacheMap of audio files and coordinates other services that work on
 * it. FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read named
 * cache files, and AudioCacheUpdater records finished downloads in a cache that is no longer
 * current. Requests arrive as start intents or as calls through the binder. Results come back as
 * local broadcasts, which four inner receivers turn into map updates and AudioCache broadcasts of
 * their own. A static filename-to-map registry holds a map before a save and is read after a load.
 * Two timestamps tell whether the map has unsaved changes, and a count of queued downloads keeps
 * the service in the foreground until the last one ends, at which point the cache is saved.
 */
package com.mivorio.dev27966.app197686;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each bind gets a ServiceBinder around this instance, so bound clients call the public final
 * methods below directly, while started clients go through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheServiceHolder {
    /**
     * Static registry shared with the saver and loader: saveCache puts a map here before starting
     * a save, and the LOADED handler reads the loaded map from here. It stays null until the first
     * putCache, and being static it outlives a destroyed service instance.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stamped by every status change, load and merge. hasUnsavedChanges compares it with
     * lastSavedTime, which is set only when SAVED arrives for the file being saved. Example: an
     * update at 1000 and a save at 1500 leave nothing unsaved, and a later update at 1600 makes
     * the map unsaved again.
     */
    private long lastUpdatedTime;
    private long lastSavedTime;

    /**
     * Name of the cache file the current map belongs to. It is empty until selectFile runs, is the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and tags each download so its result can be
     * matched to the right cache.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. saveCache skips a second save under the same name until a saver
     * broadcast for it resets this to empty.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. startLoading skips a repeat request while it matches, and the
     * loader receiver clears it on each result for that file.
     */
    private String loadingFilename;
    /**
     * Load to run once the current save ends. Each of the saver receiver's three branches starts a
     * non-empty value here and clears it, and startLoading clears it when it loads the same name
     * itself.
     */
    private String pendingFilename = "";

    // Number of downloads that requested the foreground notification
    private int	 foregroundCount;

    /**
     * URLs of downloads this instance tracks, held in an ArraySet created on first use. It is set
     * back to null whenever it empties, so null means no download is pending.
     */
    private Set<String> pendingUrls;

    /**
     * Given to each map this service creates or makes current. It turns a map's own file deletion
     * into a DELETED broadcast, or into an ERROR broadcast carrying the path when the deletion
     * failed.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String filename, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(filename, path);
            else
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created when the instance is constructed, with the default capacity and the delete callback.
     * onCreate attaches statusListener to it or replaces it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Optional extra observer. When set, it receives every status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private StatusListener listener;
    /**
     * Attached to whichever map is current. Each status change stamps lastUpdatedTime, which marks
     * the map unsaved until the next confirmed save, and is rebroadcast as STATUS_CHANGE with the
     * URL and the state name.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastUpdatedTime = System.currentTimeMillis();
            broadcastStatusChange(filename, state);
            if (listener != null)
                listener.onStatusChanged(filename, state);
        }
    };

    /**
     * A non-null receiver is registered. onCreate registers only the null ones, and onDestroy
     * unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once by getNotificationBuilder and reused, so that download and progress updates
     * rewrite the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Raises foregroundCount and starts foreground with a fixed id, so repeated calls replace one
     * notification rather than adding more. Each call must be matched by exactly one decrement in
     * a receiver, where a count reaching zero saves changes and stops the foreground state.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Set in onCreate. Every broadcast this service sends or listens for goes through it, so all
     * of them stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // NetworkUtils and AudioCacheMap get this context here, before the download and map calls
        // that follow creation make use of them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs a channel, and the builder posts to the
        // "audio_cache" channel id. It is made low importance, hidden on the lock screen, and
        // without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing or EMPTY map is replaced with a fresh one. The listener is then attached so
        // that every status change is broadcast and counted as unsaved.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes, handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app197686.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app197686.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev27966.app197686.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app197686.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app197686.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app197686.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The service starts with no save in flight. The same is done for loadingFilename
                // below.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app197686.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev27966.app197686.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app197686.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app197686.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app197686.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app197686.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast can act on state that is being
        // torn down. The SAVED result of the save started below is therefore not received by this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must come before currentCache is set to null, since saveCache ignores a null map.
        saveIfChanged();
		// The map may still sit in the static registry, so its callbacks are detached to stop it
		// calling into the destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing here, and START_NOT_STICKY means
        // the system does not restart the service for this command after killing it.
        String action = intent.getAction();

		if (action.equals("com.mivorio.dev27966.app197686.AudioCache.action.START")) {
		
		} else if (action.equals("com.mivorio.dev27966.app197686.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty, the
            // empty name is passed on and ignored downstream. Example: with no extra and
            // currentFilename "a", the map is saved as "a".
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED true, the save is skipped unless a status change came after the
            // last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev27966.app197686.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCacheFor(filename);
		} else if (action.equals("com.mivorio.dev27966.app197686.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // startLoading ignores an empty name and repeats of the load already in flight.
            startLoading(filename);
		} else if (action.equals("com.mivorio.dev27966.app197686.AudioCache.action.SET_ITEM")) {
		
		} else if (action.equals("com.mivorio.dev27966.app197686.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app197686.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY_INTENT");
			// The extras are passed to download unchanged, and its boolean result is not used
			// here.
			download(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev27966.app197686.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FROM_URI");
			deleteCachedFile(url);
		}
		
        return START_NOT_STICKY;
    }

	static int getDefaultCacheSize() {
		// Capacity handed to every AudioCacheMap this service constructs.
		return 1024;
	}

	/**
	 * Stores cache under filename, or removes the entry when cache is null. A null or empty name
	 * is ignored, and the ConcurrentHashMap is created on the first call.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0)
            if (caches != null)
                return caches.get(filename);
        return null;
    }

    /**
     * Sets the persistent flag "notfound_" plus filename in the private preferences file
     * "AudioCacheService". apply writes it in the background. mergeAndDelete reads the flag to
     * skip files already merged or found missing, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name that was never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + filename, false);
            else
                return false;
        } else
            return false;
    }

    /**
     * Registers the map under the name, records savingFilename and starts AudioCacheSaver as a
     * foreground service. A second request for the name already saving is dropped. A request for
     * another name replaces savingFilename, so the earlier save's outcome is then ignored by the
     * saver receiver. Example: while saving "a", a save of "b" sets savingFilename to "b", and
     * SAVED for "a" no longer matches.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCache(filename, cache);
                intent.putExtra("com.mivorio.dev27966.app197686.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the cache registered under filename the current one. If none is registered yet, an
     * empty map (or, with retain, the current one) is registered as a placeholder and a load is
     * started. When LOADED arrives for this file, this method runs again with retain true.
     * Whatever map is then registered under the name takes over, and the placeholder's entries
     * are merged into it if the two maps differ.
     */
    private void switchCache(String filename, boolean retain) {
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		if (cache == null) {
			// With retain, the entries gathered so far serve as the placeholder.
			if (!retain || currentCache == null)
				currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			// The placeholder gets the listener before it is registered, so status changes made
			// while the load runs are still broadcast and stamped.
			currentCache.statusListener = statusListener;
			// Registering the placeholder first means the LOADED handler's second call finds a map
			// under this name even if the loader registers nothing.
			AudioCacheService.putCache(filename, currentCache);
			startLoading(filename);
		} else {
			// The registered map takes over this service's callbacks, so its later changes and
			// deletions report here.
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusListener;
            if (retain) {
                // Entries are merged only when retain is true and the registered map is not
                // already the current one.
                if (currentCache != null && cache != currentCache)
                    cache.mergeFrom(currentCache);
            }
			currentCache = cache;
		}
        // Set in both branches. The LOADED handler acts only on the file named here.
        currentFilename = filename;
	}


	/**
	 * Runs when the last pending download ends and in onDestroy. It saves the current map under
	 * currentFilename only when changes came after the last confirmed save.
	 */
	private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, currentCache);
        }
    }

    private void saveCurrentCache() {
        // Registers the current map under its own name before selectFile switches away, and then
        // starts its save.
        AudioCacheService.putCache(currentFilename, currentCache);
        saveCacheFor(currentFilename);
    }

    /**
     * Starts AudioCacheLoader with an ordinary startService call, unlike the saver, which is
     * started as a foreground service. loadingFilename blocks a repeat until a loader broadcast
     * for this name clears it. A matching pendingFilename is cleared so that the saver receiver
     * does not start the same load a second time.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev27966.app197686.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /**
     * An empty name or the current name does nothing. Switching from a named file saves the old
     * map first and then starts from a fresh placeholder. Switching while no file has been chosen
     * passes retain as true, so entries gathered beforehand are merged into the loaded file. When
     * there is no current map at all, the switch happens without retain.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        saveCurrentCache();
                        switchCache(filename, false);
                    } else
                        switchCache(filename, true);
                }
            } else {
                switchCache(filename, false);
            }
        }
    }

    public final CacheItem getItem(String url) {
        // Without a current map this returns CacheItem.empty() rather than null.
        if (currentCache != null)
            return currentCache.getItem(url);
        else
            return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        // This and the lookups that follow all delegate to the current map. With no map they
        // return an empty string or false instead.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final boolean isCached(String url) {
        return currentCache != null ? currentCache.isCached(url) : false;
    }

    public final boolean isDownloaded(String url) {
        return currentCache != null ? currentCache.isDownloaded(url) : false;
    }

    public final String getFilePath(String url) {
        return currentCache != null ? currentCache.getFilePath(url) : "";
    }

    public final String getFileName(String url) {
        return currentCache != null ? currentCache.getFileName(url) : "";
    }

    public final void setItemProgressStatus(String url, int progress, CacheItem.CacheState status) {
        // This and the setters that follow do nothing without a current map. Otherwise they change
        // the current map's entry for the URL.
        if (currentCache != null)
            currentCache.setProgressStatus(url, progress, status);
    }

    public final void setItemProgress(String url, int progress) {
        if (currentCache != null)
            currentCache.setProgress(url, progress);
    }

    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setStatus(url, status);
    }

    public final void setItemFinished(String url, boolean finished) {
        if (currentCache != null)
            currentCache.setFinished(url, finished);
    }

    public final void mergeAndDelete(String filename) {
        // Asks the loader for another cache file with MERGE_AND_DELETE set. The LOADED handler
        // then merges the current entries into that map, makes it current under the current name,
        // and deletes and flags the file. The current name and names already flagged as not found
        // are skipped.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev27966.app197686.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev27966.app197686.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending is reported as accepted, without starting a second download.
        if (isPendingDownload(url))
            return true;
        if (currentCache != null && url != null && url.length() > 0) {
            // A download is queued when overwrite is set, when the map does not hold the URL, or
            // when it holds it but the file is missing from disk. Otherwise the existing file is
            // reported with ALREADY_IN_CACHE. When the network is unavailable the method falls
            // through and returns false.
            if (overwrite || !currentCache.isCached(url) || !new File(currentCache.getFilePath(url)).exists()) {
                if (NetworkUtils.isNetworkAvailable()) {
                    currentCache.setStatus(url, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory if it is missing, before the downloader writes
                    // into it.
                    new File(currentCache.getDirectory()).mkdirs();
                    // The temporary path is recorded on the entry before the downloader starts,
                    // while TO_PATH below carries the final file path.
                    String tempPath = currentCache.createTempPath(url);
                    currentCache.setTempPath(url, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.TO_PATH", currentCache.getFilePath(url));
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current now. The receivers compare
                    // this tag with currentFilename when the result arrives, and send the result
                    // to AudioCacheUpdater if the file has changed in between.
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader is passed false here whatever overwrite was. The overwrite
                    // argument only decides above whether a download is queued.
                    intent.putExtra("com.mivorio.dev27966.app197686.extra.OVERWRITE", false);
                    ArrayList<String> array = new ArrayList<>();
                    array.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev27966.app197686.extra.UNACCEPTABLE_MIME_TYPES", array);
                    // The notification is shown and foregroundCount raised only for a download that
                    // is queued, as only its end lowers the count again.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    // Added after the service starts. From here until a result branch removes it,
                    // download returns early for this URL.
                    addPendingUrl(url);
                    return true;
                }
            } else {
                currentCache.setStatus(url, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(url, currentCache.getFilePath(url));
				return true;
            }
        }
        return false;
    }

    public final boolean startDownload(String url) {
        // Plain download without overwrite or autoplay.
        return download(url, false, false, null);
    }

    public final void cancelDownload(String url) {
        // A cancel is sent only while the current map shows the URL as QUEUED or DOWNLOADING. The
        // CANCELLED broadcast that follows is what lowers the foreground count.
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev27966.app197686.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev27966.app197686.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev27966.app197686.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String url) {
        // Returns false without a map, for an empty URL, when NetworkUtils reports no network, or
        // when the map does not hold the URL. Once those pass it returns true, even if the path is
        // empty or the deletion later fails.
        if (currentCache != null && url != null && url.length() > 0 && NetworkUtils.isNetworkAvailable() && currentCache.isCached(url)) {
            final String path = currentCache.getFilePath(url);
            // The delete's result goes to the cache that held the file, even if it is no longer
            // current.
            final AudioCacheMap cache = currentCache;
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback resets the entry and broadcasts DELETED only when the deletion
                    // succeeded. On failure it broadcasts an error with the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setFinished(url, false);
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            } else
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setFinished(url, false);
                    currentCache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    final boolean isPendingDownload(String url) {
        // False for a null URL and when nothing is pending.
        return pendingUrls != null && url != null ? pendingUrls.contains(url) : false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel made in onCreate. Ongoing and alert-once settings
            // keep repeated progress updates from alerting the user again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingUrl(String url) {
        // The set keeps one copy of each URL, so the DOWNLOADING broadcast can re-add a URL that
        // download already added.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    private void saveCacheFor(String filename) {
        // Always saves the current map, whatever the name. A SAVE_CACHE naming another file
        // therefore writes the current entries under that name.
        saveCache(filename, currentCache);
    }


	private boolean hasUnsavedChanges() {
		// The comparison is strict, so an update stamped in the same millisecond as the save
		// counts as saved.
		return lastUpdatedTime > lastSavedTime;
	}

	/**
	 * The FILE extra carries the URL or cache name that the error concerns.
	 */
	final void broadcastErrorMessage(String url, String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev27966.app197686.extra.FILE", url);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra, sent when no specific text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app197686.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String url, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name string, which receivers can map back with valueOf.
        intent.putExtra("com.mivorio.dev27966.app197686.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev27966.app197686.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev27966.app197686.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app197686.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app197686.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

	final void broadcastDownloaded(String url, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev27966.app197686.extra.TO_PATH", filepath);
		localBroadcastManager.sendBroadcast(intent);
	}

    private void broadcastAlreadyInCache(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev27966.app197686.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Results are applied to the current map when the download was tagged with the current file,
     * or when the current map already reports the URL as downloaded. A download tagged with
     * another file is also sent to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as a different file.
            boolean isCurrentFilename = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev27966.app197686.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FROM_URI");
                // The URL is marked DOWNLOADING, added to pendingUrls if download had not already
                // added it, and rebroadcast as an AudioCache DOWNLOADING event.
                if (url != null && url.length() > 0 && (isCurrentFilename || currentCache.isDownloaded(url))) {
                    String filepath = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.TO_PATH");
                    currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.mivorio.dev27966.app197686.extra.TO_PATH", filepath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev27966.app197686.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || currentCache.isDownloaded(url)) {
                        String filepath = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.TO_PATH");
                        // The entry keeps the file's name, which the screens' sync checks on disk.
                        currentCache.setPath(url, filepath);
                        currentCache.setFinished(url, true);
                        currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY_INTENT");
							// The autoplay intent is sent only when AUTOPLAY was set. A cancelled
							// PendingIntent is ignored, so the download still completes.
							if (autoplayIntent != null)
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
						}
                        // Computed before the URL leaves pendingUrls, because removing it first
                        // would make isPendingDownload return false and the count would never
                        // drop.
                        boolean decrementForeground = isCurrentFilename || isPendingDownload(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(url, filepath);
                        // Each queued download lowers the count once. Example: with two downloads
                        // the count goes 2 to 1 to 0, and only at 0 are changes saved and the
                        // notification removed. Clamping at 0 keeps extra end events from driving
                        // the count negative.
                        if (decrementForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the block above when the current map also reported the
                    // URL. In that case the URL is no longer pending, so the updater's SAVED
                    // result does not lower the count again.
                    if (!isCurrentFilename) {
                        // The download belongs to another cache file; let the updater record it there
                        String filepath = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && filepath != null && !filepath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.mivorio.dev27966.app197686.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.mivorio.dev27966.app197686.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.mivorio.dev27966.app197686.extra.KEY", url);
                            serviceIntent.putExtra("com.mivorio.dev27966.app197686.extra.PATH", filepath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev27966.app197686.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || currentCache.isDownloaded(url)) {
                        long transferred = intent.getLongExtra("com.mivorio.dev27966.app197686.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev27966.app197686.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.TO_PATH");
                        String displayName = "";
                        // The display name is the text after the last '/', or after the last '\\'
                        // if there is no '/'. Example: "/files/a/song.mp3" gives "song.mp3", and a
                        // path with neither separator is used as it is.
                        if (filepath != null) {
                            int n = filepath.lastIndexOf('/');
                            if (n < 0)
                                n = filepath.lastIndexOf('\\');
                            if (n >= 0)
                                displayName = filepath.substring(n + 1);
                            else
                                displayName = filepath;
                        }
                        // The long byte counts are narrowed to int for setProgress. Notifying with
                        // the foreground id updates the notification that startForeground posted.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) transferred, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev27966.app197686.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || currentCache.isDownloaded(url)) {
                        // The entry becomes CANCELLED. As with DOWNLOADED, the count drops only
                        // for a current-file tag or a URL that is still pending.
                        currentCache.setStatus(url, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFilename || isPendingDownload(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev27966.app197686.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || currentCache.isDownloaded(url)) {
                        // The entry becomes ERROR. The downloader's message is forwarded when
                        // present, otherwise the generic error is sent, and then the count is
                        // lowered as for a cancel.
                        currentCache.setStatus(url, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(url, error);
                        } else
                            broadcastError();
                        if (isCurrentFilename || isPendingDownload(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles only outcomes for the name in savingFilename. Each outcome clears it and starts any
     * pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app197686.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Taken when the broadcast arrives, so status changes stamped before this
                    // moment count as saved. Example: a change at 1000 and SAVED at 1200 leave
                    // hasUnsavedChanges false.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev27966.app197686.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev27966.app197686.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app197686.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app197686.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each LOADED, FILE_NOT_FOUND and ERROR is handled according to whether MERGE_AND_DELETE was
     * set, which separates mergeAndDelete requests from ordinary loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app197686.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FILENAME");
                boolean merge = false;
                if (intent.getBooleanExtra("com.mivorio.dev27966.app197686.extra.MERGE_AND_DELETE", false)) {
                    // A merge applies only to a file other than the current one whose loaded map
                    // is found in the registry. If the map is missing, nothing is merged and no
                    // LOADED is sent.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap cache = AudioCacheService.getCache(filename);
                        if (cache != null) {
                            cache.deleteCallback = deleteCallback;
                            cache.statusListener = statusListener;
                            // Current entries are merged into the loaded map, which then becomes
                            // current and is registered under the current name, so the current
                            // file name is kept.
                            if (cache != currentCache && currentCache != null)
                                cache.mergeFrom(currentCache);
                            currentCache = cache;
                            AudioCacheService.putCache(currentFilename, currentCache);
                            // The merged cache file lives in the app's private files directory and
                            // is deleted there. The delete result is not checked.
                            File cacheFile = getFileStreamPath(filename);
                            final String cacheFilename = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean deleted) {

                                    }
                                });
                                task.execute(cacheFilename);
                            }
                            // The file is flagged so mergeAndDelete never requests it again, and
                            // its registry entry is dropped because its contents now live under
                            // the current name.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null)
                                caches.remove(filename);
                            merge = true;
                        }
                    }
                    if (merge) {
                        // Stamped so that the merged map counts as unsaved and is saved when the
                        // next save condition is met.
                        lastUpdatedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // An ordinary load is adopted only if its file is still current. switchCache
                    // with retain picks up the registered map and merges the placeholder's entries
                    // into it. A LOADED for a file that is no longer current is ignored, and
                    // loadingFilename keeps its value.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastUpdatedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app197686.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev27966.app197686.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FILENAME");
                // A merge source that is missing is flagged so it is not requested again. For an
                // ordinary load, a missing file is reported as an error.
                if (intent.getBooleanExtra("com.mivorio.dev27966.app197686.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app197686.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FILENAME");
                // Errors from merge requests are dropped, and only errors from the ordinary load
                // in flight are reported.
                if (!intent.getBooleanExtra("com.mivorio.dev27966.app197686.extra.MERGE_AND_DELETE", false))
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
            }
        }
    }

    /**
     * Handles outcomes of SET_DOWNLOADED requests for downloads tagged with a cache other than the
     * current one. It never touches the current map, and only handles autoplay, pendingUrls and
     * the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app197686.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.KEY");
                if (url != null && url.length() > 0) {
                    String filepath = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app197686.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }
                    // The count drops only if the URL is still pending. When the DOWNLOADED
                    // handler already removed it, the download is not counted twice.
                    boolean decrementForeground = isPendingDownload(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(url, filepath);
                    if (decrementForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app197686.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A failed or cancelled update still ends the download, so a pending URL is
                    // removed and lowers the count in the same way as SAVED.
                    if (isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app197686.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
