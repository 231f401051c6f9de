/*
 * Writes a registered cache map to app storage on the IntentService worker thread, one queued
 * intent at a time. On Android O and later it runs as a foreground service with a low-importance
 * notification for as long as it lives. Destroying the service raises the cancel signal, which
 * save checks, and the outcome goes back by local broadcast with the request's extras copied.
 */
package com.mivorio.dev27966.app197686;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under the intent's FILENAME, and
 * replies SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev27966.app197686.";
    private final CancelSignal cancelSignal = new CancelSignal();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created on every start because it has to exist before startForeground
            // posts a notification under its id.
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp).build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelSignal.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is also the reply when no map is registered under the filename; in that case no
        // save is attempted.
        String reply = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename, cancelSignal);
                // The signal is checked after save, because a cancelled save returns normally
                // without throwing.
                reply = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent notice = new Intent(PREFIX + "AudioCacheSaver.broadcast." + reply);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }
}
