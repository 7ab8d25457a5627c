package com.evteza.ringtonemobilelegendskill;

// SKELETON: to be implemented
class MetadataTask extends InfoTask<String, ItemTags>
{
	MetadataTask(MetadataListener listener) {}

	@Override
	protected ItemTags doInBackground(String... urls) { return null; }
}
