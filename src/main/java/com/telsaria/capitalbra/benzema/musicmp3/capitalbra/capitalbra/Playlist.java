/*
 * Holds a playlist's metadata, tracks, cursor and play modes. advance and previous move the cursor
 * in item order, or through shuffleOrder with SHUFFLE, which isShuffling rebuilds whenever its
 * size no longer matches the items. PlaylistFile saves and loads one list as a single JSON object
 * stamped with savedAt. PlaylistExpander builds a new list from parallel string arrays and can
 * replace remote .m3u or .pls entries with the tracks they list. AudioService reads the cursor and
 * modes, and writes playerState back.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A list of tracks with a cursor (the current index) and the play modes. With ShuffleMode.SHUFFLE
 * the cursor moves through shuffleOrder, a permutation of the item indexes. Only
 * RepeatMode.ALL_TRACKS wraps around the ends; ONE_TRACK only makes a finished track play again.
 */
public class Playlist {

    public enum UpdateMode { MANUAL, AUTOMATIC }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * build sets both id and folder from the expander's path; the id is what PLAY requests and
     * isSameAs compare.
     */
    public String id, name, author, coverImage, description, category, folder, sourceClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public boolean expanded;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in play order; null until SHUFFLE first needs it or a saved order is read.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Rebuilds the list that loaded read from its file. */
    public Playlist(PlaylistFile loaded, Context context) {
        Playlist p = loaded.playlist;
        if (p != null) {
            id = p.id; name = p.name; author = p.author; coverImage = p.coverImage; description = p.description;
            category = p.category; folder = p.folder; sourceClass = p.sourceClass;
            shuffleMode = p.shuffleMode; updateMode = p.updateMode; repeatMode = p.repeatMode; expanded = p.expanded;
            items = p.items; shuffleOrder = p.shuffleOrder; currentIndex = p.currentIndex;
        }
    }

    /** True when the track data holds a remote playlist entry, which has to be expanded. */
    public static boolean isExpandable(Context context) {
        // Matching trims and ignores case, so " Playlist " also counts.
        for (String type : context.getResources().getStringArray(R.array.Audio470084_track_types)) {
            if ("playlist".equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Marks the start of a field-by-field comparison of two lists; nothing to prepare. */
    public static void beginCompare() {
    }

    public int getSize() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getSize();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the cursor (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when the cursor itself is -1.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of an item is its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same content: id, folder and items. Modes, cursor and state don't count. */
    public boolean isSameAs(Playlist other) {
        // items are compared by List.equals, which calls equals on each AudioItem in order.
        return other != null && Objects.equals(id, other.id) && Objects.equals(folder, other.folder)
                && Objects.equals(items, other.items);
    }

    /** A new random order of all items; the current item, if any, comes first. */
    public void shuffle() {
        // Example: four items with cursor 2: the order of 0, 1 and 3 is shuffled, say to 3, 0, 1,
        // then 2 goes first, giving [2, 3, 0, 1].
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // Without a cursor all items are shuffled and none is forced to the front.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves the cursor to the next track of the play order. TRACK_ENDED with ONE_TRACK keeps it.
     * Past the last track ALL_TRACKS wraps to the first; otherwise the cursor stays and -1 says
     * that playback should stop.
     */
    public int advance(AdvanceReason reason) {
        if (getSize() == 0) {
            return -1;
        }
        // ONE_TRACK repeats only when a track ends by itself; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Without a cursor the position is -1 in both orders (indexOf returns -1), so this yields
        // position 0, the first track of the play order.
        int position = positionOf(currentIndex) + 1;
        // Example: three items, cursor on the last: with OFF or ONE_TRACK it returns -1 and the
        // cursor stays; with ALL_TRACKS the cursor moves to position 0.
        if (position >= getSize()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves the cursor back one track of the play order; at the first, ALL_TRACKS wraps to the last, else it stays. */
    public int previous() {
        if (getSize() == 0) {
            return -1;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // At the first track, OFF keeps position 0, so the same track is returned again;
            // without a cursor, position 0 is chosen even under ALL_TRACKS.
            position = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? getSize() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Items added or removed since the last shuffle trigger a new order, with the current
        // track first.
        if (shuffleOrder == null || shuffleOrder.size() != getSize()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // The position of an index in the play order; an index absent from shuffleOrder gives -1.
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("album", item.album).put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
        }
        JSONObject o = new JSONObject().put("id", id).put("name", name).put("author", author).put("coverImage", coverImage)
                .put("description", description).put("category", category).put("folder", folder).put("sourceClass", sourceClass)
                .put("shuffleMode", shuffleMode.name()).put("updateMode", updateMode.name()).put("repeatMode", repeatMode.name())
                .put("expanded", expanded).put("currentIndex", currentIndex).put("items", array);
        // The key is written only when an order exists; otherwise fromJson leaves shuffleOrder
        // null.
        return shuffleOrder != null ? o.put("shuffleOrder", new JSONArray(shuffleOrder)) : o;
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        // Android's JSONObject.put drops a key whose value is null, so null fields are not written
        // and come back through the null fallback.
        p.id = o.optString("id", null); p.name = o.optString("name", null); p.author = o.optString("author", null);
        p.coverImage = o.optString("coverImage", null); p.description = o.optString("description", null);
        p.category = o.optString("category", null); p.folder = o.optString("folder", null);
        p.sourceClass = o.optString("sourceClass", null);
        // An unknown enum name throws IllegalArgumentException, which load turns into FAILED.
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.updateMode = UpdateMode.valueOf(o.getString("updateMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.expanded = o.getBoolean("expanded");
        JSONArray array = o.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject j = array.getJSONObject(i);
            AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
                    j.optString("description", null), AudioItem.Type.valueOf(j.getString("type")));
            item.album = j.optString("album", null);
            item.artist = j.optString("artist", null);
            item.year = j.optString("year", null);
            p.items.add(item);
        }
        JSONArray order = o.optJSONArray("shuffleOrder");
        if (order != null) {
            p.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
        }
        // Applied last, after the items are read, so an index outside the saved items becomes -1.
        p.setCurrentIndex(o.getInt("currentIndex"));
        return p;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The bytes are decoded only once all are read, so a character split across two buffers is
        // not broken.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The saved form of a playlist: a JSON file in the app's private storage. */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set by another thread is seen by the checks in load.
         */
        public volatile State state = State.PENDING;
        public long savedAt;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads filename; a missing file throws FileNotFoundException, a damaged one ends FAILED. */
        public void load(Context context, String filename) throws IOException {
            // Cancelled before reading: the file is not opened and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                text = readAll(in);
            } finally {
                in.close();
            }
            // Cancelled during the read: the text is discarded and the held playlist is left as it
            // was.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject o = new JSONObject(text);
                playlist = fromJson(o);
                savedAt = o.getLong("savedAt");
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /** Writes the playlist as JSON, stamped with the time of writing (savedAt). */
        public void write(DataOutputStream out) throws IOException {
            try {
                // The stamp is kept in the field too, so the caller can read the time just
                // written.
                savedAt = System.currentTimeMillis();
                out.write(playlist.toJson().put("savedAt", savedAt).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays. expand also fetches every "playlist" entry (an
     * .m3u or .pls URL) and puts its tracks in the entry's place.
     */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }
        public enum Source { RESOURCES, REMOTE }

        public String path;
        public Source source;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String activityClassName, author, coverImage, description, category;
        public volatile State state = State.PENDING;
        private String name;
        private List<AudioItem> items = new ArrayList<>();
        private boolean expanded;
        private volatile boolean cancelled;

        /**
         * Leaves every field at its default; path and name stay null until set.
         */
        public PlaylistExpander(Context context) {
        }

        /** For a list that exists already: its id is the path. */
        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /**
         * The arrays are parallel and files decides the count, so a shorter companion array throws
         * ArrayIndexOutOfBoundsException.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
        }

        /** Runs on a worker thread; a failed fetch ends FAILED, a cancel stops before the next entry. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            setTracks(files, titles, descriptions, types);
            try {
                // Cancellation is checked before each entry; a fetch already running still
                // completes.
                for (int i = 0; i < items.size() && !cancelled; i++) {
                    AudioItem entry = items.get(i);
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        List<AudioItem> tracks = fetch(entry);
                        // Example: [A, P, B] where P lists x and y becomes [A, x, y, B]; i moves
                        // from 1 to 2 and the loop step then reaches B. An empty fetch makes i
                        // step back by one, so the entry that slid into place is examined next.
                        items.remove(i);
                        items.addAll(i, tracks);
                        i += tracks.size() - 1;
                    }
                }
                // Also set when the loop stopped early because of a cancel.
                expanded = true;
                state = cancelled ? State.CANCELLED : State.FINISHED;
            } catch (IOException e) {
                e.printStackTrace();
                // A failed fetch leaves the entries before it expanded and the rest as they were.
                state = cancelled ? State.CANCELLED : State.FAILED;
            }
            return this;
        }

        /** Null after a failed or cancelled expand. */
        public Playlist build() {
            if (cancelled || state == State.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = path;
            p.folder = path;
            p.name = name;
            p.author = author;
            p.coverImage = coverImage;
            p.description = description;
            p.category = category;
            p.sourceClass = activityClassName;
            p.updateMode = updateMode != null ? updateMode : UpdateMode.AUTOMATIC;
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.expanded = expanded;
            p.items = new ArrayList<>(items);
            // Starts at the first track, or at -1 when there are no items.
            p.setCurrentIndex(0);
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled after the cursor is set, so the first track stays first in the shuffled
                // order.
                p.shuffle();
            }
            return p;
        }

        public void cancel() {
            // expand sets its final state from this flag, so a cancel during expand still ends
            // CANCELLED.
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static List<AudioItem> fetch(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Five seconds to connect and ten seconds per read before an IOException fails the
            // expand.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try {
                // Any status but 200, including other 2xx codes, fails the whole expand.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                return parse(url, entry, readAll(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        }

        /** .m3u: "#EXTINF:-1,Title" lines before URL lines. .pls: FileN= and TitleN= lines. */
        private static List<AudioItem> parse(URL base, AudioItem entry, String text) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            // The text is .pls when, after leading blanks, it begins with "[playlist]" in any
            // case; otherwise lines are read as .m3u.
            boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            Map<Integer, String[]> plsEntries = new TreeMap<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // Example: "File2=b.mp3" and "Title2=B" fill the file and title slots of entry 2,
                // in either order.
                if (pls && line.matches("(?i)(file|title)\\d+=.*")) {
                    boolean isFile = line.regionMatches(true, 0, "file", 0, 4);
                    int eq = line.indexOf('=');
                    // The number sits between the key word, "file" with four letters or "title"
                    // with five, and the '='.
                    Integer n = Integer.valueOf(line.substring(isFile ? 4 : 5, eq));
                    // The TreeMap yields entries by number, not in the order the lines appeared.
                    if (!plsEntries.containsKey(n)) {
                        plsEntries.put(n, new String[2]);
                    }
                    plsEntries.get(n)[isFile ? 0 : 1] = line.substring(eq + 1).trim();
                } else if (!pls && line.startsWith("#EXTINF")) {
                    int comma = line.indexOf(',');
                    // The title applies only to the next URL line and is cleared once that line is
                    // used.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(track(base, line, title, entry));
                    title = null;
                }
            }
            for (String[] e : plsEntries.values()) {
                // A TitleN without a matching FileN produces no track.
                if (e[0] != null) {
                    tracks.add(track(base, e[0], e[1], entry));
                }
            }
            return tracks;
        }

        /** A relative reference is resolved against the playlist's URL; no file extension means a live stream. */
        private static AudioItem track(URL base, String reference, String title, AudioItem entry) throws IOException {
            // A malformed reference throws MalformedURLException, an IOException, which fails the
            // expand.
            URL url = new URL(base, reference);
            String fileName = AudioItem.getBaseName(url.getPath());
            // The dot must follow at least one character, so ".hidden" counts as having no
            // extension and becomes STREAM.
            AudioItem.Type type = fileName.indexOf('.') > 0 ? AudioItem.Type.FILE : AudioItem.Type.STREAM;
            // Shown title: the given one, else the file's base name, else the whole URL.
            String shown = title != null && title.length() > 0 ? title : fileName.length() > 0 ? fileName : url.toString();
            // Every track takes over the description of the entry it came from.
            return new AudioItem(url.toString(), shown, entry.description, type);
        }
    }
}
