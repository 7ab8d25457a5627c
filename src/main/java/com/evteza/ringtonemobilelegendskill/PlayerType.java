/*
 * Playback modes; STREAM is the only one and the stored default.
 */
package com.evteza.ringtonemobilelegendskill;

/** How tracks are played. */
enum PlayerType
{
	STREAM
}
