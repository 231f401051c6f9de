/*
 * An IntentService that handles SET_DOWNLOADED requests, which carry non-empty filename, key and
 * path extras. For each one it loads a cache map from the named file, marks the key as downloaded
 * at the given path, saves the map back and reports SAVED, CANCELLED or ERROR through local
 * broadcasts. On Android O and later, each non-null intent puts the service in the foreground, and
 * onHandleIntent leaves the foreground after each request. CANCEL is acted on in onStartCommand on
 * the main thread, which cancels the current step through the shared cacheTask and stops the
 * service; in the worker it does nothing.
 */
package com.mivorio.dev27966.app197686;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * The same id names the channel created in onCreate and the notification built in
     * onStartCommand, so the notification lands in that low-importance, silent channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * True from startForeground in onStartCommand until one of the stopForeground calls in
     * onHandleIntent, the CANCEL branch or onDestroy, which check it so the service leaves the
     * foreground once.
     */
    private boolean foreground;
    /**
     * Set on the worker thread around load and save. onStartCommand and onDestroy call cancel on
     * it from the main thread, so a CANCEL can stop work in progress. It is reset to null between
     * steps, so the worker keeps its own reference to the step's task.
     */
    private volatile DownloadTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The request's extras are carried over, so the CANCELLED broadcast holds the same filename,
     * key and path that were asked for.
     */
    private void sendCancelledBroadcast(Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when an extra is missing or empty, or when a load or save throws an IOException other
     * than a missing file.
     */
    private void sendErrorBroadcast(Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app197686.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // The intent form copies nothing from a request without extras.
            intent.putExtras(sourceIntent);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup notification channel
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from O, which matches the O check around the
        // notification in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still running on the worker thread when the service is torn down,
        // for example after the stopSelf in the CANCEL branch.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each finished outcome leaves with break handleIntent, which skips the ERROR broadcast at
        // the end of the branch but still reaches the stopForeground below.
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app197686.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be present and non-empty; otherwise control falls
                // through to the ERROR broadcast.
                if (filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // We have all the stuff we need
                            final AudioCacheMap audioCache = new AudioCacheMap();
                            // Load the existing cache map from the file; a missing file is ignored.
                            DownloadTask task = cacheTask = new CancelSignal();
                            try {
                                audioCache.load(this, filename, task);
                                // A CANCEL that arrives during load is seen here once load
                                // returns, and then the map is neither changed nor saved.
                                if (task.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    cacheTask = null;
                                    break handleIntent;
                                }
                                cacheTask = null;
                            } catch (FileNotFoundException fe) {
                                // Ignore. Probably just didn't exist
                            } catch (IOException ex) {
                                // FileNotFoundException is a subclass of IOException and is caught
                                // first, so a missing cache file leaves an empty map to fill
                                // instead of ending in ERROR.
                                ex.printStackTrace();
                                sendErrorBroadcast(intent);
                                cacheTask = null;
                                break handleIntent;
                            }
                            // These updates apply to whatever load read, or to an empty map when
                            // no file existed.
                            audioCache.setPath(key, path);
                            audioCache.setFinished(key, true);
                            audioCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            // The save gets a fresh signal of its own, so cancelling it does not
                            // depend on the load's signal.
                            task = cacheTask = new CancelSignal();
                            try {
                                audioCache.save(this, filename,  task);
                                // A CANCEL that arrives during save ends with CANCELLED instead of
                                // SAVED.
                                if (task.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    break handleIntent;
                                }
                                cacheTask = null;
                                // Send the broadcast
                                final Intent savedIntent = new Intent();
                                savedIntent.setAction("com.mivorio.dev27966.app197686.AudioCacheUpdater.broadcast.SAVED");
                                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                if (intent != null) {
                                    savedIntent.putExtras(intent.getExtras());
                                }
                                broadcastManager.sendBroadcast(savedIntent);
                                break handleIntent;
                            } catch (IOException ex) {
                                // A failed save leaves the nested ifs and reaches the ERROR
                                // broadcast below.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                sendErrorBroadcast(intent);
            } else if ("com.mivorio.dev27966.app197686.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Nothing
            }
        }

        // Runs after every request, whatever its outcome, including CANCEL and unknown actions.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later, every non-null request, CANCEL included, first shows the saving
                // notification and moves the service to the foreground.
                final Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId).setContentTitle(this.getString(R.string.audio_notification_saving)).setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null) {
                // IntentService hands queued intents to the worker one at a time, so CANCEL is
                // handled here on the main thread, where it can reach work already in progress.
                if (action.equals("com.mivorio.dev27966.app197686.AudioCacheUpdater.action.CANCEL")) {
                    // Cancel any current work
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    // Stopping the service leads to onDestroy, which cancels and clears cacheTask
                    // again.
                    stopSelf();
                }
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL still reaches the
        // worker, where it is a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
