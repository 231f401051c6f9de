/*
 * Downloads a URL into a local file with a single HTTP GET on the calling thread. It rejects any
 * response other than 200 and any content type on a caller-given deny list. While copying, it
 * reports progress to the listener in steps, and the listener can end the download early. The
 * connection is always disconnected, and the streams are closed once opened.
 */
package com.mivorio.dev27966.app197686;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file with an HTTP GET. */
public final class UrlDownloader {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getProgressStep();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Refuses (with an IOException) a response whose content type is listed as unacceptable.
     * When the listener asks to stop, returns with the file left partial.
     */
    public static void download(String url, File to, String accept, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The request waits up to 10 s to connect and up to 30 s between reads; a timeout
            // surfaces as an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request. Only 200 passes, so 206 or 304 is thrown like a 404.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg". A
            // missing header becomes "", which a deny list containing "" would refuse.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + url);
            }
            // getContentLength returns -1 when the server sends no length, and the listener
            // receives that -1.
            listener.setTotalBytes(connection.getContentLength());
            // A step of 0 or less becomes 1, so nextReport always moves forward.
            long step = Math.max(listener.getProgressStep(), 1);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long nextReport = step;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // At most one report is made per buffer, and the threshold moves up by one
                    // step each time. With step 10000 and full 8192-byte reads, reports come at
                    // 16384 and 24576 bytes, and the next threshold becomes 30000.
                    if (total >= nextReport) {
                        nextReport += step;
                        if (listener.onProgress(total)) {
                            // Returning here still runs both finally blocks, so the partial file
                            // is closed and the connection disconnected.
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
