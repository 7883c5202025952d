/*
 * Shows each category as a full-width card with a cover image, title and slogan, sized from the
 * screen width once in the constructor. Tapping a card opens ActivityAreaCarList with the
 * category's title, value and area_type under the extras title, service_type and area_type.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.GlobalConfigBean;
import com.bravario.car.ui.car.ActivityAreaCarList;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MainAdapter extends MBaseAdapter<GlobalConfigBean.Category> {
    //0:停车1:人代 2:自驾
    private int width;
    private int height;

    private final String PARKING = "0";
    private final String DELEGATE_DRIVE = "1";
    private final String SELF_DRIVE = "2";
    private final String TIME_SPLIT = "3";

    public MainAdapter(Context mContext) {
        super(mContext);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        // Integer division keeps the card at 7/8 of the screen width; a 720-pixel screen gives 720
        // * 7 / 8 = 630 pixels.
        height = width * 7 / 8;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.item_main_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.img_cover = (ImageView) view.findViewById(R.id.img_main_bg);
            viewHolder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            viewHolder.tv_slogan = (TextView) view.findViewById(R.id.tv_slogan);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final GlobalConfigBean.Category categoryInfo = (GlobalConfigBean.Category) getItem(i);
        // The ImageView's current LayoutParams are changed in place, so every recycled card gets
        // the computed size before its image loads.
        ViewGroup.LayoutParams layoutParams = viewHolder.img_cover.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        ImageLoader.getInstance().displayImage(categoryInfo.photo, viewHolder.img_cover, mDisplayOptions);
        viewHolder.tv_title.setText(categoryInfo.title);
        viewHolder.tv_slogan.setText(categoryInfo.slogan);
        // A new listener is set on each bind, so it captures this row's category instead of the
        // one a recycled view last showed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ActivityAreaCarList.class);
                i.putExtra("title", categoryInfo.title);
                i.putExtra("service_type", categoryInfo.value);
                i.putExtra("area_type", categoryInfo.area_type);
                context.startActivity(i);
            }
        });
        return view;
    }

    private class ViewHolder {
        ImageView img_cover;
        TextView tv_title;
        TextView tv_slogan;
    }
}
