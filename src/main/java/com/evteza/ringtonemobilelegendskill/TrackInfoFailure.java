package com.evteza.ringtonemobilelegendskill;

import android.widget.Toast;

final class Audio365860$19
    implements Runnable
{
    final Audio365860 owner;
    
    Audio365860$19(Audio365860 frg)
    {
        owner = frg;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, com.evteza.ringtonemobilelegendskill.R.string.unable_to_get_track_info, 1).show();
    }
}
