/*
 * Runnable for a fetch that returned no tags: it removes dialogs 3 and 2, clears the status
 * message, sets title and description from the item with all tag fields blank, marks
 * trackInfoUpdated and shows dialog 2, which onCreateDialog builds from these fields.
 */
package com.valmeria.playday;

final class Audioplayer_1604021345_bfb41a50fe_TaglessTrackDisplay
    implements Runnable
{
    final Audioplayer_1604020428_ad77a5e16b owner;
    final AudioItem audioItem;
    
    Audioplayer_1604021345_bfb41a50fe_TaglessTrackDisplay(Audioplayer_1604020428_ad77a5e16b owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Same result as a null-info onTrackInfo, except clearStatusMessage runs before the track
     * fields are filled.
     */
    @Override
    public void run()
    {
        owner.removeDialog(3);
        Audioplayer_1604020428_ad77a5e16b.discardTrackInfoDialog(owner);
        Audioplayer_1604020428_ad77a5e16b.clearStatusMessage(owner);
        owner.trackTitle = audioItem.title;
        // Cleared so no artist, album or year from an earlier track is shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = audioItem.description;
        // No tag field is null at this point, so the blanks stay as they are.
        Audioplayer_1604020428_ad77a5e16b.blankMissingTags(owner);
        owner.trackInfoUpdated = true;
        owner.showDialog(2);
    }
}
