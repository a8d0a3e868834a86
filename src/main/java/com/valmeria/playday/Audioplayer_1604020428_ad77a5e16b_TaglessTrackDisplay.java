/*
 * Posted by showFetchResult when a fetch succeeds without tags. It removes both dialogs and the
 * status message first, then fills the fields so only title and description have text, and shows
 * dialog 2, which is built anew from them.
 */
package com.valmeria.playday;

/**
 * Fills the track fields from the item alone, with all tag fields cleared. Ends by showing dialog
 * 2, the same as the info path.
 */
final class Audioplayer_1604020428_ad77a5e16b_TaglessTrackDisplay implements Runnable {
    final Audioplayer_1604020428_ad77a5e16b activity;
    final AudioItem item;

    Audioplayer_1604020428_ad77a5e16b_TaglessTrackDisplay(Audioplayer_1604020428_ad77a5e16b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1604020428_ad77a5e16b.discardTrackInfoDialog(this.activity);
        Audioplayer_1604020428_ad77a5e16b.clearStatusMessage(this.activity);
        this.activity.trackTitle = item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = item.description;
        // Does nothing here, since artist, album and year were just set blank; the steps match the
        // info path.
        Audioplayer_1604020428_ad77a5e16b.blankMissingTags(this.activity);
        this.activity.trackInfoUpdated = true;
        // Dialog 2 was removed above, so this makes onCreateDialog read the fields just set.
        this.activity.showDialog(2);
    }
}
