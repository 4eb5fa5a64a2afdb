package com.syvania.android.buyer;

public interface AnyTaskCallback {
	/**
	 * Invoked when a task has finished.
	 * 
	 * @param isSuccess
	 * @param params
	 */
	public void onResult(boolean isSuccess, Object params);
}
