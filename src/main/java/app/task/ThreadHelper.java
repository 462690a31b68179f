/*
 * Holds a Handler on the main looper and a background HandlerThread that is started when the class
 * loads, plus a processor-based poolSize.
 */
package app.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHelper {
	
 
	public static int poolSize = 1;
	
	public static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public static HandlerThread workerThread = new HandlerThread("single-task-thread");

 
 
	
	static {
		//计算线程池大小
		poolSize = Runtime.getRuntime().availableProcessors() - 1;
		// The pool uses the core count minus one, clamped to between 1 and 6: 8 cores give 7,
		// which becomes 6, and 1 core gives 0, which becomes 1.
		if (poolSize < 1) {
			poolSize =  1;
		}

		if(poolSize >6) {
			poolSize = 6;
		}
		
		//启动任务处理线程
		workerThread.start();
		
		new Handler(workerThread.getLooper());
		
	}

 
 
	
	/**
	 * 在主线程中执行
	 */
	public static void runOnMainThread(Runnable task) {
		// The task is always queued, so it runs later even when the caller is already on the main
		// thread.
		mainHandler.post(task);
	}
 
}
