/*
 * Fetch listener bound to the owning activity and one audio item. Results go to
 * Audioplayer_1604020428_ad77a5e16b.showFetchResult with that item, which picks the display on the
 * UI thread; status reports with code -3 or -1 overwrite owner.lastStatusMessage, and all other
 * codes are dropped.
 */
package com.valmeria.playday;

/**
 * Listener bound to one owner and the audio item it was created for.
 */
final class Audioplayer_1604021345_bfb41a50fe_FetchListener
    implements MetadataFetcher.Listener
{
    final Audioplayer_1604020428_ad77a5e16b owner;
    final AudioItem audioItem;
    
    Audioplayer_1604021345_bfb41a50fe_FetchListener(Audioplayer_1604020428_ad77a5e16b owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void onResult(FetchResult track)
    {
        // The result is passed on together with this listener's audio item.
        Audioplayer_1604020428_ad77a5e16b.showFetchResult(owner, audioItem, track);
    }

    @Override
    public void onStatus(String message, int code)
    {
        // Only codes -3 and -1 set the owner's status message; other codes are ignored.
        if ((code == -3) || (code == -1))
            owner.lastStatusMessage = message;
    }
}
