/*
 * Loads one cache file for each queued intent on the IntentService worker thread, registers the
 * filled map with AudioCacheService and reports the outcome by local broadcast. Each request gets
 * a fresh map sized by AudioCacheService.getDefaultCacheSize, with no delete callback. The shared
 * cancel signal is raised when the service is destroyed, and a cancelled load is never registered.
 */
package com.mivorio.dev27966.app197686;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map, registers it with AudioCacheService,
 * and replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev27966.app197686.";
    private final CancelSignal cancelSignal = new CancelSignal();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String reply;
        try {
            map.load(this, filename, cancelSignal);
            if (cancelSignal.isCancelled()) {
                reply = "CANCELLED";
            } else {
                // Registered before LOADED is told, since the service reads it back by name.
                AudioCacheService.putCache(filename, map);
                reply = "LOADED";
            }
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            reply = "ERROR";
        }
        Intent notice = new Intent(PREFIX + "AudioCacheLoader.broadcast." + reply);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the reply to the file it asked for.
        notice.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }
}
