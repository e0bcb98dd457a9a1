package org.soltetec.wintersunrpg.utils;

import android.util.Log;

import java.util.LinkedList;

/*
 * 
 * Single background worker thread for loading images / other resources etc
 */

public class WorkerThread extends Thread {

	// Singleton instance.
	private static WorkerThread instance;

	/**
	 * Guards tasks while enqueueing and is the monitor the thread waits on.
	 */
	private static final Object lock = new Object();

	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();

	/**
	 * Static synchronized, so racing first calls create and start only one thread.
	 */
	public static final synchronized WorkerThread getInstance() {
		if (instance == null) {
			instance = new WorkerThread();
			instance.start();
		}
		return instance;
	}

	/**
	 * Queues a task to be run on this thread
	 * 
	 * @param task - Which is the task to be run
	 */
	public void enqueue(Runnable task) {
		try {
			synchronized (lock) {
				tasks.addLast(task);
				lock.notify();
			}
		} catch (Throwable e) {
			Log.e("WinterSun", e.getMessage(), e);
		}
	}


	@Override
	public void run() {
		while (true) {
			Runnable r;
			synchronized (lock) {
				r = tasks.isEmpty() ? null : tasks.remove(0);
			}
			if (r != null) {
				try {
					// Take the next task and run it.
					// Tasks run one at a time in queue order; a task that throws is logged and the
					// loop continues.
					r.run();
				} catch (Throwable e) {
					Log.e("WinterSun", e.getMessage(), e);
				}
			} else {
				try {
					// Sleep until a task is queued
					synchronized (lock) {
						// Checked again under the lock, so a task added after the size check above
						// is not missed by wait().
						if (tasks.size() == 0) {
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
