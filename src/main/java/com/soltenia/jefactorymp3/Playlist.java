/*
 * Holds an ordered list of AudioItems with a current index, repeat and shuffle modes, and moves
 * through it in play order. When shuffled, shuffleOrder maps play positions to item indexes
 * through trackAt and positionOf; otherwise a position is the index itself. Builder makes a list
 * from parallel track arrays, PlaylistExpander fills a Builder for an automatically updated
 * resource list, and PlaylistLoader saves every field as one JSON object in an app-private file
 * and reads it back. Loader and expander each keep a volatile state that another thread can set to
 * CANCELLED to stop them early.
 */
package com.soltenia.jefactorymp3;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with its current track, play order and modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /**
     * MANUAL is a user's prev/next; AUTOMATIC is the player moving on at a track's end.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Set in flags for a list that is updated automatically.
     */
    public static final int FLAG_AUTOMATIC_UPDATE = 1;

    /**
     * One source shared by every list, created on first use by prepare.
     */
    private static Random random;

    /**
     * Filled from the builder's activityClassName.
     */
    public String key;
    public String id;
    public Builder.Source source;
    public String folder = "";
    public String title;
    /**
     * Bit flags such as FLAG_AUTOMATIC_UPDATE.
     */
    public int flags;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Maps play position to item index; it is ignored unless its size matches the item count, see
     * isShuffled.
     */
    public ArrayList<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State state = AudioService.State.Stopped;
    public String author;
    public String description;
    public String artwork;
    public String genre;
    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The list that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs loader.playlist to be set, by a finished load or by the loader's list constructor;
        // items and shuffleOrder are shared with that list, not copied.
        Playlist p = loader.playlist;
        key = p.key;
        id = p.id;
        source = p.source;
        folder = p.folder;
        title = p.title;
        flags = p.flags;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        state = p.state;
        author = p.author;
        description = p.description;
        artwork = p.artwork;
        genre = p.genre;
        currentIndex = p.currentIndex;
    }

    /**
     * Readies the random source that shuffle() draws from.
     */
    public static synchronized void prepare() {
        // Synchronized so that concurrent first calls create only one Random.
        if (random == null)
            random = new Random();
    }

    /**
     * A list can be expanded again from its sources when the app may reach the network.
     */
    public static boolean isExpandable(Context context) {
        // Asks the package manager whether INTERNET is granted to this app.
        return context.getPackageManager().checkPermission(Manifest.permission.INTERNET,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The same list, possibly in another copy: the ids match.
     */
    public boolean isSameAs(Playlist other) {
        // Two lists with null ids count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int getCount() {
        // A null item list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the current track; any other invalid index is ignored.
     */
    public void setCurrentIndex(int index) {
        // With 3 tracks, indexes 5 and -2 leave the current track unchanged.
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * A new random play order of every index, with the current track first.
     */
    public void shuffle() {
        prepare();
        int count = getCount();
        shuffleOrder = new ArrayList<>(count);
        for (int n = 0; n < count; n++)
            shuffleOrder.add(n);
        // With 4 tracks and current index 2, an order of [3, 0, 2, 1] becomes [2, 3, 0, 1], so
        // shuffled play starts on the current track.
        Collections.shuffle(shuffleOrder, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take out the value, not the element at that position.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    private boolean isShuffled() {
        // An order whose size no longer matches, as after items change, makes the list play
        // sequentially until shuffled again.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null
                && shuffleOrder.size() == getCount();
    }

    private int trackAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index))
            return -1;
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order and says whether there is one. Past the last track
     * only ALL_TRACKS wraps to the first; at a track's end ONE_TRACK stays on the same track.
     */
    public boolean moveNext(AdvanceMode mode) {
        int count = getCount();
        if (count == 0)
            return false;
        // Repeat of one track holds only at a track's end; a user's next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return true;
        // With no current track this is -1, so position + 1 picks the first track in play order.
        int position = positionOf(currentIndex);
        // With 3 tracks in sequence and current index 2, position 2 + 1 is not below 3, so only
        // ALL_TRACKS wraps to index 0; otherwise the current track stays and false is returned.
        if (position + 1 < count)
            currentIndex = trackAt(position + 1);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = trackAt(0);
        else
            return false;
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first only ALL_TRACKS wraps to the
     * last.
     */
    public boolean movePrevious() {
        int count = getCount();
        if (count == 0)
            return false;
        int position = positionOf(currentIndex);
        // With no current track, previous also starts on the first track in play order.
        if (position == -1)
            currentIndex = trackAt(0);
        else if (position > 0)
            currentIndex = trackAt(position - 1);
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = trackAt(count - 1);
        else
            return false;
        return true;
    }

    /**
     * Makes a list from parallel arrays of files, titles, descriptions and track types.
     */
    public static class Builder {

        public enum Source { RESOURCES }

        public String id;
        public Source source;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        String title;
        String author;
        String description;
        String artwork;
        String genre;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * The list takes the app's name as its title.
         */
        public Builder(Context context) {
            // A null context leaves the title null for the caller to set, as the expander does.
            if (context != null)
                title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the track count; a null or shorter titles, descriptions or types array
            // gives "" for the missing entries.
            for (int n = 0; n < files.length; n++) {
                items.add(new AudioItem(files[n], valueAt(titles, n), valueAt(descriptions, n),
                        AudioItem.Type.parse(valueAt(types, n))));
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.key = activityClassName;
            p.id = id;
            p.source = source;
            p.title = title;
            p.flags = updateMode == UpdateMode.AUTOMATIC ? FLAG_AUTOMATIC_UPDATE : 0;
            // A copy, so tracks added to the builder later don't change a built list.
            p.items = new ArrayList<>(items);
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.author = author;
            p.description = description;
            p.artwork = artwork;
            p.genre = genre;
            // currentIndex is still -1 here, so no track is pinned to the front of the order.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            return p;
        }
    }

    /**
     * Writes a list to, and reads it from, an app-private JSON file with the time it was written.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a state change from another thread is seen between chunks.
         */
        public volatile State state = State.PENDING;
        public long timestampMillis;
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that is no list leaves
         * the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops reading between chunks; load then returns with the list left as
                // it was.
                while ((count = in.read(buffer)) != -1 && !isCancelled())
                    bytes.write(buffer, 0, count);
            }
            if (isCancelled())
                return;
            try {
                // The whole file is one UTF-8 JSON object.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                // isNull is true both for a missing key and for JSON null, so absent text fields
                // read as null.
                p.key = text(json, "key");
                p.id = text(json, "id");
                String source = text(json, "source");
                // Unknown enum names throw IllegalArgumentException, caught below as FAILED, as
                // are missing required fields through JSONException.
                p.source = source != null ? Builder.Source.valueOf(source) : null;
                p.folder = text(json, "folder");
                p.title = text(json, "title");
                p.flags = json.getInt("flags");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.state = AudioService.State.valueOf(json.getString("state"));
                p.author = text(json, "author");
                p.description = text(json, "description");
                p.artwork = text(json, "artwork");
                p.genre = text(json, "genre");
                JSONArray items = json.getJSONArray("items");
                for (int n = 0; n < items.length(); n++) {
                    JSONObject o = items.getJSONObject(n);
                    AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"),
                            text(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    p.items.add(item);
                }
                // The order is optional and stays null when absent.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int n = 0; n < order.length(); n++)
                        p.shuffleOrder.add(order.getInt(n));
                }
                // Taken as stored; setCurrentIndex is not used here.
                p.currentIndex = json.getInt("currentIndex");
                timestampMillis = json.getLong("timestamp");
                // Set before the last cancel check, so a cancel at this point still leaves the
                // parsed list in place with the state CANCELLED.
                playlist = p;
                if (!isCancelled())
                    state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                // On failure playlist keeps whatever it held before.
                state = State.FAILED;
            }
        }

        private static String text(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }

        /**
         * Writes the loader's list stamped with the time now.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            // The new time is recorded before writing, so it changes even when the write then
            // fails.
            timestampMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestampMillis);
                json.put("key", orNull(p.key));
                json.put("id", orNull(p.id));
                // Null values go out as JSON null so that load reads them back as null through
                // text().
                json.put("source", p.source != null ? p.source.name() : JSONObject.NULL);
                json.put("folder", orNull(p.folder));
                json.put("title", orNull(p.title));
                json.put("flags", p.flags);
                json.put("repeatMode", p.repeatMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("state", p.state.name());
                json.put("author", orNull(p.author));
                json.put("description", orNull(p.description));
                json.put("artwork", orNull(p.artwork));
                json.put("genre", orNull(p.genre));
                json.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", orNull(item.uri));
                    o.put("title", orNull(item.title));
                    o.put("artist", orNull(item.artist));
                    o.put("album", orNull(item.album));
                    o.put("year", orNull(item.year));
                    o.put("description", orNull(item.description));
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                if (p.shuffleOrder != null)
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                // Written as raw bytes with no length prefix, so the file must hold only this
                // object, which load reads to its end.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Lets callers handle every write failure as an IOException.
                throw new IOException(e);
            }
        }

        private static Object orNull(String value) {
            return value != null ? value : JSONObject.NULL;
        }
    }

    /**
     * Builds a list afresh from the track arrays of its sources.
     */
    public static class PlaylistExpander {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public String author;
        public String description;
        public String artwork;
        public String genre;
        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The builder gets the RESOURCES source and AUTOMATIC update, so the built list carries
         * FLAG_AUTOMATIC_UPDATE.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // Passing null keeps the app name from becoming the title; the expander's title is set
            // next.
            Builder builder = new Builder(null);
            builder.id = id;
            builder.title = title;
            builder.source = Builder.Source.RESOURCES;
            builder.updateMode = UpdateMode.AUTOMATIC;
            builder.author = author;
            builder.description = description;
            builder.artwork = artwork;
            builder.genre = genre;
            builder.setTracks(files, titles, descriptions, types);
            // A cancel during setTracks keeps CANCELLED, but the filled builder is still returned.
            if (!isCancelled())
                state = State.FINISHED;
            return builder;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
