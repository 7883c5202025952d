/*
 * Shows the status of one car order as eight stacked step bars and lets the user act on it.
 * onCreate reads the order number from the launch bundle, registers as observer of the shared
 * Item_MyCarOrder and Item_Comment items, and requests the order status. The same request runs on
 * pull-to-refresh and after each successful action. onOrderStatusOK stores the result in
 * mGson_Order, which every later render and button handler reads, and then rebuilds the bars. Each
 * action shows a blocking progress dialog and calls the model, and the matching OK, Failed or
 * error callback dismisses the dialog.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Comment;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCarOrder;
import com.bravario.car.model.item.Item_MyCarOrderList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.model.item.gson.Gson_OrderStatusResult;
import com.bravario.car.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Implements both observer interfaces so the model items report results back here. One onClick
 * serves every clickable view, including buttons inflated inside the step bars.
 */
public class ActivityMyCarOrderDetail extends Activity implements View.OnClickListener, AppConstants, 
													Item_MyCarOrder.Item_MyCarOrderObserver,
													Item_Comment.Item_CommentObserver {
	/**
	 * Number of step bars. The three layout arrays and the id table in setupStatus each have
	 * exactly this many entries, and the render loop indexes all of them by step.
	 */
	private static final int STATUS_MAX = 8;
	/**
	 * Child positions inside each step bar ViewGroup: the title TextView is child 0 and the
	 * collapsible content container is child 1.
	 */
	private static final int STATUS_INDEX_TITLE = 0;
	private static final int STATUS_INDEX_CONTENT = 1;
	private BravarioApplication mApp;
	private AppModel mModel;
	private ViewGroup[] mBarStatusViews;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private View mProgressBar;
	private Gson_Order mGson_Order;
	private Item_MyCarOrder mItem_MyCarOrder;
	private Item_Comment mItem_Comment;
	private ProgressDialog mDialogProgress;
	private String mOrderNoInit;
	/**
	 * Step to expand after the first render, taken from the launch bundle; -1 means none. It is
	 * reset to -1 once applied, so later refreshes do not reopen it.
	 */
	private int mLaunchedOpenIndex = -1;
	private AlertDialog mDialogCustomService;
	private AlertDialog mDialogContactRenter;
	/**
	 * Built in onCreate and used only for the renter portrait.
	 */
	private DisplayImageOptions mDisplayOptions;
	/**
	 * Layouts for steps already passed, indexed by step. The last entry is the same step8 layout
	 * that CONTENT_LAYOUT_GOING uses.
	 */
	final int[] CONTENT_LAYOUT_DONE = new int[] {
		R.layout.status_mycarorder_step1_done,
		R.layout.status_mycarorder_step2_done,
		R.layout.status_mycarorder_step3_done,
		R.layout.status_mycarorder_step4_done,
		R.layout.status_mycarorder_step5_done,
		R.layout.status_mycarorder_step6_done,
		R.layout.status_mycarorder_step7_done,
		R.layout.status_mycarorder_step8 };
	/**
	 * Every entry is the same canceled layout, so a canceled order shows it on whichever step is
	 * current.
	 */
	final int[] CONTENT_LAYOUT_CANCELED = new int[] {
		R.layout.status_mycarorder_step1_canceled,
		R.layout.status_mycarorder_step1_canceled,
		R.layout.status_mycarorder_step1_canceled,
		R.layout.status_mycarorder_step1_canceled,
		R.layout.status_mycarorder_step1_canceled,
		R.layout.status_mycarorder_step1_canceled,
		R.layout.status_mycarorder_step1_canceled,
		R.layout.status_mycarorder_step1_canceled };
	/**
	 * Layouts for the current step while the order is ongoing; getContentLayoutIDs picks among the
	 * three arrays.
	 */
	final int[] CONTENT_LAYOUT_GOING = new int[] {
		R.layout.status_mycarorder_step1_going,
		R.layout.status_mycarorder_step2_going,
		R.layout.status_mycarorder_step3_going,
		R.layout.status_mycarorder_step4_going,
		R.layout.status_mycarorder_step5_going,
		R.layout.status_mycarorder_step6_going,
		R.layout.status_mycarorder_step7_going,
		R.layout.status_mycarorder_step8 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication)getApplicationContext();
		mModel = mApp.getModel();
		// Attaching happens before the order-number check, so the unconditional detach in
		// onDestroy has a matching attach even when the activity finishes at once.
		mItem_MyCarOrder = (Item_MyCarOrder) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARORDER);
		mItem_MyCarOrder.attach(this);
		mItem_Comment = (Item_Comment)mModel.getOrNewItem(IItem.ItemType.ITEM_COMMENT);
		mItem_Comment.attach(this);
		
		// These keys must match the ones written by launchMeWithOpenIndex.
		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
		if (bundle != null) {
			mOrderNoInit = bundle.getString("order_no");
			mLaunchedOpenIndex = bundle.getInt("order_index", -1); 
		}
		// Without an order number nothing can be fetched, so the activity closes and setupViews
		// and the status request are skipped.
		if (mOrderNoInit == null)
			finish();		// gracefully handle unexpected bundle
		else {
			setupViews(savedInstanceState);
			// Portrait options: memory and disk caching, RGB_565 bitmaps downsampled by powers of
			// two, and a 300 ms fade-in. An empty URI shows ic_outback.
			mDisplayOptions = new DisplayImageOptions.Builder()
	        .showImageForEmptyUri(R.drawable.ic_outback)	// for empty url
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .displayer(new FadeInBitmapDisplayer(300))
	        .build();
			// The spinner stays up and the scroll view hidden until onOrderStatusOK,
			// onOrderStatusFailed or onItemError clears it.
			setIsLoading(true);
			mItem_MyCarOrder.statusOrder(mOrderNoInit);
		}
	}

  @Override
  protected void onResume() {
      super.onResume();
  }
  @Override
  protected void onPause() {
      super.onPause();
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
	protected void onDestroy() {
		super.onDestroy();
		mItem_MyCarOrder.detach(this);
		mItem_Comment.detach(this);
	}
	
	/**
	 * Done is tested first, then canceled, and any other state gets the going layouts.
	 */
	private int[] getContentLayoutIDs() {
		return mGson_Order.isOrderDone() ? CONTENT_LAYOUT_DONE :
			mGson_Order.isOrderCanceled() ? CONTENT_LAYOUT_CANCELED :
				CONTENT_LAYOUT_GOING;		// ONGOING
	}
	
	/**
	 * Redraws the header, renter details and all step bars from mGson_Order. It runs after every
	 * successful status fetch, so it has to rebuild views that an earlier pass already filled.
	 */
	private void updateAccordingToStatus() {
		int step = mGson_Order.getStepInt();
		// The cancel button shows only for an ongoing order whose step value is 3 or 4. Step 2
		// fails the step < 3 test and step 5 fails step > 4. This uses getStepInt, not the step
		// index used for the bars below.
		if (mGson_Order.isOrderOngoing() &&
				!( step < 3 || step > 4 )) {
			findViewById(R.id.title_cancel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.title_cancel).setVisibility(View.INVISIBLE);
		}
		TextView text = (TextView)findViewById(R.id.title_text);
		text.setText(mGson_Order.car_no);
		// renter info
		text = (TextView)findViewById(R.id.order_renter_name);
		text.setText(String.format(getString(R.string.label_name), mGson_Order.getRenterRealName()));
		text = (TextView)findViewById(R.id.order_renter_id);
		text.setText(String.format(getString(R.string.label_userid), mGson_Order.getRenterIdNo()));
		text = (TextView)findViewById(R.id.order_period);
		text.setText(String.format(getString(R.string.label_period), 
				mGson_Order.time_from.substring(5,16), mGson_Order.time_to.substring(5,16)));
		text = (TextView)findViewById(R.id.order_gastype);
		text.setText(String.format(getString(R.string.label_gastype), 
				mGson_Order.getGasTypeString(this)));

		ImageView v = (ImageView)findViewById(R.id.order_renter_portrait);
		ImageLoader.getInstance().displayImage(mGson_Order.id, v, mDisplayOptions);
		
		RatingBar ratingbar = (RatingBar)findViewById(R.id.ratingbarId);
		ratingbar.setRating(Utils.Rating.parseRenterRating(mGson_Order.renter_rating));

		// currentStatus splits the bars: indices below it are finished, it is the active one, and
		// indices above it are disabled. For currentStatus 2, bars 0 and 1 get the check mark and
		// done layouts, bar 2 is selected and opened, and this pass inflates nothing into bars 3
		// to 7.
		int currentStatus = mGson_Order.getMyCarStepIndex();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < STATUS_MAX ; i ++) {
			mBarStatusViews[i].setEnabled(i <= currentStatus);
			mBarStatusViews[i].getChildAt(STATUS_INDEX_TITLE).setEnabled(i <= currentStatus);
			mBarStatusViews[i].setSelected( i == currentStatus );
			ViewGroup content_bar = (ViewGroup)mBarStatusViews[i].getChildAt(STATUS_INDEX_CONTENT);
			if (i < currentStatus) {
				// completed steps get a check mark and their "done" content
				Drawable drawableRight = getResources().getDrawable(R.drawable.item_bar_completed);
				drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());  
				text = (TextView)mBarStatusViews[i].getChildAt(STATUS_INDEX_TITLE);
				text.setCompoundDrawables(null, null, drawableRight, null);
				// Content is inflated again on each pass, which wipes values filled earlier, so a
				// bar that is open gets refilled right after.
				content_bar.removeAllViews();
				inflater.inflate(CONTENT_LAYOUT_DONE[i], content_bar);
				if (content_bar.getVisibility() == View.VISIBLE)		// content visible
					updateStatusContent(i);
				// The launch-requested step is expanded here only if it is already finished. The
				// current step is opened below in any case.
				if (mLaunchedOpenIndex == i) {
					openStatus(i);
					mLaunchedOpenIndex = -1;
				}
			} else if (i == currentStatus) {
        int content_layout_ids[] = getContentLayoutIDs();
				// The current step's content comes from the array that matches the order state,
				// and it is always expanded.
				content_bar.removeAllViews();
				inflater.inflate(content_layout_ids[i], content_bar);
				content_bar.setSelected(false);
				openStatus(currentStatus);
			}
		}
	}
	
	/**
	 * Fills the views or wires the buttons inside one step's content. Buttons are wired only when
	 * i equals currentStatus, while finished steps show values stored in the order.
	 */
	private void updateStatusContent(int i) {
		View v = mBarStatusViews[i].getChildAt(STATUS_INDEX_CONTENT);
		float rating;
		int currentStatus = mGson_Order.getMyCarStepIndex();
		switch(i) {
		default:
			break;
		// A current step on a canceled order holds the canceled layout, so the step-specific views
		// are not looked up.
		case 5:		// not when canceling
			if (currentStatus == i && mGson_Order.isOrderCanceled())
				break;
			// The current step shows the order total; once finished, the step shows freezed_amount
			// in the step-6 done text.
			if (currentStatus == i) {
				TextView text = (TextView)v.findViewById(R.id.payment_total_summary);
				text.setText(String.format(getString(R.string.balance_summary_text),
						String.valueOf(mGson_Order.total)));
			} else {
				TextView text = (TextView)v.findViewById(R.id.text_desc);
				text.setText(String.format(getString(R.string.mycarorder_step6_done_desc),
						String.valueOf(mGson_Order.freezed_amount)));
			}
			break;
		case 0:		// not when canceling
			if (currentStatus == i && mGson_Order.isOrderCanceled())
				break;
			if (currentStatus == i) {
				View btn;
				btn = v.findViewById(R.id.accept_button);
				btn.setOnClickListener(this);
				btn = v.findViewById(R.id.reject_button);
				btn.setOnClickListener(this);
			}
			break;
		case 4:		// not when canceling
			if (currentStatus == i && mGson_Order.isOrderCanceled())
				break;
			if (currentStatus == i) {
				View btn;
				btn = v.findViewById(R.id.backcar_button);
				btn.setOnClickListener(this);
			}
			break;
		// When current, only the submit button is wired, because onClick reads the rating and text
		// itself. When finished, the stored rating and comment content are shown.
		case 6:		// not when canceling
			if (currentStatus== i && mGson_Order.isOrderCanceled())
				break;
			if (currentStatus == i) {
				View btn = v.findViewById(R.id.comment_submit_button);
				btn.setOnClickListener(this);
			} else {
				RatingBar ratingbar = (RatingBar)v.findViewById(R.id.ratingBar);
				TextView text = (TextView)v.findViewById(R.id.text_comment);

				rating = Utils.Rating.parseRenterRating(mGson_Order.rating);
				ratingbar.setRating(rating);
				text.setText(mGson_Order.content);
			}
			break;
		}
	}
	
	/**
	 * Caches the eight bar ViewGroups in step order and routes clicks on each title to onClick,
	 * which maps the title ids back to indices. It must run after setContentView.
	 */
	private void setupStatus(Bundle savedInstanceState) {
		int[] barStatusID = new int[] {
				R.id.bar_step1,
				R.id.bar_step2,
				R.id.bar_step3,
				R.id.bar_step4,
				R.id.bar_step5,
				R.id.bar_step6,
				R.id.bar_step7,
				R.id.bar_step8
		};
		mBarStatusViews = new ViewGroup[STATUS_MAX];
		for (int i = 0; i < STATUS_MAX ; i ++) {
			// Hook up clicks on the header views.
			mBarStatusViews[i] = (ViewGroup)findViewById(barStatusID[i]);
			((TextView)mBarStatusViews[i].getChildAt(STATUS_INDEX_TITLE)).
				setOnClickListener(this);
		}
	}

	/**
	 * Inflates the layout and wires the fixed views. The cancel button starts invisible until
	 * updateAccordingToStatus decides whether to show it.
	 */
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycar_order_detail);
		findViewById(R.id.title_back).setOnClickListener(this);
		View view = findViewById(R.id.title_cancel);
		view.setVisibility(View.INVISIBLE);
		view.setOnClickListener(this);
		view = findViewById(R.id.bar_order_summary);
		view.setOnClickListener(this);
		mProgressBar = findViewById(R.id.loading_bar);
		// scroll view
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.bar_scroll);
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Pull-to-refresh repeats the status request for the same order. The result arrives in
		// onOrderStatusOK or a failure callback, each of which ends the refresh animation.
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				Utils.Log.d("ActivityMyCarOrderDetail onRefresh");
				mItem_MyCarOrder.statusOrder(mOrderNoInit);
			}
		});
		setupStatus(savedInstanceState);
		// contact renter
		findViewById(R.id.contact_renter).setOnClickListener(this);
		findViewById(R.id.contact_customer_service).setOnClickListener(this);
	}

	/**
	 * Swaps between the spinner and the scroll view so that exactly one of them is visible.
	 */
	private void setIsLoading(boolean isLoading) {
		if (isLoading) {
			mProgressBar.setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setVisibility(View.INVISIBLE);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One dialog is created lazily and reused for every action. It cannot be canceled, so it stays
	 * up until a result callback dismisses it.
	 */
	private void popupProgress(String msg) {
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}

	/**
	 * The dialog is built on first use and cached, so the phone number read from the global config
	 * at that moment is the one shown and dialed on every later tap.
	 */
	public void popupCustomService() {
		if (mDialogCustomService == null) {
			Item_GlobalConfig item_GlobalConfig = (Item_GlobalConfig)mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
			String phone = item_GlobalConfig.mGson_GlobalConfig.custom_service;
			String msg = getString(R.string.msg_custom_service)+"\n"+phone;
			mDialogCustomService = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_custom_service))
				.setMessage(msg)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
						startActivity(intent);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.button_cancel, null).create();
		}
		mDialogCustomService.show();
	}

	/**
	 * The message is built once with the renter value from the first call, while the dial action
	 * reads mGson_Order.renter at tap time. Both reads require a status result to have arrived.
	 */
	public void popupContactRenter() {
		if (mDialogContactRenter == null) {
			String msg = getString(R.string.msg_contact_renter)+"\n" + mGson_Order.renter;
			mDialogContactRenter = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_custom_service))
				.setMessage(msg)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mGson_Order.renter));
						startActivity(intent);
						dialog.dismiss();
					}
					})
				.setNegativeButton(R.string.button_cancel, null).create();
		}
		mDialogContactRenter.show();
	}

  /**
   * Expands without toggling and fills the content. It is used for the current step and for the
   * launch-requested step.
   */
  private void openStatus(final int position) {
    mBarStatusViews[position].getChildAt(STATUS_INDEX_CONTENT).setVisibility(View.VISIBLE);
    updateStatusContent(position);
  }
	
	/**
	 * Flips the content between VISIBLE and GONE and refills it only when expanding.
	 */
	private void toggleStatus(final int position) {
		View v = mBarStatusViews[position].getChildAt(STATUS_INDEX_CONTENT);
		int visibility = v.getVisibility() == View.VISIBLE ?
				View.GONE : View.VISIBLE;
		v.setVisibility(visibility);
		if (visibility == View.VISIBLE)		// content visible
			updateStatusContent(position);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		default:
			break;
		case R.id.title_back:
			finish();
			break;
		// Cancel asks for confirmation first. Only the positive button shows progress and sends
		// cancelOrder, whose result arrives in onOrderCancelOK or onOrderCancelFailed.
		case R.id.title_cancel:
			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.msg_cancel_order_warning))
			.setPositiveButton(R.string.btn_cancel_order, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					popupProgress(getString(R.string.msg_canceling_order));
					mItem_MyCarOrder.cancelOrder(mOrderNoInit);
				}
			})
			.setNegativeButton(R.string.btn_not_cancel_order, null)
			.show();
			break;
		case R.id.contact_renter:
			popupContactRenter();
			break;
		case R.id.contact_customer_service:
			popupCustomService();
			break;
		case R.id.bar_order_summary:
			Intent intent = new Intent();
      intent.setClass(this, ActivityRenterComments.class);
      startActivity(intent);							
			break;
		// Each step title id maps to its zero-based bar index.
		case R.id.step1_title:
			toggleStatus(0);
			break;
		case R.id.step2_title:
			toggleStatus(1);
			break;
		case R.id.step3_title:
			toggleStatus(2);
			break;
		case R.id.step4_title:
			toggleStatus(3);
			break;
		case R.id.step5_title:
			toggleStatus(4);
			break;
		case R.id.step6_title:
			toggleStatus(5);
			break;
		case R.id.step7_title:
			toggleStatus(6);
			break;
		case R.id.step8_title:
			toggleStatus(7);
			break;
		// Accept and reject identify the user by the stored user phone and the order by the number
		// from the last status result.
		case R.id.accept_button:
			popupProgress(getString(R.string.msg_is_handling));
			  Item_User item_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
			mItem_MyCarOrder.acceptOrder(item_User.getUserPhone(), mGson_Order.order_no);
			break;
		case R.id.reject_button:
			popupProgress(getString(R.string.msg_is_handling));
			item_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
			mItem_MyCarOrder.rejectOrder(item_User.getUserPhone(), mGson_Order.order_no);
			break;
		case R.id.backcar_button:
			popupProgress(getString(R.string.msg_submitting_info));
			mItem_MyCarOrder.sendBackCarAck(mGson_Order.order_no);
			break;
		// The comment form lives in bar_step7, which is bar index 6 and matches case 6 of
		// updateStatusContent. Text that is blank after trimming is rejected with a toast and
		// nothing is sent. Otherwise formatRenterRating converts the bar's float rating before
		// commentRenter is called.
		case R.id.comment_submit_button: {
			View bar = findViewById(R.id.bar_step7);
			RatingBar bar_ratingBar = (RatingBar)bar.findViewById(R.id.ratingBar);
			EditText edit_comment = (EditText)bar.findViewById(R.id.edit_comment);
			float ratingValue = bar_ratingBar.getRating();
			String content = edit_comment.getText().toString().trim();
			if (content.length() == 0) {
				Utils.ErrHandler.toastErrMsg(this, getString(R.string.comment_is_empty));
			} else {
				int rating = Utils.Rating.formatRenterRating(ratingValue);
				Utils.Log.d("ActivityMyCarOrderDetail submit comment ratingValue:" + ratingValue + ", rating:" + rating);
				popupProgress(getString(R.string.msg_submitting_info));
				mItem_Comment.commentRenter(mGson_Order.order_no, content, rating);
			}
			break;
		}
		}
	}


	@Override
	public void onOrderStatusOK(Gson_OrderStatusResult gson_Order) {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderStatusOK status:" + gson_Order);
		mGson_Order = gson_Order;
		updateAccordingToStatus();
		setIsLoading(false);
		mPullRefreshScrollView.onRefreshComplete();
	}

	@Override
	public void onOrderStatusFailed(String status) {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderStatusFailed");
		setIsLoading(false);
		mPullRefreshScrollView.onRefreshComplete();
		Utils.ErrHandler.toastErrMsg(this, status);
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
	  if (item instanceof Item_MyCarOrder) {
	    Utils.ErrHandler.toastErrMsg(this, err);
	    setIsLoading(false);
		  mPullRefreshScrollView.onRefreshComplete();
			if (mDialogProgress != null)			// progress showing
				mDialogProgress.dismiss();
		  
	  } else if (item instanceof Item_Comment) {
	    Utils.ErrHandler.toastErrMsg(this, err);
			if (mDialogProgress != null)			// progress showing
				mDialogProgress.dismiss();
	  }
	}


	@Override
	public void onOrderAcceptedOK() {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderAcceptedOK");
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
		mItem_MyCarOrder.statusOrder(mOrderNoInit);
		setIsLoading(false);
		Item_MyCarOrderList itemList = (Item_MyCarOrderList)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARORDERLIST);
	  Item_User item_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		itemList.listOrders(0,item_User.getUserPhone(), mGson_Order.car_no);
		itemList.listOrders(1,item_User.getUserPhone(), mGson_Order.car_no);
		Item_MyCar mycar = (Item_MyCar)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		mycar.badgeMyCarOrder(item_User.getUserPhone(), mGson_Order.car_no);
	}

	@Override
	public void onOrderAcceptedFailed(String status) {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderAcceptedFailed");
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
		Utils.ErrHandler.toastErrMsg(this, status);
	}

	@Override
	public void onOrderRejectedOK() {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderRejectedOK");
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
		mItem_MyCarOrder.statusOrder(mOrderNoInit);
		setIsLoading(false);
		Item_MyCarOrderList itemList = (Item_MyCarOrderList)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARORDERLIST);
	  Item_User item_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		itemList.listOrders(0,item_User.getUserPhone(), mGson_Order.car_no);
		Item_MyCar mycar = (Item_MyCar)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		mycar.badgeMyCarOrder(item_User.getUserPhone(), mGson_Order.car_no);
	}

	@Override
	public void onOrderRejectedFailed(String status) {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderRejectedFailed");
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
		Utils.ErrHandler.toastErrMsg(this, status);
	}

	@Override
	public void onOrderGetBackCarAckOK() {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderGetBackCarAckOK");
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
		setIsLoading(true);
		mItem_MyCarOrder.statusOrder(mOrderNoInit);
		Item_MyCarOrderList itemList = (Item_MyCarOrderList)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARORDERLIST);
	  Item_User item_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		itemList.listOrders(0,item_User.getUserPhone(), mGson_Order.car_no);
		Item_MyCar mycar = (Item_MyCar)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		mycar.badgeMyCarOrder(item_User.getUserPhone(), mGson_Order.car_no);
	}

	@Override
	public void onOrderGetBackCarAckFailed(String status) {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderGetBackCarAckFailed");
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
		Utils.ErrHandler.toastErrMsg(this, status);
	}

	@Override
	public void onOrderCancelOK(String order_no) {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderCancelOK order_no:" + order_no);
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
		finish();
	}

	@Override
	public void onOrderCancelFailed(String order_no, String reason) {
		Utils.Log.d("ActivityMyCarOrderDetail onOrderCancelFailed order_no:" + order_no);
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
		if (reason == null) {
			Utils.ErrHandler.toastErrMsg(this, AppConstants.ErrorNO.ERR_ERROR);
		} else {
			Utils.ErrHandler.toastErrMsg(this, reason);
		}
	}


	@Override
	public void onCommentOK() {
		Utils.Log.d("ActivityMyCarOrderDetail onCommentOK");
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
    setIsLoading(true);

		mItem_MyCarOrder.statusOrder(mOrderNoInit);
		Item_MyCarOrderList itemList = (Item_MyCarOrderList)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARORDERLIST);
	  Item_User item_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		itemList.listOrders(2,item_User.getUserPhone(), mGson_Order.car_no);
		Item_MyCar mycar = (Item_MyCar)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		mycar.badgeMyCarOrder(item_User.getUserPhone(), mGson_Order.car_no);
	}

	@Override
	public void onCommentFailed(String status) {
		Utils.Log.d("ActivityMyCarOrderDetail onCommentFailed");
		if (mDialogProgress != null)			// progress showing
			mDialogProgress.dismiss();
		Utils.ErrHandler.toastErrMsg(this, status);
	}
	@Override
	public void onUserCommentsListed(int category, int cursor) {
		Utils.Log.d("ActivityMyCarOrderDetail onUserCommentsListed category:"+category + ", cursor:"+cursor);
	}

	
  //Mainly for launching this activity
	private static void launchMeWithOpenIndex(Context context, String order_no, int open_index) {
		if (order_no != null) {
			Intent intent = new Intent();
			intent.setClass(context, ActivityMyCarOrderDetail.class);
      Bundle bundle = new Bundle();
      bundle.putString("order_no", order_no);
      bundle.putInt("order_index", open_index);
      intent.putExtra("bundle_extra_activity", bundle);
      context.startActivity(intent);
		}
  }

	public static void launchMe(Context context, String order_no) {
		launchMeWithOpenIndex(context, order_no, -1);
  }
	/**
	 * Index 6 is bar_step7, the step with the comment form. If that step is the current one, it
	 * opens anyway.
	 */
	public static void launchMeWithCommentOpened(Context context, String order_no) {
		launchMeWithOpenIndex(context, order_no, 6);		// 6 is comment index
  }

}
