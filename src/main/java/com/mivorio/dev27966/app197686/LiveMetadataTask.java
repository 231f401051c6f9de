/*
 * Fetches a stream server's status page on a worker, strips the HTML tags and splits the text into
 * seven comma fields to fill a DownloadResult. Any failure becomes null, which deliver turns into
 * onError followed by onResult with the shared empty result.
 */
package com.mivorio.dev27966.app197686;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast v1 status page, /7.html, whose body
 * is one line: current listeners, status, peak, max, unique listeners, bitrate, song title (the
 * title may hold commas). When the page can't be read the listener gets onError(url, -1) and then
 * the empty result.
 */
public class LiveMetadataTask extends MetadataTask<String, DownloadResult> {

    public interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String error, int code);
    }

    private final DownloadListener listener;
    /**
     * Set on the worker in doInBackground and read in deliver, so the error report names the URL
     * that was given to execute.
     */
    private String url;

    public LiveMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers answer browsers with the status page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // Reading stops early once the task is cancelled, which leaves a partial page.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The limit of 7 keeps commas inside the title: "<body>3,1,10,100,5,128,Song,
            // Live</body>" splits into 3, 1, 10, 100, 5, 128 and "Song, Live".
            String[] values = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.serverStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
            result.songTitle = values.length > 6 ? values[6].trim() : "";
            return result;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void deliver(DownloadResult result) {
        if (result == null) {
            listener.onError(url, -1);
            result = DownloadResult.empty();
        }
        listener.onResult(result);
    }
}
