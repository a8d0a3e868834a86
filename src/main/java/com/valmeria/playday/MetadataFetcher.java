/*
 * Reads three tags for one source on its own thread. run opens the source, extracts artist, album
 * and year, and releases the retriever. It then calls onResult exactly once, preceded by onStatus
 * only on failure.
 */
package com.valmeria.playday;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track on its own thread, and hands the result to
 * its listener on that thread.
 */
public class MetadataFetcher extends Thread {

    /**
     * Told a failure with a negative code (-1: the source cannot be read), then the result.
     */
    public interface Listener {
        void onResult(FetchResult result);

        void onStatus(String message, int code);
    }

    private final String file;
    private final Listener listener;

    public MetadataFetcher(String file, Listener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FetchResult result;

        try {
            // A URL is opened over the network, anything else as a local path.
            if (file.contains("://")) {
                // The header map is empty, so no extra request headers are sent.
                retriever.setDataSource(file, new HashMap<String, String>());
            } else {
                retriever.setDataSource(file);
            }

            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

            // Finding no tags is not a failure: the result has failed set to false and null info.
            boolean none = info.artist == null && info.album == null && info.year == null;
            result = new FetchResult(false, none ? null : info);
        } catch (RuntimeException e) {
            // Only unchecked exceptions are caught, such as the IllegalArgumentException that
            // setDataSource throws for an unreadable source.
            listener.onStatus(e.toString(), -1);
            result = new FetchResult(true, null);
        }

        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }

        // onResult is called after release on both paths, so the retriever is freed before the
        // listener runs.
        listener.onResult(result);
    }
}
