/*
 * Runnable that opens the track info dialog with only what the item itself carries, its title and
 * description, and leaves the artist, album, year and shoutcast text blank.
 */
package com.evteza.ringtonemobilelegendskill;

final class TrackInfoFallback
    implements Runnable
{
    final Audio365860 owner;
    final AudioItem item;
    
    TrackInfoFallback(Audio365860 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This fallback fills the same fields as a null result in TrackInfoTagsListener. Here the
        // posted callbacks are removed before the fields are set, not after.
        owner.removeDialog(Audio365860.ID_DIALOG_WAIT);
        owner.resetTrackInfoScroll();
        owner.removePostedCallbacks();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // clearTrackInfoLookup runs and showingTrackInfo is set before showDialog, so every value
        // is in place when the dialog opens.
        owner.clearTrackInfoLookup();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio365860.ID_DIALOG_TRACK_INFO);
    }
}
