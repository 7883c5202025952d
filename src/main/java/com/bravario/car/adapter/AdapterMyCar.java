/*
 * List adapter for MyCarBean items. Each row shows the cover photo, loaded through Universal Image
 * Loader with the inherited mDisplayOptions, the brand and model, a feature line, a status text, a
 * daily price and a rating. Rows are recycled through a ViewHolder whose constructor finds all six
 * views once.
 */
package com.bravario.car.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.MyCarBean;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AdapterMyCar extends MBaseAdapter<MyCarBean> {

    public AdapterMyCar(Activity context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_my_car_layout, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MyCarBean item = (MyCarBean) getItem(position);
        // The image is loaded asynchronously into the recycled ImageView.
        ImageLoader.getInstance().displayImage(item.getPhotoCover(),
                viewHolder.imgicon, mDisplayOptions);

        viewHolder.tvcarname.setText(item.getBrandModel());
        // The feature line joins car_no, the gearbox text and reg_time with four spaces and then
        // two: values X, Y and Z give "X    Y  Z".
        viewHolder.tvcarfeature.setText(item.car_no + "    " + item.getGearBoxString(context) + "  " + item.reg_time);
        // The bean builds the status and price strings from the context.
        viewHolder.tv_status.setText(item.getMyCarStatusString(context));
        viewHolder.tv_per_day_price.setText(item.getPricePerDay(context));
        // The rating is read straight from the bean's field.
        viewHolder.ratingbarId.setRating(item.rating);

        return convertView;
    }

    /**
     * The fields are final and assigned once in the constructor, when the row is first inflated.
     */
    public class ViewHolder {
        public final ImageView imgicon;
        public final TextView tvcarname;
        public final TextView tvcarfeature;
        public final TextView tv_status;
        public final TextView tv_per_day_price;
        public final RatingBar ratingbarId;

        public ViewHolder(View rootView) {
            imgicon = (ImageView) rootView.findViewById(R.id.img_icon);
            tvcarname = (TextView) rootView.findViewById(R.id.tv_car_name);
            tvcarfeature = (TextView) rootView.findViewById(R.id.tv_car_feature);
            tv_status = (TextView) rootView.findViewById(R.id.tv_status);
            tv_per_day_price = (TextView) rootView.findViewById(R.id.tv_per_day_price);
            ratingbarId = (RatingBar) rootView.findViewById(R.id.ratingbarId);
        }
    }

}
