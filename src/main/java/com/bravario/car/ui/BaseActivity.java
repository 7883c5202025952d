/*
 * Base screen that places a subclass's head and content layouts inside a shared frame and switches
 * the content area between a loading animation, the real content and a network-error view with a
 * refresh button. onCreate must run first: it builds the frame and the loading and error views,
 * and fetches the AppModel. Subclasses then call setHead and setContent, call initLoadStatus as
 * work starts and ends, override onRefresh to retry, and use showProgress and dismissProgress for
 * a modal dialog that is built once and reused.
 */
package com.bravario.car.ui;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;

public class BaseActivity extends BActivity {
	
	public static enum Status
	{
		Loading,Success,NetworkErr
	}
	
	private LayoutInflater mInflater;
	/**
	 * Starts as Success to match the content that setContent adds directly.
	 */
	private Status mCurrentStatus;
	
	private View mLoadingView;
	private View mNoNetworkView;
	
	private TextView txtRefresh;
	private ImageView imgLoading;
	private AnimationDrawable mLoadingAnimation;
    
	private ImageView imgDialogLoading;
	private AnimationDrawable mDialogLoadingAnimation;
	
	private FrameLayout lytHead;
	private FrameLayout lytContent;
	
	private View mHeadView;
	private View mContentView;	
	
	private Dialog mProgressDialog;
	
	protected AppModel mAppModel;
	protected BravarioApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_base);
		lytHead=(FrameLayout) findViewById(R.id.lyt_head_base);
		lytContent=(FrameLayout) findViewById(R.id.lyt_content_base);		
		
		mInflater=LayoutInflater.from(this);
		
		mLoadingView=mInflater.inflate(R.layout.activity_base_loading,null);
		imgLoading=(ImageView) mLoadingView.findViewById(R.id.img_loading);
		mLoadingAnimation=(AnimationDrawable) (imgLoading.getDrawable());
		
		mNoNetworkView=mInflater.inflate(R.layout.network_err,null);
		txtRefresh=(TextView) mNoNetworkView.findViewById(R.id.button_refresh);
		txtRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRefresh();				
			}
		});
		
		mApplication = (BravarioApplication)getApplication();
		mAppModel = mApplication.getModel();
		
		mCurrentStatus=Status.Success;			
	}
	
	/**
	 * Replaces any earlier content view; initLoadStatus(Success) later re-adds whatever view is
	 * stored here.
	 */
	protected void setContent(int layoutResID)
	{
		if(mContentView !=null)
		{
			lytContent.removeView(mContentView);
		}
		mContentView=mInflater.inflate(layoutResID, null);
		lytContent.addView(mContentView);
	}
	
	protected void setHead(int layoutResID)
	{
		// The head frame is made visible only once a head layout is set.
		lytHead.setVisibility(View.VISIBLE);
		if(mHeadView != null)
		{
			lytHead.removeView(mHeadView);
		}
		mHeadView=mInflater.inflate(layoutResID,null);
		lytHead.addView(mHeadView);
	}
	
	protected void initLoadStatus(Status status)
	{
		// A call with the current status does nothing, so calling Loading twice does not restart
		// the animation.
		if(mCurrentStatus != status)
		{
			mLoadingAnimation.stop();
			// Stopping the animation and clearing the frame first leaves exactly one of the three
			// views in it after each switch.
			lytContent.removeAllViews();
			switch (status) {			
				case Loading:
				{
					lytContent.addView(mLoadingView);
					mLoadingAnimation.start();
				}
				break;		
				case Success:
				{
					// Needs setContent to have run, since this re-adds the stored content view.
					lytContent.addView(mContentView);
				}
				break;
				case NetworkErr:
				{
					lytContent.addView(mNoNetworkView);
				}
				break;
			}
			mCurrentStatus=status;
		}
	}
	
	/**
	 * Hook for the error view's refresh button; subclasses override it to retry their load.
	 */
	protected void onRefresh(){}

	protected void showProgress()
	{
			// The dialog and its animation are created on the first call and kept for later calls.
			if(mProgressDialog == null)
			{
				mProgressDialog=new Dialog(this,R.style.progress_dialog);
				mProgressDialog.setContentView(R.layout.dialog_progress);
				imgDialogLoading=(ImageView) mProgressDialog.findViewById(R.id.img_loading);
				mDialogLoadingAnimation=(AnimationDrawable) (imgDialogLoading.getDrawable());
			}
			mProgressDialog.show();
			mDialogLoadingAnimation.start();
	}
    
	
	
	
	protected void dismissProgress()
	{
		// Does nothing if no dialog was ever shown or it is already hidden.
		if(mProgressDialog!= null && mProgressDialog.isShowing())
		{
			mDialogLoadingAnimation.stop();
			mProgressDialog.dismiss();
		}
	}
	
	
	
}
