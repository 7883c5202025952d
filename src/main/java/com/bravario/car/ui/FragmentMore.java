/*
 * Drives the account screen: it inflates the layout, wires the click targets, and mirrors the
 * state of three model items (user, others, car list) into login rows, verification badges,
 * balance and coupon summaries and an update badge. Views are created in onCreateView, while the
 * items arrive later in onInitialized, so the first full redraw runs from whichever of the two
 * comes second. After that, observer callbacks from the items repaint only the part they affect,
 * and onDestroy detaches from all three items. Entries that need an account send logged-out users
 * to the logon screen with a tag naming the intended destination.
 */
package com.bravario.car.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCarList;
import com.bravario.car.model.item.Item_Others;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_OTA;
import com.bravario.car.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/**
 * Acts as observer for the user, others and car list items at once, so every one of their
 * callbacks lands here even when this screen has nothing to do for it.
 */
public class FragmentMore extends FragmentWithTitle implements 
		Item_User.Item_UserObserver , View.OnClickListener, AppConstants,
		Item_Others.Item_OthersObserver , Item_MyCarList.Item_MyCarListObserver{

	private ViewGroup mViewRoot;
	
	/**
	 * Pull-to-refresh is enabled only while a user is logged on; a pull asks the user item to
	 * reload account info.
	 */
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	private View mViewLogon;
	private View mViewLogout;
	private TextView  mViewOwnerStatus;
	private TextView  mViewRenterStatus;
	private TextView  mViewUser;
	private ViewGroup mViewBarStatus;
	private View  mViewBarBalance;
	private TextView mTextSummaryBalance;
	private TextView mTextSummaryCoupon;
	
	private TextView mTextSummaryOTA;
	private TextView mTextOTABadge;
	
	private Item_User mItem_User;
	private Item_Others mItem_Others;
	private Item_MyCarList mItem_MyCarList;
	/**
	 * Last verification codes drawn on screen. updateAccordingToUser and the two status callbacks
	 * write them, so those callbacks repaint only when a code changes.
	 */
	private int mOwnerStatusInt = 0;
	private int mRenterStatusInt = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		mViewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_more, container, false);
		
		setupViews(savedInstanceState);
		
		return mViewRoot;
	}//end of onCreateView
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override 
	public void onStop(){
		super.onStop();
	}
	
	@Override 
	public void onDestroyView(){
		super.onDestroyView();
		
	}
	
	@Override 
	public void onDestroy(){
		super.onDestroy();
		
		// Detaching stops the items from calling back into a fragment whose views are gone; these
		// fields are set only in onInitialized.
		mItem_User.detach(this);
		mItem_Others.detach(this);
		mItem_MyCarList.detach(this);
	}
	
	@Override
	public void onTitleSet() {
		Utils.Log.d("FragmentMore onTitleSet");
	}
	
	/**
	 * Maps the owner verification code onto four labels by index: 0 not verified, 1 verifying, 2
	 * verified, 3 rejected. The code must be 0 to 3, since any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getOwnerStatusString(){
		String statusString[] = new String[]{ 
				getString(R.string.verify_status_owner_not_verified), 
				getString(R.string.verify_status_owner_verifying), 
				getString(R.string.verify_status_owner_verified),
				getString(R.string.verify_status_owner_rejected)};
		int statusInt = mItem_MyCarList.getOwnerStatusInt();
		return statusString[statusInt];
	}
	
	/**
	 * Uses the same index scheme as getOwnerStatusString to pick the idle, pending, done or reject
	 * icon, so label and icon stay in step as long as both arrays keep this order.
	 */
	private int getOwnerStatusDrawable(){
		int statusDrawable[] = new int[]{ 
				R.drawable.ic_status_idle, 
				R.drawable.ic_status_pending, 
				R.drawable.ic_status_done,
				R.drawable.ic_status_reject};
		int statusInt = mItem_MyCarList.getOwnerStatusInt();
		return statusDrawable[statusInt];
	}
	
	/**
	 * Renter labels follow the owner scheme but read the user item's status code, which must also
	 * lie in 0 to 3.
	 */
	private String getRenterStatusString(){
		String statusString[] = new String[]{ 
				getString(R.string.verify_status_renter_not_verified), 
				getString(R.string.verify_status_renter_verifying), 
				getString(R.string.verify_status_renter_verified),
				getString(R.string.verify_status_renter_rejected)};
		int statusInt = mItem_User.getUserStatusInt();

		return statusString[statusInt];
	}
	
	private int getRenterStatusDrawable(){
		int statusDrawable[] = new int[]{ 
				R.drawable.ic_status_idle, 
				R.drawable.ic_status_pending, 
				R.drawable.ic_status_done,
				R.drawable.ic_status_reject};
		int statusInt = mItem_User.getUserStatusInt();
		return statusDrawable[statusInt];
	}
	
	/**
	 * Full redraw of everything tied to the account: visibility of the logon and logout rows,
	 * refresh mode, phone label, both verification badges, balance and coupon count. It needs both
	 * the views and the three items, hence the null guards at its two call sites.
	 */
	private void updateAccordingToUser(){
		
		if (mItem_User.isLoggedOn()){
			Utils.Log.d("FragmentMore updateAccordingToUser... logged");
			mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			
			mViewLogon.setVisibility(View.GONE);
			mViewLogout.setVisibility(View.VISIBLE);
			mViewBarStatus.setVisibility(View.VISIBLE);
			// The account label is the prefix string followed directly by the phone number, with
			// no separator added here.
			mViewUser.setText(new StringBuilder()
				.append(getString(R.string.label_account))
				.append(mItem_User.getUserPhone())
				.toString());
			
		} else{
			Utils.Log.d("FragmentMore updateAccordingToUser... out");
			mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
			
			mViewLogon.setVisibility(View.VISIBLE);
			mViewLogout.setVisibility(View.GONE);
			mViewBarStatus.setVisibility(View.GONE);
		}
	
		// Storing the drawn codes here lets later status callbacks compare against what the screen
		// actually shows.
		mRenterStatusInt = mItem_User.getUserStatusInt();
		Drawable dRenterStatus = getResources()
				.getDrawable(getRenterStatusDrawable());
		// setCompoundDrawables draws using the drawable's own bounds, so without setting them to
		// its minimum size the icon would have empty bounds and not appear.
		dRenterStatus.setBounds(0, 0, 
				dRenterStatus.getMinimumWidth(), 
				dRenterStatus.getMinimumHeight());
		mViewRenterStatus.setText(getRenterStatusString());
		mViewRenterStatus.setCompoundDrawables(dRenterStatus, null,  null, null);
		
		mOwnerStatusInt = mItem_MyCarList.getOwnerStatusInt();
		Drawable dOwnerStatus = getResources()
				.getDrawable(getOwnerStatusDrawable());
		dOwnerStatus.setBounds(0, 0, 
				dOwnerStatus.getMinimumWidth(), 
				dOwnerStatus.getMinimumHeight());
		mViewOwnerStatus.setText(getOwnerStatusString());
		mViewOwnerStatus.setCompoundDrawables(dOwnerStatus, null,  null, null);
		
		// The shown balance is available plus frozen funds; for example, 12.5 available and 3
		// frozen gives "15.50" inside the summary format. With no user object it shows 0.00.
		double balance = 0.0;
		if (mItem_User.getUser() != null){
			balance = mItem_User.getUser().balance_available 
					+ mItem_User.getUser().balance_freezed;
		}
		String formatAcc = getString(R.string.balance_summary_text);
		String accBalance = String.format(formatAcc, String.format("%.2f", balance));
		mTextSummaryBalance.setText(accBalance);
		
		String formatCoupon = getString(R.string.order_coupon_summary);
		// The coupon count comes from the others item; after logon, onUserLoggedOn requests the
		// list and onCouponListGot redraws this text.
		mTextSummaryCoupon.setText(
				String.format(formatCoupon, mItem_Others.countCouponAvailable()));
		
	}//end of updateAccordingToUser
		
	/**
	 * Looks up every view once, stores it in fields and sets click listeners for the menu rows.
	 * Pull-to-refresh stays disabled until a logged-on state is drawn.
	 */
	private void setupViews(Bundle savedInstanceState){
		mPullRefreshScrollView = (PullToRefreshScrollView)mViewRoot.findViewById(R.id.bar_scroll);
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				Utils.Log.d("FragmentMore onRefresh");
				// The items may not be attached yet if a pull happens before onInitialized. The
				// outcome ends the spinner through onUserInfoUpdated or, on a user item error,
				// onItemError.
				if (mItem_User != null){
					mItem_User.updateUserInfo();
				}
			}
			
		});
		
		// mViewProgress belongs to the base class and backs popupProgress and dismissProgress
		// during the update check.
		mViewProgress = mViewRoot.findViewById(R.id.progress_bar);
		
		mViewLogon = mViewRoot.findViewById(R.id.bar_logon);
		mViewLogout = mViewRoot.findViewById(R.id.view_logout);
		mViewBarStatus = (ViewGroup)mViewRoot.findViewById(R.id.view_status_bar);
		mViewUser = (TextView)mViewBarStatus.findViewById(R.id.view_user);
		mViewRenterStatus = (TextView)mViewBarStatus.findViewById(R.id.view_renter_status);
		mViewOwnerStatus = (TextView)mViewBarStatus.findViewById(R.id.view_owner_status);
		
		mViewBarBalance = (ViewGroup)mViewRoot.findViewById(R.id.group_account);
		mTextSummaryBalance = (TextView)mViewRoot.findViewById(R.id.view_balance_summary);
		mTextSummaryCoupon = (TextView)mViewRoot.findViewById(R.id.view_coupon_summary);
		
		mTextSummaryOTA = (TextView)mViewRoot.findViewById(R.id.view_ota_summary);
		mTextOTABadge = (TextView)mViewRoot.findViewById(R.id.view_ota_badge);
		mTextSummaryOTA.setText(Utils.Version.getVersionName());
		
		// The listener goes on the inner logon button, not the whole logon bar, so onClick sees
		// the view_logon id.
		mViewLogon.findViewById(R.id.view_logon).setOnClickListener(this);

		mViewLogout.setOnClickListener(this);
		// findViewById on a view whose own id matches returns that view itself, so this sets the
		// listener on the account group.
		mViewBarBalance.findViewById(R.id.group_account).setOnClickListener(this);
		mViewRoot.findViewById(R.id.view_coupon_bar).setOnClickListener(this);
		mViewRoot.findViewById(R.id.view_favorite_bar).setOnClickListener(this);
		mViewRoot.findViewById(R.id.view_comment_bar).setOnClickListener(this);
		mViewRoot.findViewById(R.id.view_friend_bar).setOnClickListener(this);
		mViewRoot.findViewById(R.id.view_help_bar).setOnClickListener(this);
		mViewRoot.findViewById(R.id.view_feedback_bar).setOnClickListener(this);
		mViewRoot.findViewById(R.id.view_ota_bar).setOnClickListener(this);
		mViewRoot.findViewById(R.id.view_whatsnew_bar).setOnClickListener(this);
		mViewRoot.findViewById(R.id.view_rent_custom_service).setOnClickListener(this);
		
		TextView ver = (TextView)mViewRoot.findViewById(R.id.view_ota_summary);
		ver.setText(Utils.Version.getVersionName());
		
		// Covers the case where onInitialized has already run before the views existed; otherwise
		// onInitialized does the redraw.
		if (mItem_User != null){
			updateAccordingToUser();
		}
	}//end of setupViews
	
	@Override
	public void onInitializing() {
		Utils.Log.d("FragmentMore onInitializing...");
	}
	
	/**
	 * Fetches or creates the three shared items from the model and registers this fragment with
	 * each. It then redraws if the views are already built and starts an update check.
	 */
	@Override
	public void onInitialized() {
		Utils.Log.d("FragmentMore onInitialized...");

		mItem_MyCarList =  (Item_MyCarList)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);
		mItem_MyCarList.attach(this);
		
		mItem_User = (Item_User)
				mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_User.attach(this);
		
		mItem_Others = (Item_Others)mModel.getOrNewItem(IItem.ItemType.ITEM_OTHERS);
		mItem_Others.attach(this);
		
		// mViewLogon is set only by setupViews, so it serves as the sign that the views exist.
		if (mViewLogon != null){
			updateAccordingToUser();
		} 
		
		// This check passes false, unlike the no-argument call from the OTA bar.
		mItem_Others.checkUpdate(false);
	}

	@Override
	public void onUserLoggedOn() {
		Utils.Log.d("FragmentMore onUserLoggedOn");
		updateAccordingToUser();
		// The coupon list is requested for the logged-on phone number; onCouponListGot redraws the
		// summary from the others item.
		mItem_Others.listCoupons(mItem_User.getUserPhone());
	}

	@Override
	public void onUserLoggedFailed(String err_msg) {
		Utils.Log.d("FragmentMore onUserLoggedFailed");
	}

	@Override
	public void onUserLoggedOff() {
		Utils.Log.d("FragmentMore onUserLoggedOff");
		updateAccordingToUser();
	}

	@Override
	public void onResetOK() {
		
	}

	
	@Override
	public void onResetFailed(String err_msg) {
		
	}

	@Override
	public void onVeriCodeGot(int valid_period) {
		
	}

	@Override
	public void onVeriCodePass() {
		
	}

	@Override
	public void onVeriCodeFailed() {
		
	}

	/**
	 * Repaints only the renter badge, and only when the user status code differs from the one last
	 * drawn, then records the new code.
	 */
	@Override
	public void onUpdateOK() {
		Utils.Log.d("FragmentMore onUpdateOk");
		
		int newRenterStatusInt = mItem_User.getUserStatusInt();
		if (mRenterStatusInt != newRenterStatusInt){
			Drawable drawableRenter = getResources()
					.getDrawable(getRenterStatusDrawable());
			drawableRenter.setBounds(0,0, 
					drawableRenter.getMinimumWidth(), 
					drawableRenter.getMinimumHeight());
			mViewRenterStatus.setText(getRenterStatusString());
			mViewRenterStatus.setCompoundDrawables(drawableRenter, null, null, null);
			mRenterStatusInt = newRenterStatusInt;
		}
	}

	@Override
	public void onUpdateFailed() {
	}

	/**
	 * The refresh spinner is stopped in both outcomes. Only success triggers a full redraw; user
	 * item errors are toasted from onItemError.
	 */
	@Override
	public void onUserInfoUpdated(boolean success) {
		Utils.Log.d("Fragment onUserInfoUpdate success:"+success);
		
		mPullRefreshScrollView.onRefreshComplete();
		if (success){
			updateAccordingToUser();
		} 
		//failures are reported through onItemError()
	}
	
	/**
	 * The ownership_status argument is not used. The code is re-read from the car list item and
	 * compared with the last drawn one before the owner badge is repainted.
	 */
	@Override
	public void onMyCarListGot(int ownership_status) {
		
		int newOwnerStatusInt = mItem_MyCarList.getOwnerStatusInt();
		
		if (mOwnerStatusInt != newOwnerStatusInt){
			Drawable drawableOwner = getResources()
					.getDrawable(getOwnerStatusDrawable());
			drawableOwner.setBounds(0,0, 
					drawableOwner.getMinimumWidth(), 
					drawableOwner.getMinimumHeight());
			mViewOwnerStatus.setText(getOwnerStatusString());
			mViewOwnerStatus.setCompoundDrawables(drawableOwner, null, null, null);
			mOwnerStatusInt = newOwnerStatusInt;
			
		}
		
	}

	/**
	 * A user item error ends any pull refresh and shows a toast. An others item error only hides
	 * the progress overlay shown by the update check, and car list errors are only logged.
	 */
	@Override
	public void onItemError(IItem item, ErrorNO err_no) {
		Utils.Log.d("FragmentMore onItemError err:"+err_no);
		if (item instanceof Item_User) {
			mPullRefreshScrollView.onRefreshComplete();
			Utils.ErrHandler.toastErrMsg(getActivity(), err_no);
			
		} else if (item instanceof Item_Others){
			dismissProgress();
		}
	}
	
	/**
	 * Dispatches on the clicked view id. The balance, coupon, favorite, comment, friend and
	 * feedback rows require a logon: when logged out they open the logon screen with a bundle
	 * under "bundle_extra_activity" whose "logon_for_what_key" names the target; otherwise they
	 * open the target directly.
	 */
	@Override
	public void onClick(View v) {
		Utils.Log.d("FragmentMore onClick view id:"+v.getId());
		Intent i = null;
		Bundle b = null;
		
		switch(v.getId()){
		case R.id.view_register:
			i = new Intent();
			i.setClass(getActivity(), ActivityRegister.class);
			getActivity().startActivity(i);
			break;
		case R.id.view_logon:
			i = new Intent();
			i.setClass(getActivity(), ActivityLogon.class);
			getActivity().startActivity(i);
			break;
		case R.id.view_logout:
			mItem_User.logoff();
			break;
		case R.id.group_account:
			if (!mItem_User.isLoggedOn()){
				i = new Intent();
				i.setClass(getActivity(), ActivityLogon.class);
				// The tag string identifies the destination to the logon screen, and each gated
				// row uses its own value.
				b = new Bundle();
				b.putString("logon_for_what_key", "activitybalance");
				i.putExtra("bundle_extra_activity", b);
				
				getActivity().startActivity(i);
			} else{
				i = new Intent();
				i.setClass(getActivity(), ActivityBalance.class);
				getActivity().startActivity(i);
			}
			break;
		
		case R.id.view_coupon_bar:
			if (!mItem_User.isLoggedOn()){
				i = new Intent();
				i.setClass(getActivity(), ActivityLogon.class);
				b = new Bundle();
				b.putString("logon_for_what_key", "activitycoupon");
				i.putExtra("bundle_extra_activity", b);
				
				getActivity().startActivity(i);
			} else{
				ActivityCoupon.launchMe(getActivity());
			}
			
			break;
			
		case R.id.view_favorite_bar:
			if (!mItem_User.isLoggedOn()){
				i = new Intent();
				i.setClass(getActivity(), ActivityLogon.class);
				b = new Bundle();
				b.putString("logon_for_what_key", "activityfavorite");
				i.putExtra("bundle_extra_activity", b);
				
				getActivity().startActivity(i);
			} else{
				i = new Intent();
				i.setClass(getActivity(), ActivityFavorite.class);
				getActivity().startActivity(i);
			}
			
			break;
		case R.id.view_comment_bar:
			if (!mItem_User.isLoggedOn()){
				i = new Intent();
				i.setClass(getActivity(), ActivityLogon.class);
				b = new Bundle();
				b.putString("logon_for_what_key", "activitycomment");
				i.putExtra("bundle_extra_activity", b);
				
				getActivity().startActivity(i);
			} else{
				// Logged-on users choose which comment list to open from an array resource, whose
				// order must match the index mapping below.
				String[] items = getResources().getStringArray(R.array.items_comment);
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.bar_comments_title)
					.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent();
							// Index 0 opens comments written to others, 1 opens comments from
							// renters, and any other index opens comments from owners.
							if (which == 0){
								i.setClass(getActivity(), ActivityCommentToOthers.class);
							} else if (which == 1){
								i.setClass(getActivity(), ActivityCommentFromRenter.class);
							} else{
								i.setClass(getActivity(), ActivityCommentFromOwner.class);
							}
							getActivity().startActivity(i);
						}
					})
					.setNegativeButton(R.string.button_cancel, null)
					.show();
			}
			
			break;
		case R.id.view_help_bar:
			// Help needs no logon, and the chosen row index is passed unchanged to the web view
			// launcher.
			String[] items = getResources().getStringArray(R.array.items_help_for);
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.bar_help_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ActivityWebView.launchActivityHelpFor(getActivity(), which);
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
			
			break;
		case R.id.view_friend_bar:
			if (!mItem_User.isLoggedOn()){
				i = new Intent();
				i.setClass(getActivity(), ActivityLogon.class);
				b = new Bundle();
				b.putString("logon_for_what_key", "activityfriend");
				i.putExtra("bundle_extra_activity", b);
				
				getActivity().startActivity(i);
			} else{
				i = new Intent();
				i.setClass(getActivity(), ActivityFriend.class);
				getActivity().startActivity(i);
			}
			
			break;
		case R.id.view_feedback_bar:
			if (!mItem_User.isLoggedOn()){
				i = new Intent();
				i.setClass(getActivity(), ActivityLogon.class);
				b = new Bundle();
				b.putString("logon_for_what_key", "activityfeedback");
				i.putExtra("bundle_extra_activity", b);
				
				getActivity().startActivity(i);
			} else{
				i = new Intent();
				i.setClass(getActivity(), ActivityFeedback.class);
				getActivity().startActivity(i);
			}
			break;
		case R.id.view_ota_bar:
			// Shows the progress overlay before checking. It is dismissed in the notify branch of
			// the OTA callbacks or in onItemError for the others item.
			popupProgress(getString(R.string.msg_ota_checking));
			mItem_Others.checkUpdate();
			break;
			
		case R.id.view_whatsnew_bar:
			ActivityWebView.launchActivityWhatsNew(getActivity());
			break;
			
		case R.id.view_rent_custom_service:
			contactCustomService();
			break;
		default:
			break;
		}
	}//end of onClick

	@Override
	public void onFeedbackSent() {
		
	}

	@Override
	public void onFeedbackFailed(String err_msg) {
		
	}
	
	/**
	 * Opens the download URL with a view intent. If starting it throws, for example when no app
	 * can handle the URI, it falls back to the system download manager when that is available;
	 * otherwise it only logs.
	 */
	private void downloadUpgrade(Gson_OTA gson){
		//by browser
		Uri uri = Uri.parse(gson.download_url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try{
			getActivity().startActivity(intent);
		} catch (Exception ex){
			Utils.Log.e("FragmentMore downloadUpgrade met an error:"+ex);
			if (Utils.Downloader.isDownloadManagerAvailable(getActivity())){
				//by downloadmanager
				Utils.Log.d("FragmentMore downloadUpgrade from downloadmanager url:"+gson.download_url);
				Utils.Downloader.downloadByDownloadManager(getActivity(), gson.new_version_name, 
						gson.new_version_desc, gson.download_url);
			}
		} 
	}
	
	/**
	 * With bNeedNotify true, it closes progress and shows the new version name and description in
	 * a dialog offering the download. With false, it only shows the badge on the update row.
	 */
	@Override
	public void onOTAUpgradable(boolean bNeedNotify) {
		Utils.Log.d("FragmentMore onOTAUpgradable gson:"+mItem_Others.getOTA());
		
		if (bNeedNotify){
			dismissProgress();
			// Declared final so the button listener can use it; the download uses this object as
			// it was read when the dialog opened.
			final Gson_OTA gson = mItem_Others.getOTA();
			String fmt = getString(R.string.msg_ota_upgradable_summary);
			String msg = String.format(fmt, gson.new_version_name, gson.new_version_desc);
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.msg_ota_upgradable_title)
			.setMessage(msg)
			.setPositiveButton(R.string.button_upgrade, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.Log.d("FragmentMore will do download, url:"+gson.download_url);
					downloadUpgrade(gson);
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.show();
		} else{
			mTextOTABadge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mirrors onOTAUpgradable: the notify case closes progress and toasts that the app is current,
	 * and the silent case hides the update badge.
	 */
	@Override
	public void onOTANoUpgradable(boolean bNeedNotify) {
		Utils.Log.d("FragmentMore onOTANoUpgradable...");
		
		if (bNeedNotify){
			dismissProgress();
			Toast.makeText(getActivity(), R.string.msg_ota_already_latest, 
					Toast.LENGTH_LONG).show();
		}
		else{
			mTextOTABadge.setVisibility(View.GONE);
		}
	}

	/**
	 * The count argument is ignored. The summary is recomputed from countCouponAvailable, matching
	 * how updateAccordingToUser fills it.
	 */
	@Override
	public void onCouponListGot(int count) {
		Utils.Log.d("FragmentMore onCouponListGot");
		String formatCoupon = getString(R.string.order_coupon_summary);
		mTextSummaryCoupon.setText(
				String.format(formatCoupon, mItem_Others.countCouponAvailable()));
	}

	@Override
	public void onCouponAddedOK() { }

	@Override
	public void onCouponAddedFailed(String err_msg) {}

}
