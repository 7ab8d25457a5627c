/*
 * Repeats an action through a Handler tied to the creating thread's looper. Set running, then post
 * blinkRunnable once; it reposts itself 500 ms after each run until running is cleared.
 */
package com.evteza.ringtonemobilelegendskill;

import android.os.Handler;

/** Runs an action every intervalMillis on the main thread while running is set. */
final class Blinker
{
	final Handler handler = new Handler();
	final long intervalMillis = 500;
	boolean running;
	final Runnable blinkRunnable;

	Blinker(final Runnable action)
	{
		blinkRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				action.run();
				if (running)
					handler.postDelayed(this, intervalMillis);
			}
		};
	}
}
