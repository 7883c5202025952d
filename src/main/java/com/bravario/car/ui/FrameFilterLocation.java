/*
 * Drives a distance-filter panel of five choices, marking the chosen one with a check icon and
 * storing its index in the shared condition object's location_by_level. The index runs from 0 to 4
 * and picks the entry in mRangeLevelViews, so the order of RANGE_VIEW_IDS must match the levels
 * set in onClick. Each click updates the condition in place and then reports it to the listener.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.item.gson.Gson_CarListCondition;

public class FrameFilterLocation implements View.OnClickListener {
    private Gson_CarListCondition mGson;
    private Context mContext;
    private View mLayout;
    private TextView []mRangeLevelViews;
    private OnFilterLocationListener mListener;

    public interface OnFilterLocationListener {
        void onFilterLocationChosen(Gson_CarListCondition gson);
    }

    public FrameFilterLocation(Context context, View layout, Gson_CarListCondition gson) {
        mContext = context;
        mLayout = layout;
        mGson = gson;
        setupViews();
    }

    public void setOnFilterLocationListener(OnFilterLocationListener listener) {
        mListener = listener;
    }

    /**
     * Re-applies the check to the stored level, but does not clear marks on other entries.
     */
    public void onShow() {
        initLevel(mGson.location_by_level);
    }

    private void setupViews() {
        final int RANGE_VIEW_IDS[] = {
                R.id.location_all, R.id.location_1km, R.id.location_2km,
                R.id.location_4km,R.id.location_5km };

        mRangeLevelViews = new TextView[RANGE_VIEW_IDS.length];
        for (int i = 0; i < RANGE_VIEW_IDS.length; ++i) {
            mRangeLevelViews[i] = (TextView)mLayout.findViewById(RANGE_VIEW_IDS[i]);
            mRangeLevelViews[i].setOnClickListener(this);
        }

        // location_by_level must already be in 0 to 4, or the lookup falls outside the array.
        initLevel(mGson.location_by_level);
    }

    private void initLevel(int level) {

        Drawable drawable = mContext.getResources().getDrawable(
                R.drawable.ic_completed_normal);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size or the icon would not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        mRangeLevelViews[level].setCompoundDrawables(null, null, drawable, null);
    }

    private void selectLevel(int level) {
        
        // Choosing the current level again skips the redraw but still notifies the listener.
        if (mGson.location_by_level != level) {
            mRangeLevelViews[mGson.location_by_level].setCompoundDrawables(null, null, null, null);
            Drawable drawable = mContext.getResources().getDrawable(
                    R.drawable.ic_completed_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            mRangeLevelViews[level].setCompoundDrawables(null, null, drawable, null);
    
            // Writes straight into the caller's condition object, so whoever holds it sees the new
            // level.
            mGson.location_by_level = level;
        }
        
        if (null != mListener) {
            mListener.onFilterLocationChosen(mGson);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        case R.id.location_all:
            selectLevel(0);
            break;
        case R.id.location_1km:
            selectLevel(1);
            break;
        case R.id.location_2km:
            selectLevel(2);
            break;
        // Ids map to array positions, not distances, so the 4 km entry is level 3 and the 5 km
        // entry is level 4.
        case R.id.location_4km:
            selectLevel(3);
            break;
        case R.id.location_5km:
            selectLevel(4);
            break;
        default:
            break;
        }
    }
}
