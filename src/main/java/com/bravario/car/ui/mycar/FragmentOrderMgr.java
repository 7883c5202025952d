/*
 * Lists the current car's orders for one category (ongoing, done or cancel) chosen by the "arg"
 * argument. onCreate takes the actions from the application model and maps the category to the
 * integer code that MyCarOrderListAction is queried with. onCreateView runs setupViews, which
 * builds the list, its load-more footer, pull-to-refresh, the empty text and finally
 * MyOrderListAdapter, whose constructor attaches to the action and requests the orders. Results
 * return as "MyCarOrderListAction_listOrders" callbacks in the adapter, which refresh the list and
 * footer, switch between loading, list and error views, and report the count to ActivityOrderMgr
 * for its badge. Rows are read straight from the action by category, so the adapter holds no copy
 * of the data.
 */
package com.bravario.car.ui.mycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.MyCarOrderListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.ui.other.ActivityWebView;
import com.bravario.car.util.Utils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class FragmentOrderMgr extends Fragment implements View.OnClickListener {
    /**
     * Three mutually exclusive display states passed to switchTo: only one of list, error bar and
     * loading bar is visible in each.
     */
    static final private int FSTAUTS_LOADING = 0;
    static final private int FSTATUS_ORDERLIST = 1;
    static final private int FSTATUS_ERROR = 2;
    private View mViewRoot;
    private BravarioApplication mApp;
    private AppModel mModel;
    private UserAction mUserAction;
    private MyCarAction mMyCarAction;
    private MyCarOrderListAction mMyCarOrderListAction;

    private ListView mListView;
    private PtrClassicFrameLayout mPtrFrame;
    private MyOrderListAdapter mAdapter;
    private View mLoadingBar;
    private View mErrorBar;
    /**
     * Starts at -1, which matches none of the states, so the first switchTo call always changes
     * the views.
     */
    private int mCurrentStatus = -1;
    private String mCategory;
    private int mCategoryInt;
    private View footView;
    private LinearLayout lytLoadMoreIng;
    private TextView txtHaveLoadAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.Log.d("FragmentOrderMgr onCreate...");
        mApp = (BravarioApplication) getActivity().getApplicationContext();
        mModel = mApp.getModel();
        mUserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
        mMyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
        mMyCarOrderListAction = (MyCarOrderListAction) mModel.getAction(AppModel.ActionType.MyCarOrderListAction);
        mCategory = getArguments().getString("arg");
        if ("ongoing".equals(mCategory)) {
            // Category codes are ongoing 1, done 2 and cancel 0; an unrecognized category leaves
            // the field at its default 0, the same as cancel.
            mCategoryInt = 1;
        } else if ("done".equals(mCategory)) {
            mCategoryInt = 2;
        } else if ("cancel".equals(mCategory)) {
            mCategoryInt = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.Log.d("FragmentOrderMgr onCreateView");
        mViewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_order_mgr, container, false);
        setupViews(savedInstanceState);
        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter detaches from the action and unbinds the list, so later load results do not
        // reach the destroyed views.
        mAdapter.onViewDestroyed();
    }

    private void switchTo(int fstatus) {
        Utils.Log.d("FragmentOrderMgr switchTo fstatus:" + fstatus + ", curr:" + mCurrentStatus);

        if (mCurrentStatus != fstatus) {
            switch (fstatus) {
            case FSTAUTS_LOADING:
                mPtrFrame.setVisibility(View.INVISIBLE);
                mErrorBar.setVisibility(View.INVISIBLE);
                mLoadingBar.setVisibility(View.VISIBLE);
                break;
            case FSTATUS_ORDERLIST:
                mPtrFrame.setVisibility(View.VISIBLE);
                mErrorBar.setVisibility(View.INVISIBLE);
                mLoadingBar.setVisibility(View.INVISIBLE);
                break;
            case FSTATUS_ERROR:
                mPtrFrame.setVisibility(View.INVISIBLE);
                mErrorBar.setVisibility(View.VISIBLE);
                mLoadingBar.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    private void setupViews(Bundle savedInstanceState) {
        mListView = (ListView) mViewRoot.findViewById(R.id.listview);
        mListView.setEmptyView(mViewRoot.findViewById(R.id.view_empty));
        
        // The footer holds a loading-more indicator and an all-loaded message; the scroll listener
        // and the adapter's callbacks toggle them.
        footView=LayoutInflater.from(getActivity()).inflate(R.layout.layout_listview_root, null);
        lytLoadMoreIng = (LinearLayout) footView.findViewById(R.id.lyt_load_more_ing);
        txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
        mListView.addFooterView(footView);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer row, so the last position is the footer: e.g. 10
                // orders give a count of 11 and loading starts once position 10 is visible and
                // scrolling has stopped.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1)) {
                    // 滚动已停止，且已滑动到底部
                    if(mMyCarOrderListAction.couldLoadMore(mCategoryInt)){
                        txtHaveLoadAll.setVisibility(View.INVISIBLE);
                        lytLoadMoreIng.setVisibility(View.VISIBLE);
                        mMyCarOrderListAction.loadMore(mCategoryInt);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mPtrFrame = (PtrClassicFrameLayout) mViewRoot.findViewById(R.id.ptr_layout);
        // Keys the library's last-updated time to this fragment.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mMyCarOrderListAction.loadRefresh(mCategoryInt);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh starts only when the list cannot scroll further up, as judged by
                // the library's default helper.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }
        });
        mLoadingBar = mViewRoot.findViewById(R.id.loading_bar);
        mErrorBar = mViewRoot.findViewById(R.id.error_bar);
        // 赚钱秘籍
        mViewRoot.findViewById(R.id.view_how_gain_money).setOnClickListener(this);
        // set callbacks
        mErrorBar.findViewById(R.id.button_refresh).setOnClickListener(this);

        // This index uses a different order from mCategoryInt (cancel is 2 here but 0 there); an
        // unrecognized category falls back to the ongoing text.
        final int[] EMPTY_TEXTS = { R.string.mycar_no_order_ongoing, R.string.mycar_no_order_done,
                R.string.mycar_no_order_cancel };
        int index = 0;
        if ("ongoing".equals(mCategory)) {
            index = 0;
        } else if ("done".equals(mCategory)) {
            index = 1;
        } else if ("cancel".equals(mCategory)) {
            index = 2;
        }
        ((TextView) mViewRoot.findViewById(R.id.view_empty_desc)).setText(EMPTY_TEXTS[index]);

        // setData
        mAdapter = new MyOrderListAdapter(getActivity(), mListView, mCategory);
    }

    @Override
    public void onClick(View v) {
        Utils.Log.d("FragmentOrderMgr onClick view id:" + v.getId());
        switch (v.getId()) {
        case R.id.view_how_gain_money: {// 出租秘籍
            ActivityWebView.launchActivityHowOwnerGainsMoney(getActivity());
        }
            break;
        // The retry button on the error bar reloads this category and shows the loading state
        // until a callback arrives.
        case R.id.button_refresh:
            mMyCarOrderListAction.loadRefresh(mCategoryInt);
            switchTo(FSTAUTS_LOADING);
            break;
        }
    }

    /**
     * The hosting activity must be ActivityOrderMgr; any other host makes the cast throw
     * ClassCastException.
     */
    private void showBadge(int count) {
        ActivityOrderMgr a = (ActivityOrderMgr) getActivity();
        a.showBager(mCategory, count);
    }

    class MyOrderListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, ActionListener {
        private Context mContext;
        private ListView mListView;
        private String mCategory;

        public MyOrderListAdapter(Context context, ListView listview, String category) {
            mContext = context;
            mListView = listview;
            mCategory = category;
            mListView.setAdapter(this);
            mListView.setOnItemClickListener(this);
            mMyCarOrderListAction.attach(this);
            MyCarBean mycar = mMyCarAction.getMyCar();
            // Needs the user and car already loaded in their actions; the car number and category
            // select the orders, and the operation tag is what the callbacks compare against.
            mMyCarOrderListAction.listOrders(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(),
                    mycar.car_no, mCategoryInt, "MyCarOrderListAction_listOrders");
            switchTo(FSTAUTS_LOADING);
        }

        public void onViewDestroyed() {
            mMyCarOrderListAction.detach(this);
            mListView.setAdapter(null);
            mListView = null;
        }

        @Override
        public int getCount() {
            // Count and rows come from the action for this category, so notifyDataSetChanged after
            // a load shows the new orders.
            return mMyCarOrderListAction.size(mCategoryInt);
        }

        @Override
        public Object getItem(int position) {
            return mMyCarOrderListAction.orderAt(mCategoryInt, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderBean order = (OrderBean) getItem(position);
            View item = convertView;
            if (item == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                item = inflater.inflate(R.layout.mycar_order_list_item, null);
            }

            // set data
            TextView text;
            text = (TextView) item.findViewById(R.id.time_from);
            text.setText(order.time_from);
            text = (TextView) item.findViewById(R.id.time_to);
            text.setText(order.time_to);
            text = (TextView) item.findViewById(R.id.text_total);
            // The order total is passed as a string into the balance summary format.
            text.setText(String.format(FragmentOrderMgr.this.getString(R.string.balance_summary_text),
                    String.valueOf(order.total)));
            text = (TextView) item.findViewById(R.id.text_status);
            text.setText(order.getOrderStepStr(mContext));

            return item;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer's position equals getCount, so this check keeps taps on the footer from
            // opening an order.
            if (position < getCount()) {
                OrderBean order = (OrderBean) getItem(position);
                Intent intent = new Intent(mContext, ActivityOrderDetailForOwner.class);
                intent.putExtra("order_no", order.order_no);
                startActivity(intent);
            }
        }

        @Override
        public void onSuccess(String operation) {
            if ("MyCarOrderListAction_listOrders".equals(operation)) {
                // mAdapter is assigned only after the constructor returns, so a result delivered
                // during construction skips these view updates but still switches to the list.
                if (mAdapter != null) {
                    mPtrFrame.refreshComplete();
                    lytLoadMoreIng.setVisibility(View.INVISIBLE);
                    mAdapter.notifyDataSetChanged();
                    // The all-loaded message appears only when there are orders and no further
                    // pages; an empty list shows just the empty view.
                    if(!isEmpty() && !mMyCarOrderListAction.couldLoadMore(mCategoryInt)){
                        txtHaveLoadAll.setVisibility(View.VISIBLE);
                    }else{
                        txtHaveLoadAll.setVisibility(View.INVISIBLE);
                    }
                }
                switchTo(FSTATUS_ORDERLIST);
                // onCreate only produces codes 0 to 2, so every category reports its count to the
                // badge.
                if (mCategoryInt < 3) {
                    showBadge(getCount());
                }
            }
        }

        @Override
        public void onFailure(String operation, int errCode, String reason) {
            if ("MyCarOrderListAction_listOrders".equals(operation)) {
                // Shows the failure reason and the error bar, and stops both the pull-to-refresh
                // and the load-more indicators so neither keeps spinning.
                Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
                switchTo(FSTATUS_ERROR);
                if (mAdapter != null) {
                    mPtrFrame.refreshComplete();
                    lytLoadMoreIng.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
