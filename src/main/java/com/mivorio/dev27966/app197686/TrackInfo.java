/*
 * Holds the artist, album, year and genre tags read from an audio file, as plain public fields.
 */
package com.mivorio.dev27966.app197686;

/** Tags read from an audio file; a tag the file lacks is null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
