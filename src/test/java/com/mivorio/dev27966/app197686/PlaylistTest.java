/*
 * Checks Playlist and AudioItem on their own, without any manager. A helper builds a playlist of n
 * tracks named t0.wav, t1.wav and so on. The tests cover next and previous under each repeat mode,
 * a full shuffled pass, the equality helpers, the expandability of one shipped screen's arrays,
 * and an AudioItem's round trip through a Parcel.
 */
package com.mivorio.dev27966.app197686;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        // The same names serve as files, titles and descriptions, and the empty array gives no
        // track types.
        return new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        // From a new playlist, the first manual move succeeds and lands on index 0.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With the default repeat mode, next from the last index (2 of 3) returns false and stays
        // put.
        assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps next from 2 to 0, and previous from 0 back to 2.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK with a COMPLETED advance keeps index 2 and still reports a move.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingWithTheCurrent() {
        Playlist p = playlist(6);
        Playlist same = playlist(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled from index 4, the pass starts at the current track; each manual next must give
        // a new index, and after six the pass ends.
        p.setCurrentIndex(4);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        while (p.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(6, seen.size());
        // The shuffled playlist still equals a fresh unshuffled one with the same tracks; a null
        // playlist is never the same one, and a null URI is found at -1.
        assertTrue(p.hasSameTracks(p));
        assertTrue(p.isEqualTo(same));
        assertTrue(p.isSamePlaylist(same));
        assertFalse(p.isSamePlaylist(null));
        assertEquals(-1, p.indexOfUri(null));
    }

    @Test
    public void shippedArraysAreExpandableAndItemsSurviveAParcel() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio18978_track_types, R.array.Audio18978_track_files));
        AudioItem item = new AudioItem("http://localhost:8000/a.mp3", "A", "d", AudioItem.Source.LIVE);
        item.genre = "g";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start, since writing leaves the position at the end, where reading would
        // find nothing.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.hasSameContent(item));
        assertTrue(copy.isRemote());
        assertFalse(copy.isDownloadable());
        // Two empty items do not count as the same track.
        assertFalse(AudioItem.areSameTracks(AudioItem.empty(), AudioItem.empty()));
    }
}
