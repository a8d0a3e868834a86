package com.valmeria.playday;

import android.widget.Toast;

final class Audioplayer_1604020428_ad77a5e16b$19 implements Runnable {
    final Audioplayer_1604020428_ad77a5e16b this$0;

    Audioplayer_1604020428_ad77a5e16b$19(Audioplayer_1604020428_ad77a5e16b mainactivity) {
        this.this$0 = mainactivity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast appears.
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
