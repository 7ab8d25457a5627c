package com.evteza.ringtonemobilelegendskill;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be implemented
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent) {}
}
