package com.evteza.ringtonemobilelegendskill;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be implemented
class AssetTask extends InfoTask<AssetFileDescriptor, ItemTags>
{
	AssetTask(MetadataListener listener) {}

	@Override
	protected ItemTags doInBackground(AssetFileDescriptor... files) { return null; }
}
