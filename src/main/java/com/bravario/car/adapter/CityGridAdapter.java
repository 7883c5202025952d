/*
 * Shows each city name string as one grid cell, reusing a recycled cell when the grid offers one
 * and inflating item_city otherwise.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.R;

/**
 * Cells of city names in the city picker's grids.
 */
public class CityGridAdapter extends MBaseAdapter<String> {

    public CityGridAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_city, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_item_city)).setText(getItem(position));
        return convertView;
    }
}
