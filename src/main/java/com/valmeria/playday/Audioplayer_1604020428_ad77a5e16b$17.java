package com.valmeria.playday;

/**
 * Closes dialog 3, fills the activity's track fields from the item and the fetched info, then
 * shows dialog 2.
 */
final class Audioplayer_1604020428_ad77a5e16b$17 implements TrackInfoListener {
    final Audioplayer_1604020428_ad77a5e16b this$0;
    final AudioItem item;

    Audioplayer_1604020428_ad77a5e16b$17(Audioplayer_1604020428_ad77a5e16b mainactivity, AudioItem audioitem) {
        this.this$0 = mainactivity;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audioplayer_1604020428_ad77a5e16b.access$5300(this.this$0);
        this.this$0.trackTitle = item.title;

        // Null info clears artist, album and year so values from an earlier track are not shown.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }

        this.this$0.trackComment = "";
        this.this$0.trackDescription = item.description;
        Audioplayer_1604020428_ad77a5e16b.access$5100(this.this$0);
        this.this$0.trackInfoUpdated = true;
        Audioplayer_1604020428_ad77a5e16b.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
