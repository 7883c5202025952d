/*
 * Lets the user edit a car-list search condition, taken from the application model's car-list
 * item, and then return to the caller. Each bar on the screen opens a way to set one field: a
 * wheel dialog for the pick-up and return times, a two-field price dialog, single- or multi-choice
 * lists, or the brand activity. Each of these writes straight into the condition object and
 * refreshes that bar's summary text. The return time can only be chosen after a pick-up time
 * exists, and choosing a new pick-up time clears the return time. The search button finishes with
 * result code REQUEST_CODE_SEARCH and an empty intent.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_CarList;
import com.bravario.car.model.item.gson.Gson_CarListCondition;
import com.bravario.car.util.Utils;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class ActivityCarListSearch extends Activity implements
        View.OnClickListener, AppConstants, OnWheelChangedListener {

    /**
     * Passed to setResult as the result code when the user starts the search, so callers compare
     * the returned result code against this value.
     */
    public static final int REQUEST_CODE_SEARCH = 500;

    private BravarioApplication mApp;
    private AppModel mModel;
    private Item_CarList mItem_CarList;
    /**
     * The condition object returned by the car-list item; every dialog handler reads and writes
     * its fields directly.
     */
    private Gson_CarListCondition mGson;

    private TextView mTextSummaryGetTime;
    private TextView mTextSummaryBackTime;
    private TextView mTextSummaryPrice;
    private TextView mTextSummaryGearBox;
    private TextView mTextSummaryCarLevel;
    private TextView mTextSummaryBrand;
    private TextView mTextSummaryVolume;
    private TextView mTextSummaryCarriable;
    private TextView mTextSummaryOptional;

    /**
     * True when the time dialog is picking the pick-up time, false for the return time. The dialog
     * and its OK handler are built only once, so the handler reads this field to know which time
     * to set.
     */
    private boolean mIsGetOrBackTimePicker;

    /**
     * Number of consecutive days offered in the date wheel, counted from its start day.
     */
    private static final int DATE_PERIOD = 60;

    /**
     * Filled by fillWHEELDATES, where entry i labels the start day plus i days. The OK handler
     * turns the chosen index back into a date by adding that many days to mWheelDateStart.
     */
    private final String[] WHEEL_DATES = new String[DATE_PERIOD];
    
    private WheelView mWheelDate, mWheelHour, mWheelMinute;
    private AlertDialog mDialogTimePicker;
    
    /**
     * Wheel indexes as reported by onChanged, each starting at 0. The hour index equals the hour
     * (0 to 23), and the minute index selects from 0, 15, 30 or 45.
     */
    private int mWheelDateValue, mWheelHourValue, mWheelMinuteValue;
    /**
     * Copy of the date wheel's first day with year, month and day set; the OK handler rebuilds the
     * chosen date from it.
     */
    private Calendar mWheelDateStart;
    
    private EditText mEditPriceFrom, mEditPriceTo;
    /**
     * Built on the first price-bar click and reused after that, so the edit fields keep the text
     * from the last time.
     */
    private AlertDialog mDialogPricePicker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be a BravarioApplication.
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mItem_CarList = (Item_CarList) mModel
                .getOrNewItem(IItem.ItemType.ITEM_CARLIST);
        mGson = mItem_CarList.getCondition();
        // Must run before any handler touches the summary TextView fields, which stay null until
        // setupViews assigns them.
        setupViews(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rewrites all nine summaries from the condition's string getters. It runs once at setup and
     * again after a clear-all, when every field may have changed at once.
     */
    private void updateAccordingToCondition() {
        mTextSummaryGetTime.setText(mGson.getStringGetTime(this));
        mTextSummaryBackTime.setText(mGson.getStringBackTime(this));
        mTextSummaryPrice.setText(mGson.getStringPrice(this));
        mTextSummaryGearBox.setText(mGson.getStringGearBox(this));
        mTextSummaryCarLevel.setText(mGson.getStringCarLevel(this));
        mTextSummaryBrand.setText(mGson.getStringBrand(this));
        mTextSummaryVolume.setText(mGson.getStringVolume(this));
        mTextSummaryCarriable.setText(mGson.getStringCarriable(this));
        mTextSummaryOptional.setText(mGson.getStringOptional(this));
    }
    
    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_carlist_search);

        // title section
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.title_clear).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_text)).setText(R.string.search_title);

        // center section
        findViewById(R.id.bar_gettime).setOnClickListener(this);
        findViewById(R.id.bar_backtime).setOnClickListener(this);
        findViewById(R.id.bar_price).setOnClickListener(this);
        findViewById(R.id.bar_gearbox).setOnClickListener(this);
        findViewById(R.id.bar_carlevel).setOnClickListener(this);
        findViewById(R.id.bar_brand).setOnClickListener(this);
        findViewById(R.id.bar_volume).setOnClickListener(this);
        findViewById(R.id.bar_carriable).setOnClickListener(this);
        findViewById(R.id.bar_optional).setOnClickListener(this);
        
        findViewById(R.id.view_search).setOnClickListener(this);
        
        // center summary, as default
        mTextSummaryGetTime = (TextView) findViewById(R.id.search_gettime_summary);
        mTextSummaryBackTime = (TextView) findViewById(R.id.search_backtime_summary);
        mTextSummaryPrice = (TextView) findViewById(R.id.search_price_summary);
        mTextSummaryGearBox = (TextView) findViewById(R.id.search_gearbox_summary);
        mTextSummaryCarLevel = (TextView) findViewById(R.id.search_carlevel_summary);
        mTextSummaryBrand = (TextView) findViewById(R.id.search_carbrand_summary);
        mTextSummaryVolume = (TextView) findViewById(R.id.search_volume_summary);
        mTextSummaryCarriable = (TextView) findViewById(R.id.search_carriable_summary);
        mTextSummaryOptional= (TextView) findViewById(R.id.search_optional_summary);

        // Fills the summaries from the existing condition, so fields that are already set show
        // when the screen opens.
        updateAccordingToCondition();
    }        

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Only indexes are stored here; the date, hour and minute they stand for are worked out
        // later in the OK handler. Any wheel that is neither the date wheel nor the hour wheel
        // falls to the last branch, which here is the minute wheel.
        if (wheel == mWheelDate) {
            mWheelDateValue = newValue;
        } else if (wheel == mWheelHour) {
            mWheelHourValue = newValue;
        } else {
            mWheelMinuteValue = newValue;
        }
    }
    
    /**
     * The month is Calendar's zero-based month, passed straight to set. The other fields, such as
     * the time of day, keep the current values from getInstance.
     */
    private void fillWHEELDATES(int year, int month, int day) {
        Calendar start = Calendar.getInstance();
        start.set(year, month, day);
        fillWHEELDATES(start);
    }
    private void fillWHEELDATES(Calendar start) {
        
        // A fresh Calendar holding only the start date. It is needed because the loop below
        // advances start itself.
        mWheelDateStart = Calendar.getInstance();
        mWheelDateStart.set(start.get(Calendar.YEAR), 
            start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        
        String[] items = getResources().getStringArray(R.array.items_week);
        
        // cal is the same object as start, so the loop moves the caller's Calendar forward by 60
        // days, and the log below prints that advanced value.
        Calendar cal = start;
        for (int i = 0; i < WHEEL_DATES.length; ++i) {
            // Month plus one turns Calendar's zero-based month into a display month (MONTH 0 shows
            // as 1). DAY_OF_WEEK runs from 1 (Sunday) to 7, so items_week is indexed from 0 and
            // needs at least seven entries.
            WHEEL_DATES[i] = String.format(getString(R.string.picker_date_with_week), 
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    items[cal.get(Calendar.DAY_OF_WEEK) - 1]);
            // Adding to DAY_OF_MONTH rolls into the next month and year. For example, starting on
            // the 30th of a 31-day month gives labels for the 30th, the 31st and then the 1st of
            // the next month.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        Utils.Log.d("ActivityCarListSearch fillWHEELDATES mDateStart:"+mWheelDateStart+", start:"+start);
    }
    
    private void popupTimePicker(boolean getOrBack) {
        
        // Stored before the dialog is shown, because the single OK handler reads it to decide
        // which time it sets.
        mIsGetOrBackTimePicker = getOrBack;
        // The first call inflates the layout, sets up the three wheels and creates the dialog.
        // Later calls only refill the date labels and show the existing dialog again.
        if (mDialogTimePicker == null) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.date_hour_min_picker, (ViewGroup) findViewById(R.id.date_hour_min_picker));

            mWheelDate = (WheelView) layout.findViewById(R.id.wheel_date);
            mWheelDate.setVisibleItems(8);
            mWheelDate.addChangingListener(this);
            // On the first build the date wheel always starts from today.
            fillWHEELDATES(Calendar.getInstance());
            mWheelDate.setViewAdapter(new ArrayWheelAdapter<String>(this, WHEEL_DATES));

            mWheelHour = (WheelView) layout.findViewById(R.id.wheel_hour);
            mWheelHour.setVisibleItems(8);
            mWheelHour.addChangingListener(this);
            final String[] WHEEL_HOURS = new String[] { "00", "01", "02", "03", "04", "05", "06",
                    "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
                    "20", "21", "22", "23" };
            mWheelHour.setViewAdapter(new ArrayWheelAdapter<String>(this, WHEEL_HOURS));

            mWheelMinute = (WheelView) layout.findViewById(R.id.wheel_minute);
            mWheelMinute.setVisibleItems(8);
            mWheelMinute.addChangingListener(this);
            // Four choices whose positions match the MINUTES table in the OK handler.
            final String[] WHEEL_MINUTES = new String[] { "00", "15", "30", "45", };
            mWheelMinute.setViewAdapter(new ArrayWheelAdapter<String>(this, WHEEL_MINUTES));

            mDialogTimePicker = new AlertDialog.Builder(this)
                    .setTitle(getOrBack?R.string.order_gettime_title:R.string.order_backtime_title)
                    .setView(layout)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // date
                            int MINUTES[] = new int[] { 0, 15, 30, 45 }; 
                            Calendar cal = Calendar.getInstance();
                            // This set call does not touch seconds or milliseconds, so those keep
                            // the values from getInstance. For example, a start on the 5th with
                            // date index 3, hour 14 and minute index 1 gives the 8th at 14:15.
                            cal.set(mWheelDateStart.get(Calendar.YEAR), 
                                mWheelDateStart.get(Calendar.MONTH), 
                                mWheelDateStart.get(Calendar.DAY_OF_MONTH), 
                                mWheelHourValue, MINUTES[mWheelMinuteValue]);
                            // Adding days through Calendar handles month and year rollover, so
                            // December 30 plus 3 days becomes January 2.
                            cal.add(Calendar.DATE, mWheelDateValue);

                            if (mIsGetOrBackTimePicker) {
                                mGson.setGetTime(cal);
                                mTextSummaryGetTime.setText(mGson.getStringGetTime(ActivityCarListSearch.this));
                                
                                // Setting a new pick-up time always resets the return time to "no
                                // limit", so the return time has to be picked again after it.
                                mGson.clearBackTime();
                                mTextSummaryBackTime.setText(R.string.search_nolimit);
                            } else {
                                mGson.setBackTime(cal);
                                mTextSummaryBackTime.setText(mGson.getStringBackTime(ActivityCarListSearch.this));
                            }
                            
                        }
                    }).setNegativeButton(R.string.button_cancel, null).show();
        } else {
            // On later opens, a pick-up time starts the wheel at today, while a return time starts
            // it at the stored pick-up date (get_year, get_month, get_day).
            if (mIsGetOrBackTimePicker) {
                fillWHEELDATES(Calendar.getInstance());
            } else {
                fillWHEELDATES(mGson.get_year, mGson.get_month, mGson.get_day);
            }
            
            // A new adapter is set so the wheel shows the refilled WHEEL_DATES labels.
            mWheelDate.setViewAdapter(new ArrayWheelAdapter<String>(this, WHEEL_DATES));
            mDialogTimePicker.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.Log.d("ActivityMyCarBasic onActivityResult resultCode:" + resultCode);
        // Only request code 101 is handled. resultCode is not checked, so any returned intent
        // counts, and its "brand" extra is stored and shown as it is.
        if (requestCode == 101) {
            if (data != null) {
                String brand = data.getExtras().getString("brand");
                mGson.brand = brand;
                mTextSummaryBrand.setText(brand);
            }
        }
        // The superclass is called after the brand handling, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;
        case R.id.title_clear:
            // Clears the condition and then redraws every summary, since any field may have
            // changed.
            mGson.clearAll();
            updateAccordingToCondition();
            break;
        case R.id.bar_gettime:
            popupTimePicker(true);
            break;
        case R.id.bar_backtime:
            // A get_year of 0 means no pick-up time is set. The return-time wheel starts at the
            // stored pick-up date, so it cannot open without one.
            if (mGson.get_year == 0) {
                Toast.makeText(this, R.string.picker_date_from_first, Toast.LENGTH_SHORT).show();
            } else {
                popupTimePicker(false);
            }
            break;
        case R.id.bar_price:
            // The dialog is built once; later clicks show it again with the previously typed
            // values.
            if (mDialogPricePicker == null) {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.dialog_price_picker, (ViewGroup) findViewById(R.id.dialog_price_picker));
    
                mEditPriceFrom = (EditText) layout.findViewById(R.id.edit_price_from);
                mEditPriceTo = (EditText) layout.findViewById(R.id.edit_price_to);
                
                mDialogPricePicker = new AlertDialog.Builder(this)
                        .setTitle(R.string.search_price_title)
                        .setView(layout)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String priceStrFrom = mEditPriceFrom.getText().toString().trim();
                                String priceStrTo = mEditPriceTo.getText().toString().trim();
                                
                                // An empty field stores 0, which the range check below treats as
                                // "no bound". Integer.parseInt throws NumberFormatException on
                                // text that is not an integer or is outside int range, and nothing
                                // here catches it.
                                if (priceStrFrom.length() > 0) {
                                    mGson.price_from = Integer.parseInt(priceStrFrom);
                                } else {
                                    mGson.price_from = 0;
                                }
                                if (priceStrTo.length() > 0) {
                                    mGson.price_to = Integer.parseInt(priceStrTo);
                                } else {
                                    mGson.price_to = 0;
                                }
                                
                                // The check runs only when both bounds are positive. For example,
                                // from 300 and to 200 shows a toast and resets price_to to 0
                                // without refreshing the price summary, so the summary keeps its
                                // earlier text.
                                if (mGson.price_from>0 
                                        && mGson.price_to>0 
                                        && mGson.price_from > mGson.price_to) {
                                    Toast.makeText(ActivityCarListSearch.this, 
                                            R.string.msg_price_not_correct, Toast.LENGTH_SHORT).show();
                                    mGson.price_to = 0;
                                } else {
                                    Utils.Log.d("ActivityCarListSearch priceFrom:"+mGson.price_from+", priceTo:"+mGson.price_to);
                                    mTextSummaryPrice.setText(mGson.getStringPrice(ActivityCarListSearch.this));
                                }
                            }
                        }).setNegativeButton(R.string.button_cancel, null).show();
            } else {
                mDialogPricePicker.show();
            }
            break;
        case R.id.bar_gearbox:
            // Single choice: the index is stored to preselect the item next time, and the label is
            // stored as the value. Picking an item dismisses the dialog, so no OK button is
            // needed.
            final String[] items = getResources().getStringArray(R.array.items_car_gearbox_condition);
            int active = mGson.gear_box_index;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.car_gearbox)
                    .setSingleChoiceItems(items, active,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    mGson.gear_box_index = which;
                                    mGson.gear_box = items[which];
                                    mTextSummaryGearBox.setText(items[which]);
                                }
                            })
                    .setNegativeButton(R.string.button_cancel, null).show();
            break;
        case R.id.bar_carlevel:
            final String[] items2 = getResources().getStringArray(R.array.items_carlevel);
            final boolean[] selected = new boolean[items2.length];
            for (int i = 0; i < selected.length; ++i) {
                // Bit i of car_level_value marks item i. Shift binds tighter than &, so this
                // computes value & (1 << i). For example, a value of 5 (binary 101) ticks items 0
                // and 2.
                selected[i] = (mGson.car_level_value & 0x1<<i)>0;
            }
            new AlertDialog.Builder(this)
            .setTitle(R.string.search_carlevel_title)
            .setMultiChoiceItems(items2, selected, 
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        // Each tick changes the condition at once. Cancel does not undo earlier
                        // ticks; only OK refreshes the summary.
                        selected[which] = isChecked;
                        if (isChecked) {
                            mGson.car_level_value |= (1<<which);
                        } else {
                            mGson.car_level_value &= ~(1<<which);
                        }
                    }
            })
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        mTextSummaryCarLevel.setText(mGson.getStringCarLevel(ActivityCarListSearch.this));
                    }
                })
            .setNegativeButton(R.string.button_cancel, null).show();
            break;
        case R.id.bar_brand:
            // Opens the brand chooser with the current brand. The chosen brand comes back through
            // onActivityResult.
            ActivityCarBrand.launchMeForBrand(this, mGson.brand);
            break;
        case R.id.bar_volume:
            // Works like the gearbox choice, storing both the index and the label.
            final String[] items3 = getResources().getStringArray(R.array.items_car_volume_condition);
            int active3 = mGson.volume_index;
            new AlertDialog.Builder(this)
            .setTitle(R.string.car_volume)
            .setSingleChoiceItems(items3, active3, 
                new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mGson.volume_index = which;
                            mGson.volume = items3[which];
                            mTextSummaryVolume.setText(items3[which]);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null).show();
            break;
        case R.id.bar_carriable:
            // Works like the gearbox choice, storing both the index and the label.
            final String[] items4 = getResources().getStringArray(R.array.items_car_carriable_condition);
            int active4 = mGson.carriable_index;
            new AlertDialog.Builder(this)
            .setTitle(R.string.car_carriable)
            .setSingleChoiceItems(items4, active4, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mGson.carriable_index = which;
                            mGson.carriable = items4[which];
                            mTextSummaryCarriable.setText(items4[which]);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null).show();
            break;
        case R.id.bar_optional:
            final String[] items5 = getResources().getStringArray(R.array.items_car_config);
            final boolean[] selected5 = new boolean[items5.length];
            for (int i = 0; i < selected5.length; ++i) {
                // Bit i of optional_value marks config item i, using the same bitmask scheme as
                // the car level.
                selected5[i] = (mGson.optional_value & 0x1<<i)>0;
            }
            new AlertDialog.Builder(this)
            .setTitle(R.string.car_config)
            .setMultiChoiceItems(items5, selected5, 
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        // As with car level, each tick writes to the condition at once, and only
                        // OK refreshes the summary.
                        selected5[which] = isChecked;
                        if (isChecked) {
                            mGson.optional_value |= (1<<which);
                        } else {
                            mGson.optional_value &= ~(1<<which);
                        }
                    }
            })
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        mTextSummaryOptional.setText(mGson.getStringOptional(ActivityCarListSearch.this));
                    }
                })
                .setNegativeButton(R.string.button_cancel, null).show();
            break;
        case R.id.view_search:
            // The intent carries no extras; only the result code REQUEST_CODE_SEARCH is returned,
            // and the condition itself is not placed in the intent.
            Intent data = new Intent();
            setResult(REQUEST_CODE_SEARCH, data);
            Utils.Log.d("ActivityCarListSearch send back result ...");
            finish();
            break;
        default:
            break;
        }
    }

}
