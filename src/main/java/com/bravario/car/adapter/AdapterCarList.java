/*
 * List adapter for CarListBean.CarListItem results. Each row shows a cover image, the daily price,
 * the name and brand, the location, the distance from a fixed point, the gearbox and the rating.
 * The constructor stores the point's coordinates and derives a 4:3 cover size from the screen
 * width. getView applies that size to each row's content container and fills the fields from the
 * item. Images load asynchronously through Universal Image Loader, using the mDisplayOptions
 * inherited from MBaseAdapter.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.bean.CarListBean;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AdapterCarList extends MBaseAdapter<CarListBean.CarListItem> {
	/**
	 * 车图片的宽
	 */
	private int mWidth;
	/**
	 * 车图片的高
	 */
	private int mHeight;
	/**
	 * 当前位置的经纬度
	 */
	private double mLongitude;
	/**
	 * Both coordinates are private and are set only in the constructor, so a new position needs a
	 * new adapter.
	 */
	private double mLatitude;

	/**
	 * Longitude comes before latitude here, and the same order is passed to Utils.getDistance.
	 */
	public AdapterCarList(Context context, double mLongitude, double mLatitude) {
		super(context);

        this.mLongitude = mLongitude;
        this.mLatitude = mLatitude;

		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		// The height is three quarters of the full screen width with integer division: a
		// 1080-pixel screen gives 1080*3/4 = 810.
		mHeight = mWidth * 3 / 4;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_car_list, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The container's existing LayoutParams object is changed in place on each bind, to the
		// full screen width and the derived height.
		ViewGroup.LayoutParams layoutParams = viewHolder.rl_content.getLayoutParams();
		// 调整尺寸
		layoutParams.width = mWidth;
		layoutParams.height = mHeight;

		CarListBean.CarListItem carListItem = (CarListBean.CarListItem) getItem(position);

		// The load runs asynchronously into the holder's ImageView, so a recycled row shows the
		// image for its current item.
		ImageLoader.getInstance().displayImage(carListItem.cover,
				viewHolder.imgcover, mDisplayOptions);

		viewHolder.tvpriceday.setText(carListItem.getPricePerDay());

		viewHolder.tvcarnamebrand.setText(carListItem.getCarNameBrand());

		viewHolder.tvlocation.setText(carListItem.location);

        // The reference point comes first and the car's coordinates second. Whatever text
        // getDistance returns is wrapped in parentheses.
        viewHolder.txt_distance.setText("(" + Utils.getDistance(mLongitude, mLatitude, carListItem.longitude, carListItem.latitude) + ")");

		// The gearbox text and the rating come from helpers on the bean, and the gearbox helper
		// needs the adapter's context.
		viewHolder.tvgearbox.setText(carListItem.getGearBoxString(context));

		viewHolder.ratingbar.setRating(carListItem.getRating());

		return convertView;
	}

	private class ViewHolder {
		ImageView imgcover;
		TextView tvpriceday;
		TextView tvcarnamebrand;
		TextView tvlocation;
        TextView txt_distance;
		TextView tvgearbox;
		RatingBar ratingbar;

        ViewGroup rl_content;

		/**
		 * Every child is found once per inflated row. rl_content is the container that getView
		 * resizes.
		 */
		public ViewHolder(View root) {
			imgcover = (ImageView) root.findViewById(R.id.img_cover);
			tvpriceday = (TextView) root.findViewById(R.id.tv_price_day);
			tvcarnamebrand = (TextView) root
					.findViewById(R.id.tv_car_name_brand);
			ratingbar = (RatingBar) root.findViewById(R.id.ratingbar);
			tvlocation = (TextView) root.findViewById(R.id.tv_location);
            txt_distance = (TextView) root.findViewById(R.id.txt_distance);
			tvgearbox = (TextView) root.findViewById(R.id.tv_gear_box);

            rl_content = (ViewGroup) root.findViewById(R.id.rl_content);
		}
	}

}
