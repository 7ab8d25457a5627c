package com.evteza.ringtonemobilelegendskill;

final class Audio365860$16 implements StreamInfoFetcher.Listener
{
    final Audio365860 owner;
    final AudioItem item;
    
    Audio365860$16(Audio365860 frg, AudioItem audioitem)
    {
        owner = frg;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Audio365860.access$3300(owner, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Every other code is dropped silently.
        switch(i)
        {
        default:
            return;
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
