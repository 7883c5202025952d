/*
 * Shows the user's car orders as one of four pages that swap inside the fragment's root: a loading
 * spinner, a start page with a rent-now button, an order list, or an error page. Callbacks from
 * the user item and the order-list item choose the page. A login or profile update either shows
 * the start page or requests orders for the selected category, and a delivered list swaps in the
 * list page. Title tabs set the category field, and the inner adapter reads that field on every
 * lookup. onInitialized must run before any click or destroy, since it sets both items, and
 * setTitle must run before any page other than the spinner is shown.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_OrderList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class FragmentUseCarEx extends FragmentWithTitle implements
    View.OnClickListener, 
    Item_User.Item_UserObserver,
    Item_OrderList.Item_OrderListObserver,
    AppConstants {

    private final static int FSTATUS_ERROR = 3;
    private final static int FSTATUS_INIT_LOADING = 0;
    private final static int FSTATUS_INIT_PAGE = 1;
    private final static int FSTATUS_USECAR_LIST = 2;

    /**
     * The FSTATUS_ values index this array, so its order must stay spinner, start page, order
     * list, error page to match values 0 to 3.
     */
    private final static int[] FSTATUS_LAYOUTS = {
        R.layout.bar_loading_progress,
        R.layout.use_car_init_page,
        R.layout.use_car_order_list_ex,
        R.layout.network_err,
    };

    /**
     * -1 means no page has been inflated into the current root, so the next switchTo always
     * inflates one.
     */
    private int mCurrentStatus = -1;
    /**
     * Category key, one of GOING, DONE or CANCELLED. It is passed to the order-list item and used
     * by the adapter for size and lookup.
     */
    private String mCurrentCategory = "GOING";

    /**
     * Container that switchTo empties and refills with the current page.
     */
    private ViewGroup mViewRoot;
    private TextView mViewRenterStatus;
    private TextView mViewGoing;
    private TextView mViewDone;
    private TextView mViewCancelled;
    /**
     * Set only while the list page is shown, and cleared whenever the adapter is released.
     */
    private XListView mListView;

    private Item_User mItem_User;
    private Item_OrderList mItem_OrderList;
    
    /**
     * Exists only while the list page is shown, where it observes the order-list item for refresh
     * and load-more results.
     */
    private OrderListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework attaches the returned view
        // itself.
        mViewRoot = (ViewGroup)inflater.inflate(
                R.layout.fragment_use_car_ex, container, false/* attachToRoot */);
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

        // Releasing the adapter unbinds it from the list view and stops it observing the order
        // list, so it no longer touches views that are being discarded.
        if (null != mAdapter) {
            mAdapter.onViewDestroyed();
            mAdapter = null;
            mListView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both items are assigned in onInitialized, so that callback must have run before the
        // fragment is destroyed.
        mItem_User.detach(this);
        mItem_OrderList.detach(this);
    }

    /**
     * Reached through setTitle. The four tab views found here are used by updateAccordingToStatus,
     * updateAccordingToCategory and onClick, and they stay null until a title view is set.
     */
    @Override
    public void onTitleSet() {
        Utils.Log.d("FragmentUseCarEx onTitleSet");

        if (null != mViewTitle) {
            mViewGoing = (TextView)((ViewGroup)mViewTitle).findViewById(R.id.title_car_going);
            mViewDone = (TextView)((ViewGroup)mViewTitle).findViewById(R.id.title_car_done);
            mViewCancelled = (TextView)((ViewGroup)mViewTitle).findViewById(R.id.title_car_cancelled);
            mViewRenterStatus = (TextView)((ViewGroup)mViewTitle).findViewById(R.id.title_car_renter_status);

            mViewGoing.setOnClickListener(this);
            mViewDone.setOnClickListener(this);
            mViewCancelled.setOnClickListener(this);
            mViewRenterStatus.setOnClickListener(this);
        }
    }
    
    /**
     * The start page shows only the renter status entry, while the list and error pages show the
     * three category tabs. The spinner has no case, so it leaves the tabs as they were and a
     * category switch keeps them visible.
     */
    private void updateAccordingToStatus(View layout, int fstatus) {
        switch (fstatus) {
        case FSTATUS_INIT_PAGE:
            mViewRenterStatus.setVisibility(View.VISIBLE);
            mViewGoing.setVisibility(View.GONE);
            mViewDone.setVisibility(View.GONE);
            mViewCancelled.setVisibility(View.GONE);
            break;
        case FSTATUS_USECAR_LIST:
            mViewRenterStatus.setVisibility(View.GONE);
            mViewGoing.setVisibility(View.VISIBLE);
            mViewDone.setVisibility(View.VISIBLE);
            mViewCancelled.setVisibility(View.VISIBLE);
            break;
        case FSTATUS_ERROR:
            mViewRenterStatus.setVisibility(View.GONE);
            mViewGoing.setVisibility(View.VISIBLE);
            mViewDone.setVisibility(View.VISIBLE);
            mViewCancelled.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Wires up the freshly inflated page. For the list page it also builds a new adapter, which
     * binds itself to the list view and attaches to the order-list item. The empty view shown for
     * a category with no orders has a button that snaps the host to page 0.
     */
    private void setupAccordingToStatus(View layout, int fstatus) {
        switch (fstatus) {
        case FSTATUS_INIT_PAGE:
            layout.findViewById(R.id.view_rent_car_now).setOnClickListener(this);
            break;
        case FSTATUS_USECAR_LIST:
            mListView = (XListView)layout.findViewById(R.id.listview_use_car);
            View empty = layout.findViewById(R.id.view_empty);
            empty.findViewById(R.id.view_use_now).setOnClickListener(this);
            mListView.setEmptyView(empty);
            
            mAdapter = new OrderListAdapter(getActivity(), mItem_OrderList, mListView);
            break;
        case FSTATUS_ERROR:
            layout.findViewById(R.id.button_refresh).setOnClickListener(this);
            break;
        }
    }

    /**
     * Rebuilds the root only when the page changes. Repeated calls with the same state, such as
     * several list deliveries, keep the current views and adapter.
     */
    private void switchTo(int fstatus) {

        Utils.Log.d(new StringBuilder()
            .append("FragmentUSECarEx switchTo fstatus:")
            .append(fstatus)
            .append(", curr:")
            .append(mCurrentStatus)
            .toString());

        if (mCurrentStatus != fstatus) {
            // Leaving the list page releases the adapter first, so it stops observing the order
            // list before its views are removed.
            if (mCurrentStatus == FSTATUS_USECAR_LIST) {
                if (null != mAdapter) {
                    mAdapter.onViewDestroyed();
                    mAdapter = null;
                    mListView = null;
                }
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            mViewRoot.removeAllViews();
            // With attachToRoot true, inflate returns mViewRoot itself, so the lookups in
            // setupAccordingToStatus search the whole root.
            View layout = inflater.inflate(FSTATUS_LAYOUTS[fstatus],
                            mViewRoot, true);
            setupAccordingToStatus(layout, fstatus);
            updateAccordingToStatus(layout, fstatus);
            mCurrentStatus = fstatus;
        }
    }

    /**
     * Exactly one tab ends up selected, and any category other than GOING or DONE selects the
     * cancelled tab.
     */
    private void updateAccordingToCategory() {
        if (mCurrentCategory.equals("GOING")) {
            mViewGoing.setSelected(true);
            mViewDone.setSelected(false);
            mViewCancelled.setSelected(false);
        } else if (mCurrentCategory.equals("DONE")) {
            mViewDone.setSelected(true);
            mViewGoing.setSelected(false);
            mViewCancelled.setSelected(false);
        } else {
            mViewCancelled.setSelected(true);
            mViewDone.setSelected(false);
            mViewGoing.setSelected(false);
        }
    }

    private void setupViews(Bundle savedInstanceState) {
        // A recreated view rebuilds the last page. A first view shows the spinner, and
        // onInitialized later chooses the real page.
        int fstatus = mCurrentStatus < 0 ? FSTATUS_INIT_LOADING : mCurrentStatus;
        // Cleared so that switchTo does not skip the rebuild when the stored state equals the
        // requested one but the new root is still empty.
        mCurrentStatus = -1;
        switchTo(fstatus);
    }

    @Override
    public void onClick(View v) {
        Utils.Log.d("FragmentUseCarEx onClick view id:" + v.getId());

        switch (v.getId()) {
        case R.id.view_rent_custom_service:
            contactCustomService();
            break;
        // Each category tab sets the category, marks itself, shows the spinner and requests that
        // category. onOrderListGot later swaps in the list.
        case R.id.title_car_done:
            mCurrentCategory = "DONE";
            mViewDone.setSelected(true);
            mViewGoing.setSelected(false);
            mViewCancelled.setSelected(false);
            switchTo(FSTATUS_INIT_LOADING);
            mItem_OrderList.listDone(mItem_User.getUserPhone());
            break;
        case R.id.title_car_going:
            mCurrentCategory = "GOING";
            mViewGoing.setSelected(true);
            mViewDone.setSelected(false);
            mViewCancelled.setSelected(false);
            switchTo(FSTATUS_INIT_LOADING);
            mItem_OrderList.listGoing(mItem_User.getUserPhone());
            break;
        case R.id.title_car_cancelled:
            mCurrentCategory = "CANCELLED";
            mViewCancelled.setSelected(true);
            mViewDone.setSelected(false);
            mViewGoing.setSelected(false);
            switchTo(FSTATUS_INIT_LOADING);
            mItem_OrderList.listCanceled(mItem_User.getUserPhone());
            break;
        // A logged-on user goes to renter authorisation, and anyone else goes to logon.
        case R.id.view_rent_car_now:
            if (mItem_User.isLoggedOn()) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ActivityAuthRenter.class);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ActivityLogon.class);
                getActivity().startActivity(intent);
            }
            break;
        // When logged on, it retries the current category. When only a previous login exists, it
        // logs on again from stored state, and the login callbacks then pick the page. With
        // neither, the click does nothing.
        case R.id.button_refresh:
            if (mItem_User.isLoggedOn()) {
                switchTo(FSTATUS_INIT_LOADING);
                mItem_OrderList.listOrders(mItem_User.getUserPhone(), mCurrentCategory);
            } else if (mItem_User.wasLoggedOn()) {
                switchTo(FSTATUS_INIT_LOADING);
                mItem_User.logonFromLocalStatus();
            }
            break;
        // Button on the empty-list view.
        case R.id.view_use_now:
            snapToPage(0);
            break;
        }
    }

    @Override
    public void onInitializing() {
        Utils.Log.d("FragmentUseCarEx onInitializing...");
    }

    @Override
    public void onInitialized() {
        Utils.Log.d("FragmentUseCarEx onInitialized...");

        // Gets or creates the shared items and registers this fragment as their observer. Every
        // later callback and click depends on these two fields.
        mItem_User = (Item_User)mModel.getOrNewItem(
                IItem.ItemType.ITEM_USER);
        mItem_User.attach(this);

        mItem_OrderList = (Item_OrderList)mModel.getOrNewItem(
                IItem.ItemType.ITEM_ORDERLIST);
        mItem_OrderList.attach(this);

        // A logged-on user with status IDLE or REJECTED gets the start page with no fetch. Any
        // other status shows the spinner and requests the current category, which on first load is
        // GOING.
        if (mItem_User.isLoggedOn()) {
            String status = mItem_User.getUserStatus();
            int fstatus = (status.equals("IDLE")
                          || status.equals("REJECTED"))
                          ? FSTATUS_INIT_PAGE
                          : FSTATUS_INIT_LOADING;
            switchTo(fstatus);
            if (fstatus != FSTATUS_INIT_PAGE) {
                mItem_OrderList.listOrders(mItem_User.getUserPhone(), mCurrentCategory);
            }
        } else {
            switchTo(FSTATUS_INIT_PAGE);
        }

        // Highlights the tab for the current category.
        updateAccordingToCategory();
    }

    /**
     * Applies the same page choice as onInitialized, run again after a login completes.
     */
    @Override
    public void onUserLoggedOn() {
        Utils.Log.d("FragmentUseCarEx onUserLoggedOn");
        String status = mItem_User.getUserStatus();
        int fstatus = (status.equals("IDLE")
                      || status.equals("REJECTED"))
                      ? FSTATUS_INIT_PAGE
                      : FSTATUS_INIT_LOADING;
        switchTo(fstatus);
        if (fstatus != FSTATUS_INIT_PAGE) {
            mItem_OrderList.listOrders(mItem_User.getUserPhone(), mCurrentCategory);
        }
    }

    @Override
    public void onUserLoggedFailed(String reason) {
        switchTo(FSTATUS_INIT_PAGE);
    }

    @Override
    public void onUserLoggedOff() {
        Utils.Log.d("FragmentUseCarEx onUserLoggedOff");
        switchTo(FSTATUS_INIT_PAGE);
    }

    @Override
    public void onResetOK() {
        // Do nothing.
    }

    @Override
    public void onResetFailed(String reason) {
        // Do nothing.
    }

    @Override
    public void onVeriCodeGot(int valid_period) {
        // Do nothing.
    }

    @Override
    public void onVeriCodePass() {
        // Do nothing.
    }

    @Override
    public void onVeriCodeFailed() {
        // Do nothing.
    }

    /**
     * A profile update can change the user status, so the page is chosen again with the same
     * IDLE/REJECTED rule.
     */
    @Override
    public void onUpdateOK() {
        Utils.Log.d("FragmentUseCarEx onUpdateOK...");
        String status = mItem_User.getUserStatus();
        int fstatus = (status.equals("IDLE")
                      || status.equals("REJECTED"))
                      ? FSTATUS_INIT_PAGE
                      : FSTATUS_INIT_LOADING;
        switchTo(fstatus);
        if (fstatus != FSTATUS_INIT_PAGE) {
            mItem_OrderList.listOrders(mItem_User.getUserPhone(), mCurrentCategory);
        }
    }

    @Override
    public void onUpdateFailed() {
        // Do nothing.
    }

    @Override
    public void onUserInfoUpdated(boolean success) {
        // Do nothing.
    }

    /**
     * Only switches to the list page. The adapter, also an observer, stops the refresh indicators
     * and redraws.
     */
    @Override
    public void onOrderListGot(int cursor) {
        Utils.Log.d("FragmentUseCarEx onOrderListGot cursor:" + cursor);
        switchTo(FSTATUS_USECAR_LIST);
    }

    @Override
    public void onOrderListUpdated(String category) {
        // Do nothing.
    }

    /**
     * Errors from the user or order-list item show a toast. The error page with its refresh button
     * follows if a login existed, and the start page otherwise.
     */
    @Override
    public void onItemError(IItem item, ErrorNO err) {
        Utils.Log.d("FragmentUseCarEx asdf onItemError err:" + err);

        if (item instanceof Item_OrderList
        ||  item instanceof Item_User) {
            Utils.ErrHandler.toastErrMsg(getActivity(), err);

            if (mItem_User.wasLoggedOn()) {
                switchTo(FSTATUS_ERROR);
            } else {
                switchTo(FSTATUS_INIT_PAGE);
            }
        }
    }

    /**
     * Feeds the list page from the order-list item for whichever category is current, and forwards
     * pull-to-refresh and load-more gestures to that item. It registers itself as an observer in
     * its constructor and must be released with onViewDestroyed.
     */
    class OrderListAdapter extends BaseAdapter 
                           implements 
                           XListView.IXListViewListener,
                           Item_OrderList.Item_OrderListObserver,
                           AdapterView.OnItemClickListener
    {
        private Item_OrderList mItem_OrderList;
        private Context mContext;
        private XListView mListView;
        private DisplayImageOptions mDisplayOptions;

        public OrderListAdapter(
                Context context, 
                Item_OrderList orderlist,
                XListView listview) {
            mContext = context;
            mItem_OrderList = orderlist;
            mListView = listview;
            
            // Orders without a cover URI show a placeholder. Images are cached in memory and on
            // disk, downsampled by powers of two, decoded as RGB_565 and faded in over 300 ms.
            mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_outback)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
            
            // Pull-down refresh is on from the start, and load-more stays off until onOrderListGot
            // learns that this category has more to fetch.
            mListView.setPullRefreshEnable(true);
            mListView.setPullLoadEnable(false);

            mListView.setXListViewListener(this);
            mListView.setAdapter(this);
            mListView.setOnItemClickListener(this);

            mItem_OrderList.attach(this);
        }

        /**
         * Afterwards the adapter holds no list view or item, so it must not be used again; both
         * callers drop their reference right away.
         */
        public void onViewDestroyed() {
            mListView.setAdapter(null);
            mListView = null;
            mItem_OrderList.detach(this);
            mItem_OrderList = null;
        }

        @Override
        public int getCount() {
            // Reads the current category on each call, so a category change takes effect at the
            // next redraw.
            return mItem_OrderList.size(mCurrentCategory);
        }

        @Override
        public Object getItem(int position) {
            return mItem_OrderList.orderAt(mCurrentCategory, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Gson_Order order = (Gson_Order)getItem(position);
            View item = convertView;
            
            // Reuses convertView when the list offers one, and inflates a new row only otherwise.
            if (null == item) {
                LayoutInflater vi = (LayoutInflater)getActivity()
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                item = vi.inflate(R.layout.order_list_item, null);
            }

            //
            // Set up all the views
            //
            ImageView viewCarCover = 
                (ImageView)item.findViewById(R.id.view_order_car_cover);
            ImageLoader.getInstance().displayImage(
                    order.cover, viewCarCover, mDisplayOptions);

            TextView viewCarModel = 
                (TextView)item.findViewById(R.id.view_order_car_model);
            viewCarModel.setText(new StringBuilder()
                    .append(order.brand)
                    .append(" ")
                    .append(order.model)
                    .toString());

            TextView viewOrderPeriod = 
                (TextView)item.findViewById(R.id.view_order_car_period);
            // The period reads as start time, the localized label_to separator, then end time.
            viewOrderPeriod.setText(new StringBuilder()
                    .append(order.time_from)
                    .append(getString(R.string.label_to))
                    .append(order.time_to)
                    .toString());

            TextView viewOrderStatus =
                (TextView)item.findViewById(R.id.view_order_status);
            viewOrderStatus.setText(order.getStatusString(mContext));

            return item;
        }

        @Override
        public void onOrderListGot(int cursor) {
            Utils.Log.d("FragmentUseCarEx onOrderListGot cursor:" + cursor);

            // Checks the fragment's adapter field, so an event after release does nothing.
            // Load-more stays enabled only while the item reports that more orders exist for this
            // category.
            if (mAdapter != null) {
                mListView.stopRefresh();
                mListView.stopLoadMore();
                mListView.setPullLoadEnable(
                        mItem_OrderList.couldLoadMore(mCurrentCategory));
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onOrderListUpdated(String category) {
            // Updates for other categories are ignored because they are not on screen.
            if (mCurrentCategory.equals(category)) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemError(IItem item, ErrorNO err) {
            Utils.Log.d("FragmentUseCarEx onItemError err:" + err);

            if (item instanceof Item_OrderList) {
                Utils.ErrHandler.toastErrMsg(mContext, err);
            }
        }

        private void updateRefreshTime() {

            Calendar cal = Calendar.getInstance();

            // Calendar months are zero-based, so one is added: March gives 2 + 1 = 3. The format
            // string takes year, month, day, hour, minute and second in that order.
            String time = String.format(
                FragmentUseCarEx.this.getString(R.string.xlistview_refresh_time),
                cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1),
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

            mListView.setRefreshTime(time);
        }

        @Override
        public void onRefresh() {
            Utils.Log.d("FragmentUseCarEx onRefresh...");

            // The item is null once onViewDestroyed has run, so a late gesture is ignored.
            if (null != mItem_OrderList) {
                mItem_OrderList.loadRefresh();
            }

            updateRefreshTime();
        }

        @Override
        public void onLoadMore() {
            Utils.Log.d("FragmentUseCarEx onLoadMore...");

            if (null != mItem_OrderList) {
                mItem_OrderList.loadMore();
            }
        }

        @Override
        public void onItemClick(
                AdapterView<?> parent, View view, int position, long id) {
            Utils.Log.d("FragmentUseCarEx Adapter onItemClick position:" + position);
            // Positions of 1 or more are shifted down by one before the lookup, so position 3
            // opens order 2 while position 0 stays 0. The order number then opens the detail
            // screen.
            Gson_Order order = (Gson_Order)getItem(position >= 1 ? (position - 1) : position);
            Utils.Log.d("FragmentUseCarEx adapter order:" + order);
            ActivityOrderDetail.launchMe(mContext, order.order_no);
        }
    }
}
