/*
 * Runs queued Runnables one at a time on one background thread, which the first getInstance call
 * creates and starts. enqueue pushes each task onto the front of the queue under a shared lock and
 * notifies that lock. run takes the front task, so the newest task runs first, and waits on the
 * lock while the queue is empty.
 */
package org.soltetec.wintersunrpg.utils;

import android.util.Log;

import java.util.LinkedList;

/**
 * Queued Runnable tasks are run on this single threaded thread. New tasks are added to the front of the queue.
 *
 */
public class TaskQueueThread extends Thread {

	private static TaskQueueThread instance;

	private static final Object lock = new Object();

	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

	public static final synchronized TaskQueueThread getInstance() {
		if (instance == null) {
			instance = new TaskQueueThread();
			instance.start();
		}
		return instance;
	}

	public void enqueue(Runnable r) {
		try {
			synchronized (lock) {
				queue.addFirst(r);
				lock.notify();
			}
		} catch (Throwable t) {
			Log.e("WinterSun", t.getMessage(), t);
		}

	}

	@Override
	public void run() {
		// Never stop :-)
		while (true) {
			if (queue.size() > 0) {
				try {
					Runnable r;
					synchronized (lock) {
						r = queue.remove(0);
					}
					if (r != null) {
						r.run();
					}
				} catch (Throwable t) {
					Log.e("WinterSun", t.getMessage(), t);
				}
			} else {
				try {
					synchronized (lock) {
						// The size is checked again under the lock, so a task enqueued just before
						// this point does not leave the thread waiting.
						if (queue.size() == 0) {
							lock.wait();
						}
					}
				} catch (InterruptedException e) {
					Log.e("WinterSun", e.getMessage(), e);
				}
			}
		}
	}

}
