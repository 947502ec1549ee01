/*
 * Hands out one static cached thread pool, which makes threads on demand and reuses idle ones.
 */
package com.mm.android.hsy.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for short background jobs.
 */
public class ThreadPoolFactory {

	private static final ExecutorService mInstance = Executors.newCachedThreadPool();

	public static ExecutorService getInstance() {
		return mInstance;
	}
}
