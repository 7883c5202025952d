/*
 * Lets the user pick a price filter either from five preset ranges or by typing custom bounds, and
 * writes the result into the shared Gson_CarListCondition. Two switcher views toggle
 * price_by_define, which decides which content panel is visible. A preset click stores its level
 * and the matching bounds from PRICE_FROM and PRICE_TO; the confirm button in the custom panel
 * checks and stores the typed bounds instead. Both paths then pass the same condition to the
 * listener, and onShow re-marks the stored preset and refreshes the panels.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.item.gson.Gson_CarListCondition;

public class FrameFilterPrice implements View.OnClickListener {
    private View mLayout;
    private Context mContext;
    private Gson_CarListCondition mGson;

    /**
     * Exactly one of these two panels is visible at a time, chosen by price_by_define in
     * updateAccordingToCondition.
     */
    private View mContentRange;
    private View mContentDefine;
    private View mSwitcherRange;
    private View mSwitcherDefine;
    private TextView[] mRangeLevelViews;

    private OnFilterPriceListener mListener;

    public interface OnFilterPriceListener {
        public void onFilterPriceChosen(Gson_CarListCondition gson);
    }

    public FrameFilterPrice(Context context, View layout, Gson_CarListCondition gson) {
        mContext = context;
        mLayout = layout;
        mGson = gson;

        setupViews();
    }

    public void setOnFilterPriceListener(OnFilterPriceListener listener) {
        mListener = listener;
    }

    public void onShow() {
        initLevel(mGson.price_by_range_level);
        updateAccordingToCondition();
    }

    /**
     * Only visibility, selection and field text change here; no bounds in the condition are
     * altered, so bounds set in the other mode stay stored.
     */
    private void updateAccordingToCondition() {
        if (!mGson.price_by_define) {
            mSwitcherRange.setSelected(true);
            mSwitcherDefine.setSelected(false);
            mContentRange.setVisibility(View.VISIBLE);
            mContentDefine.setVisibility(View.GONE);
        } else {
            mSwitcherRange.setSelected(false);
            mSwitcherDefine.setSelected(true);
            mContentRange.setVisibility(View.GONE);
            mContentDefine.setVisibility(View.VISIBLE);
            // A stored bound of 0 is not written back, so that field keeps whatever text it
            // already had; nonzero bounds are formatted through balance_summary_text.
            if(mGson.price_from > 0) {
                EditText price;
                price = (EditText)mContentDefine.findViewById(R.id.edit_price_from);
                price.setText(String.format(mContext.getString(R.string.balance_summary_text), mGson.price_from));
            }
            if(mGson.price_to > 0) {
                EditText price;
                price = (EditText)mContentDefine.findViewById(R.id.edit_price_to);
                price.setText(String.format(mContext.getString(R.string.balance_summary_text), mGson.price_to));
            }
        }
    }

    private void setupViews() {
        mSwitcherRange = mLayout.findViewById(R.id.filter_range);
        mSwitcherRange.setOnClickListener(this);

        mSwitcherDefine = mLayout.findViewById(R.id.filter_define);
        mSwitcherDefine.setOnClickListener(this);

        mContentRange = mLayout.findViewById(R.id.bar_content_range);
        mContentDefine = mLayout.findViewById(R.id.bar_content_define);
        mContentDefine.findViewById(R.id.price_confirm_button).setOnClickListener(this);

        // Index i of this array is preset level i, matching both onClick and the PRICE_FROM and
        // PRICE_TO tables.
        final int[] RANGE_VIEW_IDS = { R.id.price_range_all, R.id.price_range_1, R.id.price_range_2, R.id.price_range_3,
                R.id.price_range_4 };
        mRangeLevelViews = new TextView[RANGE_VIEW_IDS.length];
        for (int i = 0; i < RANGE_VIEW_IDS.length; i++) {
            mRangeLevelViews[i] = (TextView)mContentRange.findViewById(RANGE_VIEW_IDS[i]);
            mRangeLevelViews[i].setOnClickListener(this);
            // Level 0 keeps its layout text. Level 1 has no lower bound and is labelled with its
            // upper bound only, e.g. 100, while levels 2 to 4 get both bounds, e.g. 101 and 200
            // for level 2.
            if (i != 0) {
                if (i == 1) {
                    mRangeLevelViews[i].setText(String.format(mContext.getString(R.string.filter_price_range_below),
                            PRICE_TO[1]));
                } else {
                    mRangeLevelViews[i].setText(String.format(mContext.getString(R.string.filter_price_range_from_to),
                            PRICE_FROM[i], PRICE_TO[i]));
                }
            }
        }

        // Both repaint steps come after the lookups above because they dereference the range views
        // and panels.
        initLevel(mGson.price_by_range_level);
        updateAccordingToCondition();
    }

    /**
     * PRICE_FROM[i] and PRICE_TO[i] give the bounds of preset level i: 0 to 9999, 0 to 100, 101 to
     * 200, 201 to 500 and 501 to 1000. Both tables need five entries, one per range view.
     */
    private static final int[] PRICE_FROM = new int[5];
    static {
        PRICE_FROM[0] = 0;
        PRICE_FROM[1] = 0;
        PRICE_FROM[2] = 101;
        PRICE_FROM[3] = 201;
        PRICE_FROM[4] = 501;
    }
    private static final int[] PRICE_TO = { 9999, 100, 200, 500, 1000 };

    /**
     * Only adds the mark to the given preset; removing an earlier mark is left to selectLevel.
     */
    private void initLevel(int level) {
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_completed_normal);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mRangeLevelViews[level].setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * The level's bounds are copied into price_from and price_to even when the level is unchanged,
     * so they replace custom bounds confirmed since. The listener is called either way.
     */
    private void selectLevel(int level) {
        if (mGson.price_by_range_level != level) {
            // The previous mark is found through the stored level before that level is replaced.
            mRangeLevelViews[mGson.price_by_range_level].setCompoundDrawables(null, null, null, null);
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_completed_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mRangeLevelViews[level].setCompoundDrawables(null, null, drawable, null);
            mGson.price_by_range_level = level;
        }
        mGson.price_from = PRICE_FROM[level];
        mGson.price_to = PRICE_TO[level];
        if (null != mListener)
            mListener.onFilterPriceChosen(mGson);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_range:
                // Mode switches notify no one; the condition reaches the listener only from a
                // preset click or the custom confirm.
                mGson.price_by_define = false;
                updateAccordingToCondition();
                break;

            case R.id.filter_define:
                mGson.price_by_define = true;
                updateAccordingToCondition();
                break;

            case R.id.price_range_all:
                selectLevel(0);
                break;

            case R.id.price_range_1:
                selectLevel(1);
                break;

            case R.id.price_range_2:
                selectLevel(2);
                break;

            case R.id.price_range_3:
                selectLevel(3);
                break;

            case R.id.price_range_4:
                selectLevel(4);
                break;

            case R.id.price_confirm_button:
                EditText priceFrom = (EditText)mContentDefine.findViewById(R.id.edit_price_from);
                EditText priceTo = (EditText)mContentDefine.findViewById(R.id.edit_price_to);
                // Blank fields default to 0 and 9999, the same bounds as level 0; e.g. typing only
                // 150 as the upper bound gives 0 to 150.
                int price_from = 0, price_to = 9999;
                if (priceFrom.getText().toString().trim().length() > 0) {
                    price_from = Integer.parseInt(priceFrom.getText().toString().trim());
                }
                if (priceTo.getText().toString().trim().length() > 0) {
                    price_to = Integer.parseInt(priceTo.getText().toString().trim());
                }
                // An inverted range shows a toast and returns, keeping the previous bounds and
                // skipping the listener.
                if (price_from > price_to) {
                    Toast.makeText(mContext, R.string.msg_price_not_correct, Toast.LENGTH_LONG).show();
                    return;
                }

                // The preset level is left as it was, so range mode still marks the last preset
                // while these custom bounds stay stored.
                mGson.price_from = price_from;
                mGson.price_to = price_to;

                if (null != mListener)
                    mListener.onFilterPriceChosen(mGson);
                break;

            default:
                break;
        }

    }

}
