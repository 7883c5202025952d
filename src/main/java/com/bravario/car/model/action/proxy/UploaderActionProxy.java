/*
 * Uploads images for user and car records, compressing large files first, and forwards progress
 * and results to listeners. Each upload method fixes two labels, a category and a slot, and posts
 * a Runnable_imageUpload to the worker handler. Its run compresses files over 1 MB through
 * BitmapUtil, reporting onCompressing and onCompressed, then hands the path to the impl. The impl
 * is built with this proxy as its FileUploadListener, and the proxy reposts each callback it
 * receives, including progress, to the delivery handler and broadcasts it.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.UploaderAction;
import com.bravario.car.model.action.impl.UploaderActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.action.listener.FileUploadListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploaderActionProxy implements UploaderAction, FileUploadListener {
	private Handler mWorker, mHandler;
	private Context mContext;
	private UploaderActionImpl mImpl;
	private List <FileUploadListener> listeners;
	
	public UploaderActionProxy(Handler worker, Handler handler, Context context, HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		mImpl = new UploaderActionImpl(conn, this);
		listeners = new ArrayList <FileUploadListener>();
	}
	
	@Override
	public void attach(ActionListener actionListener) {
		if (actionListener != null) {
			// The cast requires a FileUploadListener; any other ActionListener throws
			// ClassCastException here, on the caller's thread.
			listeners.add((FileUploadListener)actionListener);
		}
	}

	@Override
	public void detach(ActionListener actionListener) {
		if (actionListener != null && listeners.contains(actionListener)) {
			listeners.remove(actionListener);
		}
	}

	@Override
	public void uploadUserId(String phone, String token, String filepath, String operation) {
		// The phone number serves as the record key; category and slot are fixed labels chosen per
		// method.
		mWorker.post(new Runnable_imageUpload("AUTH_RENTER", phone, token, 
				"USER_ID", filepath, operation));
	}

	@Override
	public void uploadUserDriverLicense(String phone, String token, String filepath, String operation) {
		mWorker.post(new Runnable_imageUpload("AUTH_RENTER", phone, token, 
				"DRIVER_LICENSE", filepath, operation));
	}

	@Override
	public void uploadMyCarDrivingLicense(String carNo, String token, String filepath, String operation) {
		// Car uploads pass carNo as the record key instead of a phone number.
		mWorker.post(new Runnable_imageUpload("MY_CAR", carNo, token, 
				"DRIVING_LICENSE", filepath, operation));
	}
	
	@Override
	public void uploadMyCarInsurance(String carNo, String token, String filepath, String operation) {
		mWorker.post(new Runnable_imageUpload("MY_CAR", carNo, token, 
				"INSURANCE", filepath, operation));
	}

	@Override
	public void uploadMyCarPhoto(String carNo, int index, String token, String filepath, String operation) {
		// index is appended to both slot and operation, e.g. index 2 with operation "photo" gives
		// "MY_CAR_2" and "photo2", so each photo's callbacks carry a distinct tag.
		mWorker.post(new Runnable_imageUpload("MY_CAR", carNo, token, 
				"MY_CAR_" + index, filepath, operation + index));
	}

	@Override
	public void uploadUserPortrait(String phone, String token, String filepath, String operation) {
		mWorker.post(new Runnable_imageUpload("USER_PORTRAIT", phone, token, 
				"USER_PORTRAIT", filepath, operation));
	}
	
	class Runnable_imageUpload implements Runnable {
		private String image_for, image_for_key;
		private String token;
		private String image_for_which, filepath;
		private String operation;
		private boolean isCompressed;
		public Runnable_imageUpload(String image_for, String image_for_key,
				String token, String image_for_which, String filepath, String operation) {
			this.image_for = image_for;
			this.image_for_key = image_for_key;
			this.token = token;
			this.image_for_which = image_for_which;
			this.filepath = filepath;
			this.operation = operation;
			isCompressed = false;
		}
		
		@Override
		public void run() {
			// File.length() gives 0 for a missing file, so such a path skips compression and goes
			// straight to the impl.
			File file = new File(filepath);
			// files over 1 MB are compressed before upload
			if (file.length() > 1048576L) {
				// The threshold is strict: a file of exactly 1048576 bytes is uploaded
				// uncompressed. Compressing status is posted before the blocking compression
				// starts.
				onCompressing(operation);
				String compressedPath = BitmapUtil.compressFileToSize(filepath, 1048576L);
				// A null result keeps the original path, so an oversized file is then uploaded as
				// is.
				if (compressedPath != null) {
					isCompressed = true;
					filepath = compressedPath;
				}
				
				// Sent whether or not compression produced a file, so each onCompressing is
				// followed by one onCompressed.
				onCompressed(operation);
			}
				
			// filepath may now name the compressed copy rather than the caller's file.
			mImpl.imageUpload(image_for, image_for_key,
					token, image_for_which, 
					filepath, operation);
		}
	}

	@Override
	public void onSuccess(final String operation, final String url) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (FileUploadListener listener : listeners) {
					if (listener != null) {
						listener.onSuccess(operation, url);
					}
				}
			}
		});
	}
	
	@Override
	public void onProgress(final int progress, final String operation) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (FileUploadListener listener : listeners) {
					if (listener != null) {
						listener.onProgress(progress, operation);
					}
				}
			}
		});
	}

	@Override
	public void onCompressing(final String operation) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (FileUploadListener listener : listeners) {
					if (listener != null) {
						listener.onCompressing(operation);
					}
				}
			}
		});
	}
	
	@Override
	public void onCompressed(final String operation) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (FileUploadListener listener : listeners) {
					if (listener != null) {
						listener.onCompressed(operation);
					}
				}
			}
		});
	}
	
	@Override
	public void onSuccess(final String operation) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (FileUploadListener listener : listeners) {
					if (listener != null) {
						listener.onSuccess(operation);
					}
				}
			}
		});
	}

	@Override
	public void onFailure(final String operation, final int errCode, final String reason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (FileUploadListener listener : listeners) {
					if (listener != null) {
						// Codes outside 1 to 4 keep the reason exactly as supplied.
						String reasonStr = reason;
						// 1: params, 2: network, 3: time out, 4: request failed
						switch (errCode) {
						case 1:
							reasonStr = mContext.getString(R.string.msg_err_params);
							break;
						case 2:
							reasonStr = mContext.getString(R.string.msg_err_network);
							break;
						case 3:
							reasonStr = mContext.getString(R.string.msg_err_time_out);
							break;
						case 4:
							// Code 4 falls back to generic text only for a null or empty reason,
							// e.g. "" becomes msg_err_fail.
							if (TextUtils.isEmpty(reasonStr)) {
								reasonStr = mContext.getString(R.string.msg_err_fail);
							}
							break;
						}
						
						listener.onFailure(operation, errCode, reasonStr);
					}
				}
			}
		});
	}
}
