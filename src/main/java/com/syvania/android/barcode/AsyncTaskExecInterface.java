package com.syvania.android.barcode;

import android.os.AsyncTask;

/**
 * Interface for executing an AsyncTask.
 * 
 */
public interface AsyncTaskExecInterface {
	
	/**
	 * Runs an AsyncTask, using whatever means the implementation deems appropriate.
	 * It is most important that this not block.
	 * 
	 * @param asyncTask the task to run
	 * @param args the arguments to pass to the task
	 */
	<T> void execute(AsyncTask<T,?,?> asyncTask, T... args);

}
