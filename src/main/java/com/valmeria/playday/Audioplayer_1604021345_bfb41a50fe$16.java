package com.valmeria.playday;

/**
 * Listener bound to one owner and the audio item it was created for.
 */
final class Audioplayer_1604021345_bfb41a50fe$16
    implements TrackLookup.Listener
{
    final Audioplayer_1604021345_bfb41a50fe owner;
    final AudioItem audioItem;
    
    Audioplayer_1604021345_bfb41a50fe$16(Audioplayer_1604021345_bfb41a50fe owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void onResult(TrackLookupResult track)
    {
        // The result is passed on together with this listener's audio item.
        Audioplayer_1604021345_bfb41a50fe.access$3300(owner, audioItem, track);
    }

    @Override
    public void onKeyword(String keyword, int idType)
    {
        // Only id types -3 and -1 set the owner's keyword; other types are ignored.
        if ((idType == -3) || (idType == -1))
            owner.lookupKeyword = keyword;
    }
}
