package com.evteza.ringtonemobilelegendskill;

final class Audio365860$18
    implements Runnable
{
    final Audio365860 owner;
    final AudioItem item;
    
    Audio365860$18(Audio365860 frg, AudioItem audioitem)
    {
        owner = frg;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This fallback fills the same fields as a null result in Audio365860$17. Here access$5500
        // runs before the fields are set, not after.
        owner.removeDialog(3);
        Audio365860.access$5300(owner);
        Audio365860.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio365860.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
