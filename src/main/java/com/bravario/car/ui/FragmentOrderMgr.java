/*
 * Shows one category of the current car's orders in a pull-to-refresh XListView, with only one of
 * a loading, list or error bar visible at a time. onCreate reads the category index from the
 * fragment arguments and takes the car and order-list items from the application model.
 * onCreateView inflates the layout, and setupViews builds the inner adapter, which registers as
 * observer, requests the first page and shows the loading bar. The order-list item then calls back
 * with results or errors; these refresh the list, toggle load-more and, for low category indexes,
 * update a badge on the host activity. onDestroyView detaches the observer so later results no
 * longer reach the released views.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCarOrderList;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.util.Utils;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class FragmentOrderMgr extends Fragment implements View.OnClickListener {
    /**
     * Visibility states passed to switchTo; each one shows exactly one of the content, loading and
     * error bars.
     */
    private static final int FSTAUTS_LOADING = 0;
    private static final int FSTATUS_ORDERLIST = 1;
    private static final int FSTATUS_ERROR = 2;

    private View mViewRoot;
    /**
     * Compared with the requested state in switchTo; it starts at -1 so it matches none of the
     * three states.
     */
    private int mCurrentStatus = -1;
    /**
     * Category index from the "which" argument; it selects the list in the shared order-list item,
     * the empty-list message and whether a badge is shown.
     */
    private int mWhich;
    private String mCategory;
    private XListView mListView;
    private View mContentBar;
    private View mLoadingBar;
    private View mErrorBar;

    private BravarioApplication mApp;
    private AppModel mModel;

    private Item_MyCar mItem_MyCar;
    private Item_MyCarOrderList mItem_MyCarOrderList;
    private MyOrderListAdapter mAdapter;

    /**
     * Acts as list adapter, pull and load listener, row click handler and model observer at once.
     * It reads mWhich, mItem_MyCar and mItem_MyCarOrderList from the enclosing fragment, so it can
     * only be built after onCreate has set them. Its own mListView and mCategory hide the
     * fragment's fields of the same names.
     */
    class MyOrderListAdapter extends BaseAdapter implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener, Item_MyCarOrderList.Item_MyCarOrderListObserver {

        private Context mContext;
        private XListView mListView;
        private String mCategory;

        public MyOrderListAdapter(Context context, XListView listview, String category) {
            mContext = context;
            mListView = listview;
            mCategory = category;

            // Pull-to-refresh is on from the start, while load-more stays off until a result
            // reports through couldLoadMore that another page exists.
            mListView.setPullRefreshEnable(true);
            mListView.setPullLoadEnable(false);
            mListView.setXListViewListener(this);
            mListView.setAdapter(this);
            mListView.setOnItemClickListener(this);

            // Attaching before listOrders lets a result for this very request reach
            // onMyCarOrderListGot.
            mItem_MyCarOrderList.attach(this);

            Gson_MyCar mycar = mItem_MyCar.getMyCar();
            // The first page is requested with the owner phone and car number taken from the car
            // item.
            mItem_MyCarOrderList.listOrders(mWhich, mycar.owner_phone, mycar.car_no);
            switchTo(FSTAUTS_LOADING);
        }

        /**
         * Called from the fragment's onDestroyView: detaching stops the order-list item from
         * calling back into views that are gone, and dropping the adapter and list references lets
         * the destroyed view tree be released.
         */
        public void onViewDestroyed() {
            mItem_MyCarOrderList.detach(this);
            mListView.setAdapter(null);
            mListView = null;
        }

        @Override
        public int getCount() {
            // Count and rows come straight from the item's list for mWhich, so the screen changes
            // only after the item has new data and notifyDataSetChanged runs.
            return mItem_MyCarOrderList.size(mWhich);
        }

        @Override
        public Object getItem(int position) {
            return mItem_MyCarOrderList.orderAt(mWhich, position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so a given order's id changes when rows before it are
            // added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            mItem_MyCar.getMyCar();
            final Gson_Order order = (Gson_Order) getItem(position);

            View view = convertView;
            // A row is inflated only when the list has no recycled view; a recycled row has each
            // of its four text fields overwritten below.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.mycar_order_list_item, null);
            }

            TextView text;

            text = (TextView) view.findViewById(R.id.time_from);
            text.setText(order.time_from);

            text = (TextView) view.findViewById(R.id.time_to);
            text.setText(order.time_to);

            text = (TextView) view.findViewById(R.id.text_total);
            // The total is passed as a String, so the placeholder in balance_summary_text must
            // accept a string argument.
            text.setText(String.format(getString(R.string.balance_summary_text),
                    String.valueOf(order.total)));

            text = (TextView) view.findViewById(R.id.text_status);
            text.setText(order.getMyCarStatusString(mContext));


            return view;
        }

        private void updateRefreshTime() {
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from zero, hence the +1: in March it yields 2 and the label
            // shows 3. The six values fill the refresh-time resource in year, month, day, hour,
            // minute, second order.
            String time = String.format(
                    getString(R.string.xlistview_refresh_time),
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
            mListView.setRefreshTime(time);
        }

        @Override
        public void onMyCarOrderListGot(int category, int cursor) {
            Utils.Log.d("FragmentOrderMgr onMyCarOrderListGot category:" +
                    category + ", cursor:" + cursor);
            // The item reports a category index with each result; only a result for mWhich updates
            // this list.
            if (category == mWhich) {
                // mAdapter is assigned only after the constructor returns, so a result delivered
                // during construction skips the list-view calls and only switches the bar.
                if (mAdapter != null) {
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    // Load-more stays enabled only while the item reports another page for this
                    // category.
                    mListView.setPullLoadEnable(mItem_MyCarOrderList.couldLoadMore(category));
                    mAdapter.notifyDataSetChanged();
                }
                switchTo(FSTATUS_ORDERLIST);
                // Only category indexes 0 to 2 push their row count to the host activity's badge.
                if (mWhich < 3)
                    showBadge(getCount());
            }
        }

        @Override
        public void onItemError(IItem item, AppConstants.ErrorNO err) {
            Utils.Log.d("FragmentOrderMgr onItemError err:" + err);
            // Errors reported for other observed items are ignored.
            if (item instanceof Item_MyCarOrderList) {
                Utils.ErrHandler.toastErrMsg(mContext, err);
                switchTo(FSTATUS_ERROR);
                if (mAdapter != null) {
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                }
            }
        }

        @Override
        public void onRefresh() {
            Utils.Log.d("FragmentOrderMgr onRefresh...");
            if (mItem_MyCarOrderList != null) {
                mItem_MyCarOrderList.loadRefresh(mWhich);
            }
            // The refresh label is set as soon as the pull starts, not when the result arrives.
            updateRefreshTime();
        }

        @Override
        public void onLoadMore() {
            Utils.Log.d("FragmentOrderMgr onLoadMore...");
            if (mItem_MyCarOrderList != null) {
                mItem_MyCarOrderList.loadMore(mWhich);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Utils.Log.d("FragmentMyCarEx Adapter onItemClick position:" + position);
            // the list header takes the first row
            if (position >= 1)
                position -= 1;
            // After the header shift above, list position 3 maps to order index 2, whose order_no
            // opens the detail screen.
            Gson_Order order = (Gson_Order) getItem(position);
            ActivityMyCarOrderDetail.launchMe(mContext, order.order_no);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.Log.d("FragmentOrderMgr onCreate...");

        // The application context is cast to BravarioApplication to reach the AppModel, from which
        // both items used by the adapter are fetched.
        mApp = (BravarioApplication) getActivity().getApplicationContext();
        mModel = mApp.getModel();
        mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
        mItem_MyCarOrderList = (Item_MyCarOrderList) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARORDERLIST);

        // Arguments must be set before the fragment is created; a missing "which" key yields 0
        // from Bundle.getInt.
        Bundle bundle = getArguments();
        mCategory = bundle.getString("arg");
        mWhich = bundle.getInt("which");
        Utils.Log.d("FragmentOrderMgr onCreate category:" + mCategory +
                ", which:" + mWhich);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Utils.Log.d("FragmentOrderMgr onCreateView");
        mViewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_order_mgr_list,
                container, false);
        // setupViews ends by building the adapter, which starts loading at once, so the layout
        // must be inflated first.
        setupViews(savedInstanceState);
        return mViewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.Log.d("FragmentOrderMgr onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.Log.d("FragmentOrderMgr onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.Log.d("FragmentOrderMgr onDestroyView");
        // Must run on each view teardown, because the next onCreateView builds a new adapter that
        // attaches again.
        mAdapter.onViewDestroyed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.Log.d("FragmentOrderMgr onDestroy");
    }

    private void switchTo(int fstatus) {
        Utils.Log.d("FragmentOrderMgr switchTo fstatus:" + fstatus + ", curr:" +
                mCurrentStatus);
        // Visibility changes only for a state different from mCurrentStatus; a value other than
        // the three constants leaves the bars as they are.
        if (mCurrentStatus != fstatus) {
            switch (fstatus) {
            case FSTAUTS_LOADING:
                mContentBar.setVisibility(View.INVISIBLE);
                mErrorBar.setVisibility(View.INVISIBLE);
                mLoadingBar.setVisibility(View.VISIBLE);
                break;
            case FSTATUS_ORDERLIST:
                mContentBar.setVisibility(View.VISIBLE);
                mErrorBar.setVisibility(View.INVISIBLE);
                mLoadingBar.setVisibility(View.INVISIBLE);
                break;
            case FSTATUS_ERROR:
                mContentBar.setVisibility(View.INVISIBLE);
                mErrorBar.setVisibility(View.VISIBLE);
                mLoadingBar.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    private void setupViews(Bundle savedInstanceState) {
        mListView = (XListView) mViewRoot.findViewById(R.id.xlistview);
        // The list shows this empty view whenever the adapter count is 0.
        mListView.setEmptyView(mViewRoot.findViewById(R.id.view_empty));
        mContentBar = mViewRoot.findViewById(R.id.bar_content);
        mLoadingBar = mViewRoot.findViewById(R.id.loading_bar);
        mErrorBar = mViewRoot.findViewById(R.id.error_bar);

        mViewRoot.findViewById(R.id.view_how_gain_money).setOnClickListener(this);
        mErrorBar.findViewById(R.id.button_refresh).setOnClickListener(this);

        TextView text = (TextView) mViewRoot.findViewById(R.id.view_empty_desc);
        // One empty-list message per category index 0 to 4; an mWhich outside that range throws
        // ArrayIndexOutOfBoundsException here.
        int[] emptys = new int[] {
                R.string.mycar_no_order_pending,
                R.string.mycar_no_order_ongoing,
                R.string.mycar_no_order_comment,
                R.string.mycar_no_order_done,
                R.string.mycar_no_order_cancel,
        };
        text.setText(emptys[mWhich]);

        // Created last, because its constructor calls switchTo, which needs all three bars found
        // above.
        mAdapter = new MyOrderListAdapter(getActivity(), mListView, mCategory);
    }

    @Override
    public void onClick(View v) {
        Utils.Log.d("FragmentOrderMgr onClick view id:" + v.getId());
        switch (v.getId()) {
        case R.id.view_how_gain_money:
            ActivityWebView.launchActivityHowOwnerGainsMoney(getActivity());
            break;
        // The retry button on the error bar repeats the first request and returns to the loading
        // bar.
        case R.id.button_refresh:
            Gson_MyCar mycar = mItem_MyCar.getMyCar();
            mItem_MyCarOrderList.listOrders(mWhich, mycar.owner_phone, mycar.car_no);
            switchTo(FSTAUTS_LOADING);
            break;
        default:
            break;
        }
    }

    private void showBadge(int count) {
        // The host activity must be ActivityOrderMgr, or this cast throws ClassCastException.
        ActivityOrderMgr activity = (ActivityOrderMgr) getActivity();
        activity.showBager(mWhich, count);
    }
}
