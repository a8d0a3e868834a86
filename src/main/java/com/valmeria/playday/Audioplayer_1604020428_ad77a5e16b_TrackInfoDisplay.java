/*
 * Receives fetched tags on the UI thread through showFetchResult's lambda. It removes dialogs 3
 * and 2, takes title and description from the item and artist, album and year from the info,
 * leaves the comment blank, marks trackInfoUpdated and clears lastStatusMessage, all before
 * showDialog(2), so onCreateDialog builds a fresh dialog from these fields.
 */
package com.valmeria.playday;

/**
 * Closes dialog 3, fills the activity's track fields from the item and the fetched info, then
 * shows dialog 2.
 */
final class Audioplayer_1604020428_ad77a5e16b_TrackInfoDisplay implements TrackInfoListener {
    final Audioplayer_1604020428_ad77a5e16b activity;
    final AudioItem item;

    Audioplayer_1604020428_ad77a5e16b_TrackInfoDisplay(Audioplayer_1604020428_ad77a5e16b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audioplayer_1604020428_ad77a5e16b.discardTrackInfoDialog(this.activity);
        this.activity.trackTitle = item.title;

        // Null info clears artist, album and year so values from an earlier track are not shown.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackComment = "";
        this.activity.trackDescription = item.description;
        // A null tag in the info, such as a missing album, becomes blank here.
        Audioplayer_1604020428_ad77a5e16b.blankMissingTags(this.activity);
        this.activity.trackInfoUpdated = true;
        // Cleared after the fields, where the tagless display clears it before them; either way it
        // is null once dialog 2 shows.
        Audioplayer_1604020428_ad77a5e16b.clearStatusMessage(this.activity);
        this.activity.showDialog(2);
    }
}
