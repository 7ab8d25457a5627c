package com.evteza.ringtonemobilelegendskill;

final class Audio365860$17 implements ItemTagsListener
{
    final Audio365860 owner;
    final AudioItem item;
    
    Audio365860$17(Audio365860 frg, AudioItem audioitem)
    {
        owner = frg;
        item = audioitem;
    }

    @Override
    public final void onItemTags(ItemTags itemtags)
    {
        owner.removeDialog(3);
        Audio365860.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Null tags blank out artist, album and year rather than keeping the previous track's
        // values.
        if (itemtags != null)
        {
            owner.trackInfoArtist = itemtags.artist;
            owner.trackInfoAlbum = itemtags.album;
            owner.trackInfoYear = itemtags.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text is always cleared for a plain item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio365860.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio365860.access$5500(owner);
        // Every field is set before dialog 2 is shown.
        owner.showDialog(2);
    }
}
