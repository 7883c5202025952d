/*
 * Shows the time-split rental screen: the base header plus the rental content layout, with no
 * further logic or callbacks.
 */
package com.bravario.car.ui.order;

import android.os.Bundle;

import com.bravario.car.R;
import com.bravario.car.ui.BaseActivity;

/**
 * Description: 分时租赁页面<br>
 */
public class ActivityRentTimeSplit1 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base);
        setContent(R.layout.activity_rent_time_split);
    }
}
