/*
 * List adapter that binds each FeeBean as two texts, its title and its content, in a row layout
 * whose views are kept in a ViewHolder in the view tag.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.FeeBean;

public class AdapterFeeList extends MBaseAdapter<FeeBean> {

    public AdapterFeeList(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_order_fee_list_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.tv_display = (TextView) convertView.findViewById(R.id.tv_display);
            viewHolder.tv_fee = (TextView) convertView.findViewById(R.id.tv_fee);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both texts are set on every bind, so a recycled row never keeps the old values. title
        // and content are shown exactly as given, with no formatting here.
        FeeBean bean = (FeeBean) getItem(position);
        viewHolder.tv_display.setText(bean.title);
        viewHolder.tv_fee.setText(bean.content);

        return convertView;
    }

    private class ViewHolder {
        TextView tv_display;
        TextView tv_fee;

    }

}
