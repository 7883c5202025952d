/*
 * Uploads identity and car photos, shrinking large files first, and reports compression, start,
 * progress, success and failure to registered observers on the mHandler thread. Each public upload
 * method turns a purpose, a key (mobile number or car number) and a local path into a
 * WhichRunnable_Upload posted to mWorker. That job compresses files over 1 MiB, announces the
 * start and hands itself to mConnProxy.uploadPhoto, with this item receiving progress. Replies
 * reach handleResponseJson, which reads an image URL or a failure reason and refreshes the user
 * and car items through updateInternalItems. Observers are cast to Item_UploaderObserver, so every
 * registered observer must implement it.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_AuthResult;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.model.item.gson.Gson_UploadResult;
import com.bravario.car.util.BitmapUtils;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Item_Uploader extends Item_Base {

	/**
	 * Sent as the "image_for" parameter; AUTH_RENTER uploads are keyed by mobile number, MY_CAR
	 * uploads by car number.
	 */
	public static final String IMAGE_FOR_AUTH_RENTER 		= "AUTH_RENTER";
	public static final String IMAGE_FOR_MY_CAR 			= "MY_CAR";
	
	/**
	 * Sent as "image_which"; uploadWhich maps each of these strings to a WHICH_ code.
	 */
	public static final String IMAGE_WHICH_USER_ID				= "USER_ID";
	public static final String IMAGE_WHICH_DRIVER_LICENSE		= "DRIVER_LICENSE";
	
	public static final String IMAGE_WHICH_DRIVING_LICENSE		= "DRIVING_LICENSE";
	public static final String IMAGE_WHICH_INSURANCE			= "INSURANCE";
	/**
	 * Prefix only; uploadMyCarPhoto appends the photo index, giving "MY_CAR_0" to "MY_CAR_7".
	 */
	public static final String IMAGE_WHICH_MY_CAR_				= "MY_CAR_";
	
	public Item_Uploader(Context app) {
		super(app);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onProgress(final IWhich which, int bytesWrittern, int totalSize, boolean async) {
		WhichRunnable_Upload wr = (WhichRunnable_Upload)which;
		final int prog = bytesWrittern * 100 / totalSize;
		// Posts only when the percentage changes, so observers get at most one call per percent
		// step and never a value above 100.
		if(prog != wr.progress && prog <= 100) {
			wr.progress = prog;
			// Observer callbacks are posted to mHandler rather than run on the uploading thread.
			mHandler.post(new Runnable() {
				public void run() {
					for(Item_Observer obs : mObservers) {
						((Item_UploaderObserver)obs).onUploadProgress(which.which(), prog);
					}
				}
			});
		}
	}
	
	/**
	 * One upload job: it runs on mWorker, describes its request through listParams and handles the
	 * reply for mConnProxy.
	 */
	private class WhichRunnable_Upload implements IWhich {

		/**
		 * 1048576 bytes; larger files are compressed before upload.
		 */
		public static final int MAXSIZE	= 1*1024*1024;
		
		public String image_for;
		public String image_for_key;
		public String image_for_which;
		/**
		 * Replaced by the compressed file's path after compression, so listParams and clearup both
		 * see the temporary file.
		 */
		public String filepath;
		public boolean isCompressed;
		public int which;
		/**
		 * Last percentage reported by onProgress, starting at 0.
		 */
		public int progress;
		
		public WhichRunnable_Upload(String for_which, String for_key, String which, String filepath) {
			image_for 			= for_which;
			image_for_key		= for_key;
			image_for_which 	= which;
			this.filepath		= filepath;
			isCompressed		= false;
			// A string uploadWhich does not recognise yields 0.
			this.which = uploadWhich(which);
			this.progress = 0;
		}
		
		/**
		 * Deletes the file only when it was produced by compression, so the caller's original file
		 * is left alone.
		 */
		public void clearup() {
			if(isCompressed) {
				// delete the compressed tmp file;
				File file = new File(filepath);
				file.delete();
			}
		}
		
		@Override
		public int which() {
			return which;
		}
		@Override
		public void run() {
			Utils.Log.d("Item_Uploader UploadRunnable now is uploading " +
					"image_for:"+image_for+", image_for_key:"+image_for_key+", image_for_which:"+image_for_which + ", filepath:"+filepath);
			
			File file = new File(filepath);
			// File.length returns 0 for a missing file, so that case skips compression and goes
			// straight to upload.
			if(file.length() > MAXSIZE) {
				mHandler.post(new Runnable(){
					public void run() {
						for(Item_Observer obs : mObservers) {
							((Item_UploaderObserver)obs).onUploadCompressing(WhichRunnable_Upload.this.which);
						}
					}
				});
				// we should compress first.
				String dst = BitmapUtils.compressFileToSize(filepath, MAXSIZE);
				// A null result keeps the original path and the upload proceeds with the large
				// file; onUploadCompressed is still posted.
				if(dst != null) {
					isCompressed = true;
					filepath = dst;
				}
				mHandler.post(new Runnable(){
					public void run() {
						for(Item_Observer obs : mObservers) {
							((Item_UploaderObserver)obs).onUploadCompressed(WhichRunnable_Upload.this.which);
						}
					}
				});
			}
			mHandler.post(new Runnable(){
				public void run() {
					for(Item_Observer obs : mObservers) {
						((Item_UploaderObserver)obs).onUploadStart(WhichRunnable_Upload.this.which);
					}
				}
			});
			
			// Passes this job as the request and the enclosing item as the progress receiver.
			mConnProxy.uploadPhoto(WhichRunnable_Upload.this, Item_Uploader.this, false);
		}

		@Override
		public Map<String, String> listParams(IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			
			map.put("image_for", image_for);
			map.put("image_which", image_for_which);
			map.put("image_for_key", image_for_key);
			map.put("image_file", filepath);
			return map;
		}
		@Override
		public void handleResponseJson(IWhich which, String json) {
			Utils.Log.d("Item_Uploader handleResponseJson which:"+which+", json:"+json);
			WhichRunnable_Upload wr = (WhichRunnable_Upload)which;
			
			Type type = new TypeToken<Gson_UploadResult>() {}.getType();
			final Gson_UploadResult gson = (Gson_UploadResult) Gson_S.fromJson(json, type);
			if(gson != null) {
				Utils.Log.d("Item_Uploader handleResponseJson gson:"+gson);
			}
			// Success needs a parsed img_url; otherwise the same body is parsed again as
			// Gson_AuthResult only to pull out a reason, which stays null when that parse also
			// fails.
			if(gson == null || gson.img_url == null) {
				// the upload failed, try to read the failure reason.
				Type typef = new TypeToken<Gson_AuthResult>() {}.getType();
				final Gson_AuthResult gsonf = (Gson_AuthResult)Gson_S.fromJson(json, typef);
				if(gsonf != null) {
					Utils.Log.d("Item_Uploader handleResponseJson gsonf:"+gsonf);
				}
				// Copied into a final local so the posted runnable can read it.
				final int notify_whichf = wr.which;
				mHandler.post(new Runnable(){
					public void run() {
						String reason = null;
						if(gsonf == null) {
							
						} else {
							reason = gsonf.reason;
						}
						// now we got the gson object, call the listener's callback
						for(Item_Observer obs : mObservers) {
							((Item_UploaderObserver)obs).onUploadFailed(notify_whichf, reason);
						}
					}
				});
			} else {
				final int notify_which = wr.which;
				final String url = gson.img_url;
				final String key = wr.image_for_key;
				// updateInternalItems runs on the handler thread before the observers, so they see
				// the refreshed user or car data when onUploadUrl arrives.
				mHandler.post(new Runnable(){
					public void run() {
						// we should notify the internal items about this change.
						updateInternalItems(which, key, url);
						
						// now we got the gson object, call the listener's callback
						for(Item_Observer obs : mObservers) {
							((Item_UploaderObserver)obs).onUploadUrl(notify_which, url);
						}
					}
				});
			}
			// Runs on the calling thread straight after posting; the posted runnables use only the
			// URL, reason and key, not the file.
			wr.clearup();
		}
		
		@Override
		public void handleResposneError(IWhich which, AppConstants.ErrorNO err) { 
			mHandler.post(new Runnable(){
				public void run() {
					for(Item_Observer obs : mObservers) {
						obs.onItemError(Item_Uploader.this, err);
					}
				}});
		}
	};
	
	/**
	 * Drops the URL from the image loader's disk and memory caches so a server URL reused for a
	 * new image is fetched again.
	 */
	private void updateInternalItems(IWhich which, String key, String url) {
		ImageLoader.getInstance().getDiskCache().remove(url);
		ImageLoader.getInstance().getMemoryCache().remove(url);
		
		// key is the mobile number for the first two cases and the car number for the rest.
		switch(which.which()) {
		case WHICH_USER_ID:{
			// we should notifiy the user info about the new url of user id.
			Item_User user = (Item_User)getItem(ItemType.ITEM_USER);
			user.updateUrlUserId(url);
			
			// we shall check the verify status.
			Item_MyCar item_mycar = (Item_MyCar)getItem(ItemType.ITEM_MYCAR);
			item_mycar.checkVerifyStatus();
			break;}
		case WHICH_DRIVER_LICENSE:{
			// we should notifiy the user info about the new url of driver license.
			Item_User user = (Item_User)getItem(ItemType.ITEM_USER);
			user.updateUrlDriverLicense(url);
			break;}
		case WHICH_DRIVING_LICENSE:{
			// we should update the driving license for the car in the mycarlist.
			Item_MyCarList list = (Item_MyCarList) getItem(ItemType.ITEM_MYCARLIST);
			// A car number not in the list leaves the list unchanged, but the verify check below
			// still runs.
			Gson_MyCar car = list.findByCarNO(key);
			if(car != null) {
				car.driving_license = url;
			}
			
			// we shall check the verify status.
			Item_MyCar item_mycar = (Item_MyCar)getItem(ItemType.ITEM_MYCAR);
			item_mycar.checkVerifyStatus();
			break;}
		case WHICH_INSURANCE:{
			// we should update the insurance for the car in the mycarlist.
			Item_MyCarList list = (Item_MyCarList) getItem(ItemType.ITEM_MYCARLIST);
			Gson_MyCar car = list.findByCarNO(key);
			if(car != null) {
				car.insurance = url;
			}

			// we shall check the verify status.
			Item_MyCar item_mycar = (Item_MyCar)getItem(ItemType.ITEM_MYCAR);
			item_mycar.checkVerifyStatus();
			break;}
		case WHICH_MY_CAR_0:
		case WHICH_MY_CAR_1:
		case WHICH_MY_CAR_2:
		case WHICH_MY_CAR_3:
		case WHICH_MY_CAR_4:
		case WHICH_MY_CAR_5: 
		case WHICH_MY_CAR_6:
		case WHICH_MY_CAR_7:
		// Unrecognised codes share this car-photo branch; the photo index is the code minus
		// WHICH_MY_CAR_0, e.g. WHICH_MY_CAR_3 (8) gives 8 - 5 = 3.
		default:
			// we should update the mycar for the car in the mycarlist.
			Item_MyCarList list = (Item_MyCarList) getItem(ItemType.ITEM_MYCARLIST);
			Item_MyCar mycar = (Item_MyCar)getItem(ItemType.ITEM_MYCAR);
			// The car currently held by Item_MyCar is updated directly; any other car is updated
			// inside the list.
			if(mycar.mGson_MyCar.car_no.equals(key)) {
				mycar.updateMyCarPhoto(which.which() - WHICH_MY_CAR_0, url);
			} else {
				Gson_MyCar car = list.findByCarNO(key);
				if(car != null) {
					car.updatePhoto(which.which() - WHICH_MY_CAR_0, url);
				}
			}
			// we shall check the verify status.
			mycar.checkVerifyStatus();
			break;
		}
	}
	
	/**
	 * Codes start at 1 so that 0 stays free for uploadWhich's fallback.
	 */
	public static final int WHICH_USER_ID			= 0x01 + 0;
	public static final int WHICH_DRIVER_LICENSE	= 0x01 + 1;
	public static final int WHICH_DRIVING_LICENSE	= 0x01 + 2;
	public static final int WHICH_INSURANCE			= 0x01 + 3;
	
	/**
	 * Car photo codes are consecutive (5 to 12), which lets updateInternalItems recover the index
	 * 0 to 7 by subtraction.
	 */
	public static final int WHICH_MY_CAR_0			= 0x01 + 4;
	public static final int WHICH_MY_CAR_1			= 0x01 + 5;
	public static final int WHICH_MY_CAR_2			= 0x01 + 6;
	public static final int WHICH_MY_CAR_3			= 0x01 + 7;
	public static final int WHICH_MY_CAR_4			= 0x01 + 8;
	public static final int WHICH_MY_CAR_5			= 0x01 + 9;
	public static final int WHICH_MY_CAR_6			= 0x01 + 10;
	public static final int WHICH_MY_CAR_7			= 0x01 + 11;

	/**
	 * Exact, case-sensitive match; e.g. "MY_CAR_2" returns WHICH_MY_CAR_2, which is 7.
	 */
	private int uploadWhich(String image_for_which) {
		if(image_for_which.equals(IMAGE_WHICH_USER_ID)) {
			return WHICH_USER_ID;
		} else if(image_for_which.equals(IMAGE_WHICH_DRIVER_LICENSE)) {
			return WHICH_DRIVER_LICENSE;
		} else if(image_for_which.equals(IMAGE_WHICH_DRIVING_LICENSE)) {
			return WHICH_DRIVING_LICENSE;
		} else if(image_for_which.equals(IMAGE_WHICH_INSURANCE)) {
			return WHICH_INSURANCE;
		} else if(image_for_which.equals(IMAGE_WHICH_MY_CAR_+"0")) {
			return WHICH_MY_CAR_0;
		} else if(image_for_which.equals(IMAGE_WHICH_MY_CAR_+"1")) {
			return WHICH_MY_CAR_1;
		} else if(image_for_which.equals(IMAGE_WHICH_MY_CAR_+"2")) {
			return WHICH_MY_CAR_2;
		} else if(image_for_which.equals(IMAGE_WHICH_MY_CAR_+"3")) {
			return WHICH_MY_CAR_3;
		} else if(image_for_which.equals(IMAGE_WHICH_MY_CAR_+"4")) {
			return WHICH_MY_CAR_4;
		} else if(image_for_which.equals(IMAGE_WHICH_MY_CAR_+"5")) {
			return WHICH_MY_CAR_5;
		} else if(image_for_which.equals(IMAGE_WHICH_MY_CAR_+"6")) {
			return WHICH_MY_CAR_6;
		} else if(image_for_which.equals(IMAGE_WHICH_MY_CAR_+"7")) {
			return WHICH_MY_CAR_7;
		} else {
			return 0;
		}
	}
	
	private void uploadPhoto(String for_which, String for_key, String which, String filepath)  {
		// A null key or path drops the request without any observer callback.
		if(for_key == null || filepath == null) {
			return;
		}
		// Compression and network work happen on mWorker, off the caller's thread.
		mWorker.post(new WhichRunnable_Upload(for_which, for_key, which, filepath));
	}
	
	/**
	 * The mobile number is the key for renter identity photos.
	 */
	public void uploadUserId(String mobile, String filepath) {
		uploadPhoto(IMAGE_FOR_AUTH_RENTER, mobile, IMAGE_WHICH_USER_ID, filepath);
	}
	
	public void uploadUserDriverLicense(String mobile, String filepath) {
		uploadPhoto(IMAGE_FOR_AUTH_RENTER, mobile, IMAGE_WHICH_DRIVER_LICENSE, filepath);
	}
	
	public void uploadMyCarDrivingLicense(String carno, String filepath) {
		uploadPhoto(IMAGE_FOR_MY_CAR, carno, IMAGE_WHICH_DRIVING_LICENSE, filepath);
	}
	
	public void uploadMyCarInsurance(String carno, String filepath) {
		uploadPhoto(IMAGE_FOR_MY_CAR, carno, IMAGE_WHICH_INSURANCE, filepath);
	}
	
	/**
	 * The index becomes part of the "image_which" string; values outside 0 to 7 map to code 0 on
	 * this side.
	 */
	public void uploadMyCarPhoto(String carno, int index, String filepath) {
		uploadPhoto(IMAGE_FOR_MY_CAR, carno, IMAGE_WHICH_MY_CAR_+index, filepath);
	}
	
	/**
	 * Callbacks arrive on the mHandler thread; progress runs 0 to 100 and reason may be null.
	 */
	public interface Item_UploaderObserver extends Item_Observer {

		public void onUploadProgress(int which, int progress);
		
		public void onUploadCompressing(int which);
		public void onUploadCompressed(int which);
		
		public void onUploadStart(int which);
		public void onUploadUrl(int which, String url);
		public void onUploadFailed(int which, String reason);
	}
	
	
}
