/*
 * Downloads one URL per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast (downloading, progress, downloaded, cancelled, error) that carries the
 * request's extras plus the URI. onStartCommand runs on the main thread and handles cancel intents
 * at once by setting the volatile cancelled flag and the current listener's flag. onHandleIntent
 * reads the request, calls downloadFile, then picks the final broadcast. The volatile fromUri and
 * timestamp fields describe the download in progress so a cancel can be matched to it, and
 * onCreate must set broadcastManager before any send method runs.
 */
package com.mivorio.dev27966.app197686;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private volatile boolean cancelled;

    /**
     * Timestamp extra of the current request, 0 when absent; cancels carrying an older timestamp
     * are ignored.
     */
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    private volatile String fromUri;

    /**
     * Listener of the latest download, held in a field so onStartCommand and onDestroy can set its
     * cancelled flag from another thread.
     */
    DownloadProgressListener listener;

    /**
     * Forwards UrlDownloader progress callbacks as PROGRESS broadcasts, and its cancelled flag is
     * what onProgress hands back to the downloader.
     */
    final class DownloadProgressListener implements UrlDownloader.ProgressListener {
        boolean cancelled;

        private long totalBytes;

        private String fromUri;

        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Report progress every 5% of the total, but at least every 2 MiB
        @Override
        public final int getProgressStep() {
            // Example: a 100 MiB file gives 5,242,880 bytes (5 MiB) per step, but a 10 MiB file
            // gives 524,288, so the 2 MiB floor applies; a zero or negative total also yields 2
            // MiB.
            return Math.max((int) (totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts go out, and the flag is returned to
            // UrlDownloader on each callback.
            if (!cancelled)
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }
    }

	public FileDownloader() {
		super("FileDownloader");
	}

	private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app197686.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// The request's extras are copied first so receivers can tell requests apart; the URI
			// and byte counts put afterwards override any extras with the same keys.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev27966.app197686.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev27966.app197686.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app197686.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// A cancel may come without extras; the intent form then copies nothing.
			intent.putExtras(originalIntent);
		}
		intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app197686.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev27966.app197686.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		// onHandleIntent already rejects these, so this only matters when the method is called
		// some other way.
		if (fromUri == null || toPath == null) return null;

		File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URL; the exception for a missing
        // name is thrown before the try, so no ERROR broadcast is sent for it.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

		// With overwrite off, an existing file counts as done: no DOWNLOADING broadcast is sent,
		// and onHandleIntent reports it as DOWNLOADED.
		if (!overwrite && toFile.exists()) return toFile;

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
            if (wifiLock != null) {
                // The lock is not reference counted, so one release frees it; the finally block
                // releases it only if held, which covers acquire having thrown.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String dstPath = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev27966.app197686.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev27966.app197686.extra.TO_PATH", dstPath);
            broadcastManager.sendBroadcast(intent);

            // The listener gets a copy of the request intent, and the field is replaced for each
            // download so cancels reach the current listener.
            listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);

			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			// An I/O failure becomes an ERROR broadcast and the method returns null, so
			// onHandleIntent sends no DOWNLOADED.
			sendError(fromUri, e.getMessage(), originalIntent);
		} finally {
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand and is no work; each download starts uncancelled.
		if ("com.mivorio.dev27966.app197686.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FROM_URI");
		// A missing timestamp stays 0, which makes every later cancel for this URI count as valid.
		timestamp = intent.getLongExtra("com.mivorio.dev27966.app197686.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.ACCEPT_HEADER");
		Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev27966.app197686.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app197686.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation wins over the result: even if a file came back, CANCELLED is sent instead
		// of DOWNLOADED.
		if (cancelled) {
			sendCancelled(fromUri, intent);
			return;
		}
		if (f != null) {
			String dstPath = f.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev27966.app197686.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra("com.mivorio.dev27966.app197686.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.mivorio.dev27966.app197686.extra.TO_PATH", dstPath);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any intent is handled, and every send method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev27966.app197686.FileDownloader.action.CANCEL")) {
				String cancelUri = intent.getStringExtra("com.mivorio.dev27966.app197686.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.mivorio.dev27966.app197686.extra.TIMESTAMP", 0);
				// Ignore cancel requests that are older than the current download
				boolean valid = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A cancel without a URI stops whatever is running and an empty URI stops nothing;
				// otherwise the URI must match the current one and pass the timestamp check.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && valid)) {
					cancelled = true;
					if (listener != null) listener.cancelled = true;
					sendCancelled(fromUri, intent);
				}
			}
		}
		// The cancel intent is still queued for onHandleIntent, which skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// This flags any download in progress so its listener reports cancellation when the
		// service is destroyed.
		cancelled = true;
		if (listener != null) listener.cancelled = true;
		super.onDestroy();
	}

}
