/*
 * Runnable for a failed track info lookup: it closes the owner's wait dialog and shows a long
 * toast with the failure message.
 */
package com.evteza.ringtonemobilelegendskill;

import android.widget.Toast;

final class TrackInfoFailure
    implements Runnable
{
    final Audio365860 owner;
    
    TrackInfoFailure(Audio365860 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio365860.ID_DIALOG_WAIT);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
