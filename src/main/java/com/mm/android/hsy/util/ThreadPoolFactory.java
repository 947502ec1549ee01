package com.mm.android.hsy.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One shared pool for short background jobs. Its threads are daemons, so an idle pool never keeps
 * the process alive.
 */
public class ThreadPoolFactory {

	private static ExecutorService mInstance;

	public static synchronized ExecutorService getInstance() {
		if (mInstance == null || mInstance.isShutdown()) {
			mInstance = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "hsy-pool");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return mInstance;
	}
}
