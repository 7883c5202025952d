/*
 * Shows one rental order's progress as eight expandable status bars, driven by the shared order
 * and comment model items, which report back through observer callbacks. onCreate reads the order
 * number from the launch bundle, attaches to both items and requests the order status.
 * onOrderStatusOK caches the result in mGson_Order, and updateAccordingToStatus marks each bar
 * done or current, inflates its content layout and fills it through updateStatusContent. Buttons
 * inside those layouts pay, acknowledge pickup, comment or cancel through the model, and each
 * success callback requests the status again, so the screen is rebuilt from a fresh status after
 * every action. onDestroy detaches from both items, pairing the attach calls in onCreate.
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
import com.bravario.car.model.item.Item_Order;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.model.item.gson.Gson_OrderStatusResult;
import com.bravario.car.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.math.BigDecimal;

/**
 * The activity is its own click listener for every title, button and bar, and the observer of both
 * the order and the comment item; implementing AppConstants lets onItemError name ErrorNO
 * unqualified.
 */
public class ActivityOrderDetail extends Activity
	implements View.OnClickListener, AppConstants, 
			Item_Order.Item_OrderObserver, Item_Comment.Item_CommentObserver
{
	/**
	 * Number of status bars; every per-step array here (the three layout tables, barStatusID and
	 * mBarStatusViews) has this length and is indexed 0 to 7 by step index.
	 */
	private static final int STATUS_MAX = 8;
	/**
	 * Child positions inside each status bar ViewGroup: child 0 is the clickable title TextView,
	 * child 1 the container that content layouts are inflated into.
	 */
	private static final int STATUS_INDEX_TITLE = 0;
	private static final int STATUS_INDEX_CONTENT = 1;
		

	/**
	 * Both dialogs are built on first use and then reused, so their text and phone number are
	 * fixed by that first build.
	 */
	private AlertDialog mDialogCustomService;
	private AlertDialog mDialogContactOwner;
	private ProgressDialog mDialogProgress;

	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_Order mItem_Order;
	private Item_Comment mItem_Comment;
	private Item_GlobalConfig mItem_GlobalConfig;
	
	/**
	 * Order number from the launch bundle; when it is null the activity finishes at once,
	 * otherwise every status reload and cancel request uses it.
	 */
	private String mOrderNoInit;
	/**
	 * Bar to expand once after a status arrives, or -1 for none; updateAccordingToStatus resets it
	 * to -1 after using it so later reloads don't force the bar open again.
	 */
	private int mLaunchedOpenIndex = -1;
	
	/**
	 * Status bar views in step order, filled by setupStatus.
	 */
	private ViewGroup[] mBarStatusViews;
	
	private DisplayImageOptions mDisplayOptions;
	
	private PullToRefreshScrollView mPullRefreshScrollView;
	private View mProgressBar;
	
	/**
	 * Replaced as a whole on each successful status; a few handlers change fields on it locally
	 * (deposite_payed, order_step) until the next status replaces it.
	 */
	private Gson_Order mGson_Order; // cached order status
	
	/**
	 * Layouts for steps already finished; updateAccordingToStatus uses this table for every bar
	 * before the current one, whatever the order state.
	 */
	final int[] CONTENT_LAYOUT_DONE = { 
		R.layout.status_order_submitted,
		R.layout.status_order_deposite_done,
		R.layout.status_order_owner_accept_done,
		R.layout.status_order_violation_done,
		R.layout.status_order_getcar_done,
		R.layout.status_order_payment_done,
		R.layout.status_order_comment_done,
		R.layout.status_order_over,
	};
	/**
	 * Used only for the current bar of a canceled order; every step after the first shows the same
	 * canceled layout.
	 */
	final int[] CONTENT_LAYOUT_CANCELED = {
		R.layout.status_order_submitted,
		R.layout.status_order_deposite_canceled,
		R.layout.status_order_deposite_canceled,
		R.layout.status_order_deposite_canceled,
		R.layout.status_order_deposite_canceled,
		R.layout.status_order_deposite_canceled,
		R.layout.status_order_deposite_canceled,
		R.layout.status_order_deposite_canceled,
	};
	/**
	 * Layouts for the current bar of an order still in progress; first and last entries match the
	 * done table.
	 */
	final int[] CONTENT_LAYOUT_GOING = {
		R.layout.status_order_submitted,
		R.layout.status_order_deposite_going,
		R.layout.status_order_owner_accept_going,
		R.layout.status_order_violation_going,
		R.layout.status_order_getcar_going,
		R.layout.status_order_payment_going,
		R.layout.status_order_comment_going,
		R.layout.status_order_over,
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The application object owns the model that hands out the shared items below.
		mApp = (BravarioApplication)getApplicationContext();
		
		mModel = mApp.getModel();
		// getOrNewItem returns the item of that type from the model; attach registers this
		// activity for its callbacks.
		mItem_Order = (Item_Order)mModel.getOrNewItem(IItem.ItemType.ITEM_ORDER);
		mItem_Order.attach(this);
		mItem_Comment = (Item_Comment)mModel.getOrNewItem(IItem.ItemType.ITEM_COMMENT);
		mItem_Comment.attach(this);
		mItem_GlobalConfig = (Item_GlobalConfig)mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
		
		Bundle bundle = this.getIntent().getBundleExtra("bundle_extra_activity");
		if (bundle != null) {
			mOrderNoInit = bundle.getString("order_no");
			mLaunchedOpenIndex = bundle.getInt("open_index", -1);
		}
		// Without an order number nothing is set up or requested; onDestroy can still detach
		// because both items were attached above.
		if (mOrderNoInit == null) {
			finish();
		} else {
			// setupViews must run before setIsLoading, which uses the progress bar and scroll view
			// it finds.
			setupViews(savedInstanceState);
			
			// Options for the car cover image: an empty URI shows ic_outback, RGB_565 and
			// power-of-two sampling reduce bitmap memory, and images fade in over 300 ms.
			mDisplayOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.ic_outback)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new FadeInBitmapDisplayer(300))
					.build();			
			
			// The scroll view stays hidden until onOrderStatusOK, onOrderStatusFailed or
			// onItemError calls setIsLoading(false).
			setIsLoading(true);
			mItem_Order.statusOrder(mOrderNoInit);
		}
	}
	
	/**
	 * These lifecycle overrides only call through to Activity.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Detaching stops the items from calling back into a destroyed activity's views.
		mItem_Order.detach(this);
		mItem_Comment.detach(this);
	}
	
	/**
	 * Chooses the layout table for the current bar: a done order wins over canceled, and anything
	 * else is treated as in progress.
	 */
	private int[] getContentLayoutIDs()
	{
		return mGson_Order.isOrderDone() ? CONTENT_LAYOUT_DONE
				: (mGson_Order.isOrderCanceled() ? CONTENT_LAYOUT_CANCELED : CONTENT_LAYOUT_GOING);
	}
	
	private void updateAccordingToStatus()
	{
		// getStepInt is the raw step and differs from getStepIndex; for example raw step 4
		// (waiting for pickup) shows the cancel button while raw step 5 (car in use) hides it.
		int step = mGson_Order.getStepInt();
		if (mGson_Order.isOrderOngoing() && step < 5) { // cancel order
			findViewById(R.id.title_cancel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.title_cancel).setVisibility(View.INVISIBLE);
		}
		// set order summary
		View bar = findViewById(R.id.bar_order_summary);
		((TextView)bar.findViewById(R.id.order_car_model)).setText(mGson_Order.brand + " " + mGson_Order.model);
		((TextView)bar.findViewById(R.id.order_no)).setText(getString(R.string.order_no) + mGson_Order.order_no);
		((TextView)bar.findViewById(R.id.order_time)).setText(getString(R.string.order_time) + mGson_Order.order_time);
		// The cover loads asynchronously through the shared ImageLoader with the options built in
		// onCreate.
		ImageView imageView = (ImageView)bar.findViewById(R.id.order_car_cover);
		ImageLoader.getInstance().displayImage(mGson_Order.cover, imageView, mDisplayOptions);
		bar.findViewById(R.id.contact_owner).setOnClickListener(this);
		// contact owner button
		int current = mGson_Order.getStepIndex();
		// Contact owner appears from step index 2 onward; this method never sets it back to
		// hidden.
		if (current >= 2) {
			findViewById(R.id.contact_owner).setVisibility(View.VISIBLE);
		}
		
		// update progress bars
		Utils.Log.d("ActivityOrderDetail updateAccordingToStatus current:" + current);
		// Each pass rebuilds every bar from mGson_Order, so a reload after any action redraws the
		// whole progress list.
		LayoutInflater inflater = getLayoutInflater();
		for (int i=0; i<STATUS_MAX; i++) {
			// Done and current bars are enabled and only the current one is selected; with current
			// 3, bars 0 to 3 are enabled, bar 3 is selected and bars 4 to 7 are disabled.
			mBarStatusViews[i].setEnabled(i<=current);
			mBarStatusViews[i].getChildAt(STATUS_INDEX_TITLE).setEnabled(i<=current);
			mBarStatusViews[i].setSelected(i==current);
			
			ViewGroup content = (ViewGroup)mBarStatusViews[i].getChildAt(STATUS_INDEX_CONTENT); 
			if (i<current) { // all done steps
				Drawable completed = getResources().getDrawable(R.drawable.item_bar_completed);
				// setCompoundDrawables draws with the drawable's own bounds, so they must be set
				// first or the check icon has no size.
				completed.setBounds(0, 0, completed.getMinimumWidth(), completed.getMinimumHeight());
				((TextView)mBarStatusViews[i].getChildAt(STATUS_INDEX_TITLE))
										.setCompoundDrawables(null, null, completed, null); 
				// Bar 0 is not re-inflated as a done step; its content keeps whatever it already
				// holds.
				if (i > 0) { // except the first common step
					int layoutId = CONTENT_LAYOUT_DONE[i];
					// Clearing first keeps repeated reloads from stacking copies of the layout;
					// inflate with a parent attaches the new views to content.
					content.removeAllViews();
					inflater.inflate(layoutId, content);
					// Only bars the user has open are filled now; closed ones are filled when
					// toggleStatus opens them.
					if (content.getVisibility() == View.VISIBLE) {
						updateStatusContent(i);
					}
					// launched by other activity with specific index
					if (mLaunchedOpenIndex == i) {
						openStatus(i);
						mLaunchedOpenIndex = -1;
					}
				}
			} else if (i==current) { // current step(in progress)
				// The current bar uses the state-dependent table, so a canceled order shows the
				// canceled layout at the step where it stopped.
				int layoutId = getContentLayoutIDs()[i];
				content.removeAllViews();
				inflater.inflate(layoutId, content);
				content.setSelected(false);
				// The current bar is always expanded, which also fills its content.
				openStatus(current);
			}
		}
	}

	/**
	 * Fills the content of one bar from mGson_Order, choosing views by whether index is the
	 * current step, a done step, or the current step of a canceled order; the views looked up must
	 * exist in the layout updateAccordingToStatus inflated for that case.
	 */
	private void updateStatusContent(int index)
	{
		if (mGson_Order == null) {
			return;
		}
		ViewGroup content = (ViewGroup)mBarStatusViews[index].getChildAt(STATUS_INDEX_CONTENT); 
		int current = mGson_Order.getStepIndex();
		switch (index) {
		case 0: {// submitted
			// Gas balance is fixed at 0 here, so the charge shown equals total minus
			// insurance_pay; for total 300.0 and insurance_pay 20.5 it is 279.5.
			double balance_gas = 0;
			TextView text = (TextView)content.findViewById(R.id.time_from_summary);
			text.setText(mGson_Order.time_from);
			text = (TextView)content.findViewById(R.id.time_to_summary);
			text.setText(mGson_Order.time_to);
			text = (TextView)content.findViewById(R.id.period_summary);
			// calcOffset gives three ints that fill the first three placeholders of
			// order_useperiod_summary in array order.
			int[] daymin = Utils.Time.calcOffset(mGson_Order.time_from, mGson_Order.time_to);
			text.setText(String.format(getString(R.string.order_useperiod_summary), daymin[0], daymin[1], daymin[2]));
			text = (TextView)content.findViewById(R.id.insurer_summary);
			text.setText(mGson_Order.insurer);
			text = (TextView)content.findViewById(R.id.insurance_charge_summary);
			text.setText(String.format(getString(R.string.balance_summary_text), mGson_Order.insurance_pay));
			text = (TextView)content.findViewById(R.id.gas_summary);
			// This text is replaced by the setText two lines below, which shows the rounded gas
			// balance instead.
			String desc = String.format(getString(R.string.balance_summary_text), 0)
										+ "(" + mGson_Order.getGasTypeString(this) + ")";
			text.setText(desc);
			// Building the BigDecimal from the string form keeps the printed double rather than
			// its binary expansion; 0.1 + 0.2 gives 0.30000000000000004, which rounds half-up to
			// 0.3.
			BigDecimal b = new BigDecimal(String.valueOf(balance_gas));
			double balance = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			text.setText(String.format(getString(R.string.balance_summary_text), balance));
			text = (TextView)content.findViewById(R.id.charge_summary);
			balance = mGson_Order.total - balance_gas - mGson_Order.insurance_pay;
			b = new BigDecimal(String.valueOf(balance));
			balance = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			text.setText(String.format(getString(R.string.balance_summary_text), balance));
			text = (TextView)content.findViewById(R.id.coupon_summary);
			// With no saving the coupon line shows a zero amount plus the no-coupon text;
			// otherwise coupon_title is filled with the saved amount.
			if (mGson_Order.save == 0) {
				text.setText(String.format(getString(R.string.balance_summary_text), 0) + getString(R.string.status_coupon_no));
			} else {
				text.setText(String.format(getString(R.string.coupon_title), mGson_Order.save));
			}
			text = (TextView)content.findViewById(R.id.rent_charge_summary);
			text.setText(String.format(getString(R.string.balance_summary_text), mGson_Order.total));
		} break;
		// Every branch of cases 1 to 6 ends in return, so none of them falls through into the next
		// case.
		case 1: {// deposite payed
			if (current == 1 && mGson_Order.isOrderCanceled()) { // order has been canceled
				findViewById(R.id.another_button).setOnClickListener(this);
				return;
			} else if (current == 1) { // waiting for deposite payment
				TextView text = (TextView)content.findViewById(R.id.deposite_total_summary);
				text.setText(String.format(getString(R.string.balance_summary_text), mGson_Order.deposite));
				text = (TextView)content.findViewById(R.id.deposite_payed_summary);
				text.setText(String.format(getString(R.string.balance_summary_text), mGson_Order.deposite_payed));
				// Remaining deposit is the total minus what was paid; for deposite 500 and
				// deposite_payed 200 it shows 300.
				double deposite_no_pay = mGson_Order.deposite - mGson_Order.deposite_payed;
				text = (TextView)content.findViewById(R.id.deposite_left_summary);
				text.setText(String.format(getString(R.string.balance_summary_text), deposite_no_pay));
				content.findViewById(R.id.deposite_button).setOnClickListener(this);
				return;
			} else { // done
				// A done deposit step is shown as fully paid by overwriting the cached paid
				// amount, so the remaining line always shows 0.
				mGson_Order.deposite_payed = mGson_Order.deposite;
				TextView text = (TextView)content.findViewById(R.id.deposite_total_summary);
				text.setText(String.format(getString(R.string.balance_summary_text), mGson_Order.deposite));
				text = (TextView)content.findViewById(R.id.deposite_payed_summary);
				text.setText(String.format(getString(R.string.balance_summary_text), mGson_Order.deposite_payed));
				double deposite_no_pay = mGson_Order.deposite - mGson_Order.deposite_payed;
				text = (TextView)content.findViewById(R.id.deposite_left_summary);
				text.setText(String.format(getString(R.string.balance_summary_text), deposite_no_pay));
				return;
			}
		}
		case 2: {// owner accepted
			if (current == 2 && mGson_Order.isOrderCanceled()) { // order has been canceled
				content.findViewById(R.id.another_button).setOnClickListener(this);
				return;
			} else if (current == 2) { // in progress
				content.findViewById(R.id.view_ensurance).setOnClickListener(this);
				content.findViewById(R.id.view_renter_attention).setOnClickListener(this);
				TextView text = (TextView)content.findViewById(R.id.step_desc);
				// An accept rate of 0 shows the no-rate text; otherwise the number is shown with a
				// percent sign, for example 85 becomes 85%.
				String accept_rate = (mGson_Order.accept_rate == 0) 
										? getString(R.string.cardetail_accept_rate_none)
										: (String.valueOf(mGson_Order.accept_rate) + "%");
				String responsive = String.format(getString(R.string.cardetail_responsive_minute)
																, mGson_Order.responsive);
				text.setText(String.format(getString(R.string.status_owner_accept_going_desc), accept_rate, responsive));
				return;
			} else { // done
				content.findViewById(R.id.view_violation_rule).setOnClickListener(this);
				return;
			}
		}
		case 3: {// violation
			if (current == 3 && mGson_Order.isOrderCanceled()) { // order has been canceled
				content.findViewById(R.id.another_button).setOnClickListener(this);
				return;
			} else if (current == 3) { // in progress
				content.findViewById(R.id.violation_pay_button).setOnClickListener(this);
				TextView text = (TextView)content.findViewById(R.id.step_desc1);
				// The deposit is passed as a string, so the format resource receives text rather
				// than a number.
				text.setText(String.format(getString(R.string.status_violation_going_desc1)
														, String.valueOf(mGson_Order.violation_deposite)));
				return;
			} else { // done
				content.findViewById(R.id.view_violation_rule).setOnClickListener(this);
				TextView text = (TextView)content.findViewById(R.id.step_desc1);
				text.setText(String.format(getString(R.string.status_violation_done_desc1)
														, String.valueOf(mGson_Order.violation_deposite)));
				return;
			}
		}
		case 4: {// getcar
			if (current == 4 && mGson_Order.isOrderCanceled()) { // order has been canceled
				content.findViewById(R.id.another_button).setOnClickListener(this);
				return;
			} else if (current == 4) { // in progress
				// Step index 4 covers two raw steps: 4 shows the waiting-for-car bar with the
				// pickup button, 5 shows the car-in-use bar, and any other raw step changes
				// nothing.
				int step = mGson_Order.getStepInt();
				if (step == 4) { // waiting for getcar
					View bar = content.findViewById(R.id.bar_wait_car);
					bar.setVisibility(View.VISIBLE);
					bar.findViewById(R.id.view_violation_rule).setOnClickListener(this);
					content.findViewById(R.id.bar_using_car).setVisibility(View.GONE);
					content.findViewById(R.id.getcar_button).setOnClickListener(this);
					return;
				} else if (step == 5) { // waiting for giveback
					content.findViewById(R.id.bar_wait_car).setVisibility(View.GONE);
					View bar = content.findViewById(R.id.bar_using_car);
					bar.setVisibility(View.VISIBLE);
					bar.findViewById(R.id.view_violation_rule1).setOnClickListener(this);
					return;
				}
				return;
			} else { // done
				content.findViewById(R.id.view_violation_rule).setOnClickListener(this);
				return;
			}
		}
			
		case 5: {// order charge
			if (current == 5 && mGson_Order.isOrderCanceled()) { // order has been canceled
				content.findViewById(R.id.another_button).setOnClickListener(this);
				return;
			} else if (current == 5) { // in progress
				content.findViewById(R.id.payment_button).setOnClickListener(this);
				TextView text = (TextView)content.findViewById(R.id.payment_total_summary);
				// The total is formatted as a string here, unlike the summary in case 0, which
				// passes the double.
				text.setText(String.format(getString(R.string.balance_summary_text), String.valueOf(mGson_Order.total)));
				return;
			} else { // done
				return;
			}
		}
		case 6: {// owner commented
			if (current == 6 && mGson_Order.isOrderCanceled()) { // order has been canceled
				content.findViewById(R.id.another_button).setOnClickListener(this);
				return;
			} else if (current == 6) { // in progress
				content.findViewById(R.id.comment_submit_button).setOnClickListener(this);
				return;
			} else { // done
				// The done comment layout shows the stored text and the rating parsed by
				// parseOwnerRating into total, car and owner values.
				RatingBar ratingBarTotal = (RatingBar)content.findViewById(R.id.ratingBarTotal);
				RatingBar ratingBarCar = (RatingBar)content.findViewById(R.id.ratingBarCar);
				RatingBar ratingBarOwner = (RatingBar)content.findViewById(R.id.ratingBarOwner);
				TextView text = (TextView)content.findViewById(R.id.text_comment);
				text.setText(mGson_Order.content);
				Utils.Log.d("ActivityOrderDetail step6 rating:" + mGson_Order.rating + ", content:" + mGson_Order.content );
				
				// ratings: [0] total, [1] car, [2] owner
				float[] rating = Utils.Rating.parseOwnerRating(mGson_Order.rating);
				ratingBarOwner.setRating(rating[2]);
				ratingBarCar.setRating(rating[1]);
				ratingBarTotal.setRating(rating[0]);
				Utils.Log.d("ActivityOrderDetail rating owner:" + rating[2]);
				Utils.Log.d("ActivityOrderDetail rating car:" + rating[1]);
				Utils.Log.d("ActivityOrderDetail rating total:" + rating[0]);
				return;
			}
		}
		
		// Index 7 and any other index have nothing to fill.
		default: {
		}break;
		}
	}
	
	private void setupStatus(Bundle savedInstanceState)
	{
		// The order of these ids defines the step index used by every other array and method.
		int[] barStatusID = new int[] {
				R.id.order_status_submitted,
				R.id.order_status_deposite_payed,
				R.id.order_status_wait_accept,
				R.id.order_status_violate_deposite,
				R.id.order_status_use_car,
				R.id.order_status_charge,
				R.id.order_status_comment_owner,
				R.id.order_status_over,
		};
		
		mBarStatusViews = new ViewGroup[STATUS_MAX];
		for (int i=0; i<STATUS_MAX; i++) {
			// Each title gets this activity as click listener; onClick maps the title's id back to
			// its bar index.
			mBarStatusViews[i] = (ViewGroup)findViewById(barStatusID[i]);
			((TextView)mBarStatusViews[i].getChildAt(0)).setOnClickListener(this);
		}
	}
	
	private void setupViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_order_detail);
		
		findViewById(R.id.title_back).setOnClickListener(this);
		View v = findViewById(R.id.title_cancel);
		// Cancel starts hidden and updateAccordingToStatus shows it once the status allows
		// cancelling.
		v.setVisibility(View.INVISIBLE);
		v.setOnClickListener(this);
		findViewById(R.id.bar_order_summary).setOnClickListener(this);
		
		mProgressBar = findViewById(R.id.loading_bar);
		mPullRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.bar_scroll);
		// Pull-to-refresh only from the top; it requests the status without setIsLoading, so the
		// current views stay visible and the status callbacks end the refresh with
		// onRefreshComplete.
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				Utils.Log.d("ActivityOrderDetail onRefresh");
				mItem_Order.statusOrder(mOrderNoInit);
			}
        });
		
		// status progress
		setupStatus(savedInstanceState);
		
		// setup custom service
		TextView textCustomService = (TextView)findViewById(R.id.text_custom_service);
		textCustomService.setOnClickListener(this);
		Item_GlobalConfig gc = (Item_GlobalConfig)mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
		// The global config's custom_service value must already be loaded when this screen opens,
		// since it is read here without a check.
		textCustomService.setText(getString(R.string.btn_custom_service) + " " + gc.mGson_GlobalConfig.custom_service);
	}
	
	/**
	 * Swaps the spinner and the scroll view; INVISIBLE keeps both views' layout space.
	 */
	private void setIsLoading(boolean bLoading)
	{
		if (bLoading) {
			mProgressBar.setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setVisibility(View.INVISIBLE);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * One progress dialog is reused; it cannot be cancelled by the user, so every request that
	 * shows it relies on a callback that dismisses it.
	 */
	private void popupProgress(String msg)
	{
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}	
	
	public void popupCustomService()
	{
		if (mDialogCustomService == null) {
			Item_GlobalConfig gc = (Item_GlobalConfig)mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
			// The phone is read once when the dialog is first built and captured by the button
			// listener.
			final String phone = gc.mGson_GlobalConfig.custom_service;
			String msg = getString(R.string.msg_custom_service) + "\n" + phone;
			mDialogCustomService = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.title_custom_service))
					.setMessage(msg)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ACTION_CALL dials the number directly rather than opening the
							// dialer, which requires the CALL_PHONE permission.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)); 
							ActivityOrderDetail.this.startActivity(intent); 
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.button_cancel, null)
					.create();
		}
		
		mDialogCustomService.show();
	}
	
	public void popupContactOwner(final String phone)
	{
		// The dialog is built on the first call, so its message and dialled number come from that
		// call's phone; later calls only show it again.
		if (mDialogContactOwner == null) {
			String msg = getString(R.string.msg_contact_owner) + "\n" + phone;
			mDialogContactOwner = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.title_custom_service))
					.setMessage(msg)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)); 
							ActivityOrderDetail.this.startActivity(intent); 
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.button_cancel, null)
					.create();
		}
		
		mDialogContactOwner.show();
	}
	
	/**
	 * Unlike toggleStatus, always expands the bar and refills it, even if it is already open.
	 */
	private void openStatus(int index)
	{
		ViewGroup content = (ViewGroup)mBarStatusViews[index].getChildAt(STATUS_INDEX_CONTENT); 
		content.setVisibility(View.VISIBLE);
		updateStatusContent(index);
	}
	
	private void toggleStatus(int index)
	{
		View content = mBarStatusViews[index].getChildAt(STATUS_INDEX_CONTENT);
		// Collapsed content is GONE, so a closed bar takes no space; content is refreshed only
		// when opening.
		int visibility = (content.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
		content.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			updateStatusContent(index); // update views
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Utils.Log.d("ActivityOrderDetail onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
		// Only request code 10 is handled, and its result carries a pay_result extra compared
		// without regard to case.
		if (requestCode == 10) {
			if (data == null) {
				return;
			}			
			String res = data.getExtras().getString("pay_result");
			// A successful payment reloads the status so the bars move to the next step.
			if (res.equalsIgnoreCase("success")) {
				// reload order status
				setIsLoading(true);
				mItem_Order.statusOrder(mOrderNoInit);
			} else if (res.equalsIgnoreCase("fail")) {
				
			} else if (res.equalsIgnoreCase("cancel")) {
				
				// Cancelling the payment while the raw step is "1" (the deposit step) also asks
				// the model to cancel the deposit payment for this order and car.
				if (mGson_Order.order_step.equals("1")) {
					// cancel order 
					mItem_Order.orderDepositePayCancel(mGson_Order.order_no, mGson_Order.car_no);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.text_custom_service: {
			popupCustomService();
		} break;
		
		case R.id.title_back: {
			finish();
		} break;
		
		case R.id.title_cancel: { // cancel order
			int current = mGson_Order.getStepIndex();
			// Past step index 2 the user gets a stronger warning and different button texts; with
			// current 3 the warning message and cancel-order buttons are used.
			int msgID = (current>2) ? R.string.msg_cancel_order_warning : R.string.msg_cancel_order;
			int positiveBtnID = (current>2) ? R.string.btn_cancel_order : R.string.button_yes;
			int negativeBtnID = (current>2) ? R.string.btn_not_cancel_order : R.string.button_no;
			new AlertDialog.Builder(this)
				.setMessage(getString(msgID))
				.setPositiveButton(positiveBtnID, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						popupProgress(getString(R.string.msg_canceling_order));
						// The current raw step is sent with the cancel request; onOrderCancelOK or
						// onOrderCancelFailed dismisses the progress dialog.
						mItem_Order.cancelOrder(mOrderNoInit, mGson_Order.order_step);
					}
				})
				.setNegativeButton(negativeBtnID, null)
				.show();
		} break;
		
		case R.id.bar_order_summary: {
			// The car detail opens only after a status has arrived, since the car number comes
			// from it.
			if (mGson_Order != null) {
				ActivityCarDetail.launchAt(this, mGson_Order.car_no);
			}
		} break;
		
		case R.id.contact_owner: {
			popupContactOwner("13900000000");
		} break;
		
		case R.id.status_submitted_title: {
			// STATUS_INDEX_TITLE equals 0 and STATUS_MAX-1 equals 7, so each title toggles its own
			// bar.
			toggleStatus(STATUS_INDEX_TITLE);
		} break;
		case R.id.status_deposite_payed_title: {
			toggleStatus(1);
		} break;
		case R.id.status_wait_accept_title: {
			toggleStatus(2);
		} break;
		case R.id.status_violate_deposite_title: {
			toggleStatus(3);
		} break;
		case R.id.status_use_car_title: {
			toggleStatus(4);
		} break;
		case R.id.status_charge_title: {
			toggleStatus(5);
		} break;
		case R.id.status_comment_owner_title: {
			toggleStatus(6);
		} break;
		case R.id.status_over_title: {
			toggleStatus(STATUS_MAX-1);
		} break;
		
		case R.id.comment_submit_button: {
			// The comment views are looked up inside bar 6, where the in-progress comment layout
			// was inflated.
			View layout = findViewById(R.id.order_status_comment_owner);
			RatingBar ratingBarCar= (RatingBar)layout.findViewById(R.id.ratingBarCar);
			RatingBar ratingBarOwner= (RatingBar)layout.findViewById(R.id.ratingBarOwner);
			EditText edit = (EditText)layout.findViewById(R.id.edit_comment);
			String content = edit.getText().toString().trim(); 
			// A blank comment after trimming only shows a toast and sends nothing.
			if (content.length() == 0) {
				Utils.ErrHandler.toastErrMsg(this, getString(R.string.comment_is_empty));
				break;
			}
			// ratings: [0] total, [1] car, [2] owner
			float[] rating = new float[3];
			rating[1] = ratingBarCar.getRating();
			rating[2] = ratingBarOwner.getRating();
			// compute ratingtotal
			rating[0] = (rating[1] + rating[2]) / 2;
			Utils.Log.d("ActivityOrderDetail submit button rating car:"
							+ rating[1]
							+ ", owner:" + rating[2]
							+ ", total:" + rating[0]
							+ ", content:" + content);
			
			// The three ratings are packed into one int for the request; parseOwnerRating is used
			// on the stored rating when the done layout is shown.
			int ratingInt = Utils.Rating.formatOwnerRating(rating);
			Utils.Log.d("ActivityOrderDetail submit button rating:" + ratingInt);
			
			popupProgress(getString(R.string.msg_submitting_info));
			mItem_Comment.commentOwner(mGson_Order.order_no, content, ratingInt);
		} break;
		
		case R.id.another_button: {
			// Closes this screen and opens the main activity on its find-car page.
			finish();
			MainActivity.launchMeAndSnapToPage_FindCar(this);
		} break;
		
		case R.id.deposite_button: {
			popupProgress(getString(R.string.msg_preparing_for_pay));
			// Deposit, final and violation payments all report through onOrderPayOK or
			// onOrderPayFailed.
			mItem_Order.payOrderForDeposite(mGson_Order.order_no);
		} break;
		
		case R.id.view_violation_rule: 
		case R.id.view_violation_rule1: {
			ActivityWebView.launchActivityViolationRule(this);
		} break;
		
		case R.id.getcar_button: {
			popupProgress(getString(R.string.msg_submitting_info));
			// The acknowledgement reports through onOrderGetBackCarAckOK or
			// onOrderGetBackCarAckFailed.
			mItem_Order.sendGetCarAck(mGson_Order.order_no);
		} break;
		
		case R.id.view_ensurance: {
			ActivityWebView.launchActivityEnsuranceItems(this);
		} break;
		
		case R.id.view_renter_attention: {
			ActivityWebView.launchActivityHelpForRenter(this);
		} break;
		
		case R.id.payment_button: {
			popupProgress(getString(R.string.msg_preparing_for_pay));
			mItem_Order.payOrderForFinal(mGson_Order.order_no);
		} break;
		
		case R.id.violation_pay_button: {
			popupProgress(getString(R.string.msg_preparing_for_pay));
			mItem_Order.payOrderForViolationDeposite(mGson_Order.order_no);
		} break;
		
		default: {
		}break;
		}
	}

	/**
	 * Submit callbacks belong to the shared observer interface and need no action on this screen.
	 */
	@Override
	public void onOrderSubmitOK(String order_no) {
		
	}

	@Override
	public void onOrderSubmitFailed(String reason) {
		
	}
	
	@Override
	public void onOrderGetBackCarAckOK() {
		Utils.Log.d("ActivityOrderDetail onOrderGetBackCarAckOK");
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		
		// reload order status
		setIsLoading(true);
		mItem_Order.statusOrder(mOrderNoInit);
	}

	@Override
	public void onOrderGetBackCarAckFailed(String reason) {
		Utils.Log.d("ActivityOrderDetail onOrderGetBackCarAckFailed");
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}

		// A missing reason falls back to the generic ERR_ERROR message.
		if (reason == null) {
			Utils.ErrHandler.toastErrMsg(this, AppConstants.ErrorNO.ERR_ERROR);
		} else {
			Utils.ErrHandler.toastErrMsg(this, reason);
		}
	}

	/**
	 * mGson_Order stays null until the first successful status, and most click handlers read it
	 * without a check. A failed reload keeps the previous cache.
	 */
	@Override
	public void onOrderStatusOK(Gson_OrderStatusResult status) {
		Utils.Log.d("ActivityOrderDetail onOrderStatusOK status:" + status);
		// The cache must be set before updateAccordingToStatus, which reads it throughout; only
		// then are the list shown and the pull spinner stopped.
		mGson_Order = status;
		updateAccordingToStatus();
		
		setIsLoading(false);
		mPullRefreshScrollView.onRefreshComplete();
	}

	@Override
	public void onOrderStatusFailed(String reason) {
		Utils.Log.d("ActivityOrderDetail onOrderStatusFailed");
		// On failure the previous views and cache stay in place and only the loading state is
		// cleared.
		setIsLoading(false);
		mPullRefreshScrollView.onRefreshComplete();
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onOrderCancelOK(String order_no) {
		Utils.Log.d("ActivityOrderDetail onOrderCancelOK order_no:" + order_no);
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		// A cancelled order closes the screen.
		finish();
	}

	@Override
	public void onOrderCancelFailed(String order_no, String reason) {
		Utils.Log.d("ActivityOrderDetail onOrderCancelFailed order_no:" + order_no);
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		if (reason == null) {
			Utils.ErrHandler.toastErrMsg(this, AppConstants.ErrorNO.ERR_ERROR);
		} else {
			// When the owner accepted meanwhile, the cached raw step is set to "3" and the user is
			// asked again; confirming resends the cancel with that step.
			if (reason.trim().equals("OWNER ACCEPTED")) {
				mGson_Order.order_step = "3";
				new AlertDialog.Builder(this)
				.setMessage(getString(R.string.msg_cancel_order_conflict))
				.setPositiveButton(R.string.btn_cancel_order, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						popupProgress(getString(R.string.msg_canceling_order));
						mItem_Order.cancelOrder(mOrderNoInit, mGson_Order.order_step);
					}
				})
				.setNegativeButton(R.string.btn_not_cancel_order, null)
				.show();
			} else {
				Utils.ErrHandler.toastErrMsg(this, reason);
			}
		}
	}

	@Override
	public void onOrderPayOK(String order_no, String tn) {
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		Utils.Log.d("ActivityOrderDetail onOrderPayOK no:" + order_no + ", tn:" + tn);

		// Without a transaction number no payment is started; the progress dialog is already
		// dismissed.
		if (tn != null) {
			Class<PayActivity> c = PayActivity.class;
			String spId = "SP_ID_PLACEHOLDER";
			String sysProvider = "Sample Provider Co.";
			String tnNo = tn;
			String serverMod = "00";
			// Starts the UPPayAssistEx payment with the PayActivity class, the provider id and
			// name, the transaction number and server mode "00".
			UPPayAssistEx.startPayByJAR(this, c, spId, sysProvider, tnNo, serverMod);
		}
	}
	
	@Override
	public void onOrderPayFailed(String order_no, String reason) {
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		Utils.Log.d("ActivityOrderDetail onOrderPayFailed no:" + order_no);

		// Payment failures use a popup rather than a toast.
		Utils.ErrHandler.popupErrMsg(this, reason);
	}
	
	@Override
	public void onItemError(IItem item, ErrorNO err) {
		// Order errors also end loading and the pull refresh, since a status request may be
		// pending; comment errors only close the progress dialog, and errors from other items are
		// ignored.
		if (item instanceof Item_Order) {
			Utils.ErrHandler.toastErrMsg(this, err);
			setIsLoading(false);
			mPullRefreshScrollView.onRefreshComplete();
			if (mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
		} else if (item instanceof Item_Comment) {
			Utils.ErrHandler.toastErrMsg(this, err);
			if (mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
		}
	}

	@Override
	public void onCommentOK() {
		Utils.Log.d("ActivityOrderDetail onCommentOK");
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		
		// reload order status
		setIsLoading(true);
		mItem_Order.statusOrder(mOrderNoInit);
	}

	@Override
	public void onCommentFailed(String reason) {
		Utils.Log.d("ActivityOrderDetail onCommentFailed");
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}

		if (reason == null) {
			Utils.ErrHandler.toastErrMsg(this, AppConstants.ErrorNO.ERR_ERROR);
		} else {
			Utils.ErrHandler.toastErrMsg(this, reason);
		}
	}
	
	@Override
	public void onUserCommentsListed(int category, int cursor) {
		
	}
	
	private static void launchMeWithOpenIndex(Context context, String order_no, int index)
	{
		// A null order number starts nothing; the bundle keys match those read in onCreate.
		if (order_no != null) {
			Intent intent = new Intent();
			intent.setClass(context, ActivityOrderDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("order_no", order_no);
			bundle.putInt("open_index", index);
			intent.putExtra("bundle_extra_activity", bundle);
			context.startActivity(intent);
		}
	}
	
	public static void launchMe(Context context, String order_no)
	{
		launchMeWithOpenIndex(context, order_no, -1);
	}
	
	public static void launchMeWithCommentOpened(Context context, String order_no)
	{
		// STATUS_MAX - 2 is 6, the comment bar; it opens on arrival only once that step is done or
		// current.
		launchMeWithOpenIndex(context, order_no, STATUS_MAX - 2);
	}
	
}
