/*
 * Runnable holding the activity as owner; run on the UI thread, it closes waiting dialog 3 and
 * shows a long toast with the unable_to_get_track_info text, changing no other state of the owner.
 */
package com.valmeria.playday;

import android.widget.Toast;

final class Audioplayer_1604021345_bfb41a50fe_FetchFailureToast
    implements Runnable
{
    final Audioplayer_1604020428_ad77a5e16b owner;
    
    Audioplayer_1604021345_bfb41a50fe_FetchFailureToast(Audioplayer_1604020428_ad77a5e16b owner)
    {
        this.owner = owner;
    }

    /**
     * Failure path: only dialog 3 is removed and a toast shown. Track fields and trackInfoUpdated
     * are left as they were.
     */
    @Override
    public void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
