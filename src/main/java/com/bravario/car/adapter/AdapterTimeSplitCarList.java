/*
 * Shows each Timing entry as a full-width card with a cover image loaded from its photo URL, a
 * title and a slogan. The image size is worked out once from the screen width in the constructor
 * and forced onto every row's ImageView while binding. Rows get no click handling in this adapter.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.GlobalConfigBean;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AdapterTimeSplitCarList extends MBaseAdapter<GlobalConfigBean.Timing> {
    private int width;
    private int height;
    //0:停车1:人代 2:自驾3：时租

    private final String PARKING = "0";
    private final String DELEGATE_DRIVE = "1";
    private final String SELF_DRIVE = "2";
    private final String TIME_SPLIT = "3";

    public AdapterTimeSplitCarList(Context mContext) {
        super(mContext);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        // Integer division keeps an 8:7 width-to-height ratio; a 1080-pixel-wide screen gives 1080
        // * 7 / 8 = 945 pixels.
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

        final GlobalConfigBean.Timing categoryInfo = (GlobalConfigBean.Timing) getItem(i);
        // The existing LayoutParams object is edited in place rather than replaced, so the new
        // size applies when the view is next laid out.
        ViewGroup.LayoutParams layoutParams = viewHolder.img_cover.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        // The image is fetched asynchronously through the shared ImageLoader with the inherited
        // mDisplayOptions, while the two text fields are set directly.
        ImageLoader.getInstance().displayImage(categoryInfo.photo, viewHolder.img_cover, mDisplayOptions);
        viewHolder.tv_title.setText(categoryInfo.title);
        viewHolder.tv_slogan.setText(categoryInfo.slogan);
        return view;
    }

    private class ViewHolder {
        ImageView img_cover;
        TextView tv_title;
        TextView tv_slogan;
    }
}
