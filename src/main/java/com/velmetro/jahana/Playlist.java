package com.velmetro.jahana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks in list order plus a play order: the list itself, or shuffledTracks (a permutation of
 * track indexes) in SHUFFLE mode.
 */
public class Playlist {
    /**
     * The file Audio569010_PlaylistManager saves the screen's playlist to, in the app's files dir.
     */
    static final String SAVED_PLAYLIST_FILENAME = "Audio569010_playlist.json";

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the playlist moves on: a user's request, or a track that finished by itself.
     */
    public enum PlaylistAdvance {
        MANUAL,
        COMPLETED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public String id;
    public String title;
    public String name;
    public PlaylistSource source;
    /**
     * Asset folder of the tracks without a scheme.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Class name of the screen that shows this playlist.
     */
    public String managerClass;
    public long createdAt;
    public List<AudioItem> tracks;
    public List<Integer> shuffledTracks;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String genre;
    public String author;
    public String language;

    private int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        name = builder.title;
        source = builder.source;
        folder = builder.folder;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        managerClass = builder.managerClass;
        description = builder.description;
        genre = builder.genre;
        author = builder.author;
        language = builder.language;
        createdAt = System.currentTimeMillis();
        tracks = new ArrayList<>(builder.tracks);
        currentIndex = tracks.isEmpty() ? -1 : 0;
    }

    /**
     * Rebuilds the playlist a FileTask has loaded.
     */
    public Playlist(FileTask task, Context context) {
        JSONObject json = task.json.optJSONObject("playlist");
        id = json.optString("id", null);
        title = json.optString("title", null);
        name = json.optString("name", null);
        String sourceName = json.optString("source", null);
        source = sourceName == null ? null : PlaylistSource.valueOf(sourceName);
        folder = json.optString("folder", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        managerClass = json.optString("managerClass", null);
        createdAt = json.optLong("createdAt");
        description = json.optString("description", null);
        genre = json.optString("genre", null);
        author = json.optString("author", null);
        language = json.optString("language", null);
        tracks = new ArrayList<>();
        JSONArray items = json.optJSONArray("tracks");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            AudioItem track = new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null), AudioItem.Kind.valueOf(item.optString("kind")));
            track.artist = item.optString("artist", null);
            track.album = item.optString("album", null);
            track.year = item.optString("year", null);
            tracks.add(track);
        }
        JSONArray order = json.optJSONArray("shuffledTracks");
        if (order != null) {
            shuffledTracks = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffledTracks.add(order.optInt(i));
            }
        }
        currentIndex = json.optInt("currentIndex", tracks.isEmpty() ? -1 : 0);
    }

    /**
     * Nothing needs preparing before playlists are compared field by field.
     */
    public static void prepare() {
    }

    public static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(SAVED_PLAYLIST_FILENAME).exists();
    }

    /**
     * The same playlist, possibly another copy of it: the ids are equal.
     */
    public boolean matches(Playlist other) {
        return other != null && CompareUtils.equal(id, other.id);
    }

    public int size() {
        return tracks == null ? 0 : tracks.size();
    }

    /**
     * -1 when no track is selected.
     */
    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * A new random play order over all tracks.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffledTracks = order;
    }

    /**
     * Selects the next track of the play order. ONE_TRACK keeps a track that finished by itself;
     * past the last track only ALL_TRACKS wraps to the first. False when nothing follows.
     */
    public boolean advance(PlaylistAdvance how) {
        if (size() == 0) {
            return false;
        }
        if (how == PlaylistAdvance.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Selects the track before the current one in the play order. Before the first track only
     * ALL_TRACKS wraps to the last. False when nothing precedes.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Place of a track in the play order. A shuffled order that does not cover the tracks is
     * made anew.
     */
    private int orderPosition(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledTracks == null || shuffledTracks.size() != size()) {
                shuffle();
            }
            return shuffledTracks.indexOf(index);
        }
        return index;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledTracks.get(position) : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("name", name);
        json.put("source", source == null ? null : source.name());
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("managerClass", managerClass);
        json.put("createdAt", createdAt);
        json.put("currentIndex", currentIndex);
        json.put("description", description);
        json.put("genre", genre);
        json.put("author", author);
        json.put("language", language);
        JSONArray items = new JSONArray();
        for (int i = 0; i < size(); i++) {
            AudioItem track = tracks.get(i);
            JSONObject item = new JSONObject();
            item.put("uri", track.uri);
            item.put("title", track.title);
            item.put("description", track.description);
            item.put("artist", track.artist);
            item.put("album", track.album);
            item.put("year", track.year);
            item.put("kind", track.kind.name());
            items.put(item);
        }
        json.put("tracks", items);
        if (shuffledTracks != null) {
            json.put("shuffledTracks", new JSONArray(shuffledTracks));
        }
        return json;
    }

    /**
     * Builds a playlist from the resource arrays: file, title, description and track type at the
     * same index make one track.
     */
    public static class PlaylistBuilder {

        public enum BuilderMode {
            PENDING,
            RUNNING,
            /**
             * The screen's direct build from its resource arrays.
             */
            RESOURCES,
            DONE,
            CANCELLED
        }

        public volatile BuilderMode mode = BuilderMode.PENDING;
        public String id;
        public String title;
        public String folder = "audio";
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String managerClass;
        public String description;
        public String genre;
        public String author;
        public String language;

        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Stops adding once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (mode == BuilderMode.PENDING) {
                mode = BuilderMode.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Kind.fromType(types[i])));
            }
            return this;
        }

        public Playlist build() {
            if (mode == BuilderMode.RUNNING) {
                mode = BuilderMode.DONE;
            }
            return new Playlist(this);
        }

        public void cancel() {
            mode = BuilderMode.CANCELLED;
        }

        public boolean isCancelled() {
            return mode == BuilderMode.CANCELLED;
        }
    }

    /**
     * Saves a playlist with the time of writing as JSON, or loads one back. The manager moves
     * state along, and sets CANCELLED from another thread.
     */
    public static class FileTask {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public FileTask() {
            this(null);
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject root = new JSONObject();
                root.put("timestamp", timestamp);
                root.put("playlist", playlist.toJson());
                out.write(root.toString().getBytes("UTF-8"));
            }
            catch (JSONException ex) {
                throw new IOException(ex);
            }
        }

        /**
         * Reads a file of the app's files dir. FileNotFoundException when it is missing; an
         * IOException, with state FAILED, when it cannot be read or parsed.
         */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            InputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            }
            catch (IOException | JSONException ex) {
                state = State.FAILED;
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
            finally {
                in.close();
            }
        }
    }
}
