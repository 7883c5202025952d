/*
 * List adapter for MoreConditionsBean rows, each showing a title and its content. A tap on the
 * content text passes the row position and title to the one registered
 * OnMoreConditionsItemClickListener, which the host sets with
 * setOnMoreConditionsItemClickListener.
 */
package com.bravario.car.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.MoreConditionsBean;

public class AdapterMoreConditions extends MBaseAdapter<MoreConditionsBean> {
    private OnMoreConditionsItemClickListener onMoreConditionsItemClickListener;

    public AdapterMoreConditions(Activity context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_more_conditions, null);
            viewHolder = new ViewHolder();
            viewHolder.tv_display = (TextView) convertView.findViewById(R.id.tv_display);
            viewHolder.tv_choose = (TextView) convertView.findViewById(R.id.tv_choose);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The bean is final so the click listener below can capture it.
        final MoreConditionsBean bean = (MoreConditionsBean) getItem(position);
        viewHolder.tv_display.setText(bean.title);
        viewHolder.tv_choose.setText(bean.content);
        // The listener is rebuilt on each bind so that the captured position and bean match the
        // row now shown. Only tv_choose responds to taps, not the whole row.
        viewHolder.tv_choose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The listener is checked for null when the tap happens, so it can be set after
                // the rows appear. Taps before that are ignored.
                if (onMoreConditionsItemClickListener != null) {
                    onMoreConditionsItemClickListener.onMoreConditionsItemClick(position, bean.title);
                }
            }
        });

        return convertView;
    }

    /**
     * Only one listener is kept. A later call replaces it, and passing null stops the callbacks.
     */
    public void setOnMoreConditionsItemClickListener(OnMoreConditionsItemClickListener OnMoreConditionsItemClickListener) {
        this.onMoreConditionsItemClickListener = OnMoreConditionsItemClickListener;
    }

    /**
     * Receives the tapped row's position and its title text.
     */
    public interface OnMoreConditionsItemClickListener {
        void onMoreConditionsItemClick(int position, String title);
    }

    private class ViewHolder {
        TextView tv_display;
        TextView tv_choose;
    }

}
