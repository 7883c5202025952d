/*
 * Routes HttpConnection's post, get and image-upload requests through one shared AsyncHttpClient
 * and turns each text response into a ConnListener or UploadListener callback. getInstance returns
 * the single instance created when the class loads, so all callers share one client. Each request
 * wraps the caller's map in RequestParams. On success the response body is passed on; on failure
 * the listener gets no status, headers or error. Uploads also forward byte progress.
 */
package com.bravario.car.model.conn.impl;

import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.model.conn.UploadListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.Map;

import org.apache.http.Header;

public class AsyncHttpConnection implements HttpConnection {

	/**
	 * Built eagerly; the private constructor keeps this the only instance.
	 */
	private static AsyncHttpConnection conn = new AsyncHttpConnection();
	/**
	 * Shared by every request made through this instance.
	 */
	private AsyncHttpClient client;

	private AsyncHttpConnection() {
		client = new AsyncHttpClient();
	}

	public static AsyncHttpConnection getInstance(){
		return conn;
	}
	
	@Override
	public void post(String url, Map<String, String> params, final ConnListener listener) {
		client.post(url, new RequestParams(params), new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				listener.onFailure();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				listener.onSuccess(responseString);
			}					
		});
	}

	@Override
	public void get(String url, Map<String, String> params, final ConnListener listener) {
		client.get(url, new RequestParams(params), new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				listener.onFailure();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				listener.onSuccess(responseString);
			}					
		});		
	}

	@Override
	public void uploadImage(String url, Map<String, String> params, String fileKey,
			String filePath, final UploadListener listener) {

		// The plain text fields go first; the file, if attached, is added under fileKey alongside
		// them.
		RequestParams param = new RequestParams(params);
		
		File file = new File(filePath);
		// A file is attached only if it exists at filePath; otherwise the post carries the text
		// fields alone.
		if(file != null && file.exists()){
			try{				
				param.put(fileKey, file, "image/jpg; image/jpeg; image/png; /image/gif");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		client.post(url, param, new TextHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				listener.onFailure();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {				
				listener.onSuccess(responseString);
			}					
			
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// The handler's own progress handling runs first, then the raw counts are
				// forwarded, e.g. 2048 of 8192 bytes written.
				super.onProgress(bytesWritten, totalSize);
				listener.onProgress(bytesWritten, totalSize);
			}
		});
	}

}
