/*
 * Posted to the UI thread by showFetchResult for a failed fetch: it closes waiting dialog 3 and
 * shows a long error toast, leaving the track fields, trackInfoUpdated and dialog 2 untouched.
 */
package com.valmeria.playday;

import android.widget.Toast;

final class Audioplayer_1604020428_ad77a5e16b_FetchFailureToast implements Runnable {
    final Audioplayer_1604020428_ad77a5e16b activity;

    Audioplayer_1604020428_ad77a5e16b_FetchFailureToast(Audioplayer_1604020428_ad77a5e16b activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast appears.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
