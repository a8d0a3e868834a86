package com.valmeria.playday;

/**
 * Fills the track fields from the item alone, with all tag fields cleared. Ends by showing dialog
 * 2, the same as the info path.
 */
final class Audioplayer_1604020428_ad77a5e16b$18 implements Runnable {
    final Audioplayer_1604020428_ad77a5e16b this$0;
    final AudioItem item;

    Audioplayer_1604020428_ad77a5e16b$18(Audioplayer_1604020428_ad77a5e16b mainactivity, AudioItem audioitem) {
        this.this$0 = mainactivity;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1604020428_ad77a5e16b.access$5300(this.this$0);
        Audioplayer_1604020428_ad77a5e16b.access$5500(this.this$0);
        this.this$0.trackTitle = item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = item.description;
        Audioplayer_1604020428_ad77a5e16b.access$5100(this.this$0);
        this.this$0.trackInfoUpdated = true;
        this.this$0.showDialog(2);
    }
}
