/*
 * Lists pending-comment entries for the index given by the "which" argument in a pull-to-refresh
 * XListView, with only one of a loading, list or error bar visible at a time. onCreate takes the
 * pending-comment item from the application model. onCreateView inflates the layout, and
 * setupViews wires an index-specific empty view and builds the inner adapter, which attaches as
 * observer and requests the first page with the user's phone. Results for this index refresh the
 * list and load-more state; errors show a toast and the error bar. Tapping a row opens an order
 * detail screen with its comment section open, and onDestroyView detaches the observer.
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
import com.bravario.car.model.item.Item_CommentListPendingToOthers;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_CommentPendingList;
import com.bravario.car.util.Utils;

import java.util.Calendar;

import me.maxwin.view.XListView;

public class FragmentPendingComment extends Fragment implements View.OnClickListener {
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
     * Index 0 picks the find-car empty action and ActivityOrderDetail for taps; any other value
     * picks the rent-car action and ActivityMyCarOrderDetail.
     */
    private int mWhich;
    private XListView mListView;
    private View mContentBar;
    private View mLoadingBar;
    private View mErrorBar;

    private BravarioApplication mApp;
    private AppModel mModel;

    private Item_CommentListPendingToOthers mItem_CommentListPending;
    private CommentListAdapter mAdapter;

    /**
     * Keeps its own copy of the index, passed in by setupViews, but reads mItem_CommentListPending
     * and mModel from the enclosing fragment, so it can only be built after onCreate.
     */
    class CommentListAdapter extends BaseAdapter implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener, Item_CommentListPendingToOthers.Item_CommentListPendingToOthersObserver {

        private Context mContext;
        private XListView mListView;
        private int mWhich;

        public CommentListAdapter(Context context, XListView listview, int which) {
            mContext = context;
            mListView = listview;
            mWhich = which;

            // Load-more starts off and is switched on only when a result reports another page.
            mListView.setPullRefreshEnable(true);
            mListView.setPullLoadEnable(false);
            mListView.setXListViewListener(this);
            mListView.setAdapter(this);
            mListView.setOnItemClickListener(this);

            // Attaching before the request lets a result for this very request reach
            // onCommentListPendingGot.
            mItem_CommentListPending.attach(this);

            // The phone number from the model's user item identifies whose pending comments are
            // requested.
            Item_User user = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
            mItem_CommentListPending.listPendingComments(mWhich, user.getUserPhone());

            switchTo(FSTAUTS_LOADING);
        }

        /**
         * Called from the fragment's onDestroyView so the comment item no longer calls back into
         * released views, and the list can drop this adapter.
         */
        public void onViewDestroyed() {
            mItem_CommentListPending.detach(this);
            mListView.setAdapter(null);
            mListView = null;
        }

        @Override
        public int getCount() {
            // Count and rows come from the item's list for this index, so new data appears only
            // after notifyDataSetChanged.
            return mItem_CommentListPending.size(mWhich);
        }

        @Override
        public Object getItem(int position) {
            return mItem_CommentListPending.commentAt(mWhich, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            Gson_CommentPendingList.Gson_CommentPending comment = mItem_CommentListPending.commentAt(mWhich, position);
            // A row is inflated only when the list has no recycled view; a recycled row has each
            // of its three text fields overwritten below.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.comment_pending_list_item, null);
            }

            TextView text;

            text = (TextView) view.findViewById(R.id.text_carno);
            text.setText(comment.car_no);

            text = (TextView) view.findViewById(R.id.time_from);
            text.setText(comment.time_from);

            text = (TextView) view.findViewById(R.id.time_to);
            text.setText(comment.time_to);

            return view;
        }

        private void updateRefreshTime() {
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from zero, hence the +1: in March it yields 2 and the label
            // shows 3.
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
        public void onCommentListPendingGot(int to, int cursor) {
            Utils.Log.d("FragmentPendingComment onCommentListPendingGot to:" +
                    to + ", cursor:" + cursor);
            // Each result carries the index it was loaded for; only one equal to this adapter's
            // index updates the list.
            if (to == mWhich) {
                // mAdapter is set only after the constructor returns, so a result delivered during
                // construction skips the list-view calls.
                if (mAdapter != null) {
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    // Load-more stays enabled only while the item reports another page for this
                    // index.
                    mListView.setPullLoadEnable(mItem_CommentListPending.couldLoadMore(to));
                    mAdapter.notifyDataSetChanged();
                }
                switchTo(FSTATUS_ORDERLIST);
            }
        }

        @Override
        public void onItemError(IItem item, AppConstants.ErrorNO err) {
            Utils.Log.d("FragmentPendingComment onItemError err:" + err);
            // Errors reported for other observed items are ignored.
            if (item instanceof Item_CommentListPendingToOthers) {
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
            Utils.Log.d("FragmentPendingComment onRefresh...");
            if (mItem_CommentListPending != null) {
                mItem_CommentListPending.loadRefresh(mWhich);
            }
            // The refresh label is set as soon as the pull starts, not when the result arrives.
            updateRefreshTime();
        }

        @Override
        public void onLoadMore() {
            Utils.Log.d("FragmentPendingComment onLoadMore...");
            if (mItem_CommentListPending != null) {
                mItem_CommentListPending.loadMore(mWhich);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Utils.Log.d("FragmentPendingComment Adapter onItemClick position:" + position);
            // the list header takes the first row
            if (position >= 1)
                position -= 1;
            // After the header shift, list position 3 maps to entry index 2.
            Gson_CommentPendingList.Gson_CommentPending comment = mItem_CommentListPending.commentAt(mWhich, position);
            // Both detail screens open with the comment section already shown, keyed by the
            // entry's order_no.
            if (mWhich == 0) {
                ActivityOrderDetail.launchMeWithCommentOpened(mContext, comment.order_no);
            } else {
                ActivityMyCarOrderDetail.launchMeWithCommentOpened(mContext, comment.order_no);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.Log.d("FragmentPendingComment onCreate...");

        // The application context is cast to BravarioApplication to reach the AppModel that holds
        // the pending-comment item.
        mApp = (BravarioApplication) getActivity().getApplicationContext();
        mModel = mApp.getModel();
        mItem_CommentListPending = (Item_CommentListPendingToOthers)
                mModel.getOrNewItem(IItem.ItemType.ITEM_COMMENTLISTPENDINGTOOTHERS);

        // A missing "which" key yields 0 from Bundle.getInt, which selects the index-0 behaviour.
        Bundle bundle = getArguments();
        mWhich = bundle.getInt("which");
        Utils.Log.d("FragmentPendingComment onCreate which:" + mWhich);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Utils.Log.d("FragmentPendingComment onCreateView");
        mViewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_comment_pending,
                container, false);
        setupViews(savedInstanceState);
        return mViewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.Log.d("FragmentPendingComment onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.Log.d("FragmentPendingComment onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.Log.d("FragmentPendingComment onDestroyView");
        // Must run on each view teardown, because the next onCreateView builds a new adapter that
        // attaches again.
        mAdapter.onViewDestroyed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.Log.d("FragmentPendingComment onDestroy");
    }

    private void switchTo(int fstatus) {
        Utils.Log.d("FragmentPendingComment switchTo fstatus:" + fstatus + ", curr:" +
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

        View emptyView = mViewRoot.findViewById(R.id.view_empty);
        // The empty view offers one action per index: index 0 keeps the find-car entry and hides
        // the rent-car one, any other index does the reverse.
        if (mWhich == 0) {
            emptyView.findViewById(R.id.view_find_car).setOnClickListener(this);
            emptyView.findViewById(R.id.view_rent_car).setVisibility(View.GONE);
        } else {
            emptyView.findViewById(R.id.view_rent_car).setOnClickListener(this);
            emptyView.findViewById(R.id.view_find_car).setVisibility(View.GONE);
        }
        // The list shows this empty view whenever the adapter count is 0.
        mListView.setEmptyView(emptyView);

        mContentBar = mViewRoot.findViewById(R.id.bar_content);
        mLoadingBar = mViewRoot.findViewById(R.id.loading_bar);
        mErrorBar = mViewRoot.findViewById(R.id.error_bar);

        mErrorBar.findViewById(R.id.button_refresh).setOnClickListener(this);

        // Created last, because its constructor calls switchTo, which needs all three bars found
        // above.
        mAdapter = new CommentListAdapter(getActivity(), mListView, mWhich);
    }

    @Override
    public void onClick(View v) {
        Utils.Log.d("FragmentPendingComment onClick view id:" + v.getId());
        switch (v.getId()) {
        case R.id.view_find_car:
            // finish() only requests that the activity close, so getActivity() still returns it
            // for launching MainActivity on the matching page.
            getActivity().finish();
            MainActivity.launchMeAndSnapToPage_FindCar(getActivity());
            break;
        case R.id.view_rent_car:
            getActivity().finish();
            MainActivity.launchMeAndSnapToPage_MyCar(getActivity());
            break;
        // The retry button on the error bar repeats the first request with the user's phone and
        // returns to the loading bar.
        case R.id.button_refresh:
            Item_User user = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
            mItem_CommentListPending.listPendingComments(mWhich, user.getUserPhone());
            switchTo(FSTAUTS_LOADING);
            break;
        default:
            break;
        }
    }
}
