/*
 * Holds a playlist's fields and tracks, plus two ways to make one. PlaylistLoader writes a
 * playlist to a private file as a timestamp line followed by Properties. It reads the file back in
 * two calls, load for the header and toPlaylist for the body, and each call reopens the file. Its
 * volatile state lets another thread cancel or watch it. PlaylistExpander assembles a playlist
 * from parallel string arrays, with volatile flags for cancelling and for progress.
 */
package com.valmeria.playday;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A named list of tracks. PlaylistLoader keeps one in a file of the app's private files, and
 * PlaylistExpander builds one from the string arrays of a resource.
 */
public class Playlist {

    public String id;
    public String name;
    public String description;
    public String author;
    public String coverImage;
    public String category;
    /**
     * The list is final but mutable, and loaders and builders add to it; its order is the track
     * order, kept in the file by the index prefix of each key.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Saves a playlist to a private file, and loads one from it. The file is a header line holding
     * the time it was saved in milliseconds, then the playlist and its tracks as
     * java.util.Properties; a field that is null is left out.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * When the file was saved, read by load.
         */
        public volatile long timestamp;

        /**
         * Set to CANCELLED from another thread to stop a load between its steps.
         */
        public volatile LoadState state = LoadState.IDLE;

        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads only the header of the file, giving timestamp; toPlaylist reads the rest. A missing
         * file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before this call leaves the state CANCELLED and the file unread.
            if (isCancelled()) {
                return;
            }
            state = LoadState.LOADING;
            // toPlaylist reopens the file under this name, so load must be called first.
            this.filename = filename;
            open(context).close();
        }

        /**
         * Reads the playlist of the file that load read the header of. Returns null when cancelled.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            // open reads the header line again, so Properties.load starts at the body.
            Properties properties = new Properties();
            try (BufferedReader reader = open(context)) {
                properties.load(reader);
                Playlist result = new Playlist();
                result.id = properties.getProperty("id");
                result.name = properties.getProperty("name");
                result.description = properties.getProperty("description");
                result.author = properties.getProperty("author");
                result.coverImage = properties.getProperty("coverImage");
                result.category = properties.getProperty("category");
                // A missing tracks key hands parseInt a null. The resulting NumberFormatException
                // is an IllegalArgumentException, so it becomes the unreadable-file IOException
                // below.
                int count = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < count; i++) {
                    // Cancel is checked before each track; a cancel leaves the state CANCELLED,
                    // not FAILED or DONE.
                    if (isCancelled()) {
                        return null;
                    }
                    // A track key that is absent from the file reads back as null, because save
                    // leaves null fields out.
                    result.tracks.add(new AudioItem(properties.getProperty(i + ".file"),
                            properties.getProperty(i + ".title"),
                            properties.getProperty(i + ".description"),
                            properties.getProperty(i + ".trackType")));
                }
                state = LoadState.DONE;
                return result;
            } catch (IllegalArgumentException e) {
                throw fail(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the time now as its header.
         */
        public void save(Context context, String filename) throws IOException {
            // Saving needs the constructor that takes a playlist; the no-argument constructor
            // leaves nothing to write.
            state = LoadState.SAVING;
            Properties properties = new Properties();
            put(properties, "id", playlist.id);
            put(properties, "name", playlist.name);
            put(properties, "description", playlist.description);
            put(properties, "author", playlist.author);
            put(properties, "coverImage", playlist.coverImage);
            put(properties, "category", playlist.category);
            // The count is always written, even for an empty list (tracks=0), so toPlaylist can
            // always find it.
            put(properties, "tracks", String.valueOf(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem item = playlist.tracks.get(i);
                // Keys carry the track index as a prefix, such as 0.file or 1.title, with one set
                // per track.
                put(properties, i + ".file", item.file);
                put(properties, i + ".title", item.title);
                put(properties, i + ".description", item.description);
                put(properties, i + ".trackType", item.trackType);
            }
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // The header goes before the output of store; the comment line that store writes
                // first is skipped by Properties.load.
                writer.write(timestamp + "\n");
                properties.store(writer, null);
            } catch (IOException e) {
                // On a write failure the state becomes FAILED and the IOException is passed on
                // unchanged.
                throw fail(e);
            }
            state = LoadState.DONE;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /**
         * Opens the file and reads its header into timestamp, leaving the reader at the body.
         */
        private BufferedReader open(Context context) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8));
            try {
                // readLine returns null on an empty file, so parseLong throws
                // NumberFormatException; the reader is then closed and the exception is wrapped as
                // an IOException.
                timestamp = Long.parseLong(reader.readLine());
                return reader;
            } catch (IOException | NumberFormatException e) {
                reader.close();
                throw fail(e);
            }
        }

        private IOException fail(Exception e) {
            state = LoadState.FAILED;
            // IOExceptions pass through unchanged; anything else is wrapped with the file name, so
            // callers only ever see IOException.
            return e instanceof IOException ? (IOException) e
                    : new IOException("Unreadable playlist file " + filename, e);
        }

        private static void put(Properties properties, String key, String value) {
            // Properties rejects null values, so a null field is left out of the file and reads
            // back as null.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a new playlist with the given id and name, the four fields, and one track per index
     * of the arrays given to addTracks. A cancel stops it between tracks, and build returns null.
     */
    public static class PlaylistExpander {

        public String description;
        public String author;
        public String coverImage;
        public String category;

        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // The arrays are kept, not copied. build reads them by index, so each array must be at
            // least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * addTracks must be called first. build runs on the caller's thread, while cancel,
         * isRunning and isWaiting can be called from other threads through the volatile flags.
         */
        public Playlist build() {
            running = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.category = category;
            // The flag is tested before each track, so a cancel stops the loop after at most the
            // track being added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            finished = true;
            // A cancel that arrives after the loop still yields null, because the flag is checked
            // again here.
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * This is true only before build starts and while no cancel has been made.
         */
        public boolean isWaiting() {
            return !running && !finished && !cancelled;
        }

        /**
         * This stays true while build runs, but turns false as soon as cancel is called, even
         * before build has stopped.
         */
        public boolean isRunning() {
            return running && !cancelled;
        }
    }
}
