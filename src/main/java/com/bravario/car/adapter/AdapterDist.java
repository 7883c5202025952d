/*
 * List adapter that shows each DistBean's name in a single TextView, whose selected state follows
 * the bean's isSelected flag. setSelected keeps a single-choice selection over the whole list and
 * redraws it.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.DistBean;

public class AdapterDist extends MBaseAdapter<DistBean> {

    public AdapterDist(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_location_dist_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.tv_dist = (TextView) convertView.findViewById(R.id.dist_title);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DistBean dist = (DistBean) getItem(position);
        viewHolder.tv_dist.setText(dist.getName());

        // The selected state is set in both branches because recycled views keep the previous
        // row's state.
        if (dist.isSelected()) {
            viewHolder.tv_dist.setSelected(true);
        } else {
            viewHolder.tv_dist.setSelected(false);
        }

        return convertView;
    }

    /**
     * Single choice: the flag is cleared on every bean, and then only the bean at position is set.
     * The position must index an existing item.
     */
    public void setSelected(int position) {
        for (DistBean distBean : itemList) {
            distBean.setIsSelected(false);
        }

        itemList.get(position).setIsSelected(true);
        // A redraw makes each visible row pick up its new selected state.
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tv_dist;
    }

}
