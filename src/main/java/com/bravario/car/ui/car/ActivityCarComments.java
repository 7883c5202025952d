/*
 * Shows the comment list for the car held by the car action, under a header with the car's cover
 * photo, three ratings and comment count. onCreate looks up the actions and image options, then
 * setupViews builds the header, the list footer, the scroll and pull-to-refresh handlers, and
 * creates the adapter. The adapter's constructor registers it with the comment action and sends
 * the first listing request. Results come back through the adapter's onSuccess and onFailure.
 * These switch among the loading, content and error panels and reset the footer and refresh
 * header. The comment data stays in the comment action and is read through list index 1.
 */
package com.bravario.car.ui.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.CarAction;
import com.bravario.car.model.action.CommentAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarBeanBean;
import com.bravario.car.model.bean.CommentListBean;
import com.bravario.car.ui.BActivity;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class ActivityCarComments extends BActivity implements View.OnClickListener,
        AppConstants {
    /**
     * Panel states for switchTo. mCurrentStatus starts at -1, matching none of them, so the first
     * switchTo call always changes the panels.
     */
    private static final int ASTATUS_LOADING = 0;
    private static final int ASTATUS_CONTENT = 1;
    private static final int ASTATUS_ERROR = 2;

    private int mCurrentStatus = -1;
    private BravarioApplication mApp;
    private AppModel mModel;
    private CommentAction mCommentAction;
    private CarAction mCarAction;
    private ListView mListView;
    private View footView;
    private LinearLayout lytLoadMoreIng;
    private TextView txtHaveLoadAll;
    private com.bravario.car.ui.car.ActivityCarComments.CommentListAdapter mAdapter;
    private DisplayImageOptions mDisplayOptions;

    private PtrClassicFrameLayout mPtrFrame;
    private ImageView img_cover;
    private TextView tv_comment_num;
    private TextView tv_overall_evaluate;
    private TextView tv_car_evaluate;
    private TextView tv_service_evaluate;
    private RatingBar ratingbar_overall;
    private RatingBar ratingbar_car;
    private RatingBar ratingbar_service;
    private CarBeanBean mCar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is cast to BravarioApplication to reach the shared model, from
        // which each action is looked up by type.
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mCommentAction = (CommentAction) mModel
                .getAction(AppModel.ActionType.CommentAction);
        mCarAction = (CarAction) mModel.getAction(AppModel.ActionType.CarAction);
        // The car is read once here. setupViews and the adapter constructor both dereference it,
        // so it must be set before this screen opens.
        mCar = mCarAction.getCar();

        // Empty URIs show the default drawable. Images are cached in memory and on disk,
        // downsampled by powers of two, decoded as RGB_565 (2 bytes per pixel instead of 4 for
        // ARGB_8888) and faded in over 300 ms.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.drawable_image_loader_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        // Must come after mCar and mDisplayOptions are assigned, because the header code uses
        // both.
        setupViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter from the list and from the comment action, so the action no longer
        // calls back into this finished activity.
        mAdapter.onDestroyed();
    }

    /**
     * Makes exactly one of the content, loading and error panels visible. A call with the state
     * already shown does nothing.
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

    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_car_comments);

        findViewById(R.id.lyt_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_title)).setText("所有评价");
        findViewById(R.id.button_refresh).setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.listview);
        // The footer holds both the loading-more spinner and the all-loaded text. It is added
        // before the adapter is created because the adapter constructor calls setAdapter, and
        // older Android versions reject footers added after an adapter is set.
        footView = LayoutInflater.from(this).inflate(
                R.layout.layout_listview_root, null);
        lytLoadMoreIng = (LinearLayout) footView
                .findViewById(R.id.lyt_load_more_ing);
        txtHaveLoadAll = (TextView) footView.findViewById(R.id.txt_load_all);
        mListView.addFooterView(footView);

        mAdapter = new CommentListAdapter(ActivityCarComments.this,
                mCommentAction, mListView);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    // getCount here includes the footer, so the last visible position equals count
                    // - 1 only when the footer is on screen. For example, with 10 comments the
                    // count is 11 and the footer sits at position 10.
                    int lastItem = view.getLastVisiblePosition();
                    if (lastItem == view.getCount() - 1) {
                        // More is loaded only when the action reports another page for list 1. The
                        // spinner shown here stays until a callback hides it.
                        if (mCommentAction.couldLoadMore(1)) {
                            txtHaveLoadAll.setVisibility(View.INVISIBLE);
                            lytLoadMoreIng.setVisibility(View.VISIBLE);
                            mCommentAction.loadMore(1);
                        }
                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // refreshComplete is called only from the adapter's callbacks, so the pull header
                // stays open until a result for the listing operation arrives.
                mCommentAction.loadRefresh(1);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                    View content, View header) {
                // Pulling down starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });

        img_cover = (ImageView) findViewById(R.id.img_cover);
        tv_comment_num = (TextView) findViewById(R.id.tv_comment_num);
        tv_overall_evaluate = (TextView) findViewById(R.id.tv_overall_evaluate);
        tv_car_evaluate = (TextView) findViewById(R.id.tv_car_evaluate);
        tv_service_evaluate = (TextView) findViewById(R.id.tv_service_evaluate);
        ratingbar_overall = (RatingBar) findViewById(R.id.ratingbar_overall);
        ratingbar_car = (RatingBar) findViewById(R.id.ratingbar_car);
        ratingbar_service = (RatingBar) findViewById(R.id.ratingbar_service);
        ImageLoader.getInstance().displayImage(mCar.getPhotoCover(),
                img_cover, mDisplayOptions);
        int rating = mCar.rating;
        // The car's single int rating is split into three values: index 0 for overall, 1 for the
        // car and 2 for service. The bars and labels below follow that order.
        float[] ratings = Utils.Rating.parseOwnerRating(rating);
        ratingbar_overall.setRating(ratings[0]);
        ratingbar_car.setRating(ratings[1]);
        ratingbar_service.setRating(ratings[2]);
        tv_overall_evaluate.setText("综合评价(" + ratings[0] + ")");
        tv_car_evaluate.setText("车辆评价(" + ratings[1] + ")");
        tv_service_evaluate.setText("服务评价(" + ratings[2] + ")");
        tv_comment_num.setText("评论(" + mCar.comment_count + "条)");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.lyt_back:
            finish();
            break;
        case R.id.button_refresh:
            // The panel goes back to content or error when the listing operation's callback
            // arrives.
            mCommentAction.loadRefresh(1);
            switchTo(ASTATUS_LOADING);
            break;
        default:
            break;
        }
    }

    /**
     * Inner (non-static) class, so it can reach the activity's switchTo, mCar, mModel, mPtrFrame
     * and footer views directly.
     */
    class CommentListAdapter extends BaseAdapter implements ActionListener {
        private Context mContext;
        private CommentAction mCommentAction;
        private ListView mListView;

        public CommentListAdapter(Context context,
                CommentAction commentAction, ListView listView) {
            mContext = context;
            mCommentAction = commentAction;
            mListView = listView;
            // Runs after the footer was added in setupViews.
            mListView.setAdapter(this);
            mCommentAction.attach(this);
            UserAction userAction = (UserAction) mModel
                    .getAction(AppModel.ActionType.UserAction);
            // Requests comments using the signed-in user's phone and token and the car number. The
            // last argument is the operation tag that onSuccess and onFailure match against.
            mCommentAction.listComments(userAction.getUser().getPhone(),
                    userAction.getUser().getToken(), mCar.car_no, 1,
                    "CommentAction_listComments_owner");
            switchTo(ASTATUS_LOADING);
        }

        public void onDestroyed() {
            mListView.setAdapter(null);
            mListView = null;
            mCommentAction.detach(this);
            mCommentAction = null;
        }

        @Override
        public int getCount() {
            // Counts only the comments in list 1. The ListView adds the footer on its own.
            return mCommentAction.size(1);
        }

        @Override
        public Object getItem(int position) {
            return mCommentAction.commentAt(1, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the comment at this position from the action on every call, so the rows always
            // reflect the action's current list.
            final CommentListBean.Comment comment = mCommentAction.commentAt(1,
                    position);

            View view = convertView;
            // A recycled row is reused as it is. Every field below is overwritten so no old
            // comment shows through.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) ActivityCarComments.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.comment_history_list_item,
                        null);
            }

            // Set title content.
            TextView txtTitle = (TextView) view.findViewById(R.id.text_time);
            txtTitle.setText(comment.real_name + " " + comment.time);
            TextView txtContent = (TextView) view
                    .findViewById(R.id.text_content);
            txtContent.setText(comment.content);
            RatingBar ratingbarId = (RatingBar) view
                    .findViewById(R.id.ratingbarId);
            // Only the first of the parsed values is shown. A value of 4.5, for example, is
            // displayed as "(4.5)".
            float rating = Utils.Rating.parseOwnerRating(comment.rating)[0];
            ratingbarId.setRating(rating);
            TextView txtValue = (TextView) view.findViewById(R.id.text_value);
            txtValue.setText(String.format("(%s)", String.valueOf(rating)));
            return view;
        }

        @Override
        public void onSuccess(String operation) {
            if ("CommentAction_listComments_owner".equals(operation)) {
                switchTo(ASTATUS_CONTENT);
                // mAdapter is still null if the action answers while the constructor is running,
                // before the assignment in setupViews finishes. In that case only the panel
                // switches.
                if (mAdapter != null) {
                    mPtrFrame.refreshComplete();
                    lytLoadMoreIng.setVisibility(View.INVISIBLE);
                    // The all-loaded text appears only when there are comments and no further
                    // page. An empty list or one with more to fetch keeps it hidden.
                    if (isEmpty() || mCommentAction.couldLoadMore(1)) {
                        txtHaveLoadAll.setVisibility(View.INVISIBLE);
                    } else {
                        txtHaveLoadAll.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFailure(String operation, int errCode, String reason) {
            if ("CommentAction_listComments_owner".equals(operation)) {
                // The error panel carries the refresh button, which retries the listing through
                // onClick.
                switchTo(ASTATUS_ERROR);
                if (mAdapter != null) {
                    mPtrFrame.refreshComplete();
                    lytLoadMoreIng.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
