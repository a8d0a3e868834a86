/*
 * Track info listener for one owner and item: onTrackInfo fills the owner's fields from the item
 * and the tags, blanking missing ones, then shows dialog 2. Dialog 2 is removed first because the
 * activity reuses a dialog it has made, so only a fresh one reads the new fields.
 */
package com.valmeria.playday;

final class Audioplayer_1604021345_bfb41a50fe_TrackInfoDisplay
    implements TrackInfoListener
{
    final Audioplayer_1604020428_ad77a5e16b owner;
    final AudioItem audioItem;
    
    Audioplayer_1604021345_bfb41a50fe_TrackInfoDisplay(Audioplayer_1604020428_ad77a5e16b owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Runs with or without track info. Null info blanks artist, album and year so values from an
     * earlier track do not remain.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        Audioplayer_1604020428_ad77a5e16b.discardTrackInfoDialog(owner);

        owner.trackTitle = audioItem.title;

        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackComment = "";
        owner.trackDescription = audioItem.description;
        // A null tag in non-null info, say the year, becomes blank; with null info the three are
        // already blank.
        Audioplayer_1604020428_ad77a5e16b.blankMissingTags(owner);
        // Set only after all track fields are filled, and before clearStatusMessage and
        // showDialog(2).
        owner.trackInfoUpdated = true;
        Audioplayer_1604020428_ad77a5e16b.clearStatusMessage(owner);
        // Both dialogs were removed above, so this builds dialog 2 from the fields just set.
        owner.showDialog(2);
    }
}
