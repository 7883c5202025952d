/*
 * A plain stand-in for the AMap search SDK so the app runs on this host. It searches its small
 * built-in list of places (core.BuiltInPlaces) and answers later on the main looper.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;

import com.amap.api.services.core.BuiltInPlaces;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoiSearch {

	public interface OnPoiSearchListener {

		/** rCode 0 means the search ran. */
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	/**
	 * Keywords (all of them, split at spaces, must appear in the city, district, name or address),
	 * type (a part of the type path, e.g. "餐饮") and city; an empty one does not narrow the search.
	 * Pages count from 0.
	 */
	public static class Query {

		private final String mQueryString;
		private final String mCategory;
		private final String mCity;
		private int mPageSize = 20;
		private int mPageNum;

		public Query(String query, String ctgr, String city) {
			mQueryString = query;
			mCategory = ctgr;
			mCity = city;
		}

		public void setPageSize(int size) {
			mPageSize = size;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}

		/** The built-in places carry no discount offers; false keeps every place. */
		public void setLimitDiscount(boolean limit) {
		}

		/** The built-in places carry no group-buy offers; false keeps every place. */
		public void setLimitGroupbuy(boolean limit) {
		}

		public String getQueryString() {
			return mQueryString;
		}

		boolean matches(PoiItem place) {
			if (mQueryString != null) {
				String text = place.getCityName() + place.getAdName() + place + place.getSnippet();
				for (String word : mQueryString.trim().split("\\s+")) {
					if (!text.contains(word)) {
						return false;
					}
				}
			}
			if (mCategory != null && mCategory.length() > 0 && !place.getTypeDes().contains(mCategory)) {
				return false;
			}
			return mCity == null || mCity.length() == 0 || place.getCityName().startsWith(mCity);
		}
	}

	/** A circle of radius metres around center; isDistanceSort orders the places nearest first. */
	public static class SearchBound {

		private final LatLonPoint mCenter;
		private final int mRadius;
		private final boolean mDistanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			mCenter = center;
			mRadius = radiusInMeters;
			mDistanceSort = isDistanceSort;
		}
	}

	private final Handler mHandler;
	private final Query mQuery;
	private OnPoiSearchListener mListener;
	private SearchBound mBound;

	public PoiSearch(Context context, Query query) {
		mHandler = new Handler(context.getMainLooper());
		mQuery = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	public void setBound(SearchBound bound) {
		mBound = bound;
	}

	public void searchPOIAsyn() {
		ArrayList<PoiItem> found = new ArrayList<PoiItem>();
		for (PoiItem place : BuiltInPlaces.PLACES) {
			if (mQuery.matches(place) && (mBound == null
					|| BuiltInPlaces.distance(mBound.mCenter, place.getLatLonPoint()) <= mBound.mRadius)) {
				found.add(place);
			}
		}
		if (mBound != null && mBound.mDistanceSort) {
			final LatLonPoint center = mBound.mCenter;
			Collections.sort(found, new Comparator<PoiItem>() {
				@Override
				public int compare(PoiItem a, PoiItem b) {
					return Double.compare(BuiltInPlaces.distance(center, a.getLatLonPoint()),
							BuiltInPlaces.distance(center, b.getLatLonPoint()));
				}
			});
		}
		int from = Math.min(mQuery.mPageNum * mQuery.mPageSize, found.size());
		int to = Math.min(from + mQuery.mPageSize, found.size());
		final PoiResult result = new PoiResult(mQuery, new ArrayList<PoiItem>(found.subList(from, to)));
		final OnPoiSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPoiSearched(result, 0);
			}
		});
	}
}
