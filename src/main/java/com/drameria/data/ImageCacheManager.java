/*
 * Loads queued ImageCache objects one at a time on a single worker thread that start() launches.
 * addImageCache queues an entry, and reset wakes an idle worker. The worker calls load() on the
 * oldest entry and then waits in 100 ms joins until that entry is no longer alive. When the queue
 * is empty, the worker clears mIsRunning and waits on mLock.
 */
package com.drameria.data;

import java.util.Stack;

public class ImageCacheManager implements Runnable {
	private boolean mIsRunning;
	private boolean mStopped;
	private Stack<ImageCache> mList = new Stack<ImageCache>();
	private Object mLock;

	public ImageCacheManager() {
		mLock = new Object();
	}

	public void addImageCache(ImageCache aImageCache) {
		synchronized (this) {
			mList.push(aImageCache);
		}
	}

	public void reset() {
		synchronized (this) {
			if (mIsRunning)
				return;
			mIsRunning = true;
		}
		// mLock is taken only once this is let go, since the worker takes this while holding mLock.
		synchronized (mLock) {
			mLock.notify();
		}
	}

	public void start() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		synchronized (mLock) {
			try {
				do {
					if (!mList.isEmpty()) {
						ImageCache cache;
						mIsRunning = true;
						synchronized (this) {
							// get(0) takes the oldest entry, so the Stack is used first-in,
							// first-out.
							cache = mList.get(0);
							mList.remove(0);
						}
						cache.load();
						while (cache.isAlive()) {
							{
								cache.join(100);
							}
						}

					} else {
						synchronized (this) {
							mIsRunning = false;
						}
						mLock.wait();
					}
				} while (!mStopped);
				mList.clear();
			} catch (Exception e) {
			}
		}
	}

	public void stop() {
		// While the worker is busy, only mStopped is set, and the loop ends after the current
		// load.
		if (!mIsRunning) {
			synchronized (mLock) {
				mStopped = true;
				mLock.notify();
			}
		} else {
			mStopped = true;
		}
	}

}
