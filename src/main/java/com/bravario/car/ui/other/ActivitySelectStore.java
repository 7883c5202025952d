/*
 * Lets the user pick a rental store in one city from a list grouped by district, for one of three
 * store categories set by the launcher. controller loads the stores for the category and city
 * given in the Intent and groups them with getDistList. The same district objects then feed both
 * the district column and the sectioned store list. Tapping a district filters the store list, and
 * tapping a store returns its name with result code 29. The map button opens
 * ActivitySelectStoreByMap with request code 1, and a result 29 from that screen is passed
 * straight back to this screen's caller.
 */
package com.bravario.car.ui.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterDist;
import com.bravario.car.adapter.AdapterStoreList;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.TimeSplitCityAndStoreAction;
import com.bravario.car.model.bean.DistBean;
import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.ui.BaseActivity;
import com.melnetro.MelneTro;

import java.util.ArrayList;
import java.util.List;

public class ActivitySelectStore extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Category codes carried in the "category" extra; the launchMe methods write them and
	 * controller reads them back.
	 */
	private final static int ALL_STORE = 1;
	private final static int AIRPORT_STORE = 2;
	private final static int TIME_SPLIT_STORE = 3;
		
	/**
	 * Read from the Intent in controller and reused by onClick so the map shows the same set of
	 * stores as the list.
	 */
	private int category; // 门店类别
	private ConfigAction mConfigAction;
	private TimeSplitCityAndStoreAction mTimeSplitCityAndStoreAction;
	private String city; // 城市

	private RelativeLayout lytBack;
	private TextView txtTitle;
	private ImageView imgMap; // 地图图片

	private ListView lv_area;
	private MelneTro lv_store;
	
	private AdapterDist adapterDist;
	/**
	 * Districts with their stores, in order of first appearance; index i here is row i + 1 of the
	 * district column.
	 */
	private List<DistBean> mDists; // Dist List
	/**
	 * mDists preceded by an extra "全部" (all) entry at index 0; only the district adapter uses this
	 * list.
	 */
	private List<DistBean> DistsWithAll;
	private AdapterStoreList adapterStoreList;
	private List<StoreBean> stores;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base_with_right_image);
		setContent(R.layout.activity_timesplit_select_store);

		initView();
		controller();
	}

	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);

		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.select_store);

		imgMap = (ImageView) findViewById(R.id.img_right_menu);
		imgMap.setImageResource(R.drawable.icon_open_map); // 图片按钮
		imgMap.setOnClickListener(this);

		lv_area = (ListView) findViewById(R.id.lv_area);
		lv_store = (MelneTro) findViewById(R.id.lv_store);
	}

	private void controller() {		
		mConfigAction = (ConfigAction) mAppModel.getAction(AppModel.ActionType.ConfigAction);
		mTimeSplitCityAndStoreAction = (TimeSplitCityAndStoreAction) mAppModel.getAction(AppModel.ActionType.TimeSplitCityAndStoreAction);
		
		// 获取门店类别
		category = getIntent().getIntExtra("category", ALL_STORE);
		// 城市
		city = getIntent().getStringExtra("city");

		switch (category) {
		case ALL_STORE:
			stores = mConfigAction.getStores(city); // get stores
			break;
		case AIRPORT_STORE:
			stores = mConfigAction.getAirportStores(city); // get airport
															// stores
			break;
		case TIME_SPLIT_STORE:
			stores = mTimeSplitCityAndStoreAction.getStores(city);
			break;
		}
		
		mDists = getDistList(stores); // 获取dist list

		DistsWithAll = new ArrayList<DistBean>();
		DistBean allDist = new DistBean();
		allDist.setName("全部");
		// The all entry starts selected, matching the store list, which is first filled with every
		// district.
		allDist.setIsSelected(true);
		DistsWithAll.add(allDist); // 添加全部
		DistsWithAll.addAll(mDists);  // 添加所有
		
		adapterDist = new AdapterDist(this);
		lv_area.setAdapter(adapterDist);
		adapterDist.setItems(DistsWithAll);
		
		adapterStoreList = new AdapterStoreList(this);
		lv_store.setAdapter(adapterStoreList);
		// The store list gets mDists, not DistsWithAll, so each real district is one section and
		// the all entry never shows up as a section.
		adapterStoreList.setItems(mDists);

		lv_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapterDist.setSelected(position);
				// Row 0 is the all entry; any other row maps back to mDists by subtracting one,
				// e.g. tapping row 2 shows only mDists.get(1) as a single section.
				if (position == 0) {
					adapterStoreList.setItems(mDists);
				} else {
					List<DistBean> dists = new ArrayList<DistBean>();
					dists.add(mDists.get(position - 1));
					adapterStoreList.setItems(dists);
				}
			}
		});
		
		lv_store.setOnItemClickListener(new MelneTro.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int section,
					int position, long id) {
				// section and position index into whatever district list was last passed to
				// setItems, so after a district filter the section is 0.
				StoreBean store = (StoreBean) adapterStoreList.getItem(section, position);
				Intent intent = new Intent();
				intent.putExtra("store", store.getStore());
				// Result code 29 is the code the caller checks; the map path ends with the same
				// code and a "store" extra, so the caller handles both picks the same way.
				setResult(29, intent);
				finish();
			}
			
			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyt_back:
			finish();
			break;
		case R.id.img_right_menu:
			// Each map launch uses request code 1, the code onActivityResult looks for.
			switch (category) {
			case ALL_STORE:
				ActivitySelectStoreByMap.launchActivityForAllStore(this, 1, city);
				break;
			case AIRPORT_STORE:
				ActivitySelectStoreByMap.launchActivityForAirportStore(this, 1, city);
				break;
			case TIME_SPLIT_STORE:
				ActivitySelectStoreByMap.launchActivityForTimeSplitStore(this, 1, city);
			default:
				break;
			}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a request code 1 with result code 29 is forwarded; the map's Intent is passed on
		// unchanged and this screen closes too, so the caller gets one result whichever screen the
		// store was picked on. Backing out of the map leaves this list open.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case 29:
				setResult(29, data);
				finish();
				break;
			}
			break;
		}
	}
	
	/**
	 * List<Store>转换成List<Dist>
	 * @param stores
	 * @return
	 */
	private List<DistBean> getDistList(List<StoreBean> stores) {
		List<DistBean> dists = new ArrayList<DistBean>();
		int i = 0;
		int j = 0;

		// Groups stores by their dist name while keeping first-seen order, e.g. stores in dists A,
		// B, A give [A{s1, s3}, B{s2}]; each store scans the districts built so far.
		for (i = 0; i < stores.size(); i++) {
			for (j = 0; j < dists.size(); j++) {
				if (dists.get(j).getName().equals(stores.get(i).getDist())) {
					dists.get(j).getStores().add(stores.get(i));
					break;
				}
			}
			// j reaches dists.size() only when the inner loop found no match, because a match
			// leaves through break first; that case opens a new district.
			if (j == dists.size()) {
				DistBean dist = new DistBean();
				dist.setName(stores.get(i).getDist());
				dist.getStores().add(stores.get(i));
				dists.add(dist);
			}
		}
		return dists;
	}
	
	/**
	 * The three launchers differ only in the category extra; the caller receives the pick in
	 * onActivityResult with result code 29 and the store name under "store".
	 */
	public static void launchMeForAllStore(Activity activity, int requestCode, String city) {
		Intent intent = new Intent(activity, ActivitySelectStore.class);
		intent.putExtra("category", ALL_STORE);
		intent.putExtra("city", city);
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void launchMeForAirportStore(Activity activity, int requestCode, String city) {
		Intent intent = new Intent(activity, ActivitySelectStore.class);
		intent.putExtra("category", AIRPORT_STORE);
		intent.putExtra("city", city);
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void launchMeForTimeSplitStore(Activity activity, int requestCode, String city) {
		Intent intent = new Intent(activity, ActivitySelectStore.class);
		intent.putExtra("category", TIME_SPLIT_STORE);
		intent.putExtra("city", city);
		activity.startActivityForResult(intent, requestCode);
	}
}
