/*
 * Drives a panel of extra car-list filters that edits a shared Gson_CarListCondition in place.
 * Construction looks up the views, wires each clickable one to this object and paints the
 * summaries and tab states from the condition's level fields; onShow repaints them the same way.
 * Distance, price level, order and rating each open a single-choice dialog, while the gearbox and
 * rent-period rows act as three-tab selectors. Only the confirm button reads the typed price
 * bounds and hands the condition to the listener.
 */
package com.bravario.car.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.item.gson.Gson_CarListCondition;

public class FrameFilterMore implements View.OnClickListener {
    private View mLayout;
    private Context mContext;
    /**
     * Every selection writes straight into this object, so the caller's copy changes before
     * confirm; the listener later receives this same reference.
     */
    private Gson_CarListCondition mGson;

    /**
     * Stays null until setOnFilterMoreListener is called; confirm then still stores the prices but
     * notifies no one.
     */
    private OnFilterMoreListener mListener;

    private TextView mSummaryPriceRange;
    private TextView mSummaryDistance;
    private TextView mSummaryOrder;
    private TextView mSummaryRate;

    /**
     * onClick maps each row's tabs to indexes 0 to 2, and those indexes are used as child
     * positions here, so the layout's child order must match that mapping.
     */
    private ViewGroup mTabsGearBox;
    private ViewGroup mTabsRentPeriod;

    public interface OnFilterMoreListener {
        public void onFilterMoreChosen(Gson_CarListCondition gson);
    }

    public FrameFilterMore(Context context, View layout, Gson_CarListCondition gson) {
        mContext = context;
        mLayout = layout;
        mGson = gson;

        setupViews();
    }

    public void setOnFilterMoreListener(OnFilterMoreListener listener) {
        mListener = listener;
    }

    public void onShow() {
        updateAccordingToCondition();
    }

    /**
     * Each level field is used directly as an index into its string array, so it must lie within
     * that array; e.g. a location_by_level of 2 shows the third entry of items_filter_location.
     */
    private void updateAccordingToCondition() {
        String[] items_price = mContext.getResources().getStringArray(R.array.items_filter_price);
        mSummaryPriceRange.setText(items_price[mGson.price_by_range_level]);
        String[] items_location = mContext.getResources().getStringArray(R.array.items_filter_location);
        mSummaryDistance.setText(items_location[mGson.location_by_level]);
        String[] items_order = mContext.getResources().getStringArray(R.array.items_filter_order);
        mSummaryOrder.setText(items_order[mGson.order_by_level]);
        String[] items_rate = mContext.getResources().getStringArray(R.array.items_filter_rate);
        mSummaryRate.setText(items_rate[mGson.rating_by_level]);

        // The stored tab indexes must be 0 to 2, because getChildAt returns null for a position
        // outside the row's children.
        mTabsGearBox.getChildAt(mGson.gear_box_index).setSelected(true);
        mTabsRentPeriod.getChildAt(mGson.rent_period_index).setSelected(true);
    }

    /**
     * Must run before any repaint, because updateAccordingToCondition dereferences the summary
     * views and tab rows assigned here.
     */
    private void setupViews() {
        mSummaryPriceRange = (TextView)mLayout.findViewById(R.id.price_by_level);
        // The price summary itself is the click target, whereas distance, order and rating listen
        // on their enclosing bars; onClick switches on these same ids.
        mSummaryPriceRange.setOnClickListener(this);
        mLayout.findViewById(R.id.bar_location).setOnClickListener(this);
        mSummaryDistance = (TextView)mLayout.findViewById(R.id.location_summary);
        mLayout.findViewById(R.id.bar_order).setOnClickListener(this);
        mSummaryOrder = (TextView)mLayout.findViewById(R.id.order_summary);
        mLayout.findViewById(R.id.bar_rate).setOnClickListener(this);
        mSummaryRate = (TextView)mLayout.findViewById(R.id.rate_summary);

        mTabsGearBox = (ViewGroup)mLayout.findViewById(R.id.bar_gearbox_content);
        mTabsGearBox.getChildAt(0).setOnClickListener(this);
        mTabsGearBox.getChildAt(1).setOnClickListener(this);
        mTabsGearBox.getChildAt(2).setOnClickListener(this);
        mTabsRentPeriod = (ViewGroup)mLayout.findViewById(R.id.bar_period_content);
        mTabsRentPeriod.getChildAt(0).setOnClickListener(this);
        mTabsRentPeriod.getChildAt(1).setOnClickListener(this);
        mTabsRentPeriod.getChildAt(2).setOnClickListener(this);

        mLayout.findViewById(R.id.button_confirm).setOnClickListener(this);

        // Painting the initial state here leaves the panel in step with the condition as soon as
        // the constructor returns.
        updateAccordingToCondition();
    }

    /**
     * Moves the selected state from the old tab to the new one and records the index; choosing the
     * current tab returns early without touching any view.
     */
    private void selectGearBox(int index) {
        if(mGson.gear_box_index == index) {
            return;
        }

        mTabsGearBox.getChildAt(mGson.gear_box_index).setSelected(false);
        mTabsGearBox.getChildAt(index).setSelected(true);
        mGson.gear_box_index = index;
    }

    /**
     * Same as selectGearBox, but for the rent-period row and rent_period_index.
     */
    private void selectRentPeriod(int index) {
        if(mGson.rent_period_index == index) {
            return;
        }
        mTabsRentPeriod.getChildAt(mGson.rent_period_index).setSelected(false);
        mTabsRentPeriod.getChildAt(index).setSelected(true);
        mGson.rent_period_index = index;
    }

    /**
     * The dialog cases write their choice as soon as an item is tapped, and the tab cases update
     * state at once. Only the confirm case notifies the listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_location: {
                // The array is final so the dialog callback can index it with which, the position
                // of the tapped row; the current level preselects its row.
                final String[] items = mContext.getResources().getStringArray(R.array.items_filter_location);
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.filter_more_distance)
                        .setSingleChoiceItems(items, mGson.location_by_level, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing on tap makes the list a one-tap picker; the cancel
                                // button has no handler, so cancelling leaves the level as it was.
                                dialog.dismiss();
                                mGson.location_by_level = which;
                                mSummaryDistance.setText(items[which]);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();
                break;
            }

            case R.id.price_by_level: {
                final String[] items = mContext.getResources().getStringArray(R.array.items_filter_price);
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.filter_more_price)
                        .setSingleChoiceItems(items, mGson.price_by_range_level, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mGson.price_by_range_level = which;
                                mSummaryPriceRange.setText(items[which]);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();
                break;
            }

            case R.id.bar_order: {
                final String[] items = mContext.getResources().getStringArray(R.array.items_filter_order);
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.filter_more_order)
                        .setSingleChoiceItems(items, mGson.order_by_level, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mGson.order_by_level = which;
                                mSummaryOrder.setText(items[which]);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();
                break;
            }

            case R.id.bar_rate: {
                final String[] items = mContext.getResources().getStringArray(R.array.items_filter_rate);
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.filter_more_rating)
                        .setSingleChoiceItems(items, mGson.rating_by_level, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mGson.rating_by_level = which;
                                mSummaryRate.setText(items[which]);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();
                break;
            }

            case R.id.gearbox_both:
                selectGearBox(0);
                break;
            case R.id.gearbox_auto:
                selectGearBox(1);
                break;
            case R.id.gearbox_manual:
                selectGearBox(2);
                break;
            case R.id.period_nolimit:
                selectRentPeriod(0);
                break;
            case R.id.period_less_than_30:
                selectRentPeriod(1);
                break;
            case R.id.period_more_than_30:
                selectRentPeriod(2);
                break;

            case R.id.button_confirm: {
                EditText priceFrom = (EditText)mLayout.findViewById(R.id.edit_price_from);
                EditText priceTo = (EditText)mLayout.findViewById(R.id.edit_price_to);
                // Blank fields fall back to 0 and 9999, so a single bound may be typed alone; e.g.
                // from 300 with to left empty gives 300 to 9999.
                int price_from = 0, price_to = 9999;
                if (priceFrom.getText().toString().trim().length() > 0) {
                    price_from = Integer.parseInt(priceFrom.getText().toString().trim());
                }
                if (priceTo.getText().toString().trim().length() > 0) {
                    price_to = Integer.parseInt(priceTo.getText().toString().trim());
                }
                // An inverted range such as 500 to 200 shows a toast and returns before anything
                // is stored, keeping the previous bounds and skipping the listener.
                if (price_from > price_to) {
                    Toast.makeText(mContext, R.string.msg_price_not_correct, Toast.LENGTH_LONG).show();
                    return;
                }

                // Dialog and tab choices are already in mGson, so only the price bounds are
                // written here, just before the listener call.
                mGson.price_from = price_from;
                mGson.price_to = price_to;
                if (null != mListener)
                    mListener.onFilterMoreChosen(mGson);
                break;
            }

            default:
                break;
        }
    }

}
