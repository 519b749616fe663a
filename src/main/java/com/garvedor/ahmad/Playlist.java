/*
 * Immutable playlist data plus two builders. PlaylistFileLoader moves a playlist to and from a
 * JSON file and keeps a state that another thread may set to CANCELLED; the public constructor
 * then takes the loaded result. PlaylistExpander collects tracks from parallel arrays and builds a
 * playlist with the given id and title.
 */
package com.garvedor.ahmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFileLoader reads and writes it as a JSON file in the app's
 * files folder; PlaylistExpander builds a playlist from another one's fields and tracks taken
 * from string arrays.
 */
public class Playlist {

    public final String id;
    public final String title;
    public final String description;
    public final String artwork;
    public final String author;
    public final String language;
    /**
     * Held by reference, so a playlist made by the loader or the expander shares that builder's
     * list.
     */
    public final List<Track> tracks;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        /**
         * Any field may be null when the JSON lacks it.
         */
        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title, String description, String artwork,
                     String author, String language, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.author = author;
        this.language = language;
        this.tracks = tracks;
    }

    /**
     * The playlist that the loader read. The context and flags are not used.
     */
    public Playlist(PlaylistFileLoader loader, Context context, byte flags) {
        // Takes the loader's private playlist by reference; it is set only by a load that reached
        // DONE or by the saving constructor.
        this(loader.playlist.id, loader.playlist.title, loader.playlist.description,
                loader.playlist.artwork, loader.playlist.author, loader.playlist.language,
                loader.playlist.tracks);
    }

    public static class PlaylistFileLoader {

        public enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * volatile because another thread sets CANCELLED while load runs on the worker thread.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * When the playlist was saved: the time a loader for saving is made, or the file's time
         * after a load.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFileLoader() {
        }

        public PlaylistFileLoader(Playlist playlist) {
            this.playlist = playlist;
            timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Stops when the state turns CANCELLED, and ends FAILED on content that is no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting never opens the file and keeps state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;

            // openFileInput throws FileNotFoundException for a missing file, and the exception
            // passes to the caller.
            final InputStream in = context.openFileInput(filename);
            // The whole file is read into memory before parsing.
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    content.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }

            try {
                // The required keys are tracks, timestamp and id; a missing one throws
                // JSONException and sets FAILED, while every other field falls back to null.
                final JSONObject json = new JSONObject(content.toString("UTF-8"));
                final JSONArray array = json.getJSONArray("tracks");
                final List<Track> tracks = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    // Cancel is checked between tracks; returning here keeps the previous playlist
                    // and timestamp with state CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null),
                            track.optString("description", null),
                            track.optString("type", null)));
                }

                // timestamp is set before id is read, so a file without an id still changes
                // timestamp while ending FAILED.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("title", null),
                        json.optString("description", null), json.optString("artwork", null),
                        json.optString("author", null), json.optString("language", null), tracks);
                state = FileState.DONE;
            } catch (JSONException exc) {
                state = FileState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // save never checks for CANCELLED.
            state = FileState.RUNNING;

            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    // org.json drops a key whose value is null, so null fields are left out of the
                    // file and optString reads them back as null.
                    tracks.put(new JSONObject().put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }

                // The whole document is built as one string and written in a single call.
                out.write(new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("author", playlist.author)
                        .put("language", playlist.language)
                        .put("tracks", tracks)
                        .toString().getBytes("UTF-8"));
                state = FileState.DONE;
            } catch (JSONException exc) {
                state = FileState.FAILED;
                // JSON errors reach the caller as IOException carrying the message.
                throw new IOException(exc.toString());
            } finally {
                out.close();
            }
        }
    }

    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile because cancel comes from another thread while addTracks runs.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Set by the caller before build, which passes them on as they are.
         */
        public String description;
        public String artwork;
        public String author;
        public String language;

        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index;
         * stops when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // files sets the count, so the other arrays must be at least as long: with 3 files and
            // 2 titles, the third pass throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // After a cancel mid-loop the state stays CANCELLED, and the tracks added so far
            // remain.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            // Works in any state and passes the expander's own list, so later addTracks calls show
            // up in the built playlist.
            return new Playlist(id, title, description, artwork, author, language, tracks);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
