/*
 * Receives the tags read for one audio item, fills the owner's track info fields from the item and
 * the tags, then opens the track info dialog. It sets the same fields as TrackInfoFallback but
 * removes posted callbacks last, just before the dialog is shown.
 */
package com.evteza.ringtonemobilelegendskill;

final class TrackInfoTagsListener implements ItemTagsListener
{
    final Audio365860 owner;
    final AudioItem item;
    
    TrackInfoTagsListener(Audio365860 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemTags(ItemTags itemTags)
    {
        owner.removeDialog(Audio365860.ID_DIALOG_WAIT);
        owner.resetTrackInfoScroll();
        // The title always comes from the item, never from the tags.
        owner.trackInfoTitle = item.title;
        // Null tags blank out artist, album and year rather than keeping the previous track's
        // values.
        if (itemTags != null)
        {
            owner.trackInfoArtist = itemTags.artist;
            owner.trackInfoAlbum = itemTags.album;
            owner.trackInfoYear = itemTags.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text is always cleared for a plain item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearTrackInfoLookup();
        owner.showingTrackInfo = true;
        owner.removePostedCallbacks();
        // Every field is set before the track info dialog is shown.
        owner.showDialog(Audio365860.ID_DIALOG_TRACK_INFO);
    }
}
