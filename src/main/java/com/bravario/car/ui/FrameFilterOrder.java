/*
 * Shows six sort options and marks the chosen one with a check drawable at its right edge, storing
 * the choice as order_by_level in the shared condition object. A click maps the option view to its
 * position, moves the mark, updates the field and then passes the same condition to the listener.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.item.gson.Gson_CarListCondition;

public class FrameFilterOrder implements View.OnClickListener {
    private View mLayout;
    private Context mContext;
    private Gson_CarListCondition mGson;

    private OnFilterOrderListener mListener;
    private TextView[] mRangeLevelViews;

    public interface OnFilterOrderListener {
        public void onFilterOrderChosen(Gson_CarListCondition gson);
    }

    public FrameFilterOrder(Context context, View layout, Gson_CarListCondition gson) {
        mContext = context;
        mLayout = layout;
        mGson = gson;

        setupViews();
    }

    public void setOnFilterOrderListener(OnFilterOrderListener listener) {
        mListener = listener;
    }

    public void onShow() {
        initLevel(mGson.order_by_level);
    }

    private void setupViews() {
        // Array order defines the level numbers: position i here must match the index that onClick
        // passes to selectLevel for that id.
        final int[] RANGE_VIEW_IDS = { R.id.order_by_all, R.id.order_by_rating, R.id.order_by_nearest,
                R.id.order_by_price_lowest, R.id.order_by_accept_rate, R.id.order_by_newest };
        mRangeLevelViews = new TextView[RANGE_VIEW_IDS.length];
        for (int i = 0; i < RANGE_VIEW_IDS.length; i++) {
            mRangeLevelViews[i] = (TextView)mLayout.findViewById(RANGE_VIEW_IDS[i]);
            mRangeLevelViews[i].setOnClickListener(this);
        }

        initLevel(mGson.order_by_level);
    }

    /**
     * Only adds the mark to the given level and clears none. setBounds is needed because
     * setCompoundDrawables draws the drawable using its own bounds.
     */
    private void initLevel(int level) {
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_completed_normal);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mRangeLevelViews[level].setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * The listener fires even when the tapped level is already chosen, so tapping the current
     * option still reports the condition.
     */
    private void selectLevel(int level) {
        if(mGson.order_by_level != level) {
            // The old mark is found through the stored level, so the field has to be overwritten
            // last.
            mRangeLevelViews[mGson.order_by_level].setCompoundDrawables(null, null, null, null);
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_completed_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mRangeLevelViews[level].setCompoundDrawables(null, null, drawable, null);
            mGson.order_by_level = level;
        }

        if (null != mListener)
            mListener.onFilterOrderChosen(mGson);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_by_all:
                selectLevel(0);
                break;
            case R.id.order_by_rating:
                selectLevel(1);
                break;
            case R.id.order_by_nearest:
                selectLevel(2);
                break;
            case R.id.order_by_price_lowest:
                selectLevel(3);
                break;
            case R.id.order_by_accept_rate:
                selectLevel(4);
                break;
            case R.id.order_by_newest:
                selectLevel(5);
                break;
            default:
                break;
        }
    }

}
