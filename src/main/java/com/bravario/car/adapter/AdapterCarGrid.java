/*
 * Grid adapter whose data is only a list of on/off flags, one per cell, each drawn as a car image
 * in one of two drawables. update(num) resets the grid to num unselected cells. A tap on a cell
 * toggles its flag, redraws the grid and reports the new selected total to the registered
 * AdapterCarGridObserver. getSelectedCount returns the same total on demand.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bravario.car.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterCarGrid extends BaseAdapter {

	private Context mContext;
	/**
	 * One flag per cell, and its size is the item count, so the grid stays empty until update has
	 * filled it.
	 */
	private List<Boolean> selects;
	private AdapterCarGridObserver mObserver;

	public AdapterCarGrid(Context mContext) {
		super();
		this.mContext = mContext;
		selects = new ArrayList<Boolean>();
	}

	public void setObserver(AdapterCarGridObserver mObserver) {
		this.mObserver = mObserver;
	}

	/**
	 * Every earlier selection is dropped: update(3) gives three false flags and getCount() returns
	 * 3. A zero or negative num leaves the grid empty.
	 */
	public void update(int num) {
		selects.clear();
		for (int i = 0; i < num; ++i) {
			selects.add(false);
		}
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		int num = 0;
		for (int i = 0; i < selects.size(); ++i) {
			if (selects.get(i)) {
				num++;
			}
		}
		return num;
	}

	@Override
	public int getCount() {
		return selects.size();
	}

	@Override
	public Object getItem(int position) {
		return selects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_car_grid, null);
			viewHolder = new ViewHolder();
			viewHolder.img_car = (ImageView) convertView
					.findViewById(R.id.img_car);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The drawable is chosen on every bind, so a recycled view always shows the flag of the
		// cell it now holds.
		if (selects.get(position)) {
			viewHolder.img_car.setImageResource(R.drawable.tesla_motors5);
		} else {
			viewHolder.img_car.setImageResource(R.drawable.tesla_motors4);
		}
		// A new listener is attached on each bind and captures the current position, so a tap
		// toggles the cell now shown.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selects.get(position)) {
					selects.set(position, false);
				} else {
					selects.set(position, true);
				}
				// The redraw is requested before the observer call. If one cell is already
				// selected and the user taps another, the observer is told 2.
				notifyDataSetChanged();
				selectChanged();
			}
		});
		return convertView;
	}

	/**
	 * Counts the true flags the same way getSelectedCount does. With no observer set, the count is
	 * computed and nothing is reported.
	 */
	private void selectChanged() {
		int count = 0;
		for (int i = 0; i < selects.size(); ++i) {
			if (selects.get(i)) {
				count++;
			}
		}
		if (mObserver != null) {
			mObserver.onCarSelected(count);
		}

	}

	private class ViewHolder {
		ImageView img_car;
	}

	/**
	 * Implemented by the host to react to selection changes. carcnt lies between 0 and getCount().
	 */
	public interface AdapterCarGridObserver {
		void onCarSelected(int carcnt);
	}
}
