/*
 * Holds an ordered list of AudioItems, a play-order permutation and a current item index, and
 * moves the cursor through that order under the shuffle and repeat modes. PlaylistBuilder collects
 * entries, expands .m3u entries over HTTP and produces a Playlist. PlaylistLoader writes a
 * playlist to a JSON file in app storage and reads it back. Item indexes and play positions differ
 * only under SHUFFLE.
 */
package com.mivorio.dev27966.app197686;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play cursor and modes. Indexes are list positions; shuffle
 * changes only the play order that previous and next follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's step; COMPLETED is the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /** Folder under the assets that holds the asset tracks. */
    static final String ASSET_FOLDER = "audio";

    public String id;
    public String name;
    /**
     * A playlist restored from JSON has null here when its file has no folder key, not this
     * default.
     */
    public String folder = ASSET_FOLDER;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String category;

    /**
     * Only setItems replaces the contents, so items and order always change together.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size-1 in which play position k plays items[order[k]]. setItems resets
     * it to identity and shuffle() permutes it. It is read only while shuffleMode is SHUFFLE.
     */
    private int[] order = new int[0];
    /**
     * This is an item index, not a play position; -1 means there is no current track, and
     * setCurrentIndex stores any value without checking it.
     */
    private int currentIndex = -1;

    /** True when an entry of the arrays is a playlist that must be expanded (fetched) first. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Only pairs present in both arrays are checked: with 5 types and 3 files, entries 0 to 2
        // are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.parse(types[i]) == AudioItem.Source.PLAYLIST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; the playlists keep no shared state to check. */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching goes through AudioItem.areSameTracks, and the first match in list order
            // wins.
            if (AudioItem.areSameTracks(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1; matching is exact string equality on url.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back in the play order; wraps to the last track only under ALL_TRACKS. */
    public boolean moveToPrevious() {
        int position = playPosition(currentIndex);
        // At play position 0 without ALL_TRACKS there is nowhere to go, and the cursor stays where
        // it is.
        if (items.isEmpty() || position == 0 && repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        // No current track (-1) goes to position 0; position 0 under ALL_TRACKS wraps to the last
        // position, 3 for four tracks; otherwise the cursor steps back one, from 2 to 1.
        position = position <= 0 ? (position == 0 ? items.size() - 1 : 0) : position - 1;
        currentIndex = playIndex(position);
        return true;
    }

    /**
     * Steps forward in the play order, from -1 to the first track. At the end it wraps only under
     * ALL_TRACKS; a completed track stays current under ONE_TRACK.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A MANUAL step under ONE_TRACK falls through and moves as it would under OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track this is -1 + 1 = 0, the first play position.
        int position = playPosition(currentIndex) + 1;
        // Past the end, for three tracks, position 3 wraps to 0 under ALL_TRACKS; otherwise the
        // method returns false and leaves the cursor unchanged.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playIndex(position);
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Fisher-Yates: each slot i, from the end, swaps with a random slot in 0..i, so every
        // permutation is equally likely.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track then swaps into slot 0 so that it plays first; with no valid current
        // track the order stays fully random. shuffleMode is not changed here.
        for (int i = 0; i < order.length && isValidIndex(currentIndex); i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** The same tracks in the same play order. */
    public boolean hasSameTracks(Playlist other) {
        // Comparison follows play order, so each side's shuffle mode and order matter: two lists
        // with the same items but different shuffles differ.
        if (other == this) {
            return true;
        }
        if (other.size() != size()) {
            return false;
        }
        for (int k = 0; k < size(); k++) {
            if (!AudioItem.areSameTracks(getItem(playIndex(k)), other.getItem(other.playIndex(k)))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist identity (id and name); false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists with no id and no name
        // match.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /** The same identity and items with equal content. */
    public boolean isEqualTo(Object object) {
        // Unlike hasSameTracks, items are compared in list order with hasSameContent, and the
        // modes, player state and cursor are ignored.
        if (!(object instanceof Playlist) || !isSamePlaylist((Playlist) object)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).hasSameContent(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private int playIndex(int position) {
        // Falls back to list order when not shuffling, or when order's length doesn't match items,
        // so order is indexed only when it covers every item.
        return shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size() ? order[position] : position;
    }

    private int playPosition(int index) {
        // A linear search for the position whose playIndex equals index; an invalid index ends the
        // loop at once with -1.
        for (int k = 0; isValidIndex(index) && k < items.size(); k++) {
            if (playIndex(k) == index) {
                return k;
            }
        }
        return -1;
    }

    private void setItems(List<AudioItem> tracks) {
        // The playlist gets its own list, so later changes to the caller's list don't reach it;
        // currentIndex is left as it was.
        items.clear();
        items.addAll(tracks);
        // Order restarts as identity, {0, 1, 2} for three tracks, which discards any earlier
        // shuffle.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Collects tracks and builds the playlist. build() replaces each playlist entry by the tracks
     * of its .m3u, fetched over HTTP, so it runs on a worker; cancel() may come from another
     * thread. An entry that can't be fetched is left out.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until build starts, RUNNING while it runs, and FINISHED afterwards, even when
         * cancelled.
         */
        private enum State { PENDING, RUNNING, FINISHED }

        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String category;

        private final List<AudioItem> entries = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The open .m3u connection, kept so that cancel can disconnect it and unblock a pending
         * read; null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Entry i of each array describes track i; a missing title, description or type is empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The files array sets the count: with three files and two titles, the third track
            // gets an empty title, and extra titles are ignored.
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.parse(entry(trackTypes, i))));
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            // A null or short array yields an empty string, never null.
            return array != null && i < array.length ? array[i] : "";
        }

        public void cancel() {
            // The flag is set first, so build sees it after the disconnected read fails and
            // fetchEntries returns.
            cancelled = true;
            // Read into a local because fetchEntries may set the field to null at any moment.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            state = State.RUNNING;
            List<AudioItem> tracks = new ArrayList<>();
            for (AudioItem entry : entries) {
                // Checked before each entry; an entry that is already being fetched ends when
                // cancel disconnects it.
                if (cancelled) {
                    break;
                }
                if (entry.source == AudioItem.Source.PLAYLIST) {
                    // A list that fails to load adds nothing, and the other entries still go in.
                    tracks.addAll(fetchEntries(entry));
                } else {
                    tracks.add(entry);
                }
            }
            state = State.FINISHED;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.category = category;
            playlist.setItems(tracks);
            return playlist;
        }

        /**
         * The entries of an .m3u: #EXTINF gives the title, and a duration of -1 marks a live
         * stream. Nothing when it can't be fetched.
         */
        private List<AudioItem> fetchEntries(AudioItem list) {
            List<AudioItem> result = new ArrayList<>();
            try {
                URL base = new URL(list.url);
                // Stored in the field before any blocking call, so that cancel can reach it.
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String title = null;
                    boolean live = false;
                    String line;
                    // An #EXTINF line sets the title and live flag for the next URL line, other #
                    // lines are skipped, and any other non-empty line is a track.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // "#EXTINF:-1,Radio One" gives a live track titled "Radio One", and
                            // "#EXTINF:215,Artist - Song" a non-live track titled "Artist - Song";
                            // without a comma the title is null.
                            live = line.startsWith("#EXTINF:-1");
                            title = comma < 0 ? null : line.substring(comma + 1).trim();
                        } else if (!line.isEmpty() && !line.startsWith("#")) {
                            String url = new URL(base, line).toString();
                            // With no #EXTINF title the name is the last path segment, a.mp3 for
                            // the URL above; every track takes the list entry's description.
                            result.add(new AudioItem(url, title != null ? title : url.substring(url.lastIndexOf('/') + 1),
                                    list.description, live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
                            // Reset so that an #EXTINF applies only to the URL line right after
                            // it.
                            title = null;
                            live = false;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Any read failure, including one caused by a cancel's disconnect, drops every
                // track of this list, so a list is added whole or not at all.
                result.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                connection = null;
            }
            return result;
        }
    }

    /**
     * Reads a playlist from a JSON file in app storage (the no-argument form) or writes one (the
     * playlist form). timestamp is the file's date.
     */
    public static class PlaylistLoader {
        /**
         * CANCELLED is the only state that finish() never overwrites.
         */
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        private void finish(LoadState end) {
            // A cancel set from another thread is kept, so load never moves a cancelled loader
            // back to RUNNING or FINISHED.
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        /** Throws FileNotFoundException for a missing file, IOException for an unreadable one. */
        public void load(Context context, String filename) throws IOException {
            finish(LoadState.RUNNING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reading stops once the loader is cancelled, and the partial text is then
                    // never parsed.
                    for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                    timestamp = context.getFileStreamPath(filename).lastModified();
                }
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                // Malformed JSON is wrapped so that callers handle a single exception type; the
                // state becomes FAILED unless the loader was cancelled.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context context) {
            Playlist result = new Playlist();
            // Missing keys read as null. The enums fall back to AUTOMATIC, SEQUENTIAL, OFF and
            // Stopped, but an unknown name makes valueOf throw IllegalArgumentException.
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.folder = json.optString("folder", null);
            result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.playerState = AudioService.PlayerState.valueOf(
                    json.optString("playerState", AudioService.PlayerState.Stopped.name()));
            result.description = json.optString("description", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.author = json.optString("author", null);
            result.link = json.optString("link", null);
            result.category = json.optString("category", null);
            List<AudioItem> tracks = new ArrayList<>();
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                // Each item needs a source name that AudioItem.Source.valueOf accepts; a missing
                // one reads as an empty string and makes valueOf throw.
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Source.valueOf(o.optString("source")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.genre = o.optString("genre", null);
                item.year = o.optString("year", null);
                tracks.add(item);
            }
            // The shuffled play order isn't stored, so setItems restores list order, and a SHUFFLE
            // list plays in list order until shuffle() runs again.
            result.setItems(tracks);
            // The index isn't checked against the item count; an out-of-range value makes
            // getCurrentItem return null.
            result.currentIndex = json.optInt("currentIndex", -1);
            return result;
        }

        /** Writes the playlist whole or not at all: a temporary file replaces the old one. */
        public void save(Context context, String filename) throws IOException {
            // State is set directly rather than through finish, so a save also replaces CANCELLED.
            state = LoadState.RUNNING;
            try {
                // Needs the playlist given to the constructor. Android's JSONObject removes a key
                // when its value is put as null, so null fields are left out and read back as
                // null.
                JSONObject out = new JSONObject()
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name())
                        .put("currentIndex", playlist.currentIndex).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author)
                        .put("link", playlist.link).put("category", playlist.category);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("genre", item.genre).put("year", item.year)
                            .put("source", item.source.name()));
                }
                out.put("items", array);
                File file = context.getFileStreamPath(filename);
                // The temporary file sits next to the target, so a failed write or rename leaves
                // the old file untouched.
                File temp = new File(file.getPath() + ".tmp");
                FileOutputStream stream = new FileOutputStream(temp);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to replace " + file);
                }
                state = LoadState.FINISHED;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // JSONException is wrapped in IOException, and an IOException passes through
                // unchanged, so callers catch only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
