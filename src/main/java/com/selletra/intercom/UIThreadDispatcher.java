/*
 * Posts Runnables to the main looper, so they run later on the UI thread in the order they were
 * posted.
 */
package com.selletra.intercom;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public class UIThreadDispatcher {
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	public static void dispatch(Runnable r) {
		mHandler.post(r);
	}
}
