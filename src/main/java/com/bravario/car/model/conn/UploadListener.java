/*
 * Upload callback that reports progress as a value against max, plus failure or a result string.
 */
package com.bravario.car.model.conn;

public interface UploadListener {

	public void onProgress(int progress, int max);
	public void onFailure();
	public void onSuccess(String result);
	
}
