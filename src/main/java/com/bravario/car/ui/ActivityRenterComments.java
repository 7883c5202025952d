/*
 * Shows a renter's profile and the comments left about that renter, for the order held by the
 * shared order item in the application model. onCreate reads that order and, if there is one,
 * builds the layout. The inner adapter then registers as an observer of the shared comment item
 * and requests that renter's comments. Results and errors come back through observer callbacks.
 * These switch the screen between the loading, content and error panels through switchTo, refresh
 * the list and redraw the profile header. onDestroy has the adapter detach itself so the comment
 * item stops calling back into this screen.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Comment;
import com.bravario.car.model.item.Item_MyCarOrder;
import com.bravario.car.model.item.gson.Gson_CommentList;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class ActivityRenterComments extends Activity implements
        View.OnClickListener, AppConstants {

    // Constants ...
    private static final int ASTATUS_LOADING = 0;
    /**
     * Screen states passed to switchTo, which shows exactly one of the content, loading and
     * network-error panels for each state.
     */
    private static final int ASTATUS_CONTENT = 1;
    private static final int ASTATUS_ERROR = 2;

    // variables ...
    private int mCurrentStatus = -1;
    /**
     * The application, model, order item and comment item are all fetched once in onCreate; the
     * order supplies every header field and the renter whose comments are requested.
     */
    private BravarioApplication mApp = null;
    private AppModel mModel = null;
    private Gson_Order mGson_Order = null;
    private Item_MyCarOrder mItem_MyCarOrder = null;
    private Item_Comment mItem_Comment = null;
    /**
     * Created in setupViews only when an order exists; it owns the list wiring and the observer
     * registration.
     */
    private CommentListAdapter mAdapter = null;
    private XListView mListView = null;

    // Display Options
    private DisplayImageOptions mDisplayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        // Both items come from the shared application model, so this screen reads order and
        // comment data held outside the activity.
        mItem_MyCarOrder = (Item_MyCarOrder) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARORDER);
        mItem_Comment = (Item_Comment) mModel.getOrNewItem(IItem.ItemType.ITEM_COMMENT);
        mGson_Order = mItem_MyCarOrder.getOrder();
        // Without an order there is no renter to show, so the activity closes before any layout is
        // set and no adapter or observer is created.
        if (mGson_Order == null) {
            finish();
        } else {
            // ----------------------
            // init image display options
            // ----------------------
            mDisplayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_outback)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(300)).build();
            setupViews(savedInstanceState);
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
        // the adapter is not created when there was no order to show
        if (mAdapter != null) {
            mAdapter.onDestroyed();
        }
    }

    /**
     * A state is applied only when it differs from the current one. Because mCurrentStatus starts
     * at -1, which matches no state, the first call always applies. Example: LOADING then CONTENT
     * shows bar_content and hides the other two panels. The content view must already be set,
     * since the panels are looked up by id.
     */
    private void switchTo(int status) {
        if (mCurrentStatus != status) {
            mCurrentStatus = status;
            switch (mCurrentStatus) {
            case ASTATUS_LOADING:
                findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
                findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
                break;
            case ASTATUS_CONTENT:
                findViewById(R.id.bar_content).setVisibility(View.VISIBLE);
                findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
                break;
            case ASTATUS_ERROR:
                findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
                findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                findViewById(R.id.bar_network_err).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Redraws the profile header from the current order, filling each localized format string with
     * one renter attribute; it runs once at setup and again after each successful listing of list
     * 0.
     */
    private void updateAccordingToUser() {
        // update info for that user ...
        View v = findViewById(R.id.bar_content);
        ImageView ivCarLogo = (ImageView) v.findViewById(R.id.order_renter_portrait);
        ImageLoader.getInstance().displayImage(mGson_Order.id, ivCarLogo, mDisplayOptions);
        TextView tvName = (TextView) v.findViewById(R.id.order_renter_name);
        tvName.setText(mGson_Order.getRenterRealName());
        TextView tvUserId = (TextView) v.findViewById(R.id.order_renter_id);
        tvUserId.setText(String.format(getString(R.string.label_userid), mGson_Order.getRenterIdNo()));
        TextView tvSex = (TextView) v.findViewById(R.id.renter_sex);
        tvSex.setText(String.format(getString(R.string.comments_user_sex), mGson_Order.getRenterSex()));
        TextView tvAge = (TextView) v.findViewById(R.id.renter_age);
        tvAge.setText(String.format(getString(R.string.comments_user_age), mGson_Order.getRenterAge()));
        TextView tvDriverAge = (TextView) v.findViewById(R.id.renter_driver_age);
        tvDriverAge.setText(String.format(getString(R.string.comments_user_driver_age), mGson_Order.getRenterDriveAge()));
        TextView tvJoinTime = (TextView) v.findViewById(R.id.renter_join_time);
        tvJoinTime.setText(String.format(getString(R.string.comments_user_join_time), mGson_Order.join_time));
        TextView tvRentDays = (TextView) v.findViewById(R.id.renter_days);
        tvRentDays.setText(String.format(getString(R.string.comments_user_rent_days), mGson_Order.rent_day));
        TextView tvRentTimes = (TextView) v.findViewById(R.id.renter_times);
        tvRentTimes.setText(String.format(getString(R.string.comments_user_rent_times), mGson_Order.rent_num));
        TextView tvTitle = (TextView) v.findViewById(R.id.renter_comments_title);
        // The summary title carries the order's comment count.
        tvTitle.setText(String.format(getString(R.string.comments_title_summary), mGson_Order.comment_count));
        RatingBar rb = (RatingBar)v.findViewById(R.id.ratingbarId);
        // The stored rating is converted by Utils.Rating.parseRenterRating into the float the
        // RatingBar takes.
        float rating = Utils.Rating.parseRenterRating(mGson_Order.renter_rating);
        Utils.Log.d("ActivityRenterComments updateAccordingToUser order rating:" + mGson_Order.renter_rating);
        rb.setRating(rating);
        
    }

    /**
     * setContentView must come first, because the lookups here and in switchTo, which the adapter
     * constructor calls, depend on the inflated layout.
     */
    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_renter_comments);

        View btnBack = findViewById(R.id.title_back);
        btnBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.title_text);
        tvTitle.setText(R.string.comments_renter_title);
        View btnRefresh = findViewById(R.id.button_refresh);
        btnRefresh.setOnClickListener(this);

        mListView = (XListView) findViewById(R.id.listview);
        // While the adapter reports no rows, the list shows this panel instead.
        mListView.setEmptyView(findViewById(R.id.bar_renter_comments_content));
        // Constructing the adapter wires the list, registers the observer and starts the first
        // fetch, so the call below draws the header from the order before any comments arrive.
        mAdapter = new CommentListAdapter(this, mItem_Comment, mListView);
        updateAccordingToUser();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;
        case R.id.button_refresh:
            // A refresh repeats the initial request for this order's renter and shows the loading
            // panel until the observer reports a result or an error.
            mItem_Comment.listRenterComments(mGson_Order.renter);
            switchTo(ASTATUS_LOADING);
            break;
        default:
            break;
        }
    }

    //
    // inner class ....
    // ****************
    class CommentListAdapter extends BaseAdapter implements XListView.IXListViewListener,
            Item_Comment.Item_CommentObserver, AdapterView.OnItemClickListener {
        /**
         * Holds the context used for error toasts, plus its own references to the list and comment
         * item, which onDestroyed clears.
         */
        private Context mContext = null;
        private XListView mListView = null;
        private Item_Comment mItem_Comment = null;

        public CommentListAdapter(Context context, Item_Comment item,
                XListView listview) {
            mContext = context;
            mItem_Comment = item;
            mListView = listview;
            // Pull-to-refresh is on from the start, but load-more stays off until a listing
            // reports that more pages exist.
            mListView.setPullRefreshEnable(true);
            mListView.setPullLoadEnable(false);
            mListView.setXListViewListener(this);
            mListView.setAdapter(this);
            mListView.setOnItemClickListener(this);
            // attach ...
            mItem_Comment.attach(this);
            // fetch ...
            mItem_Comment.listRenterComments(mGson_Order.renter);
            // The request is issued before this switch, and the loading panel stays up until
            // onUserCommentsListed or onItemError changes it.
            ActivityRenterComments.this.switchTo(ASTATUS_LOADING);
        }

        /**
         * Undoes the constructor's wiring: it unhooks the list from the adapter, detaches the
         * observer and drops both references; onRefresh and onLoadMore check mItem_Comment for
         * null after this.
         */
        public void onDestroyed() {
            mListView.setAdapter(null);
            mListView = null;
            mItem_Comment.detach(this);
            mItem_Comment = null;
        }

        @Override
        public int getCount() {
            // Rows come from list 0 of the comment item, the same list that the observer callback
            // reacts to (dirtype 0) and that refresh and load-more act on.
            return mItem_Comment.size(0);
        }

        @Override
        public Object getItem(int position) {
            return mItem_Comment.commentAt(0, position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Gson_CommentList.Comment cmDoc = mItem_Comment.commentAt(0, position);
            View v = convertView;
            // A recycled row is reused as is and only a missing one is inflated; every field is
            // set again below, so no text or rating from another comment remains.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.comment_history_list_item, null);
            }
            TextView tvTime = (TextView) v.findViewById(R.id.text_time);
            // The header line joins the commenter and the comment's time, separated by a space.
            tvTime.setText(String.valueOf(cmDoc.getCommenter()) + " " + cmDoc.time);
            TextView tvContent = (TextView) v.findViewById(R.id.text_content);
            tvContent.setText(cmDoc.content);
            RatingBar rb = (RatingBar)v.findViewById(R.id.ratingbarId);
            float rating = Utils.Rating.parseRenterRating(cmDoc.rating);
            rb.setRating(rating);
            return v;
        }

        //
        // implements Item_CommentObserver ...
        // ***********************************

        @Override
        public void onUserCommentsListed(int dirtype, int cursor) {
            Utils.Log.d("ActivityRenterComments onCommentListGot cursor:" + cursor);
            // Only results for list 0 are handled and other dirtypes are ignored. On success the
            // content panel is shown, the list indicators stop, load-more is enabled only when the
            // item reports more pages, and the header is redrawn.
            if (dirtype == 0) {
                // make status to CONTENT ...
                ActivityRenterComments.this.switchTo(ASTATUS_CONTENT);
                // refresh adapter ...
                if (mAdapter != null) {
                    // mAdapter is assigned only after the constructor returns, so a callback
                    // arriving during construction skips these list updates.
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    // Example: when couldLoadMore(0) is false after the last page, the load-more
                    // footer is switched off.
                    mListView.setPullLoadEnable(mItem_Comment.couldLoadMore(0));
                    mAdapter.notifyDataSetChanged();
                }
                ActivityRenterComments.this.updateAccordingToUser();
            }
        }

        @Override
        public void onItemError(IItem item, AppConstants.ErrorNO err) {
            Utils.Log.d("ActivityRenterComments onItemError err:" + err);
            // Errors from other item types are ignored. A comment-item error shows a toast with
            // the message, switches to the network-error panel and stops any running
            // pull-to-refresh or load-more animation.
            if (item instanceof Item_Comment) {
                Utils.ErrHandler.toastErrMsg(mContext, err);
                ActivityRenterComments.this.switchTo(ASTATUS_ERROR);
                if (mAdapter != null) {
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                }
            }
        }

        /**
         * Calendar.MONTH is zero-based, hence the +1: January gives 0, which is shown as 1. The
         * six values fill the format string in year, month, day, hour, minute, second order.
         */
        private void updateRefreshTime() {
            Calendar cal = Calendar.getInstance();
            String time = String.format(
                    getString(R.string.xlistview_refresh_time),
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
            mListView.setRefreshTime(time);
        }

        @Override
        public void onRefresh() {
            Utils.Log.d("ActivityRenterComments onRefresh...");
            if (mItem_Comment != null) {
                // Requests list 0's first page again; the refresh time is stamped afterwards even
                // when the item has already been cleared.
                mItem_Comment.loadRefresh(0);
            }
            updateRefreshTime();
        }

        @Override
        public void onLoadMore() {
            Utils.Log.d("ActivityRenterComments onLoadMore...");
            if (mItem_Comment != null) {
                // Requests the next page of list 0; this is reachable only after a listing has
                // enabled pull-load.
                mItem_Comment.loadMore(0);
            }
        }

        //
        // implements OnItemClickListener ...
        // *********************************
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Utils.Log.d("ActivityRenterComments Adapter onItemClick position:"
                    + position);
            if (position >= 1) {
                int index = position - 1;
            }
        }

        @Override
        public void onCommentOK() {
        }

        @Override
        public void onCommentFailed(String err) {

        }

    }
}
