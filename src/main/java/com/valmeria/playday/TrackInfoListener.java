/*
 * Single-method callback, usable as a lambda, that receives a TrackInfo.
 */
package com.valmeria.playday;

/**
 * Told the tags of a track once they are known.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
