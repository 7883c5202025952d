/*
 * Drives a car-search screen: four filter buttons each toggle a full-screen drop-down popup, built
 * on first use, that hosts a filter panel editing one shared condition object. When a panel
 * reports a choice, the popup closes, the button label is refreshed and the outer listener
 * receives the shared condition. A nested adapter binds the car list model to a pull-to-refresh
 * list and observes the model for loaded pages and errors. The constructor wires everything up.
 * onDestroy detaches the adapter and clears mAdapter, so refreshCarList must not be called after
 * it.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_CarList;
import com.bravario.car.model.item.Item_CarModelConfig;
import com.bravario.car.model.item.Item_Location;
import com.bravario.car.model.item.gson.Gson_CarList;
import com.bravario.car.model.item.gson.Gson_CarListCondition;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;

import me.maxwin.view.XListView;

/**
 * Acts as the click handler for the four filter buttons and as the result listener of every filter
 * panel it creates, so panel choices come back through the on...Chosen methods below.
 */
public class FindCarListFrame implements View.OnClickListener, FrameFilterPrice.OnFilterPriceListener,
	FrameFilterLocation.OnFilterLocationListener, FrameFilterOrder.OnFilterOrderListener, FrameFilterMore.OnFilterMoreListener
{
    private Context mContext;
    private View mLayout;
    /**
     * The same condition instance is handed to every filter panel and later passed to mListener,
     * so all panels edit one shared search state.
     */
    private Gson_CarListCondition mGson_Condition;
    private Item_CarList mItem_CarList;
    private Item_CarModelConfig mItem_CarModelConfig;
    /**
     * Supplies the distance shown in each row; read by the adapter in getView.
     */
    private Item_Location mItem_Location;
    private XListView mListView;
    private CarListAdapter mAdapter;
    /**
     * Each popup and its panel stay null until its button is first tapped, and are then reused for
     * every later toggle.
     */
    private PopupWindow mWindowFilterPrice;
    private PopupWindow mWindowFilterLocation;
    private PopupWindow mWindowFilterOrder;
    private PopupWindow mWindowFilterMore;
    private FrameFilterPrice mFrameFilterPrice;
    private FrameFilterLocation mFrameFilterLocation;
    private FrameFilterOrder mFrameFilterOrder;
    private FrameFilterMore mFrameFilterMore;
    /**
     * Callback for whoever owns this screen, fired after any filter panel reports a choice.
     */
    public interface OnConditionListener
    {
	public void onConditionChosen(Gson_CarListCondition gson);
    };
    /**
     * May stay null; every notification site checks it first.
     */
    public OnConditionListener mListener;
    
    public FindCarListFrame(Context context, View view, Item_CarList item_carlist, Gson_CarListCondition gson)
    {
	mContext = context;
	mLayout = view;
	mItem_CarList = item_carlist;
	mGson_Condition = gson;
	
	// Both items are pulled from the list model once; the adapter relies on them for the saving
	// percent and the distance of every row, so they must be present before rows render.
	mItem_CarModelConfig = (Item_CarModelConfig) item_carlist.getItem(IItem.ItemType.ITEM_CARMODELCONFIG);
	mItem_Location = (Item_Location) item_carlist.getItem(IItem.ItemType.ITEM_LOCATION);
	setupViews();
    }
    
    public void setOnConditionListener(OnConditionListener listener)
    {
	mListener = listener;
    }
    
    /**
     * Only re-binds visible rows from the model's current data; it does not start a load.
     */
    public void refreshCarList()
    {
	mAdapter.notifyDataSetChanged();
    }
    
    private void setupViews()
    {
        mLayout.findViewById(R.id.filter_price).setOnClickListener(this);
        mLayout.findViewById(R.id.filter_location).setOnClickListener(this);
        mLayout.findViewById(R.id.filter_order).setOnClickListener(this);
        mLayout.findViewById(R.id.filter_more).setOnClickListener(this);
        
        mListView = (XListView) mLayout.findViewById(R.id.listview_find_car);
        // The list switches to this view whenever the adapter's count is zero.
        mListView.setEmptyView(mLayout.findViewById(R.id.view_empty));
        
        // The adapter installs itself on the list and registers with the model in its constructor,
        // so no further wiring is needed here.
        mAdapter = new CarListAdapter(mContext, mItem_CarList, mListView);
        
        // Button labels start from the incoming condition, so the bar reflects any filters already
        // set.
        TextView filter_price = (TextView) mLayout.findViewById(R.id.filter_price);
        filter_price.setText(mGson_Condition.getFilterPriceString(mContext));
        TextView filter_location = (TextView) mLayout.findViewById(R.id.filter_location);
        filter_location.setText(mGson_Condition.getFilterLocationString(mContext));
        TextView filter_order = (TextView) mLayout.findViewById(R.id.filter_order);
        filter_order.setText(mGson_Condition.getFilterOrderString(mContext));
    }
    
    /**
     * Detaches the adapter from the model so the model stops calling back; afterwards mAdapter is
     * null, which the adapter's callbacks use to ignore late results.
     */
    public void onDestroy()
    {
	mAdapter.onViewDestroyed();
	mAdapter = null;
	mListView = null;
    }
    
    @Override
    public void onClick(View v)
    {
	Utils.Log.d("FindCarListFrame onClick view id:"+v.getId());
        switch (v.getId())
        {
        case R.id.filter_price:
            popupFilterPrice();
            break;
        case R.id.filter_location:
            popupFilterLocation();
            break;
        case R.id.filter_order:
            popupFilterOrder();
            break;
        case R.id.filter_more:
            popupFilterMore();
            break;
        default:
            break;
        }
    }
    
    /**
     * Toggles the price popup: the first call builds it, later calls show it if hidden or dismiss
     * it if showing.
     */
    private void popupFilterPrice()
    {
        if (mWindowFilterPrice == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the popup window, not a view group, hosts this
            // content.
            View view = inflater.inflate(R.layout.popup_filter_price, null);
            mFrameFilterPrice = new FrameFilterPrice(mContext, view, mGson_Condition);
            mFrameFilterPrice.setOnFilterPriceListener(this);
            
            // Because the popup is focusable, key events go to its content, so Back must be
            // handled here to close it.
            view.setOnKeyListener(new View.OnKeyListener()
	    {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
		    if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWindowFilterPrice != null) && (mWindowFilterPrice.isShowing()))
			{
			    mWindowFilterPrice.dismiss();
		      
			    return true;
			}
		    else
			{
			    return false;
			}
		}
	     });
            
            // The 5x5 size passed here is replaced at once by MATCH_PARENT on both axes; the final
            // true makes the window focusable.
            mWindowFilterPrice = new PopupWindow(view, 5, 5, true);
            mWindowFilterPrice.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mWindowFilterPrice.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // The background drawable is set together with outside touchability so that touches
            // outside the content dismiss the popup.
            mWindowFilterPrice.setOutsideTouchable(true);
            mWindowFilterPrice.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.filter_popup_bg));
            // The dismiss listener is the single place the button is deselected, covering Back,
            // outside touches, a chosen value and a second tap alike.
            mWindowFilterPrice.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                	mLayout.findViewById(R.id.filter_price).setSelected(false);
                }
            });
        }
        if (mWindowFilterPrice.isShowing())
        {
            mWindowFilterPrice.dismiss();
        }
        else
        {
            // The button is marked selected before showing; the dismiss listener undoes this.
            View v = mLayout.findViewById(R.id.filter_price);
            v.setSelected(true);
	    // The panel is notified before the window appears so it can update itself first.
	    mFrameFilterPrice.onShow();
            mWindowFilterPrice.showAsDropDown(v);
        }
    }
    
    /**
     * Same lazy build and toggle as the price popup, for the location panel and button.
     */
    private void popupFilterLocation()
    {
	if (mWindowFilterLocation == null)
	{
	    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.popup_filter_location, null);
	    mFrameFilterLocation = new FrameFilterLocation(mContext, view, mGson_Condition);
	    mFrameFilterLocation.setOnFilterLocationListener(this);
	    // Back closes this popup only while it is showing; otherwise the key is passed on.
	    view.setOnKeyListener(new View.OnKeyListener()
	    {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		  {
		      if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWindowFilterLocation != null) && (mWindowFilterLocation.isShowing()))
			  {
			      mWindowFilterLocation.dismiss();
		      
			      return true;
			  }
		      else
			  {
			      return false;
			  }
		  }
	     });
	    
	    mWindowFilterLocation = new PopupWindow(view, 5, 5, true);
	    mWindowFilterLocation.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	    mWindowFilterLocation.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
	    mWindowFilterLocation.setOutsideTouchable(true);
	    mWindowFilterLocation.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.filter_popup_bg));
	    mWindowFilterLocation.setOnDismissListener(new PopupWindow.OnDismissListener()
	    {
		@Override
		public void onDismiss()
		{
		    // Clears the location button highlight on every kind of dismissal.
		    mLayout.findViewById(R.id.filter_location).setSelected(false);
		  }
	    });
	}
	if (mWindowFilterLocation.isShowing())
	{
	  mWindowFilterLocation.dismiss();
	}
	else
	{
	  View v = mLayout.findViewById(R.id.filter_location);
	  v.setSelected(true);
    
	  mFrameFilterLocation.onShow();
	  mWindowFilterLocation.showAsDropDown(v);
	}
    }
    
    /**
     * Same lazy build and toggle as the price popup, for the order panel and button.
     */
    private void popupFilterOrder()
    {
	if (mWindowFilterOrder == null)
	{
	    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.popup_filter_order, null);
	    mFrameFilterOrder = new FrameFilterOrder(mContext, view, mGson_Condition);
	    mFrameFilterOrder.setOnFilterOrderListener(this);
	    view.setOnKeyListener(new View.OnKeyListener()
	    {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		  {
		      if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWindowFilterOrder != null) && (mWindowFilterOrder.isShowing()))
			  {
			      mWindowFilterOrder.dismiss();
		      
			      return true;
			  }
		      else
			  {
			      return false;
			  }
		  }
	     });
	    
	    mWindowFilterOrder = new PopupWindow(view, 5, 5, true);
	    mWindowFilterOrder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	    mWindowFilterOrder.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
	    mWindowFilterOrder.setOutsideTouchable(true);
	    mWindowFilterOrder.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.filter_popup_bg));
	    mWindowFilterOrder.setOnDismissListener(new PopupWindow.OnDismissListener()
	    {
		@Override
		public void onDismiss()
		{
		    // Clears the order button highlight on every kind of dismissal.
		    mLayout.findViewById(R.id.filter_order).setSelected(false);
		  }
	    });
	}
	if (mWindowFilterOrder.isShowing())
	{
	  mWindowFilterOrder.dismiss();
	}
	else
	{
	  View v = mLayout.findViewById(R.id.filter_order);
	  v.setSelected(true);
    
	  mFrameFilterOrder.onShow();
	  mWindowFilterOrder.showAsDropDown(v);
	}
    }

    /**
     * Same lazy build and toggle as the price popup, for the "more" panel and button.
     */
    private void popupFilterMore()
    {
	if (mWindowFilterMore == null)
	{
	    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.popup_filter_more, null);
	    mFrameFilterMore = new FrameFilterMore(mContext, view, mGson_Condition);
	    mFrameFilterMore.setOnFilterMoreListener(this);
	    view.setOnKeyListener(new View.OnKeyListener()
	    {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		  {
		      if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWindowFilterMore != null) && (mWindowFilterMore.isShowing()))
			  {
			      mWindowFilterMore.dismiss();
		      
			      return true;
			  }
		      else
			  {
			      return false;
			  }
		  }
	     });
	    
	    mWindowFilterMore = new PopupWindow(view, 5, 5, true);
	    mWindowFilterMore.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	    mWindowFilterMore.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
	    mWindowFilterMore.setOutsideTouchable(true);
	    mWindowFilterMore.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.filter_popup_bg));
	    mWindowFilterMore.setOnDismissListener(new PopupWindow.OnDismissListener()
	    {
		@Override
		public void onDismiss()
		{
		    // Clears the "more" button highlight on every kind of dismissal.
		    mLayout.findViewById(R.id.filter_more).setSelected(false);
		  }
	    });
	}
	if (mWindowFilterMore.isShowing())
	{
	    mWindowFilterMore.dismiss();
	}
	else
	{
	  View v = mLayout.findViewById(R.id.filter_more);
	  v.setSelected(true);
    
	  mFrameFilterMore.onShow();
	  mWindowFilterMore.showAsDropDown(v);
	}
    }
    
    /**
     * Closing the popup fires its dismiss listener, which deselects the button; the label is taken
     * from the argument while the listener receives the shared condition field.
     */
    @Override
    public void onFilterPriceChosen(Gson_CarListCondition gson)
    {
        mWindowFilterPrice.dismiss();
        TextView tv = (TextView) mLayout.findViewById(R.id.filter_price);
        tv.setText(gson.getFilterPriceString(mContext));
        if (mListener != null) mListener.onConditionChosen(mGson_Condition);
    }
    
    /**
     * Handles a location choice the same way as a price choice.
     */
    @Override
    public void onFilterLocationChosen(Gson_CarListCondition gson)
    {
	mWindowFilterLocation.dismiss();
	TextView tv = (TextView) mLayout.findViewById(R.id.filter_location);
	tv.setText(gson.getFilterLocationString(mContext));
	  if (mListener != null) mListener.onConditionChosen(mGson_Condition);
    }
    
    /**
     * Handles an order choice the same way as a price choice.
     */
    @Override
    public void onFilterOrderChosen(Gson_CarListCondition gson)
    {
	mWindowFilterOrder.dismiss();
	TextView tv = (TextView) mLayout.findViewById(R.id.filter_order);
	tv.setText(gson.getFilterOrderString(mContext));
	  if (mListener != null) mListener.onConditionChosen(mGson_Condition);
    }
    
    /**
     * Unlike the other three, this choice updates no button label; it only closes the popup and
     * notifies the listener.
     */
    @Override
    public void onFilterMoreChosen(Gson_CarListCondition gson)
    {
	mWindowFilterMore.dismiss();
	  if (mListener != null) mListener.onConditionChosen(mGson_Condition);
    }
    
    /**
     * Feeds the list from the car list model, turns pull gestures into model loads, and observes
     * the model so finished loads stop the list's spinners.
     */
    class CarListAdapter extends BaseAdapter
    	implements XListView.IXListViewListener, Item_CarList.Item_CarListObserver, AdapterView.OnItemClickListener
    {
	private Context mContext;
	private Item_CarList mItem_CarList;
	private XListView mListView;
	private DisplayImageOptions mDisplayOptions;

	public CarListAdapter(Context context, Item_CarList item_carlist, XListView ListView)
	{
	    mContext = context;
	    mItem_CarList = item_carlist;
	    mListView = ListView;
	    // Rows with an empty cover URI show a fixed placeholder. Images are cached in memory and
	    // on disk and downsampled by powers of two. RGB_565 uses 2 bytes per pixel instead of
	    // ARGB_8888's 4. Each image fades in over 300 ms.
	    mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_outback)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
	    
	    mListView.setPullRefreshEnable(true);
	    // Load-more is offered only while the model reports more pages; onCarListGot re-checks
	    // this after each load.
	    mListView.setPullLoadEnable(mItem_CarList.couldLoadMore());
	    
	    mListView.setXListViewListener(this); 
	    mListView.setAdapter(this);
	    mListView.setOnItemClickListener(this);
	    
	    // Registers for onCarListGot and onItemError; onViewDestroyed must undo this.
	    mItem_CarList.attach(this);
	}
	
	/**
	 * Unhooks the list first, then detaches from the model, so neither side keeps calling into
	 * this adapter.
	 */
	public void onViewDestroyed()
	{
	    mListView.setAdapter(null);
	    mListView = null;
	    mItem_CarList.detach(this);
	    mItem_CarList = null;
	}

	@Override
	public int getCount()
	{
	    return mItem_CarList.size();
	}

	@Override
	public Object getItem(int position)
	{
	    return mItem_CarList.carAt(position);
	}

	@Override
	public long getItemId(int position)
	{
	    // Row ids are just positions, since rows carry no separate stable id here.
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    View v = convertView;
	    // A recycled row keeps its old contents, so every field below is written on each call.
	    Gson_CarList.CarListItem carItem = (Gson_CarList.CarListItem) getItem(position);
	    if (v == null)
	    {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(R.layout.car_list_item, null);
	    }
	    ImageView ivCover = (ImageView) v.findViewById(R.id.view_car_cover);
	    ImageLoader.getInstance().displayImage(carItem.cover, ivCover, mDisplayOptions);

	    TextView tvSave = (TextView) v.findViewById(R.id.view_car_save);
	    // A value of 0 or less hides the label; for example, 15 is formatted into the saving
	    // string and then "%" is appended. Visibility is set in both branches so a recycled row
	    // never keeps the wrong state.
	    int discount = mItem_CarModelConfig.calcPriceSavingPercent(carItem.price_per_day, carItem.brand, carItem.model);
	    if (discount <= 0) {
		tvSave.setVisibility(View.INVISIBLE);
	    } else {
		tvSave.setVisibility(View.VISIBLE);
		tvSave.setText(new StringBuilder(String.format(mContext.getString(R.string.car_price_saving), discount)).append("%").toString());
	    }
	    TextView tvModel = (TextView) v.findViewById(R.id.view_car_model);
	    // String.valueOf prints a null brand as "null" instead of throwing.
	    tvModel.setText(new StringBuilder(String.valueOf(carItem.brand)).append(" ").append(carItem.model).toString());
	    TextView tvPrice = (TextView) v.findViewById(R.id.view_car_price);
	    tvPrice.setText(new StringBuilder(String.valueOf(carItem.price_per_day)).append(mContext.getString(R.string.mycar_price_daily_unit)).toString());
	    TextView tvGearBox = (TextView) v.findViewById(R.id.view_car_gear_box);
	    tvGearBox.setText(carItem.getGearBoxString(mContext));
	    TextView tvLocation = (TextView) v.findViewById(R.id.view_car_location);
	    tvLocation.setText(carItem.location);
	    TextView tvDistance = (TextView) v.findViewById(R.id.view_car_distance);
	    // The model's arguments are longitude first, then latitude; the double is printed
	    // unrounded via String.valueOf.
	    double distance = mItem_Location.getDistance(carItem.longitude, carItem.latitude);
	    tvDistance.setText(String.format(mContext.getString(R.string.car_distance), String.valueOf(distance)));
	    
	    // 评分控件
	    RatingBar ratingbar = (RatingBar) v.findViewById(R.id.ratingbarId);
	    // Only the first element of the parsed rating drives the bar.
	    float[] rating = Utils.Rating.parseOwnerRating(carItem.rating);
	    ratingbar.setRating(rating[0]);
	    return v;
	}

	@Override
	public void onCarListGot(int cursor)
	{
	    Utils.Log.d("FragmentFindCar onCarListGot cursor:"+cursor);
	    // Checks the enclosing frame's mAdapter, which onDestroy nulls, so results arriving after
	    // teardown are dropped.
	    if (mAdapter != null)
	    {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		
		// A page may have been the last one, so load-more is re-evaluated before rows are
		// re-bound.
		mListView.setPullLoadEnable(mItem_CarList.couldLoadMore());
		mAdapter.notifyDataSetChanged();
	    }
	}

	@Override
	public void onItemError(IItem iItem, AppConstants.ErrorNO err)
	{
	    Utils.Log.d("FragmentFindCar onItemError err:"+err);
	    // Errors from other item types are ignored; for the list, the message is always toasted,
	    // while the spinners are stopped only while the frame is alive.
	    if (iItem instanceof Item_CarList)
	    {
		Utils.ErrHandler.toastErrMsg(mContext, err);
		if (mAdapter != null)
		{
		    mListView.stopRefresh();
		    mListView.stopLoadMore();
		}
	    }
	}

	private void updateRefreshTime()
	{
	    Calendar c = Calendar.getInstance();
	    // Calendar.MONTH is zero-based, so it is shifted by one: March reads as 2 and is shown as
	    // 3.
	    String refreshTime = String.format(mContext.getString(R.string.xlistview_refresh_time),
		    c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
		    c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	    mListView.setRefreshTime(refreshTime);
	}
	
	@Override
	public void onRefresh()
	{
	    Utils.Log.d("FragmentFindCar onRefresh...");
	    // The model is null after onViewDestroyed, in which case no load is started.
	    if (mItem_CarList != null)
	    {
		mItem_CarList.loadRefresh();
	    }
	    updateRefreshTime();
	}

	@Override
	public void onLoadMore()
	{
	    Utils.Log.d("FragmentFindCar onLoadMore...");
	    // Asks the model for the next page; the result arrives through onCarListGot.
	    if (mItem_CarList != null)
	    {
		mItem_CarList.loadMore();
	    }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	    Utils.Log.d("FragmentFindCar Adapter onItemClick position:"+position);
	    
	    // the list header takes position 0
	    Gson_CarList.CarListItem carItem = (Gson_CarList.CarListItem) getItem(position >= 1 ? position - 1 : position);
	    // Only the car number is passed to the detail screen.
	    ActivityCarDetail.launchAt(mContext, carItem.car_no);
	}
    }
}
