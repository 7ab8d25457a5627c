package com.evteza.ringtonemobilelegendskill;

import android.os.AsyncTask;

/** A track info lookup that the screen can cancel: AssetTask, MetadataTask or UrlCheckTask. */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
