/*
 * Uploads one image file with identifying form fields and reports the outcome through a
 * FileUploadListener. imageUpload masks the token for logging and hands the file to
 * HttpConnection.uploadImage. It then turns the JSON reply into an image URL passed to the
 * listener, and forwards upload progress as whole percentages.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.UploaderAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.action.listener.FileUploadListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.model.conn.UploadListener;
import com.bravario.car.util.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  图片上传操作
 * 
 */
public class UploaderActionImpl implements UploaderAction {
	private static final String TAG = "UploaderActionImpl";
	private HttpConnection mConn;
	private FileUploadListener mFileUploadListener;
	/**
	 * Holds the last percentage reported; it is shared by every upload on this instance and is
	 * used to suppress repeated progress values.
	 */
	private int mProgress;
	public UploaderActionImpl(HttpConnection conn, FileUploadListener fileUploadListener) {
		this.mConn = conn;
		this.mFileUploadListener = fileUploadListener;
		this.mProgress = 0;
	}

	@Override
	public void attach(ActionListener actionListener) {
		
	}

	@Override
	public void detach(ActionListener actionListener) {
		
	}

	@Override
	public void uploadUserId(String phone, String token, String filePath,
			String operation) {
	}

	@Override
	public void uploadUserDriverLicense(String phone, String token,
			String filePath, String operation) {
	}

	@Override
	public void uploadMyCarDrivingLicense(String carNo, String token,
			String filePath, String operation) {
	}

	@Override
	public void uploadMyCarInsurance(String carNo, String token,
			String filePath, String operation) {
	}

	@Override
	public void uploadMyCarPhoto(String carNo, int index, String token,
			String filePath, String operation) {
	}

	@Override
	public void uploadUserPortrait(String phone, String token,
			String filePath, String operation) {
	}

    /**
     *  图片上传
     * @param image_for   身份识别字段，当为用户信息是填写用户手机号，当为车辆信息是填写车辆车牌号
     * @param image_for_key  为身份字段为用户时，填写：phoneno, 为车辆时，填写licensenum
     * @param token   用户token
     * @param image_which   图片标识字段
     * @param filePath  文件路径
     * @param operation  操作标识
     */

	public void imageUpload(String image_for, String image_for_key, String token, String image_which, 
			String filePath, final String operation){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("image_for", image_for);
		params.put("image_which", image_which);
		params.put("image_for_key", image_for_key);
		params.put("token", token);
		// 日志中不输出token
		HashMap<String, String> logParams = new HashMap<String, String>(params);
		// Only the logged copy is masked; params still sends the real token.
		logParams.put("token", "***");
		LogUtil.d(TAG, "imageUpload params: " + logParams.toString() + " filePath: " + filePath);
		// The file goes under the form field name image_file, alongside the fields in params.
		mConn.uploadImage("http://www.carshare.example/carshare/FileManager/upload", params, "image_file", filePath, new UploadListener() {
			@Override
			public void onSuccess(String response) {
				LogUtil.d("FileUploadImpl", "imageUpload response: " + response);
				// Stays empty when the reply is not JSON or lacks img_url, since optString returns
				// an empty string for a missing key; an empty URL is then reported as failure code
				// 4.
				String mUrl="";

				try {
					JSONObject json = new JSONObject(response);
					mUrl = json.optString("img_url");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(!mUrl.isEmpty()) {
					if(mFileUploadListener != null) {
						mFileUploadListener.onSuccess(operation,mUrl);
					}
				}else {
					if(mFileUploadListener != null) {
						mFileUploadListener.onFailure(operation, 4, "");
					}
				}
			}
			
			@Override
			public void onFailure() {
				if(mFileUploadListener != null) {
					// A transport failure is reported with code 3, kept apart from the code 4 used
					// for a reply without a URL.
					mFileUploadListener.onFailure(operation, 3, "");
				}
			}

			@Override
			public void onProgress(int currentSize, int totalSize) {
				// Integer division truncates, so 512 of 2048 bytes gives 25 and 2047 of 2048 gives
				// 99.
				int p = currentSize * 100 / totalSize;
				// The listener is notified only when the whole percentage changes, not on every
				// progress callback.
				if(mProgress != p) {
					mProgress = p;
					if(mFileUploadListener != null) {
						mFileUploadListener.onProgress(mProgress, operation);
					}
				}
			}
		});
	}
}
