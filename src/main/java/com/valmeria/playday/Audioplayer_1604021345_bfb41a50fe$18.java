package com.valmeria.playday;

final class Audioplayer_1604021345_bfb41a50fe$18
    implements Runnable
{
    final Audioplayer_1604021345_bfb41a50fe owner;
    final AudioItem audioItem;
    
    Audioplayer_1604021345_bfb41a50fe$18(Audioplayer_1604021345_bfb41a50fe owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Same result as a null-info onTrackInfo, except access$5500 runs before the track fields are
     * filled.
     */
    @Override
    public void run()
    {
        owner.removeDialog(3);
        Audioplayer_1604021345_bfb41a50fe.access$5300(owner);
        Audioplayer_1604021345_bfb41a50fe.access$5500(owner);
        owner.trackTitle = audioItem.title;
        // Cleared so no artist, album or genre from an earlier track is shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = audioItem.description;
        Audioplayer_1604021345_bfb41a50fe.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
