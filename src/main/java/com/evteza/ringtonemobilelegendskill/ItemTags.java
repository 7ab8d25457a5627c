/*
 * Plain holder for four tags; any tag not set stays null.
 */
package com.evteza.ringtonemobilelegendskill;

/** The tags read from a track's file. */
final class ItemTags
{
	String title;
	String artist;
	String album;
	String year;
}
