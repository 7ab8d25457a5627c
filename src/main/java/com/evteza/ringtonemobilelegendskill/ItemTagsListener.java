/*
 * Callback that receives one track's file tags once they are read.
 */
package com.evteza.ringtonemobilelegendskill;

interface ItemTagsListener
{
	/** Called with the tags read, or null when the track could not be read. */
	void onItemTags(ItemTags itemTags);
}
