/*
 * Receives a StreamInfoFetcher result for one audio item on behalf of its screen: a stream status
 * goes with that item to the owner's showTrackInfo, while errors never show anything.
 */
package com.evteza.ringtonemobilelegendskill;

final class TrackInfoStreamListener implements StreamInfoFetcher.Listener
{
    final Audio365860 owner;
    final AudioItem item;
    
    TrackInfoStreamListener(Audio365860 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Every other code is dropped silently.
        switch(code)
        {
        default:
            return;
        case -3: 
        case -1: 
            // A later error overwrites any text kept by an earlier one.
            owner.lastBadHtml = text;
            break;
        }
    }
}
