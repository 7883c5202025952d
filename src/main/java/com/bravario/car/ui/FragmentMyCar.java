/*
 * Shows the car-owner screen: an initial page that invites the user to add a car, or, once a user
 * who is or was logged on has at least one car, a list frame for the selected car. That frame
 * shows the car's number, completion progress, cover photo and an indicator for each section. The
 * fragment observes three model items taken in onInitialized: the user, the car list and the
 * current car. Their callbacks drive updateAccordingToItems, which picks the visible frame and
 * binds the list-frame views, and updateAccordingToItemMyCar, which fills those views. The view
 * and the model items can become ready in either order, so both setupViews and onInitialized check
 * for the other before updating.
 */
package com.bravario.car.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCarList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Registers itself as observer of the user, car-list and car items, so every callback of those
 * interfaces arrives here, including ones this screen does not act on.
 */
public class FragmentMyCar extends FragmentWithTitle implements View.OnClickListener,
  Item_User.Item_UserObserver, Item_MyCarList.Item_MyCarListObserver, AppConstants, Item_MyCar.Item_MyCarObserver, AdapterView.OnItemClickListener {
	
	/**
	 * Also serves as the flag for whether the list-frame views are bound: while it is null,
	 * updateAccordingToItems looks them up and attaches click listeners.
	 */
	private TextView mTextWhichCar;
	private ProgressBar mProgressBar;
	private TextView mProgressText; 
	private ViewGroup mViewRoot;
	private ViewGroup mFrameInitPage;
	private ViewGroup mFrameMyCarList;
	private ImageView mImageCover;
	
	private ViewGroup mBarBasic;
	private ViewGroup mBarLocation;
	private ViewGroup mBarPrice;
	private ViewGroup mBarAuthentication;
	private ViewGroup mBarDesc;
	private ViewGroup mBarHowGet;
 	
	private ListView mListSelector;
	/**
	 * Created on the first tap on the car number and reused after that; onMyCarListGot refills its
	 * adapter when a new list arrives.
	 */
	private PopupWindow mWindowSelector;
	
	// model
	private Item_User mItem_User;
	/**
	 * These stay null until onInitialized assigns them; the update and click methods below read
	 * them without checking.
	 */
	private Item_MyCarList mItem_MyCarList;
	private Item_MyCar mItem_MyCar;

    public FragmentMyCar(){
		super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.Log.e("FragmentMyCar onCreate will do infalate...");
        mViewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_my_car, container, false);
        Utils.Log.e("FragmentMycar onCreate did infalate...");
        setupViews(savedInstanceState);
        Utils.Log.e("FragmentMyCar onCreate setuped views...");
		return mViewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Clearing it makes the next inflated layout bind its own views, instead of updates
    	// writing into views of the layout just destroyed.
    	mTextWhichCar = null;
    }
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Pairs with the attach calls in onInitialized and relies on that method having assigned
    	// all three items.
    	mItem_MyCar.detach(this);
    	mItem_MyCarList.detach(this);
    	mItem_User.detach(this);
    }
    
	private View mViewAdd;
    private View mViewRefresh;
    @Override
    public void onTitleSet(){
        Utils.Log.d("FragmentMyCar onTitleSet");
        if (mViewTitle != null) {
        	 mViewAdd = ((ViewGroup)mViewTitle).findViewById(R.id.title_add);
        	 mViewRefresh = ((ViewGroup)mViewTitle).findViewById(R.id.title_refresh);
             mViewAdd.setOnClickListener(this);
             mViewRefresh.setOnClickListener(this);
        }
    }
		
	/**
	 * The init page shows unless the user is, or was, logged on and the car list is non-empty.
	 * Logged on with 0 cars keeps the init page; with 2 cars it switches to the list frame and
	 * shows the title add and refresh buttons.
	 */
	private void updateAccordingToItems(){
		// parse showing manner
		boolean showInitPage = true;
		if (mItem_User.wasLoggedOn() || mItem_User.isLoggedOn()){
			if (mItem_MyCarList.size() == 0)
				showInitPage = true;
			else
				showInitPage = false;
		}
		// set the frames visibility
		if (showInitPage) {
			mViewAdd.setVisibility(View.GONE);
			mViewRefresh.setVisibility(View.GONE);
			mFrameInitPage.setVisibility(View.VISIBLE);
			mFrameMyCarList.setVisibility(View.GONE);
		} else {
			mViewAdd.setVisibility(View.VISIBLE);
			mViewRefresh.setVisibility(View.VISIBLE);
			mFrameInitPage.setVisibility(View.GONE);
			mFrameMyCarList.setVisibility(View.VISIBLE);
		}
		
		// Binds the list-frame views only the first time that frame is shown for a given inflated
		// layout, so listeners are not attached again on each update.
		if (showInitPage == false && mTextWhichCar == null) {
			mTextWhichCar = (TextView)mViewRoot.findViewById(R.id.text_which_mycar);
			mTextWhichCar.setOnClickListener(this);

			// setup progress bar
			ViewGroup bar_progress = (ViewGroup)mViewRoot.findViewById(R.id.bar_progress);
			mProgressBar = (ProgressBar) bar_progress.findViewById(R.id.progress_bar);
			mProgressText = (TextView) bar_progress.findViewById(R.id.progress_bar_percent);
			
			// setup views
			ViewGroup scroll_content = (ViewGroup)mViewRoot.findViewById(R.id.scroll_content);
			mImageCover = (ImageView)((ViewGroup)scroll_content.findViewById(R.id.bar_mycar_cover)).findViewById(R.id.view_car_cover);
			mImageCover.setOnClickListener(this);
			mBarBasic = (ViewGroup)scroll_content.findViewById(R.id.bar_mycar_basic);
			mBarBasic.setOnClickListener(this);
			mBarLocation = (ViewGroup)scroll_content.findViewById(R.id.bar_mycar_location);
			mBarLocation.setOnClickListener(this);
			mBarPrice = (ViewGroup)scroll_content.findViewById(R.id.bar_mycar_price);
			mBarPrice.setOnClickListener(this);
			mBarAuthentication = (ViewGroup)scroll_content.findViewById(R.id.bar_mycar_auth);
			mBarAuthentication.setOnClickListener(this);
			mBarDesc = (ViewGroup)scroll_content.findViewById(R.id.bar_mycar_desc);
			mBarDesc.setOnClickListener(this);
			mBarHowGet = (ViewGroup)scroll_content.findViewById(R.id.bar_mycar_howget);
			mBarHowGet.setOnClickListener(this);
		}
	}
	
    /**
     * A null result from mycarAt leaves the current car and the display unchanged.
     */
    private void selectItemMyCar(int position) {
		Gson_MyCar mycar = mItem_MyCarList.mycarAt(position);
		if (mycar != null) {
			mItem_MyCar.setMyCar(mycar);
			updateAccordingToItemMyCar();
		}
    }
	
	/**
	 * Does nothing until a car has been chosen and the list-frame views are bound. The percentage
	 * depends on the current user's id: for 40 the bar is set to 40 and the text to "40%".
	 */
	private void updateAccordingToItemMyCar(){
		if (mItem_MyCar != null && mItem_MyCar.mGson_MyCar != null && mTextWhichCar != null) {
			// update mycar current
			mTextWhichCar.setText(mItem_MyCar.mGson_MyCar.car_no);
			// update progress
			int percentage = mItem_MyCar.mGson_MyCar.completedPercentage(mItem_User.getUser().id);
			mProgressBar.setProgress(percentage);
			mProgressText.setText(percentage + "%");
			// update car cover
			String cover = mItem_MyCar.mGson_MyCar.getPhotoCover();
			// With a non-empty cover URL, the add-photo hints are hidden and ImageLoader loads the
			// image. Otherwise the hints return and the image is cleared, so an earlier car's
			// cover does not stay visible.
			if (cover != null && cover.length() > 0) {
				mFrameMyCarList.findViewById(R.id.text_add_photo).setVisibility(View.INVISIBLE);
				mFrameMyCarList.findViewById(R.id.text_add_photo_desc).setVisibility(View.INVISIBLE);
				ImageLoader.getInstance().displayImage(cover, mImageCover);
			} else {
				mFrameMyCarList.findViewById(R.id.text_add_photo).setVisibility(View.VISIBLE);
				mFrameMyCarList.findViewById(R.id.text_add_photo_desc).setVisibility(View.VISIBLE);
				mImageCover.setImageDrawable(null); // clear the picture
			}
			
			// update the completation status
			ImageView indicator = (ImageView)mBarBasic.findViewById(R.id.mycar_basic_indicator);
			if (mItem_MyCar.mGson_MyCar.isBasicCompleted())
				indicator.setImageResource(R.drawable.item_bar_completed);
			else 
				indicator.setImageResource(R.drawable.item_bar_arrow);
			indicator = (ImageView)mBarLocation.findViewById(R.id.mycar_location_indicator);
			if (mItem_MyCar.mGson_MyCar.isLocationCompleted())
				indicator.setImageResource(R.drawable.item_bar_completed);
			else 
				indicator.setImageResource(R.drawable.item_bar_arrow);
			indicator = (ImageView)mBarPrice.findViewById(R.id.mycar_price_indicator);
			if (mItem_MyCar.mGson_MyCar.isPriceCompleted())
				indicator.setImageResource(R.drawable.item_bar_completed);
			else 
				indicator.setImageResource(R.drawable.item_bar_arrow);
			indicator = (ImageView)mBarAuthentication.findViewById(R.id.mycar_auth_indicator);
			if (mItem_MyCar.mGson_MyCar.isAuthenticationCompleted())
				indicator.setImageResource(R.drawable.item_bar_completed);
			else 
				indicator.setImageResource(R.drawable.item_bar_arrow);
			indicator = (ImageView)mBarDesc.findViewById(R.id.mycar_desc_indicator);
			if (mItem_MyCar.mGson_MyCar.isDescCompleted())
				indicator.setImageResource(R.drawable.item_bar_completed);
			else 
				indicator.setImageResource(R.drawable.item_bar_arrow);
			indicator = (ImageView)mBarHowGet.findViewById(R.id.mycar_howget_indicator);
			if (mItem_MyCar.mGson_MyCar.isHowGetCompleted())
				indicator.setImageResource(R.drawable.item_bar_completed);
			else 
				indicator.setImageResource(R.drawable.item_bar_arrow);
		}
	}
	
	private void setupViews(Bundle savedInstanceState){
		mViewProgress = mViewRoot.findViewById(R.id.progress_bar);
		mFrameInitPage = ((ViewGroup)mViewRoot.findViewById(R.id.frame_owner_init_page));
		mFrameMyCarList = ((ViewGroup)mViewRoot.findViewById(R.id.frame_owner_mycar_list));
		// A newly inflated view is never bound yet, even if a callback bound views of an earlier one.
		mTextWhichCar = null;
		
		mFrameInitPage.findViewById(R.id.view_rent_car_now).setOnClickListener(this);
		
		// When the items already exist, because onInitialized ran before this view was created,
		// the new layout is filled at once. Otherwise onInitialized updates it later.
		if (mItem_User != null) {
			updateAccordingToItems();
			updateAccordingToItemMyCar();
		}
	}
	
	/**
	 * Builds the selector popup on first use, filled with the current car numbers. The dropdown's
	 * width comes from the car-number text at that moment. Later calls only toggle it: a tap while
	 * it is showing dismisses it.
	 */
	private void popupSelector(){
		if (mWindowSelector == null) {
			mListSelector = new ListView(getActivity());
			mListSelector.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.selector_item);
			adapter.addAll(mItem_MyCarList.getAllCarNOs());
			mListSelector.setOnItemClickListener(this);
			mListSelector.setAdapter(adapter);
			mListSelector.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back dismisses an open popup and consumes the key. Any other key, or Back
					// with no popup showing, returns false.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (mWindowSelector != null && mWindowSelector.isShowing()){
							mWindowSelector.dismiss();
							return true;
						}
					}
					return false;
				}
			});
			
			// The fourth argument makes the popup focusable, so the list receives key events. The
			// 5x5 size is replaced on the next two lines.
			mWindowSelector = new PopupWindow(mListSelector, 5, 5, true);
			mWindowSelector.setWidth(mTextWhichCar.getWidth());
			mWindowSelector.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mWindowSelector.setOutsideTouchable(true);
			mWindowSelector.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup));
			mWindowSelector.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Every dismissal clears the text's selected state, so its look follows
					// whether the dropdown is open.
					mTextWhichCar.setSelected(false);
				}
			});
		}
		
		if (mWindowSelector.isShowing()) {
			mWindowSelector.dismiss();
		} else {
			mTextWhichCar.setSelected(true);
			mWindowSelector.showAsDropDown(mTextWhichCar);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		Utils.Log.d("FragmentMyCar onItemClick position:"+ position);
		mWindowSelector.dismiss();
		// The position goes straight to mycarAt, which relies on getAllCarNOs listing numbers in
		// the order mycarAt indexes cars.
		selectItemMyCar(position);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Utils.Log.d("FragmentMyCar onActivityResult resultCode:" + resultCode);
		if (requestCode == 200 && data != null) {
			String location = data.getExtras().getString("location");
			String longitude = data.getExtras().getString("longitude");
			String latitude = data.getExtras().getString("latitude");
			
		}
		// Every result is passed on to the parent, whatever its request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		Utils.Log.d("FragmentMyCar onClick view id:"+ v.getId());
		// One Intent is built up front. Only the branches that set a class on it use it; the
		// others launch through static helpers.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.view_car_cover:
			intent.setClass(getActivity(), ActivityMyCarPhotos.class);
			getActivity().startActivity(intent);
			break;
		case R.id.bar_mycar_basic:
			ActivityMyCarBasic.launchMyCarBasicUpdate(getActivity());
			break;
		case R.id.bar_mycar_location:
			ActivityCarLocation.launchMeForMyCarUpdate(getActivity(), getString(R.string.mycar_location_title) );
			break;
		case R.id.bar_mycar_price:
			intent.setClass(getActivity(), ActivityMyCarPrice.class);
			getActivity().startActivity(intent);
			break;
		case R.id.bar_mycar_auth:
			intent.setClass(getActivity(), ActivityAuthOwner.class);
			getActivity().startActivity(intent);
			break;
		case R.id.bar_mycar_desc:
			intent.setClass(getActivity(), ActivityMyCarDesc.class);
			getActivity().startActivity(intent);
			break;
		case R.id.bar_mycar_howget:
			intent.setClass(getActivity(), ActivityMyCarHowGet.class);
			getActivity().startActivity(intent);
			break;
		case R.id.view_rent_custom_service:
			contactCustomService();
			break;
			
		case R.id.title_add:
			ActivityMyCarBasic.launchMyCarBasicAdd(getActivity());	
			break;
		case R.id.title_refresh:
			// Loading stays on until onMyCarListGot, or onItemError for the car list, turns it
			// off.
			setIsLoading(true);
			mItem_MyCarList.listMyCars(mItem_User.getUserPhone());
			break;
		case R.id.view_rent_car_now:
			// Uses the same test as updateAccordingToItems, so either being logged on now or
			// having been logged on counts. Only a user who is neither goes to the logon screen.
			if (mItem_User.isLoggedOn() == false && mItem_User.wasLoggedOn() == false) {
				// not logged on
				intent.setClass(getActivity(), ActivityLogon.class);
				getActivity().startActivity(intent);
			} else {
				// logged on
				ActivityMyCarBasic.launchMyCarBasicAdd(getActivity());
			}
			break;
		case R.id.text_which_mycar:
			popupSelector();
			break;
		}
	}

	@Override
	public void onInitializing() {
		Utils.Log.d("FragmentMyCar onInitializing...");
	}

	@Override
	public void onInitialized(){
		Utils.Log.d("FragmentMyCar onInitialized...");
		// all models would be initialized here
		mItem_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_User.attach(this);
		mItem_MyCar = (Item_MyCar)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		mItem_MyCar.attach(this);
		mItem_MyCarList = (Item_MyCarList)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);
		mItem_MyCarList.attach(this);
		// sync data with server
		if (mItem_User.isLoggedOn()) {
			setIsLoading(true);
			mItem_MyCarList.listMyCars(mItem_User.getUserPhone());
		}		
		// update UI as of items
		if (mFrameInitPage != null)
			updateAccordingToItems();
	}

	@Override
	public void onUserLoggedOn() {
		Utils.Log.d("FragmentMyCar onUserLoggedOn");
		// Frames and car details are redrawn from current data first, then the list is fetched.
		// onMyCarListGot finishes the update when the list arrives.
		updateAccordingToItems();
		updateAccordingToItemMyCar();
		// to sync mycar list
		setIsLoading(true);
		mItem_MyCarList.listMyCars(mItem_User.getUserPhone());
	}

	@Override
	public void onUserLoggedFailed(String reason) {
	
	}

	@Override
	public void onUserLoggedOff() {
		Utils.Log.d("FragmentMyCar onUserLoggedOff");
		updateAccordingToItems();
	}

	@Override
	public void onResetOK() {

	}

	@Override
	public void onResetFailed(String reason) {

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

	@Override
	public void onUpdateOK() {

	}

	@Override
	public void onUpdateFailed() {

	}

	@Override
	public void onUserInfoUpdated(boolean success) {

	}

	@Override
	public void onMyCarTimeListOK() {

	}

	@Override
	public void onMyCarTimeListFailed(String reason) {

	}

	@Override
	public void onMyCarListGot(int cursor) {
		Utils.Log.d("FragmentMyCar onMyCarListGot cursor:"+ cursor);
		// Turns off the loading started by a refresh, a logon or onInitialized, then picks frames
		// for the new list size.
		setIsLoading(false);
		updateAccordingToItems();
		if (mItem_MyCarList.size() > 0) {
			// Every new list selects the car at index 0, so a refresh resets any earlier choice.
			// An empty list selects nothing, and updateAccordingToItems has already switched back
			// to the init page.
			selectItemMyCar(0);
			// The adapter is rebuilt only if the popup exists; otherwise popupSelector fills a
			// fresh one from the current list on first open.
			if (mWindowSelector != null) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<String> adapter = (ArrayAdapter<String>)mListSelector.getAdapter();
				adapter.clear();
				adapter.addAll(mItem_MyCarList.getAllCarNOs());
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onMyCarUpdateOK(boolean isAdd) {
		Utils.Log.d("ActivityMyCarBasic onMyCarUpdateOK...");
		// A successful car update only redraws the current car's details; the frame choice and the
		// selector list are left as they are.
		updateAccordingToItemMyCar();
	}

	@Override
	public void onMyCarUpdateFailed(String reason) {
		Utils.Log.d("ActivityMyCarBasic onMyCarUpdateFailed...");
	}
	
	@Override
	public void onCoverUpdated() {
		Utils.Log.d("ActivityMyCarBasic onCoverUpdated...");		
		// Redraws just the cover and the main add-photo hint, not the rest of the car details. It
		// relies on a current car already being set.
		String cover = mItem_MyCar.mGson_MyCar.getPhotoCover();
		if (cover != null && cover.length() > 0) {
			mFrameMyCarList.findViewById(R.id.text_add_photo).setVisibility(View.INVISIBLE);
			ImageLoader.getInstance().displayImage(cover, mImageCover);
		} else {
			mFrameMyCarList.findViewById(R.id.text_add_photo).setVisibility(View.VISIBLE);
			mImageCover.setImageDrawable(null); // clear the picture
		}
	}

	@Override
	public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {

	}

	@Override
	public void onMyCarOrderBadgeFailed(String reason) {

	}
	
	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		Utils.Log.d("FragmentMyCar onItemError err:"+ err);
		// Only car-list errors show a toast and stop loading, which matches the fact that this
		// fragment turns loading on only before listMyCars calls.
		if (item instanceof Item_MyCarList) {
			Utils.ErrHandler.toastErrMsg(getActivity(), err);
			setIsLoading(false);
		}
	}
}
