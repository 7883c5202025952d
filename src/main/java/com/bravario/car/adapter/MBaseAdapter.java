/*
 * Keeps an adapter's rows in itemList and tells the attached list view to redraw after each
 * change, so subclasses only map getItem(position) to a row view. setItems replaces the rows,
 * addItems appends a page and clearItems empties them, while getCount and getItem read the same
 * list.
 */
package com.bravario.car.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.bravario.car.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: holds the items, the inflater and the image options its rows share.
 * Subclasses only write getView.
 */
public abstract class MBaseAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> itemList = new ArrayList<T>();
	protected DisplayImageOptions mDisplayOptions;

	public MBaseAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Built once per adapter for its subclasses' rows: a default drawable for an empty uri,
		// memory and disk caching, RGB_565 bitmaps and a 300 ms fade-in.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.drawable_image_loader_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
	}

	/** Replaces the items; a null list empties the adapter. */
	public void setItems(List<T> items) {
		itemList.clear();
		// Clearing first and then reusing addItems means a single notifyDataSetChanged for the
		// whole replace.
		addItems(items);
	}

	/** Appends a page of items. */
	public void addItems(List<T> items) {
		if (items != null) {
			// addAll copies the element references into itemList, so later changes to the caller's
			// list do not reach the adapter.
			itemList.addAll(items);
		}
		// Notifies even for a null list, so setItems(null) still redraws the now empty view.
		notifyDataSetChanged();
	}

	public void clearItems() {
		itemList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public T getItem(int position) {
		// An out-of-range position throws IndexOutOfBoundsException from the list.
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with their items across setItems or
		// clearItems.
		return position;
	}
}
