/*
 * Shows the user's favourite cars with pull-to-refresh and paging on scroll. FavorCarListAction
 * holds the pages. The first request is sent from controller, a pull-down calls loadRefresh,
 * reaching the bottom calls loadMore, and the base class onRefresh repeats the first request. Each
 * reply arrives in onSuccess or onFailure under "FavorCarListAction_listFavorCars". onSuccess
 * rebuilds the adapter from every page the action holds and sets the footer and load status. Each
 * row shows its distance from LocationAction's current location and opens the car detail screen
 * when tapped.
 */
package com.bravario.car.ui.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.MBaseAdapter;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.FavorCarListAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarListBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.car.ActivityCarDetail;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class ActivityUserCollect extends BaseActivity implements
        ActionListener, View.OnClickListener {

    private ListView lv_user_collect;
    private AdapterMyCar adapterMyCar;
    private FavorCarListAction mFavorCarListAction;
    private UserAction mUserAction;
    private LocationAction mLocationAction;

    /**
     * Footer parts: a spinner row shown while the next page loads, and a text shown once every
     * page is in.
     */
    private LinearLayout lytLoadMoreIng;
    private TextView txtHaveLoadAll;
    private View footView;
    /**
     * Registered as the list's empty view, so it replaces the list whenever the adapter has no
     * rows.
     */
    private View view_empty;

    private PtrClassicFrameLayout mPtrFrame;
    private RelativeLayout lytBack;
    private TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base);
        setContent(R.layout.activity_user_collect_layout);

        initView();
        // initView must run first, because controller uses the list and the footer views that
        // initView finds.
        controller();

    }

    private void initView() {
        lytBack = (RelativeLayout) this.findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.bar_favorite_title);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
        lv_user_collect = (ListView) findViewById(R.id.lv_user_collect);

        view_empty = findViewById(R.id.view_empty);
        lv_user_collect.setEmptyView(view_empty);
        // footer initialize
        footView = LayoutInflater.from(this).inflate(
                R.layout.layout_listview_root, null);
        lytLoadMoreIng = (LinearLayout) footView
                .findViewById(R.id.lyt_load_more_ing);
        txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);

        // The footer stays in the list, so getCount includes it. The bottom check in the scroll
        // listener relies on this.
        lv_user_collect.addFooterView(footView);
    }

    private void controller() {
        // The adapter is set before the first request, so onSuccess has one to fill.
        adapterMyCar = new AdapterMyCar(this);
        lv_user_collect.setAdapter(adapterMyCar);
        mFavorCarListAction = (FavorCarListAction) mAppModel
                .getAction(AppModel.ActionType.FavorCarListAction);
        // Only this action is attached for callbacks. UserAction and LocationAction are only read.
        mFavorCarListAction.attach(this);

        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);

        mLocationAction = (LocationAction) mAppModel
                .getAction(AppModel.ActionType.LocationAction);

        // The first request uses the user's phone and token, and the status stays Loading until a
        // reply arrives.
        mFavorCarListAction.listFavorCars(mUserAction.getUser().getPhone(),
                mUserAction.getUser().getToken(),
                "FavorCarListAction_listFavorCars");

        initLoadStatus(Status.Loading);
        lv_user_collect.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 判断是否滚动到底部
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (mFavorCarListAction.couldLoadMore()) {
                            txtHaveLoadAll.setVisibility(View.INVISIBLE);
                            lytLoadMoreIng.setVisibility(View.VISIBLE);
                            mFavorCarListAction.loadMore();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh reply comes back under the same operation, where refreshComplete
                // closes the pull header.
                mFavorCarListAction.loadRefresh();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                    View content, View header) {
                // A pull-down is allowed only when the list is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        lv_user_collect, header);
            }
        });
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        mFavorCarListAction.listFavorCars(mUserAction.getUser().getPhone(),
                mUserAction.getUser().getToken(),
                "FavorCarListAction_listFavorCars");
        initLoadStatus(Status.Loading);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.lyt_back:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFavorCarListAction.detach(this);
    }

    @Override
    public void onSuccess(String operation) {
        if ("FavorCarListAction_listFavorCars"
                .equals(operation)) {
            initLoadStatus(Status.Success);
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);

            if (adapterMyCar == null)
                return;
            // Clears the adapter and re-adds the car lists of every page the action holds, instead
            // of appending to the earlier rows, so a refresh or a new page both end with the
            // current full list.
            adapterMyCar.clearItems();
            for (CarListBean carlist : mFavorCarListAction.getFavorCars())
                adapterMyCar.addItems(carlist.car_list);

            // The "all loaded" text appears only when there are rows and no further page. An empty
            // list shows only the empty view.
            if (!adapterMyCar.isEmpty() && !mFavorCarListAction.couldLoadMore())
                txtHaveLoadAll.setVisibility(View.VISIBLE);
            else
                txtHaveLoadAll.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onFailure(String operation, int errCode, String errMsg) {
        if ("FavorCarListAction_listFavorCars"
                .equals(operation)) {
            // On failure the header and the load-more spinner are closed, rows already in the
            // adapter stay, and the message is toasted.
            mPtrFrame.refreshComplete();
            lytLoadMoreIng.setVisibility(View.INVISIBLE);
            initLoadStatus(Status.NetworkErr);

            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Binds each favourite car into a row. It reads the outer activity's LocationAction for the
     * distance column.
     */
    class AdapterMyCar extends MBaseAdapter<CarListBean.CarListItem> {

        public AdapterMyCar(Activity context) {
            super(context);
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_my_fav_car_layout, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            CarListBean.CarListItem carListItem = (CarListBean.CarListItem) getItem(i);
            ImageLoader.getInstance().displayImage(carListItem.cover,
                    viewHolder.imgicon, mDisplayOptions);
            viewHolder.tvcarname.setText(carListItem.getCarNameBrand());
            viewHolder.tvcarfeature.setText(carListItem
                    .getFeature2(context));

            viewHolder.txtStore.setText(carListItem.location);
            // Distance from the current location to the car. Both points are passed longitude
            // first, then latitude.
            viewHolder.txtMiles.setText(Utils.getDistance(mLocationAction
                    .getLocation().longitude, mLocationAction.getLocation().latitude,
                    carListItem.longitude,
                    carListItem.latitude));
            viewHolder.tv_per_day_price
                    .setText(carListItem.getPricePerDay2());
            viewHolder.ratingbarId.setRating(carListItem.getRating());
            // A new listener is set on every bind, so a recycled row opens the car at its current
            // position i. The detail screen receives the car number and "collect_activity" as
            // "from".
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityUserCollect.this,
                            ActivityCarDetail.class);
                    intent.putExtra(
                            "car_no",
                            ((CarListBean.CarListItem) getItem(i)).car_no);
                    intent.putExtra("from", "collect_activity");
                    ActivityUserCollect.this.startActivity(intent);
                    // needn't to finish this activity
                }});
            
            return view;
        }

        /**
         * Child views of one row, looked up once in the constructor.
         */
        public class ViewHolder {
            ImageView imgicon;
            TextView tvcarname;
            TextView tvcarfeature;

            TextView txtStore;
            TextView txtMiles;

            TextView tv_per_day_price;
            RatingBar ratingbarId;

            public ViewHolder(View rootView) {
                imgicon = (ImageView) rootView.findViewById(R.id.img_icon);
                tvcarname = (TextView) rootView.findViewById(R.id.tv_car_name);
                tvcarfeature = (TextView) rootView
                        .findViewById(R.id.tv_car_feature);

                txtStore = (TextView) rootView.findViewById(R.id.txt_store);
                txtMiles = (TextView) rootView.findViewById(R.id.txt_mile);

                tv_per_day_price = (TextView) rootView
                        .findViewById(R.id.tv_per_day_price);

                ratingbarId = (RatingBar) rootView.findViewById(R.id.ratingbarId);
            }
        }
    }
}
