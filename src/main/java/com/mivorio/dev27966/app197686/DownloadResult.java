/*
 * A plain holder for the numbers parsed from a stream's status page; the shared empty instance has
 * every count at zero.
 */
package com.mivorio.dev27966.app197686;

/** The status of a live stream as its server's status page tells it. */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    /** Non-zero when the stream is online. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Initialised so that a result whose page had no title, and the shared empty result, still
     * have a non-null title.
     */
    String songTitle = "";

    /** Always the same instance. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
