package com.belrelia.audiobook;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ for the life of the process, e.g. the request codes of
 * PendingIntents that must not replace one another.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int next()
	{
		// The first id is 1; ids stay distinct for Integer.MAX_VALUE calls.
		return lastId.incrementAndGet();
	}
}
