package com.valmeria.playday;

/**
 * Bound to one activity and one audio item. Results go back to the activity together with that
 * item.
 */
final class Audioplayer_1604020428_ad77a5e16b$16 implements MetadataFetcher.Listener {
    final Audioplayer_1604020428_ad77a5e16b this$0;
    final AudioItem item;

    Audioplayer_1604020428_ad77a5e16b$16(Audioplayer_1604020428_ad77a5e16b mainactivity, AudioItem audioitem) {
        this.this$0 = mainactivity;
        this.item = audioitem;
    }

    @Override
    public final void onResult(FetchResult result) {
        // The item is passed along so the result is matched to the item this fetch was started
        // for.
        Audioplayer_1604020428_ad77a5e16b.access$3300(this.this$0, item, result);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only the messages for codes -3 and -1 are kept
        if (i == -3 || i == -1) {
            this.this$0.lastStatusMessage = s;
        }
    }
}
