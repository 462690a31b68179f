/*
 * Base for background tasks: run applies the thread priority and name, calls execute unless the
 * task is cancelled, then posts onComplete to the main thread. compareTo orders tasks by their
 * priority value.
 */
package app.task;

import android.text.TextUtils;

public abstract class PriorityTask implements Runnable, Comparable<PriorityTask> {
 
	/**
	 * This is checked once, before execute; setting it later stops neither execute nor onComplete.
	 */
	public boolean cancelled;

	public int priority = android.os.Process.THREAD_PRIORITY_BACKGROUND;
	
	public String threadName;
	
	public abstract void execute();
 
 
	@Override
	public final void run() {
		android.os.Process.setThreadPriority(priority);
		if(!TextUtils.isEmpty(threadName)) {
			Thread.currentThread().setName(threadName);
		}
		android.os.Process.setThreadPriority(priority);
		if(!TextUtils.isEmpty(threadName)) {
			Thread.currentThread().setName(threadName);
		}
		if(!cancelled) {
			execute();
			// onComplete is posted only if execute returns normally.
			ThreadHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					onComplete();
				}
			});
		}
	}

 
	public void onComplete() {}
	

	@Override
	public int compareTo(PriorityTask another) {
		if(priority > another.priority) {
			return 1;
		} else if(priority < another.priority) {
			return -1;
		} else {
			return 0;
		}
	}
	
}
