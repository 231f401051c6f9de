/*
 * Turns an AudioItem into a system sound on a worker thread. It copies the item's bytes from the
 * app's assets or from its URL into the public Ringtones, Notifications or Alarms folder. It then
 * inserts a media-store row flagged for the chosen type and sets that row as the default. Every
 * request ends with one local broadcast whose action is RINGTONE_SET on success or ERROR
 * otherwise.
 */
package com.mivorio.dev27966.app197686;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, or a remote file) to shared storage, registers it with the media
 * store and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extra keys and broadcast actions share this prefix, so they cannot clash with other
     * senders' names.
     */
    private static final String PREFIX = "com.mivorio.dev27966.app197686.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the type defaults to the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and changes only once the media store returns a row, so every
        // other path broadcasts ERROR.
        String result = ERROR;
        try {
            // A null item or a live source skips the copy and leaves the result as ERROR.
            if (item != null && !item.source.isLive()) {
                File file = copyToSharedStorage(item, folder, type);
                ContentValues values = new ContentValues();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // From Q on, the media store takes the path from the file it is given.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                }
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
                // For the three standard types exactly one flag is true; any other type value sets
                // all three false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // The content URI is chosen from the file's path, so the row lands in the media
                // table that matches that storage.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = RINGTONE_SET;
                }
            }
        } catch (IOException | RuntimeException e) {
            // An IOException or RuntimeException is only printed; the ERROR broadcast still
            // follows below.
            e.printStackTrace();
        }
        // The action is the result string itself, with the default category added so receivers
        // whose filters require it still match.
        Intent notice = new Intent(result);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }

    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm get their own folders; any other type, the ringtone included,
        // goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing directory passes; otherwise mkdirs must succeed, or an IOException ends the
        // request as ERROR.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The file is named after the last path segment of the URL, so "tones/bell.mp3" becomes
        // "bell.mp3". A URL without '/' gives index -1+1 = 0 and uses the whole string, and a file
        // with the same name is overwritten.
        File file = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
        // An asset is looked up under the folder when one is given, so folder "sounds" and url
        // "bell.mp3" open "sounds/bell.mp3". A null or empty folder opens the url as the asset
        // path.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                : new URL(item.url).openStream();
        try {
            // If creating the output stream throws, the outer finally still closes the input.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copying stops when read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        // If the name's extension gives no known type, audio/mpeg is assumed.
        return type != null ? type : "audio/mpeg";
    }
}
