/*
 * Plain holder that MetadataFetcher fills and passes on inside FetchResult.
 */
package com.valmeria.playday;

/**
 * The tags read from a track; a field is null when the track has no such tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
