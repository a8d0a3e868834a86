/*
 * Made per tap and handed to MetadataFetcher. onResult passes the result with this listener's item
 * to showFetchResult, which moves to the UI thread; onStatus stores only code -3 and -1 messages
 * in the activity.
 */
package com.valmeria.playday;

/**
 * Bound to one activity and one audio item. Results go back to the activity together with that
 * item.
 */
final class Audioplayer_1604020428_ad77a5e16b_FetchListener implements MetadataFetcher.Listener {
    final Audioplayer_1604020428_ad77a5e16b activity;
    final AudioItem item;

    Audioplayer_1604020428_ad77a5e16b_FetchListener(Audioplayer_1604020428_ad77a5e16b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result) {
        // The item is passed along so the result is matched to the item this fetch was started
        // for.
        Audioplayer_1604020428_ad77a5e16b.showFetchResult(this.activity, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the messages for codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            // Each such report overwrites the last; the displays set it back to null before dialog
            // 2 shows.
            this.activity.lastStatusMessage = message;
        }
    }
}
