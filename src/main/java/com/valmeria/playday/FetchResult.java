/*
 * Carries the outcome of a metadata read; info is null both on failure and when no tag was found,
 * so check failed first.
 */
package com.valmeria.playday;

/**
 * How a fetch ended: failed, or with the track's tags, or with null info when it has none.
 */
public class FetchResult {
    public final boolean failed;
    public final TrackInfo info;

    public FetchResult(boolean failed, TrackInfo info) {
        this.failed = failed;
        this.info = info;
    }
}
