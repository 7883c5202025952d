/*
 * Runs a version check at startup and then either moves on or offers an upgrade APK to download
 * and install. The flow is driven by callbacks: AppModel calls onInitialized, which attaches to
 * OtherAction and requests checkVersion, and OtherAction answers through onSuccess or onFailure
 * under the tag "OtherAction_checkVersion". onSuccess compares the installed version code with the
 * server's target version (no skip button) and version code (skippable), then builds a
 * non-cancelable dialog whose buttons install an APK already in the download folder, start
 * downloadApkThread, or call moveToNextPage. The download thread writes to a .tmp file, renames it
 * when done and reports progress, completion or error to mHandler, which updates the dialog on the
 * main thread.
 */
package com.bravario.car.ui.main;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.OtherAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.VersionBean;
import com.bravario.car.ui.BActivity;
import com.bravario.car.util.SharedPreferencesUtil;
import com.bravario.car.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ActivityWelcome extends BActivity implements AppModel.ModelObserver, ActionListener{
	
	private AppModel mAppModel;
	
	private OtherAction mOtherAction;
	
	private BravarioApplication mApplication;
	
	private File mApkFile;
	
	/**
	 * Percentage from 0 to 100, written by the download thread and read by mHandler on the main
	 * thread.
	 */
	private int progress;
	
	private String mSavePath;
	
	private ProgressBar pgb_update;
	
	private boolean cancelUpdate;
	
	private static final int DOWNLOAD = 1;
	
	private static final int DOWNLOAD_FINISH = 2;
	
	private static final int DOWNLOAD_ERROR = 3;
	
	private String downloadPath;
	
	private TextView txt_progress_update;
	
	private LinearLayout lyt_one_btn, lyt_two_btn, lyt_progress;
	
	private Dialog updateDialog;
	
	/**
	 * The download thread sends a DOWNLOAD message only when progress passes this value, then
	 * raises it by 8; progress 1 sends and sets 8, then 9 sends and sets 16, so the UI updates
	 * about every 8%, and progress 100 always sends.
	 */
	private int progressThreshold;
	
	/**
	 * Created on the main thread, so messages sent from downloadApkThread are handled here and may
	 * touch the dialog's views.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case DOWNLOAD:
				pgb_update.setProgress(progress);
				txt_progress_update.setText(getString(R.string.downloading)+progress+"%");
				break;

			case DOWNLOAD_FINISH:
				// The installer is started and this activity finishes without going on to the next
				// page.
				installApk();
				updateDialog.dismiss();
				progress = 0;
				finish();
				break;
			
			case DOWNLOAD_ERROR:
				updateDialog.dismiss();
				progress = 0;
				progressThreshold = 0;
				// After an error the check result is replayed, which rebuilds the update dialog
				// from the same version data and offers the same choices again.
				onSuccess("OtherAction_checkVersion");
				break;
			
			default:
				break;
			} 
			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		mApplication = (BravarioApplication) getApplication();
		mAppModel = mApplication.getModel();
		// Registering makes this activity receive onInitialized, which starts the version check.
		mAppModel.attach(this);
		
		progress = 0;
		progressThreshold = 0;
		cancelUpdate = false;
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAppModel.detach(this);
		mOtherAction.detach(this);
	}

	@Override
	public void onInitializing() {
	}

	@Override
	public void onInitialized() {
		// mOtherAction is first assigned here, and the later callbacks and dialog buttons read it.
		mOtherAction = (OtherAction) mAppModel.getAction(AppModel.ActionType.OtherAction);
		mOtherAction.attach(this);
		
		/**版本检测*/
		mOtherAction.checkVersion(Utils.Version.getVersionCode(),"OtherAction_checkVersion");
	}
	
	/**
	 * Switches the dialog already on screen to its progress layout and starts the download, using
	 * the layout fields set by whichever onSuccess branch built that dialog, so it must run after
	 * such a dialog exists.
	 */
	private void downloadUpgrade(VersionBean version){
		lyt_one_btn.setVisibility(View.GONE);
		lyt_two_btn.setVisibility(View.GONE);
		lyt_progress.setVisibility(View.VISIBLE);
		txt_progress_update.setText(getString(R.string.downloading)+"0%");
		pgb_update.setMax(100);
		pgb_update.setProgress(progress);
		downloadPath = version.getDownload_url();
		// Network and file work run on a separate thread, and progress comes back through
		// mHandler.
		new downloadApkThread().start();
	}

	@Override
	public void onSuccess(String operation) {
		if ("OtherAction_checkVersion".equals(operation)) {
			
			int currentVersion = Utils.Version.getVersionCode();
			
			String msg = String.format(getString(R.string.msg_ota_upgradable_summary), mOtherAction.getVersion().getNew_version_name(), mOtherAction.getVersion().getNew_version_desc());
			
			// Two server thresholds: below the target version no skip button is offered, and below
			// the version code the upgrade can be ignored; installed 5, target 4 and version code
			// 6 takes the skippable branch.
			if (currentVersion < (mOtherAction.getVersion().getTarget_version())) {
				// The APK path comes from the version code, so version code 6 gives
				// download/bravario6.apk under external storage, and a file from an earlier
				// download of the same version is found again.
				String sdpath = Environment.getExternalStorageDirectory() + "/";
				mSavePath = sdpath + "download";
				File file = new File(mSavePath);
	    		if (!file.exists()) {
	    			file.mkdir();
	    		}
	    		mApkFile = new File(mSavePath, "bravario"+mOtherAction.getVersion().getVersion_code()+".apk");
				/**有新版本，判断SD卡有没有未安装APK*/
		    	if (mApkFile.exists()) {
		    		
		    		// APK already on disk: the dialog opens at 100% showing only the install
		    		// button, because the negative button is hidden in this branch.
		    		updateDialog = new Dialog(ActivityWelcome.this, R.style.caution_dialog);
			    	updateDialog.setContentView(R.layout.dialog_update);
			    	updateDialog.setCancelable(false);
			    	
			    	TextView txt_msg = (TextView) updateDialog.findViewById(R.id.txt_msg);
			    	txt_msg.setText(msg);
			        
			        lyt_one_btn = (LinearLayout) updateDialog.findViewById(R.id.lyt_one_btn);
			        lyt_one_btn.setVisibility(View.GONE);
			        
			        lyt_progress = (LinearLayout) updateDialog.findViewById(R.id.lyt_progress);
			        lyt_progress.setVisibility(View.VISIBLE);
					txt_progress_update = (TextView) updateDialog.findViewById(R.id.txt_progress_update);
					txt_progress_update.setText(getString(R.string.downloading)+"100%");
					pgb_update = (ProgressBar) updateDialog.findViewById(R.id.progress_bar_update);
			        pgb_update.setMax(100);
			        pgb_update.setProgress(100);
			        
			        lyt_two_btn = (LinearLayout) updateDialog.findViewById(R.id.lyt_two_btn);
			        Button negativeBtn = (Button) updateDialog.findViewById(R.id.negative);
			        Button positiveBtn = (Button) updateDialog.findViewById(R.id.positive);
			        negativeBtn.setVisibility(View.GONE);
			        
			        negativeBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SharedPreferencesUtil.Version.setIgnoreVersion(ActivityWelcome.this, mOtherAction.getVersion().getVersion_code());
							moveToNextPage();
						}
					});
			        
			        positiveBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							installApk();
						}
					});
			        
			        updateDialog.show();
		    	} else {//有新版本，但但是没有下载
		    		// No APK yet: only the single update-now button is left visible, so the only
		    		// way forward is to download.
		    		updateDialog = new Dialog(ActivityWelcome.this, R.style.caution_dialog);
			    	updateDialog.setContentView(R.layout.dialog_update);
			    	updateDialog.setCancelable(false);
			    	
			    	TextView txt_msg = (TextView) updateDialog.findViewById(R.id.txt_msg);
			    	txt_msg.setText(msg);
			    	
			        lyt_two_btn = (LinearLayout) updateDialog.findViewById(R.id.lyt_two_btn);
			        lyt_two_btn.setVisibility(View.GONE);
			        
			        lyt_progress = (LinearLayout) updateDialog.findViewById(R.id.lyt_progress);
			        lyt_progress.setVisibility(View.GONE);
					txt_progress_update = (TextView) updateDialog.findViewById(R.id.txt_progress_update);
					pgb_update = (ProgressBar) updateDialog.findViewById(R.id.progress_bar_update);
					
					lyt_one_btn = (LinearLayout) updateDialog.findViewById(R.id.lyt_one_btn);
					Button btn_update_now = (Button) updateDialog.findViewById(R.id.btn_update_now);
					btn_update_now.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							downloadUpgrade(mOtherAction.getVersion());
						}
					});
					
					updateDialog.show();
		    	}
			}else if (currentVersion < mOtherAction.getVersion().getVersion_code()) {
				
				// The negative button stores a skipped version code; a match skips the dialog
				// entirely, while a newer version code asks again.
				if (SharedPreferencesUtil.Version.getIgnoreVersion(this) == mOtherAction.getVersion().getVersion_code()) {
					moveToNextPage();
				} else {
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					mSavePath = sdpath + "download";
					File file = new File(mSavePath);
		    		if (!file.exists()) {
		    			file.mkdir();
		    		}
		    		mApkFile = new File(mSavePath, "bravario"+mOtherAction.getVersion().getVersion_code()+".apk");
					/**有新版本，判断SD卡有没有未安装APK*/
			    	if (mApkFile.exists()) {
			    		
			    		updateDialog = new Dialog(ActivityWelcome.this, R.style.caution_dialog);
				    	updateDialog.setContentView(R.layout.dialog_update);
				    	updateDialog.setCancelable(false);
				    	
				    	TextView txt_msg = (TextView) updateDialog.findViewById(R.id.txt_msg);
				    	txt_msg.setText(msg);
				        
				        lyt_one_btn = (LinearLayout) updateDialog.findViewById(R.id.lyt_one_btn);
				        lyt_one_btn.setVisibility(View.GONE);
				        
				        lyt_progress = (LinearLayout) updateDialog.findViewById(R.id.lyt_progress);
				        lyt_progress.setVisibility(View.VISIBLE);
						txt_progress_update = (TextView) updateDialog.findViewById(R.id.txt_progress_update);
						txt_progress_update.setText(getString(R.string.downloading)+"100%");
						pgb_update = (ProgressBar) updateDialog.findViewById(R.id.progress_bar_update);
				        pgb_update.setMax(100);
				        pgb_update.setProgress(100);
				        
				        lyt_two_btn = (LinearLayout) updateDialog.findViewById(R.id.lyt_two_btn);
				        Button negativeBtn = (Button) updateDialog.findViewById(R.id.negative);
				        Button positiveBtn = (Button) updateDialog.findViewById(R.id.positive);
				        
				        // Skipping records this version code as ignored, so later launches go
				        // straight on until a newer version appears.
				        negativeBtn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								SharedPreferencesUtil.Version.setIgnoreVersion(ActivityWelcome.this, mOtherAction.getVersion().getVersion_code());
								moveToNextPage();
							}
						});
				        
				        positiveBtn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								installApk();
							}
						});
				        
				        updateDialog.show();
			    	} else {//有新版本，但但是没有下载
			    		updateDialog = new Dialog(ActivityWelcome.this, R.style.caution_dialog);
				    	updateDialog.setContentView(R.layout.dialog_update);
				    	updateDialog.setCancelable(false);
				    	
				    	TextView txt_msg = (TextView) updateDialog.findViewById(R.id.txt_msg);
				    	txt_msg.setText(msg);
				    	
				        lyt_one_btn = (LinearLayout) updateDialog.findViewById(R.id.lyt_one_btn);
				        // Skippable download: the two-button row offers skip or download, and
				        // downloadUpgrade later hides both rows in favour of the progress bar.
				        lyt_one_btn.setVisibility(View.GONE);
				        
				        lyt_progress = (LinearLayout) updateDialog.findViewById(R.id.lyt_progress);
				        lyt_progress.setVisibility(View.GONE);
						txt_progress_update = (TextView) updateDialog.findViewById(R.id.txt_progress_update);
						pgb_update = (ProgressBar) updateDialog.findViewById(R.id.progress_bar_update);
						
						lyt_two_btn = (LinearLayout) updateDialog.findViewById(R.id.lyt_two_btn);
						Button negativeBtn = (Button) updateDialog.findViewById(R.id.negative);
						Button positiveBtn = (Button) updateDialog.findViewById(R.id.positive);
						
						negativeBtn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								SharedPreferencesUtil.Version.setIgnoreVersion(ActivityWelcome.this, mOtherAction.getVersion().getVersion_code());
								moveToNextPage();
							}
						});
						
						positiveBtn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								downloadUpgrade(mOtherAction.getVersion());
							}
						});
						
						updateDialog.show();
			    	}
				}
			} else{
				// Up to date: continue without showing a dialog.
				moveToNextPage();
			}
		}
		
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("OtherAction_checkVersion".equals(operation)) {
			// A failed check does not block startup; the app just continues.
			moveToNextPage();
		}
		
	}
	
	/**
     * 版本更新
     */
    private class downloadApkThread extends Thread {
        @Override 
        public void run() {
            try {
                //判断SD卡是否已挂载
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    URL url = new URL(downloadPath);
                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();
                    
                    // Writing to a .tmp file and renaming it when complete means mApkFile exists
                    // only for a finished download, which is what onSuccess checks before offering
                    // a direct install.
                    File tmpFile = new File(mApkFile.getPath() + ".tmp");
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do {
                        int numread = is.read(buf);
                        count += numread;
                        // 计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        if(progress == 100 || progress > progressThreshold){
                        	mHandler.sendEmptyMessage(DOWNLOAD);
                        	progressThreshold = progressThreshold + 8;
                        }
                        // read returns -1 at the end of the stream; the stream is closed before
                        // the rename and the main thread is told to install.
                        if (numread <= 0) {
                            // 下载完成
                        	fos.close();
                        	tmpFile.renameTo(mApkFile);
                        	mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);
                    fos.close();
                    is.close();
                }
                                
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Every failure is reported to the main thread, which dismisses the dialog and
                // replays the check result.
                mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
            } catch(IOException e){
                e.printStackTrace();
            	System.out.println(e);
                mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
         }            
        }
    }
	
	/**
	 * 安装APK文件
	 */
	private void installApk() {
		// Does nothing when the APK file is not present.
		if (!mApkFile.exists())
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + mApkFile.toString()),
				"application/vnd.android.package-archive");
		// NEW_TASK starts the installer in its own task, apart from this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void moveToNextPage() {
		// ActivityLeadingPage clears this flag in onResume, so the intro appears on each launch
		// until it has been shown once.
		if (SharedPreferencesUtil.LeadingPage.isLeadingPageNeeded(this)) {
			startActivity(new Intent(this, ActivityLeadingPage.class));
		} else {
			startActivity(new Intent(this, ActivityMain.class));
		}
		finish();
	}

}
