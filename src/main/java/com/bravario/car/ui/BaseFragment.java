/*
 * Fragment counterpart of the base screen. It builds the same head and content frame in
 * onCreateView and returns it as the fragment's view. The content area switches between a loading
 * animation, the subclass content and a network-error view whose refresh button calls onRefresh.
 * setHead, setContent, initLoadStatus and the progress dialog depend on fields set in
 * onCreateView, so they must not be called before it runs. The AppModel is reached through the
 * host activity's application.
 */
package com.bravario.car.ui;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;

public class BaseFragment extends Fragment {
	
	public static enum Status
	{
		Loading,Success,NetworkErr
	}
	
	private LayoutInflater mInflater;	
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
	/**
	 * Root of the shared frame, handed back to the framework by onCreateView.
	 */
	protected View mRootView;
	
	private Dialog mProgressDialog;
	
	protected AppModel mAppModel;
	protected BravarioApplication mApplication;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflater is kept so later setHead and setContent calls inflate with it.
		mInflater=inflater;
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		mRootView=inflater.inflate(R.layout.activity_base, container,false);
		lytHead=(FrameLayout) mRootView.findViewById(R.id.lyt_head_base);
		lytContent=(FrameLayout) mRootView.findViewById(R.id.lyt_content_base);		
		
		mLoadingView=inflater.inflate(R.layout.activity_base_loading,null);
		imgLoading=(ImageView) mLoadingView.findViewById(R.id.img_loading);
		mLoadingAnimation=(AnimationDrawable) (imgLoading.getDrawable());
		
		mNoNetworkView=inflater.inflate(R.layout.network_err,null);
		txtRefresh=(TextView) mNoNetworkView.findViewById(R.id.button_refresh);
		txtRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRefresh();				
			}
		});
		
		// Needs the fragment to be attached to an activity when this runs.
		mApplication = (BravarioApplication)getActivity().getApplication();
		mAppModel = mApplication.getModel();
		
		// Success matches the content that setContent adds directly, without a switch.
		mCurrentStatus=Status.Success;		
		
		return mRootView;
	}
	
	/**
	 * Swaps out any earlier content view; a later initLoadStatus(Success) re-adds the one stored
	 * here.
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
		// Repeating the current status is a no-op, so the loading animation is not restarted.
		if(mCurrentStatus != status)
		{
			mLoadingAnimation.stop();
			// Clearing the frame first means only one of the loading, content and error views is
			// shown at a time.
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
					// Relies on setContent having stored a content view.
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
	
	protected void onRefresh(){}

	protected void showProgress()
	{
			if(mProgressDialog == null)
			{
				// The dialog uses the host activity as its context, is created only on the first
				// call, and is reused afterwards.
				mProgressDialog=new Dialog(getActivity(),R.style.progress_dialog);
				mProgressDialog.setContentView(R.layout.dialog_progress);
				imgDialogLoading=(ImageView) mProgressDialog.findViewById(R.id.img_loading);
				mDialogLoadingAnimation=(AnimationDrawable) (imgDialogLoading.getDrawable());
			}
			mProgressDialog.show();
			mDialogLoadingAnimation.start();
	}
	
	
	protected void dismissProgress()
	{
		// A no-op when the dialog was never created or is already hidden.
		if(mProgressDialog!= null && mProgressDialog.isShowing())
		{
			mDialogLoadingAnimation.stop();
			mProgressDialog.dismiss();
		}
	}
}
