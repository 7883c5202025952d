/*
 * Shows the signed-in owner's cars by swapping one layout at a time into a root container: a
 * loading bar, an intro page, a car list, a network error page, an editable form for a car whose
 * isPassed() is false, and a management page for a car whose isPassed() is true. Every change of
 * screen goes through switchTo. It inflates the layout for the status, wires listeners in
 * setupAccordingToStatus, then fills in data in updateAccordingToStatus. The user, car list,
 * single car and uploader items are attached in onInitialized, and their observer callbacks choose
 * the next status. The inner adapter binds the car list to a pull-to-refresh list and sends taps
 * to either car screen, while onClick launches editing activities or issues model requests.
 */
package com.bravario.car.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCarList;
import com.bravario.car.model.item.Item_OrderList;
import com.bravario.car.model.item.Item_Uploader;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Calendar;

import me.maxwin.view.XListView;

/**
 * Handles clicks for every view wired in setupAccordingToStatus and onTitleSet, and also observes
 * the user, car list, single car and uploader items through the callbacks further down.
 */
public class FragmentMyCarEx extends FragmentWithTitle
                             implements View.OnClickListener,
                                        Item_User.Item_UserObserver,
                                        AppConstants,
                                        Item_MyCarList.Item_MyCarListObserver,
                                        Item_MyCar.Item_MyCarObserver ,
                                        Item_Uploader.Item_UploaderObserver
{
    /**
     * The status values double as indices into FSTATUS_LAYOUTS, so this value 3 must stay equal to
     * the position of network_err in that array.
     */
    private static final int FSTATUS_ERROR               = 3;

    /**
     * Loading, intro page and list are indices 0 to 2 of FSTATUS_LAYOUTS. Reordering either the
     * constants or the array entries would inflate the wrong layout.
     */
    private static final int FSTATUS_INIT_LOADING        = 0;
    private static final int FSTATUS_INIT_PAGE           = 1;
    private static final int FSTATUS_MYCAR_LIST          = 2; 
    /**
     * DETAIL is the editable form used for cars whose isPassed() is false. DETAIL_PASSED is the
     * management page used for cars whose isPassed() is true, as onItemClick chooses.
     */
    private static final int FSTATUS_MYCAR_DETAIL        = 4;
    private static final int FSTATUS_MYCAR_DETAIL_PASSED = 5;
    
    /**
     * Indexed directly by status in switchTo, so entry n must be the layout for the status whose
     * value is n.
     */
    private static final int FSTATUS_LAYOUTS[] = {
        R.layout.bar_loading_progress,          // FSTATUS_INIT_LOADING
        R.layout.my_car_init_page,              // FSTATUS_INIT_PAGE
        R.layout.my_car_mycar_list_ex,          // FSTATUS_MYCAR_LIST
        R.layout.network_err,                   // FSTATUS_ERROR
        R.layout.my_car_mycar_detail,           // FSTATUS_MYCAR_DETAIL
        R.layout.my_car_mycar_detail_passed,    // FSTATUS_MYCAR_DETAIL_PASSED
    };
    
    /**
     * Holds only the current status layout: switchTo empties it and inflates the next layout into
     * it, and callbacks pass it to updateAccordingToStatus as the layout to search.
     */
    private ViewGroup  mViewRoot        = null;
    /**
     * Title bar buttons looked up in onTitleSet. updateAccordingToStatus sets their visibility for
     * every status, so they must exist before the first switchTo.
     */
    private View       mViewAdd         = null;
    private View       mViewAll         = null;
    
    /**
     * Assigned only when the DETAIL layout is set up, and they keep pointing at the views of the
     * most recently inflated DETAIL layout.
     */
    private ImageView  mImageCover      = null;
    private ProgressBar mProgressBar    = null;
    private TextView   mProgressText    = null;
    private ViewGroup  mBarBasic        = null;
    private ViewGroup  mBarLocation     = null;
    private ViewGroup  mBarPrice        = null;
    private ViewGroup  mBarAuthentication = null;
    private ViewGroup  mBarDesc         = null;
    private ViewGroup  mBarHowGet       = null;
    
    /**
     * Assigned when the DETAIL_PASSED layout is set up. Each one carries its BadgeView as its tag,
     * and showBadges reads that tag.
     */
    private TextView  mOrderPending     = null;
    private TextView  mOrderOngoing     = null;
    private TextView  mOrderCommenting  = null;
    
    /**
     * Pull-to-refresh container of the DETAIL_PASSED layout. The time-list and error callbacks end
     * its spinner.
     */
    private PullToRefreshScrollView  mPullRefreshScrollView;
    
    /**
     * -1 matches no status, so the first switchTo call always inflates a layout.
     */
    private int        mCurrentStatus   = -1;
    
    /**
     * Fetched and attached in onInitialized, so they stay null until that callback has run.
     */
    private Item_MyCarList  mItem_MyCarList = null;
    private Item_User       mItem_User      = null;
    private Item_MyCar      mItem_MyCar     = null;
    private Item_Uploader   mItem_Uploader = null;
    
    /**
     * Exist only while the list screen is shown; switchTo and onDestroyView release them together.
     */
    private MyCarListAdapter mAdapter           = null;
    private XListView        mListView          = null;
    
    private DisplayImageOptions mDisplayOptionsSmall = null;
    private DisplayImageOptions mDisplayOptionsLarge = null;
    
    /**
     * Car number requested by openMyCarDetail before that car was in the loaded list. The
     * adapter's list callback consumes it.
     */
    private String mMyCarNoJumpTo = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The large cover options decode with IN_SAMPLE_INT, which allows any integer downsampling
        // factor. RGB_565 uses two bytes per pixel instead of four. Empty URIs show ic_outback,
        // and images fade in over 300 ms.
        mDisplayOptionsLarge = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_outback)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();
        
        // The small thumbnail options differ only by downsampling in powers of two. They are used
        // for the cover thumbnail on the passed-car page.
        mDisplayOptionsSmall = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_outback)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new FadeInBitmapDisplayer(300))
        .build();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // attachToRoot is false because the fragment host attaches the returned view itself.
        // Status layouts are then inflated into this root by switchTo.
        mViewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_my_car_ex, container, false);
        
        // Starts on the loading screen. The real first screen is chosen in onInitialized from the
        // user's logon state.
        setupViews(savedInstanceState);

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
        
        // The list view dies with the fragment view, so the adapter first detaches from the
        // ListView and from the car list item. Nulling mAdapter also makes the adapter's list
        // callback skip its refresh block.
        if (mAdapter != null) {
            mAdapter.onViewDestroyed();
            mAdapter = null;
            mListView = null;
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Mirrors the four attach calls in onInitialized, so the items stop calling back into a
        // destroyed fragment.
        mItem_MyCar.detach(this);
        mItem_MyCarList.detach(this);
        mItem_User.detach(this);
        mItem_Uploader.detach(this);
    }
    
    @Override
    public void onTitleSet() {
        Utils.Log.d("FragmentMyCarEx onTitleSet");
        
        // updateAccordingToStatus dereferences mViewTitle, mViewAdd and mViewAll for every status.
        // The title must therefore be set before the first switchTo, which setupViews issues from
        // onCreateView.
        if (mViewTitle != null) {
            mViewAdd = ((ViewGroup)mViewTitle).findViewById(R.id.title_add);
            mViewAll = ((ViewGroup)mViewTitle).findViewById(R.id.title_all);
            
            mViewAdd.setOnClickListener(this);
            mViewAll.setOnClickListener(this);
        }
    }
    
    @Override
    public boolean onBackKey() {
        Utils.Log.d("FragmentMyCarEx onBackKey status:" + mCurrentStatus);
        boolean result = false;
        
        // From either car screen, Back returns to the list and consumes the key. On every other
        // screen it returns false so the host handles Back.
        if (mCurrentStatus == FSTATUS_MYCAR_DETAIL || mCurrentStatus == FSTATUS_MYCAR_DETAIL_PASSED) {
            switchTo(FSTATUS_MYCAR_LIST);
            result = true;
        }
        
        return result;
    }
    
    /**
     * Fills the current layout with data for the given status and can be called again on the same
     * layout to refresh it. It reads views stored by setupAccordingToStatus, so it must only run
     * on a layout that was set up for the same status.
     */
    private void updateAccordingToStatus(final View layout, final int fstatus) {
        
        switch (fstatus) 
        {
        // The loading, intro and error screens only reset the title text and hide both title
        // buttons with GONE.
        case FSTATUS_INIT_LOADING:
            {
                ((TextView)mViewTitle.findViewById(R.id.title_mycar)).setText(R.string.tab_my_car);
                mViewAdd.setVisibility(View.GONE);
                mViewAll.setVisibility(View.GONE);
            }
            break;
            
        case FSTATUS_INIT_PAGE:
            {
                ((TextView)mViewTitle.findViewById(R.id.title_mycar)).setText(R.string.tab_my_car);
                mViewAdd.setVisibility(View.GONE);
                mViewAll.setVisibility(View.GONE);
            }
            break;
            
        case FSTATUS_MYCAR_LIST:
            {
                ((TextView)mViewTitle.findViewById(R.id.title_mycar)).setText(R.string.tab_my_car);
                mViewAdd.setVisibility(View.VISIBLE);
                // On the list, "add" is shown and "all" is made INVISIBLE. INVISIBLE still takes
                // up its space in the title bar, whereas GONE would let the other title views
                // shift.
                mViewAll.setVisibility(View.INVISIBLE);
            }
            break;
            
        case FSTATUS_ERROR:
            {
                ((TextView)mViewTitle.findViewById(R.id.title_mycar)).setText(R.string.tab_my_car);
                mViewAdd.setVisibility(View.GONE);
                mViewAll.setVisibility(View.GONE);
            }
            break;
            
        case FSTATUS_MYCAR_DETAIL:
            {
                // The editable form shows both buttons: "add" starts a new car and "all" goes back
                // to the list. The title becomes the car number.
                mViewAdd.setVisibility(View.VISIBLE);
                mViewAll.setVisibility(View.VISIBLE);
                
                // fill the data
                if (mItem_MyCar != null && mItem_MyCar.mGson_MyCar != null) {
                    ((TextView)mViewTitle.findViewById(R.id.title_mycar)).setText(mItem_MyCar.mGson_MyCar.car_no);
                    
                    // The completion percentage is computed by the car data for the signed-in
                    // user's id and drives both the bar and its label, e.g. 60 gives progress 60
                    // and the text "60%".
                    int percentage = mItem_MyCar.mGson_MyCar.completedPercentage(mItem_User.getUser().id);
                    mProgressBar.setProgress(percentage);
                    mProgressText.setText(percentage + "%");
                    
                    // cover photo
                    String cover = mItem_MyCar.mGson_MyCar.getPhotoCover();
                    // A non-empty cover URL hides the add-photo hints and loads the image. A null
                    // or empty one shows the hints and clears the ImageView, so a previous car's
                    // photo does not stay visible.
                    if (cover != null && cover.length() > 0) {
                        layout.findViewById(R.id.text_add_photo).setVisibility(View.INVISIBLE);
                        layout.findViewById(R.id.text_add_photo_desc).setVisibility(View.INVISIBLE);
                        
                        ImageLoader.getInstance().displayImage(cover, mImageCover, mDisplayOptionsLarge);
                    } else {
                        layout.findViewById(R.id.text_add_photo).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.text_add_photo_desc).setVisibility(View.VISIBLE);
                        
                        mImageCover.setImageDrawable(null);
                    }
                    
                    // basic info indicator
                    ImageView indicator = (ImageView)mBarBasic.findViewById(R.id.mycar_basic_indicator);
                    // Each required section shows the completed mark once the car data reports it
                    // finished, and otherwise shows an arrow inviting the owner to fill it in.
                    if (mItem_MyCar.mGson_MyCar.isBasicCompleted()) {
                        indicator.setImageResource(R.drawable.item_bar_completed);
                    } else {
                        indicator.setImageResource(R.drawable.item_bar_arrow);
                    }
                    
                    // location indicator
                    indicator = (ImageView)mBarLocation.findViewById(R.id.mycar_location_indicator);
                    if (mItem_MyCar.mGson_MyCar.isLocationCompleted()) {
                        indicator.setImageResource(R.drawable.item_bar_completed);
                    } else {
                        indicator.setImageResource(R.drawable.item_bar_arrow);
                    }
                    
                    // price indicator
                    indicator = (ImageView)mBarPrice.findViewById(R.id.mycar_price_indicator);
                    if (mItem_MyCar.mGson_MyCar.isPriceCompleted()) {
                        indicator.setImageResource(R.drawable.item_bar_completed);
                    } else {
                        indicator.setImageResource(R.drawable.item_bar_arrow);
                    }
                    
                    // authentication indicator
                    indicator = (ImageView)mBarAuthentication.findViewById(R.id.mycar_auth_indicator);
                    if (mItem_MyCar.mGson_MyCar.isAuthenticationCompleted()) {
                        indicator.setImageResource(R.drawable.item_bar_completed);
                    } else {
                        indicator.setImageResource(R.drawable.item_bar_arrow);
                    }
                    
                    // optional
                    indicator = (ImageView)mBarDesc.findViewById(R.id.mycar_desc_indicator);
                    // Description and how-to-get have no completion check here, so they always
                    // show the arrow.
                    indicator.setImageResource(R.drawable.item_bar_arrow);
                    indicator = (ImageView)mBarHowGet.findViewById(R.id.mycar_howget_indicator);
                    indicator.setImageResource(R.drawable.item_bar_arrow);
                }
            }
            break;
            
        case FSTATUS_MYCAR_DETAIL_PASSED:
            {
                // The management page for a passed car fills the top info bar, the seven-day
                // calendar strip and the rentable state from mItem_MyCar.
                mViewAdd.setVisibility(View.VISIBLE);
                mViewAll.setVisibility(View.VISIBLE);
                
                // fill the data
                if (mItem_MyCar != null && mItem_MyCar.mGson_MyCar != null) {
                    ((TextView)mViewTitle.findViewById(R.id.title_mycar)).setText(mItem_MyCar.mGson_MyCar.car_no);
                    
                    // info bar
                    View bar = layout.findViewById(R.id.bar_cover);
                    
                    // cover photo
                    ImageView cover = (ImageView)bar.findViewById(R.id.mycar_cover);
                    // getPhotoCover may yield an empty value; the small options then display
                    // ic_outback in place of a photo.
                    ImageLoader.getInstance().displayImage(mItem_MyCar.mGson_MyCar.getPhotoCover(), cover, mDisplayOptionsSmall);
                    
                    // brand/model
                    TextView modelText = (TextView)bar.findViewById(R.id.mycar_model);
                    modelText.setText(mItem_MyCar.mGson_MyCar.brand + " " + mItem_MyCar.mGson_MyCar.model);

                    // price
                    TextView priceText = (TextView)bar.findViewById(R.id.mycar_price);
                    // The daily price is shown as the raw price value followed by the localized
                    // per-day unit string.
                    priceText.setText(mItem_MyCar.mGson_MyCar.price_per_day + getString(R.string.mycar_price_daily_unit));
                    
                    // gearbox & reg_time        
                    TextView gearboxText = (TextView)bar.findViewById(R.id.mycar_gearbox);
                    // Gearbox text and registration year are joined by three spaces; the year text
                    // comes from the mycar_price_year format applied to reg_time.
                    gearboxText.setText(mItem_MyCar.mGson_MyCar.getGearBoxString(getActivity()) + "   " + 
                            String.format(getString(R.string.mycar_price_year), mItem_MyCar.mGson_MyCar.reg_time));
                    
                    TextView arrowText = (TextView)bar.findViewById(R.id.mycar_arrow);
                    // The comment count appears in parentheses, e.g. 12 becomes "(12)". %d
                    // requires comment_count to be an integer type.
                    arrowText.setText(String.format("(%d)", mItem_MyCar.mGson_MyCar.comment_count));
    
                    RatingBar ratingBar = (RatingBar)bar.findViewById(R.id.ratingbarId);
                    // parseOwnerRating returns an array, and only its first value is shown on the
                    // rating bar.
                    float[] f = Utils.Rating.parseOwnerRating(mItem_MyCar.mGson_MyCar.rating);
                    ratingBar.setRating(f[0]);
    
                    
                    ViewGroup group = (ViewGroup)layout.findViewById(R.id.bar_time_top);
                    // Each of the first seven children of bar_time_center must be a group whose
                    // first two children are the weekday and day-of-month TextViews.
                    ViewGroup time = (ViewGroup)layout.findViewById(R.id.bar_time_center);

                    // The strip starts from the current date and time and covers today plus the
                    // next six days.
                    Calendar cal = Calendar.getInstance();
                    String[] weekItems = getResources().getStringArray(R.array.items_week_which);
                    
                    // the coming seven days with their rent status
                    for (int i = 0; i < 7; ++i) {
                        TextView week = (TextView)((ViewGroup)((ViewGroup)time).getChildAt(i)).getChildAt(0);
                        TextView date = (TextView)((ViewGroup)((ViewGroup)time).getChildAt(i)).getChildAt(1);
                        
                        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so
                        // subtracting one indexes a seven-entry array that starts with Sunday. A
                        // Wednesday (4) reads entry 3.
                        week.setText(weekItems[cal.get(Calendar.DAY_OF_WEEK) - 1]);
                        date.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                        
                        // The car data gives a status code per day. Codes 1 and 2 get the red
                        // renting background, 3 clears any background, 8 gets the blue rentable
                        // background, and any other code keeps the background already on the view.
                        int dateStatus = mItem_MyCar.mGson_MyCar.getDateStatus(cal);
                        switch (dateStatus) {
                        case 1:
                        case 2:
                            date.setBackgroundResource(R.drawable.ic_renting_red);
                            break;
                            
                        case 3:
                            date.setBackgroundResource(0);
                            break;
                            
                        case 8:
                            date.setBackgroundResource(R.drawable.ic_rentable_blue);
                            break;
                            
                        default:
                            break;
                        }
                        
                        // Adding one day rolls the month and year over as needed, e.g. from the
                        // 31st to the 1st of the next month.
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    
                    // A rentable car shows the calendar strip and an empty rentable label.
                    // Otherwise the strip is hidden, the not-rentable bar is shown with its button
                    // in the selected state, and a short not-rentable label is shown.
                    if (mItem_MyCar.mGson_MyCar.isRentable()) {
                        layout.findViewById(R.id.bar_time).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.bar_not_rent_temp).setVisibility(View.GONE);
                        
                        ((TextView)(layout.findViewById(R.id.mycar_rentable))).setText("");
                    } else {
                        layout.findViewById(R.id.bar_time).setVisibility(View.GONE);
                        layout.findViewById(R.id.bar_not_rent_temp).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.button_not_rent_temp).setSelected(true);
                        
                        ((TextView)(layout.findViewById(R.id.mycar_rentable))).setText(R.string.mycar_not_rent_temp_short);
                    }
                }
            }
            break;
        }
    }
    
    /**
     * Runs once per inflate, before the first fill. It attaches click listeners and stores the
     * view references that updateAccordingToStatus and showBadges use later; the loading screen
     * needs nothing.
     */
    private void setupAccordingToStatus(final View layout, final int fstatus) {
        
        switch(fstatus) 
        {
        case FSTATUS_INIT_LOADING:
            {
            }
            break;
            
        case FSTATUS_INIT_PAGE:
            {
                // The intro page has one action; onClick sends it either to adding a car or to
                // logon, depending on the user's state.
                layout.findViewById(R.id.view_rent_car_now).setOnClickListener(this);
            }
            break;
            
        case FSTATUS_MYCAR_LIST:
            {
                // The adapter's constructor sets itself as the ListView's adapter and listeners
                // and attaches to the car list, so creating it is all the wiring this screen
                // needs.
                mListView = (XListView)layout.findViewById(R.id.listview_my_car);
                mAdapter = new MyCarListAdapter(getActivity(), mItem_MyCarList, mListView);
            }
            break;
            
        case FSTATUS_ERROR:
            {
                // The error page's refresh button retries the list load or the logon in onClick.
                layout.findViewById(R.id.button_refresh).setOnClickListener(this);
            }
            break;
            
        case FSTATUS_MYCAR_DETAIL:
            {
                // Stores the progress bar, cover and section bars so updateAccordingToStatus,
                // onCoverUpdated and onUploadUrl can refresh them without new lookups.
                ViewGroup bar = (ViewGroup)layout.findViewById(R.id.bar_progress);
                mProgressBar = (ProgressBar)bar.findViewById(R.id.progress_bar);
                mProgressText = (TextView)bar.findViewById(R.id.progress_bar_percent);
                
                ViewGroup scroll = (ViewGroup)layout.findViewById(R.id.scroll_content);
                // The cover ImageView is found inside its own cover bar within the scroll content.
                // Tapping it opens the photos screen.
                mImageCover = (ImageView)((ViewGroup)scroll.findViewById(R.id.bar_mycar_cover)).findViewById(R.id.view_car_cover);
                mImageCover.setOnClickListener(this);
                
                mBarBasic = (ViewGroup)scroll.findViewById(R.id.bar_mycar_basic);
                mBarBasic.setOnClickListener(this);
                
                mBarLocation = (ViewGroup)scroll.findViewById(R.id.bar_mycar_location);
                mBarLocation.setOnClickListener(this);
                
                mBarPrice = (ViewGroup)scroll.findViewById(R.id.bar_mycar_price);
                mBarPrice.setOnClickListener(this);
                
                mBarAuthentication = (ViewGroup)scroll.findViewById(R.id.bar_mycar_auth);
                mBarAuthentication.setOnClickListener(this);
                
                mBarDesc = (ViewGroup)scroll.findViewById(R.id.bar_mycar_desc);
                mBarDesc.setOnClickListener(this);
                
                mBarHowGet = (ViewGroup)scroll.findViewById(R.id.bar_mycar_howget);
                mBarHowGet.setOnClickListener(this);
            }
            break;
            
        case FSTATUS_MYCAR_DETAIL_PASSED:
            {
                // The info bar and the three manage buttons each open an editing screen; their
                // targets are listed in onClick.
                layout.findViewById(R.id.bar_cover).setOnClickListener(this);
                layout.findViewById(R.id.mycar_mgr_position).setOnClickListener(this);
                layout.findViewById(R.id.mycar_mgr_price).setOnClickListener(this);
                layout.findViewById(R.id.mycar_mgr_comment).setOnClickListener(this);
                
                mOrderPending = (TextView)layout.findViewById(R.id.order_pending);
                mOrderPending.setOnClickListener(this);
                // A BadgeView is created on each of the three countable order entries and stored
                // as its tag. showBadges later reads it back with a cast, so the tag must not be
                // reused.
                BadgeView badgePending = new BadgeView(getActivity(), mOrderPending);
                mOrderPending.setTag(badgePending);
                
                mOrderOngoing = (TextView)layout.findViewById(R.id.order_ongoing);
                mOrderOngoing.setOnClickListener(this);
                BadgeView badgeOngoing = new BadgeView(getActivity(), mOrderOngoing);
                mOrderOngoing.setTag(badgeOngoing);
                
                mOrderCommenting = (TextView)layout.findViewById(R.id.order_comment);
                mOrderCommenting.setOnClickListener(this);
                BadgeView badgeCommenting = new BadgeView(getActivity(), mOrderCommenting);
                mOrderCommenting.setTag(badgeCommenting);
                
                layout.findViewById(R.id.order_done).setOnClickListener(this);
                layout.findViewById(R.id.order_cancel).setOnClickListener(this);

                layout.findViewById(R.id.bar_time).setOnClickListener(this);
                layout.findViewById(R.id.mycar_time_more).setOnClickListener(this);
                layout.findViewById(R.id.mycar_share).setOnClickListener(this);
                
                // Only pulling from the top is enabled. Pulling reloads the current car's time
                // list.
                mPullRefreshScrollView = (PullToRefreshScrollView)layout.findViewById(R.id.bar_scroll);
                mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                        Utils.Log.d("FragmentMyCarEx onRefresh");
                        // Reloads the time list using the owner phone and car number of the car
                        // held by mItem_MyCar. onMyCarTimeListOK or onMyCarTimeListFailed then
                        // call onRefreshComplete to stop the spinner.
                        Gson_MyCar mycar = mItem_MyCar.getMyCar();
                        mItem_MyCar.mycarTimeList(mycar.owner_phone, mycar.car_no);
                    }});
                
                // The not-rentable button sends an update that makes the car rentable again; see
                // its case in onClick.
                layout.findViewById(R.id.button_not_rent_temp).setOnClickListener(this);
            }
            break;
        }
    }
    
    /**
     * Replaces the root content with the layout of the given status, if it differs from the current one.
     */
    private void switchTo(final int fstatus) {
        Utils.Log.d("FragmentMyCarEx switchTo fstatus:" + fstatus + ", curr:" + mCurrentStatus);
        // Asking for the status already shown does nothing, so a caller that needs a fresh inflate
        // of the same status has to change mCurrentStatus first, as onMyCarUpdateOK does.
        if (mCurrentStatus != fstatus) {
            
            // Leaving the list screen detaches the adapter from both the ListView and the car list
            // item, so it stops receiving list callbacks once its views are removed.
            if (mCurrentStatus == FSTATUS_MYCAR_LIST && mAdapter != null) {
                mAdapter.onViewDestroyed();
                mAdapter = null;
                mListView = null;
            }
            
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // All previous status views are dropped, so references held in fields such as
            // mImageCover point at views that are no longer shown until that status is set up
            // again.
            mViewRoot.removeAllViews();
            
            // With attachToRoot true, inflate returns mViewRoot itself rather than the new child,
            // so later lookups through layout search the whole root.
            View layout = inflater.inflate(FSTATUS_LAYOUTS[fstatus], mViewRoot, true);
            
            // Setup must come first: it stores the progress bar, cover and section bars that the
            // update step writes to for the detail status.
            setupAccordingToStatus(layout, fstatus);
            
            updateAccordingToStatus(layout, fstatus);
            
            // Set only after setup and update, so mCurrentStatus still holds the previous status
            // while they run.
            mCurrentStatus = fstatus;
        }
    }
    
    private void setupViews(final Bundle savedInstanceState) {
        switchTo(FSTATUS_INIT_LOADING);
    }
    
    /**
     * Updates the three order badges from the counts received. Each field is checked for null
     * because it is assigned only once the passed-car layout has been set up.
     */
    private void showBadges(Gson_MyCarOrderBadge gson) {
        BadgeView badge;
        
        if (mOrderPending != null) {
            badge = (BadgeView)mOrderPending.getTag();
            // A count above zero is shown as its number, e.g. 3 shows "3"; zero or a negative
            // count hides the badge.
            if (gson.order_pending > 0) {
                badge.setText(String.valueOf(gson.order_pending));
                badge.show();
            } else {
                badge.hide();
            }
        }
        
        if (mOrderOngoing != null) {
            badge = (BadgeView)mOrderOngoing.getTag();
            if (gson.order_ongoing > 0) {
                badge.setText(String.valueOf(gson.order_ongoing));
                badge.show();
            } else {
                badge.hide();
            }
        }
        
        if (mOrderCommenting != null) {
            badge = (BadgeView)mOrderCommenting.getTag();
            if (gson.order_commenting > 0) {
                badge.setText(String.valueOf(gson.order_commenting));
                badge.show();
            } else {
                badge.hide();
            }
        }
    }
    
    /**
     * Only logs the result and delegates to the superclass; no request code is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.Log.d("ActivityMyCarDetail onActivityResult resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onClick(View v) {
        Utils.Log.d("FragmentMyCarEx onClick view id:" + v.getId());
        
        Intent intent;
        
        // One handler serves every wired view, dispatching on the view id. Most cases launch an
        // editing activity, and a few issue model requests or switch screens.
        switch (v.getId()) 
        {
        // The calendar strip and the separate time-more link open different screens:
        // unavailable-time editing here and time settings further down.
        case R.id.bar_time:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityMyCarUnavailableTime.class);
            startActivity(intent);
            break;
        
        case R.id.view_car_cover:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityMyCarPhotos.class);
            startActivity(intent);
            break;
            
        // The form's section bars open their editors. Basic info and location go through launcher
        // helpers, and the others use plain explicit intents.
        case R.id.bar_mycar_basic:
            ActivityMyCarBasic.launchMyCarBasicUpdate(getActivity());
            break;
            
        case R.id.bar_mycar_location:
            ActivityCarLocation.launchMeForMyCarUpdate(getActivity(), getString(R.string.mycar_location_title)); 
            break;
            
        case R.id.bar_mycar_price:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityMyCarPrice.class);
            startActivity(intent);
            break;
            
        case R.id.bar_mycar_auth:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityAuthOwner.class);
            startActivity(intent);
            break;
            
        case R.id.bar_mycar_desc:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityMyCarDesc.class);
            startActivity(intent);
            break; 
            
        case R.id.bar_mycar_howget:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityMyCarHowGet.class);
            startActivity(intent);
            break;
            
        // On the passed-car page the info bar opens the passed variant of the basic info screen
        // rather than the editable one.
        case R.id.bar_cover:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityMyCarBasicPassed.class);
            startActivity(intent);
            break;
            
        // The manage-position button reuses the same location update launcher and title as the
        // form's location bar.
        case R.id.mycar_mgr_position:
            ActivityCarLocation.launchMeForMyCarUpdate(getActivity(), getString(R.string.mycar_location_title)); 
            break;
            
        case R.id.mycar_mgr_price:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityMyCarPrice.class);
            startActivity(intent);
            break;
            
        case R.id.mycar_mgr_comment:
            {
                // The comments button first asks which comment list to open, using the
                // items_comment string array.
                String[] items = getResources().getStringArray(R.array.items_comment);
                
                new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bar_comments_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        
                        Intent intent = new Intent();
                        
                        // Entry 0 opens comments to others and entry 1 comments from renters; any
                        // other index opens comments from owners.
                        if (which == 0) 
                        {
                            intent.setClass(getActivity(), ActivityCommentToOthers.class);
                        } 
                        else if (which == 1) 
                        {
                            intent.setClass(getActivity(), ActivityCommentFromRenter.class);
                        } 
                        else 
                        {
                            intent.setClass(getActivity(), ActivityCommentFromOwner.class);
                        }
                        
                        getActivity().startActivity(intent);
                    }})
                .setNegativeButton(R.string.button_cancel, null)
                .show();
            }
            break;
            
        // The order entries open the order manager on the matching tab through its launcher
        // helpers.
        case R.id.order_pending:
            ActivityOrderMgr.launchPending(getActivity());
            break;
            
        case R.id.order_ongoing:
            ActivityOrderMgr.launchOngoing(getActivity());
            break;
            
        case R.id.order_comment:
            ActivityOrderMgr.launchComment(getActivity());
            break;
            
        case R.id.order_done:
            ActivityOrderMgr.launchDone(getActivity());
            break;
            
        case R.id.order_cancel:
            ActivityOrderMgr.launchCanceled(getActivity());
            break;
            
        case R.id.mycar_time_more:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityMyCarTimeSetting.class);
            startActivity(intent);
            break;
            
        case R.id.mycar_share:
            intent = new Intent();
            intent.setClass(getActivity(), ActivityFriend.class);
            startActivity(intent);
            break;
            
        case R.id.button_not_rent_temp:
            {
                // Builds a partial car record holding only the rentable flag plus the car number
                // and owner phone taken from the current car, and sends it as an update.
                Gson_MyCar update = new Gson_MyCar();
                update.setRentable(true);
                update.car_no = mItem_MyCar.mGson_MyCar.car_no;
                update.owner_phone = mItem_MyCar.mGson_MyCar.owner_phone;
                
                mItem_MyCar.updateMyCar(update);
                
                // The saving popup stays up until onMyCarUpdateFailed or the non-add branch of
                // onMyCarUpdateOK dismisses it.
                popupProgress(getString(R.string.msg_saving));
            }
            break;
            
            
        case R.id.view_rent_custom_service:
            contactCustomService();
            break;
            
            
        //!!! common
        case R.id.title_add:
            // The title "add" button always starts the add-car flow, whatever screen is shown.
            ActivityMyCarBasic.launchMyCarBasicAdd(getActivity());
            break;
            
        case R.id.title_all:
            // The title "all" button returns to the list. When the list is already shown, switchTo
            // leaves it untouched.
            switchTo(FSTATUS_MYCAR_LIST);
            break;
            
            
        //!!! for init page
        case R.id.view_rent_car_now:
            {
                // Starting to rent out a car needs a logged-on user; otherwise the logon screen
                // opens instead.
                if (mItem_User.isLoggedOn()) {
                    ActivityMyCarBasic.launchMyCarBasicAdd(getActivity());
                } else {
                    intent = new Intent();
                    intent.setClass(getActivity(), ActivityLogon.class);
                    getActivity().startActivity(intent);
                }
            }
            break;
            
            
        case R.id.button_refresh:
            {
                // Retry depends on logon state. A logged-on user reloads the list, and a user who
                // was logged on retries logon from stored state, leaving onUserLoggedOn or
                // onUserLoggedFailed to move on. With neither, the tap does nothing.
                if (mItem_User.isLoggedOn()) {
                    switchTo(FSTATUS_INIT_LOADING);
                    mItem_MyCarList.listMyCars(mItem_User.getUserPhone());
                }
                else if (mItem_User.wasLoggedOn()) {
                    switchTo(FSTATUS_INIT_LOADING);
                    mItem_User.logonFromLocalStatus();
                }
            }
            break;
        }
    }
    
    @Override
    public void onInitializing() {
        Utils.Log.d("FragmentMyCar onInitializing...");
    }
    
    @Override
    public void onInitialized() {
        Utils.Log.d("FragmentMyCar onInitialized...");
        // Fetches the shared items from the model and attaches as observer. From here on the items
        // can call back, and onDestroy detaches them.
        mItem_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
        mItem_User.attach(this);
        
        mItem_MyCar = (Item_MyCar)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
        mItem_MyCar.attach(this);
        
        mItem_MyCarList = (Item_MyCarList)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);
        mItem_MyCarList.attach(this);
        
        mItem_Uploader = (Item_Uploader)mModel.getOrNewItem(IItem.ItemType.ITEM_UPLOADER);
        mItem_Uploader.attach(this);
        
        Utils.Log.d("FragmentMyCarEx user isloggedon:" + mItem_User.isLoggedOn()
                + ", was:" + mItem_User.wasLoggedOn());

        // A logged-on user gets the loading screen while the car list loads. Anyone else sees the
        // intro page.
        if (mItem_User.isLoggedOn()) {
            switchTo(FSTATUS_INIT_LOADING);
            mItem_MyCarList.listMyCars(mItem_User.getUserPhone());
        } else {
            switchTo(FSTATUS_INIT_PAGE);
        }
    }
    
    @Override
    public void onUserLoggedOn() {
        Utils.Log.d("FragmentMyCar onUserLoggedOn");
        // A fresh logon shows loading and requests the user's cars by phone. onMyCarListGot then
        // picks the list screen or the intro page.
        switchTo(FSTATUS_INIT_LOADING);
        mItem_MyCarList.listMyCars(mItem_User.getUserPhone());
    }
    
    @Override
    public void onUserLoggedFailed(String reason) {
        // A failed logon and a logoff both return to the intro page, whose button leads to logon.
        switchTo(FSTATUS_INIT_PAGE);
    }
    
    @Override
    public void onUserLoggedOff() {
        Utils.Log.d("FragmentMyCar onUserLoggedOff");
        switchTo(FSTATUS_INIT_PAGE);
    }
    
    /**
     * The reset, verification-code, update and user-info callbacks of the user observer have
     * nothing to do on this screen, so their bodies are empty.
     */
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
    public void onMyCarListGot(int cursor) {
        Utils.Log.d("FragmentMyCarEx onMyCarListGot cursor:" + cursor);
        
        // When a list arrives, both car screens are left alone. From any other status a non-empty
        // list shows the list screen and an empty one the intro page. On the list screen itself
        // switchTo does nothing and the adapter's own callback refreshes the rows.
        if (mCurrentStatus != FSTATUS_MYCAR_DETAIL && mCurrentStatus != FSTATUS_MYCAR_DETAIL_PASSED) {
            switchTo(mItem_MyCarList.size() > 0 ? FSTATUS_MYCAR_LIST : FSTATUS_INIT_PAGE);
        }
    }
    
    @Override
    public void onMyCarUpdateOK(boolean isAdd) {
        Utils.Log.d("FragmentMyCarEx onMyCarUpdateOK isAdd:" + isAdd);
        
        // An add opens the editable form for the new car. Any other update only redraws the
        // current screen in place and closes the saving popup.
        if (isAdd) {
            // Loading serves as the placeholder because it is neither the detail value, which
            // switchTo would skip, nor the list value, which would trigger the adapter teardown.
            if (mCurrentStatus == FSTATUS_MYCAR_DETAIL) {
                // force the detail layout to be inflated again for the added car
                mCurrentStatus = FSTATUS_INIT_LOADING;
            }
            
            switchTo(FSTATUS_MYCAR_DETAIL);
        } else {
            updateAccordingToStatus(mViewRoot, mCurrentStatus);
            dismissProgress();
        }
    }
    
    @Override
    public void onMyCarUpdateFailed(String reason) {
        Utils.Log.d("FragmentMyCarEx onMyCarUpdateFailed...");
        
        // After a failed update the screen is redrawn from the car data held by the item, the
        // popup closes, and a generic error toast is shown.
        updateAccordingToStatus(mViewRoot, mCurrentStatus);
        dismissProgress();
        
        Utils.ErrHandler.toastErrMsg(getActivity(), ErrorNO.ERR_ERROR);
    }
    
    @Override
    public void onMyCarTimeListOK() {
        Utils.Log.d("FragmentMyCarEx onMyCarTimeListOK...");
        
        // When the passed-car page is already shown, as after a pull-to-refresh, switchTo would
        // skip it, so the spinner is ended and the page is redrawn explicitly.
        if (mCurrentStatus == FSTATUS_MYCAR_DETAIL_PASSED) {
            // operation from pulltorefresh
            if (mPullRefreshScrollView != null) mPullRefreshScrollView.onRefreshComplete();
            updateAccordingToStatus(mViewRoot, mCurrentStatus);
        }
        
        // From loading, this inflates and fills the passed-car page; from the page itself it does
        // nothing, since it was just redrawn.
        switchTo(FSTATUS_MYCAR_DETAIL_PASSED);
        
        Gson_MyCar mycar = mItem_MyCar.getMyCar();
        // Each successful time-list load also requests order badge counts, which arrive in
        // onMyCarOrderBadgeOK.
        mItem_MyCar.badgeMyCarOrder(mycar.owner_phone, mycar.car_no); 
    }
    
    @Override
    public void onMyCarTimeListFailed(String reason) {
        Utils.Log.d("FragmentMyCarEx onMyCarTimeListFailed...");
        
        // A failed time-list load still ends the pull spinner and shows the passed-car page from
        // whatever car data is held, without requesting badges.
        if (mCurrentStatus == FSTATUS_MYCAR_DETAIL_PASSED) {
            // operation from pulltorefresh
            if (mPullRefreshScrollView != null) mPullRefreshScrollView.onRefreshComplete();
        }
        
        switchTo(FSTATUS_MYCAR_DETAIL_PASSED);
    }
    
    @Override
    public void onCoverUpdated() {
        Utils.Log.d("FragmentMyCarEx onCoverUpdated...");
        
        // Only the editable form shows a large cover. This redraws it and toggles the main
        // add-photo hint the same way updateAccordingToStatus does, but leaves the hint
        // description as it is.
        if (mCurrentStatus == FSTATUS_MYCAR_DETAIL) {
            String cover = mItem_MyCar.mGson_MyCar.getPhotoCover();
            if (cover != null && cover.length() > 0) {
                mViewRoot.findViewById(R.id.text_add_photo).setVisibility(View.INVISIBLE);
                
                ImageLoader.getInstance().displayImage(cover, mImageCover, mDisplayOptionsLarge);
            } else {
                mViewRoot.findViewById(R.id.text_add_photo).setVisibility(View.VISIBLE);
                
                mImageCover.setImageDrawable(null);
            }
        }
    }
    
    @Override
    public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {
        Utils.Log.d("FragmentMyCarEx onOrderBadgeOK gson:" + gson);
        
        // Badge counts are applied only while the passed-car page is shown; counts arriving on any
        // other screen are dropped.
        if (mCurrentStatus == FSTATUS_MYCAR_DETAIL_PASSED) {
            showBadges(gson);
        }
    }
    
    @Override
    public void onMyCarOrderBadgeFailed(String reason) {
        Utils.Log.d("FragmentMyCarEx onOrderBadgeFailed");
    }
    
    /**
     * Compression, start, progress and failure events of the uploader are not shown on this
     * screen; only finished URLs trigger a redraw.
     */
    @Override
    public void onUploadCompressing(int which) {
    }
    
    @Override
    public void onUploadCompressed(int which) {
    }
    
    @Override
    public void onUploadStart(int which) {
    }
    
    @Override
    public void onUploadProgress(int which, int percent) {
    }
    
    @Override
    public void onUploadUrl(int which, String url) {
        // Only upload slots 1, 3 and 4 redraw the current screen; the value is compared as a plain
        // number here. On the editable form the redraw reloads the cover and the section
        // indicators.
        if (which == 1 || which == 3 || which == 4) {
            updateAccordingToStatus(mViewRoot, mCurrentStatus);
        }
    }
    
    @Override
    public void onUploadFailed(int which, String reason) {
    }
    
    @Override
    public void onItemError(IItem item, ErrorNO err) {
        Utils.Log.d("FragmentMyCarEx onItemError err:" + err);
        
        // Only errors from the car list or user items are handled. Each shows a toast and ends any
        // pull spinner on the passed-car page.
        if ((item instanceof Item_MyCarList) || (item instanceof Item_User)) {
            Utils.ErrHandler.toastErrMsg(getActivity(), err);
            
            if (mCurrentStatus == FSTATUS_MYCAR_DETAIL_PASSED) {
                // operation from pulltorefresh
                if (mPullRefreshScrollView != null) mPullRefreshScrollView.onRefreshComplete();
            }
            
            // A user who was logged on gets the error page with its retry button. Anyone else
            // falls back to the intro page.
            if (mItem_User.wasLoggedOn()) {
                switchTo(FSTATUS_ERROR);
            } else {
                switchTo(FSTATUS_INIT_PAGE);
            }
        }
    }
    
    public void openMyCarDetail(String car_no) {
        // Looks the car number up in the shared car list. A match opens it at once through loading
        // and a time-list request; otherwise the number waits in mMyCarNoJumpTo for the adapter's
        // list callback, which runs only while the list screen's adapter is attached.
        Item_MyCarList listitem = (Item_MyCarList)mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);
        Gson_MyCar mycar = listitem.findByCarNO(car_no); 
        if (mycar != null) {
            mItem_MyCar.setMyCar(mycar);
            switchTo(FSTATUS_INIT_LOADING);
            mItem_MyCar.mycarTimeList(mycar.owner_phone, mycar.car_no);
        } else {
            // resolved later when the list is loaded
            mMyCarNoJumpTo = car_no;
        }
    }
    
    /**
     * An inner class, so it can reach the fragment's getActivity, getString, switchTo and
     * mItem_MyCar. It both renders the car list and observes the same list item the fragment
     * observes, so one list notification reaches both.
     */
    class MyCarListAdapter extends BaseAdapter 
                           implements XListView.IXListViewListener,
                                      Item_MyCarList.Item_MyCarListObserver,
                                      AdapterView.OnItemClickListener
    {
        /**
         * These shadow the fragment's fields of the same names, so inside the adapter mListView
         * and mItem_MyCarList mean the adapter's own references, which onViewDestroyed clears.
         */
        private XListView  mListView = null;
        private Item_MyCarList mItem_MyCarList = null;
        private Context    mContext    = null;
        private DisplayImageOptions mDisplayOptions = null;
        
        public MyCarListAdapter(final Context context, final Item_MyCarList mycarlist, final XListView listview) {
            mContext = context;
            mItem_MyCarList = mycarlist;
            mListView = listview;
            
            // Same settings as the fragment's small options, built separately for the list rows.
            mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_outback)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
            
            // Pull-to-refresh starts enabled and load-more starts disabled. onMyCarListGot enables
            // load-more once the list reports that more pages exist.
            mListView.setPullRefreshEnable(true);
            mListView.setPullLoadEnable(false);
            mListView.setXListViewListener(this);
            mListView.setAdapter(this);
            mListView.setOnItemClickListener(this);
            
            // Registered in addition to the fragment, so list results reach the adapter until
            // onViewDestroyed detaches it.
            mItem_MyCarList.attach(this);
        }
        
        /**
         * Undoes the constructor's wiring: the ListView drops its adapter, and the car list stops
         * calling this adapter. Both references are then cleared.
         */
        public void onViewDestroyed() {
            mListView.setAdapter(null);
            mListView = null;
            
            mItem_MyCarList.detach(this);
            mItem_MyCarList = null;
        }

        @Override
        public int getCount() {
            // Row count and rows are read live from the list item, so notifyDataSetChanged is
            // enough to show a new list.
            return mItem_MyCarList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItem_MyCarList.mycarAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows are identified only by their index in the
            // list item.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Gson_MyCar mycar = (Gson_MyCar) getItem(position);
            View item = convertView;
            
            // Recycled rows are reused as they are, and every field below is rewritten so no value
            // from an earlier car remains.
            if (item == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // With a null parent, the row root's own layout parameters from XML are not
                // applied, and the ListView assigns default ones.
                item = inflater.inflate(R.layout.mycar_list_item, null);
            }
            
            ImageView viewCarCover = (ImageView) item.findViewById(R.id.mycar_cover);
            ImageLoader.getInstance().displayImage(mycar.getPhotoCover(), viewCarCover, mDisplayOptions);
            
            TextView modelText = (TextView) item.findViewById(R.id.mycar_model);
            modelText.setText(mycar.brand + " " + mycar.model);

            TextView priceText = (TextView) item.findViewById(R.id.mycar_price);
            priceText.setText(mycar.price_per_day + getString(R.string.mycar_price_daily_unit));

            TextView carnoText = (TextView) item.findViewById(R.id.mycar_carno);
            carnoText.setText(mycar.car_no);

            TextView statusText = (TextView) item.findViewById(R.id.mycar_status);
            // The status, gearbox and year texts are built the same way as on the passed-car page,
            // with the status string supplied by the car data.
            statusText.setText(mycar.getMyCarStatusString(mContext));

            TextView gearboxText = (TextView) item.findViewById(R.id.mycar_gearbox);
            gearboxText.setText(mycar.getGearBoxString(mContext) + "   " + 
                    String.format(getString(R.string.mycar_price_year), mycar.reg_time));

            RatingBar ratingBar = (RatingBar) item.findViewById(R.id.ratingbarId);
            float[] f = Utils.Rating.parseOwnerRating(mycar.rating);
            ratingBar.setRating(f[0]);

            return item;
        }
        
        /**
         * Item_MyCarListObserver 
         */
        @Override
        public void onMyCarListGot(int cursor) {
            Utils.Log.d("FragmentMyCarEx onMyCarListGot cursor:" + cursor);
            
            // mAdapter is the fragment's field. After the fragment has dropped it, this block is
            // skipped and only the pending jump below is checked.
            if (mAdapter != null) {
                mListView.stopRefresh();
                mListView.stopLoadMore();
                // Load-more stays enabled only while the list item reports further pages. Both
                // spinners are stopped first, whichever one started the load.
                mListView.setPullLoadEnable(mItem_MyCarList.couldLoadMore());
                
                mAdapter.notifyDataSetChanged();
            }
            
            // A car number queued by openMyCarDetail is looked up in each newly loaded list. Once
            // found it is cleared and the car is opened through loading and a time-list request,
            // which leads to the passed-car page. If it is not found, it stays queued.
            if (mMyCarNoJumpTo != null) {
                // jump to the requested car
                Gson_MyCar mycar = mItem_MyCarList.findByCarNO(mMyCarNoJumpTo);
                if (mycar != null) {
                    mMyCarNoJumpTo = null;
                    mItem_MyCar.setMyCar(mycar);
                    switchTo(FSTATUS_INIT_LOADING);
                    mItem_MyCar.mycarTimeList(mycar.owner_phone, mycar.car_no);
                }
            }
        }
        
        @Override
        public void onItemError(IItem item, ErrorNO err) {
            Utils.Log.d("FragmentMyCarEx onItemError err:" + err);
            
            // Only errors whose item is an Item_OrderList get a toast here. Errors from the list
            // and user items are handled by the fragment's own onItemError.
            if (item instanceof Item_OrderList) {
                Utils.ErrHandler.toastErrMsg(mContext, err);
            }
        }
        
        private void updateRefreshTime() {
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so one is added: January (0) is shown as 1. The format
            // receives year, month, day, hour, minute and second in that order.
            String time = String.format(FragmentMyCarEx.this.getString(R.string.xlistview_refresh_time), 
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            
            mListView.setRefreshTime(time);
        }
        
        @Override
        public void onRefresh() {
            Utils.Log.d("FragmentMyCarEx onRefresh...");
            
            // Reloads the list from its start; the result arrives through onMyCarListGot, which
            // stops the spinner.
            if (mItem_MyCarList != null) {
                mItem_MyCarList.loadRefresh();
            }
            
            // The refresh time is stamped when the pull happens, not when the data arrives.
            updateRefreshTime();
        }
    
        @Override
        public void onLoadMore() {
            Utils.Log.d("FragmentMyCarEx onLoadMore...");
            
            // Requests the next page; onMyCarListGot stops the footer spinner and decides whether
            // load-more stays enabled.
            if (mItem_MyCarList != null) {
                mItem_MyCarList.loadMore();
            }
        }
        
        /**
         * AdapterView.OnItemClickListener
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Utils.Log.d("FragmentMyCarEx Adapter onItemClick position:" + position);
            
            // Positions from 1 upward are shifted down by one, so tapped position 3 reads list
            // entry 2, and position 0 also reads entry 0.
            Gson_MyCar mycar = (Gson_MyCar) getItem(position >= 1 ? position - 1 : position);
            mItem_MyCar.setMyCar(mycar);
            
            // A passed car needs its time list before the management page can show, so loading is
            // shown and onMyCarTimeListOK finishes the switch. Any other car opens the editable
            // form at once.
            if (mycar.isPassed()) {
                switchTo(FSTATUS_INIT_LOADING);
                mItem_MyCar.mycarTimeList(mycar.owner_phone, mycar.car_no);
            } else {
                switchTo(FSTATUS_MYCAR_DETAIL);
            }
        }
    }
}
