/*
 * Counts up from 1 atomically, so concurrent callers each get a different code.
 */
package com.evteza.ringtonemobilelegendskill;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that are unique for the life of the process. */
final class IdGenerator
{
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator() {}

	static int next() { return nextId.getAndIncrement(); }
}
