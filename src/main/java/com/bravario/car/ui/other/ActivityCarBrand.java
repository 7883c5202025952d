/*
 * Lets the user pick a car brand, and optionally a model, from the config held by ConfigAction,
 * and hands the choice back to the caller through setResult. A static launcher stores the request
 * code, and the brand list's click handler reads it to choose the flow. With REQUEST_CODE_BRAND, a
 * brand click finishes at once with that brand. Otherwise the click opens the left drawer and
 * fills the model list for that brand, and a model click closes the drawer again. When the drawer
 * reaches the closed state with both a brand and a model chosen, onDrawerStateChange returns both
 * and finishes.
 */
package com.bravario.car.ui.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.bean.CarModelConfigBean;
import com.bravario.car.ui.BActivity;
import com.bravario.car.util.Utils;
import com.bravario.car.view.ABCBarView;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class ActivityCarBrand extends BActivity implements View.OnClickListener, AppConstants,
		AdapterView.OnItemClickListener, MenuDrawer.OnDrawerStateChangeListener {
	// for launch ;
	public static final int REQUEST_CODE_BRAND = 101 ;
	public static final int REQUEST_CODE_BRAND_MODEL = 100 ;
	/**
	 * Shared by every instance. launchMeForResult writes it and the brand click handler reads it,
	 * so it always holds the code of the most recent launch, not one per instance.
	 */
	private static int sRequestCode = 0 ;

	/**
	 * Packs the optional brand and model into a nested bundle under bundle_extra_activity, which
	 * setupViews reads back; null values are simply left out. The context is cast to Activity
	 * without a check, so it must be one.
	 */
	public static void launchMeForResult(Context context, String brand, String model, int requestCode) {
		Intent intent = new Intent() ;
		intent.setClass(context, ActivityCarBrand.class) ;
		Bundle bundle = new Bundle() ;
		if (brand != null) {
			bundle.putString("brand", brand) ;
		}
		if (model != null) {
			bundle.putString("model", model) ;
		}
		intent.putExtra("bundle_extra_activity", bundle) ;
		// Set before the activity starts because the brand click handler decides the flow from it.
		sRequestCode = requestCode ;
		((Activity)context).startActivityForResult(intent, requestCode) ;
	}

	public static void launchMeForBrand(Context context, String brand) {
		launchMeForResult(context, brand, null, REQUEST_CODE_BRAND) ;
	}


	
	private AppModel mModel ;
	private BravarioApplication mApp ;
	private ConfigAction mConfigAction ;
	
	/**
	 * Initial brand and model from the launch bundle. getView shows the initial model under the
	 * matching brand row whenever that row is not the selected brand.
	 */
	private String mBrandInit = null ;	// brand, model
	private String mModelInit = null ;
	private CarModelConfigBean.Brand mBrandSelected ;	// selected brand
	private CarModelConfigBean.Model mModelSelected ;	// selected model
	/**
	 * Brand row clicked last. Its child at index 2 is the summary TextView that shows the chosen
	 * model.
	 */
	private ViewGroup mBrandSelectedView ;	// selected view 
	
	private MenuDrawer mDrawer ;
	
	private ListView mViewListBrand ;
	private ListView mViewListModel ;
	
	private TextView mTextBrand ;
	private ABCBarView mViewAbc ;
	private SortAdapter mAdapter ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		
		mApp = (BravarioApplication)getApplicationContext() ;
		mModel = mApp.getModel() ;
		mConfigAction = (ConfigAction) mModel.getAction(AppModel.ActionType.ConfigAction) ;
		
		setupViews(savedInstanceState) ;
	}
	
	private void setupViews(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity") ;
		if (bundle != null) {
			mBrandInit = bundle.getString("brand") ;
			mModelInit = bundle.getString("model") ;
		}
		
		// The content view is the brand list and the left menu is the model list. With touch mode
		// none the drawer moves only through toggleMenu, and every state change comes back to
		// onDrawerStateChange.
		mDrawer= MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT) ;
		mDrawer.setContentView(R.layout.car_brand_brand) ;
		mDrawer.setMenuView(R.layout.car_brand_model) ;
		mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE) ;
		mDrawer.setMenuSize(320) ;
		mDrawer.setOnDrawerStateChangeListener(this) ;
		
		ViewGroup brand = (ViewGroup)findViewById(R.id.car_brand_brand) ;
		View lytBack = brand.findViewById(R.id.lyt_back) ;
		lytBack.setOnClickListener(this) ;
		
		TextView txtTitle = (TextView)brand.findViewById(R.id.txt_title) ;
		txtTitle.setText(R.string.carbrand_title) ;
		

		mViewListBrand = (ListView)brand.findViewById(R.id.view_listview) ;
		mViewAbc = (ABCBarView)brand.findViewById(R.id.view_abc) ;
		mViewAbc.setTextLarge( (TextView)brand.findViewById(R.id.text_large)) ;

		// The adapter's constructor registers it as the list adapter, as the brand list's click
		// listener and as the ABC bar listener, so this one call wires the whole brand list.
		mAdapter = new SortAdapter(this, mViewListBrand, mViewAbc, mConfigAction.getmCarModelConfig()) ;

		
		ViewGroup model = (ViewGroup)findViewById(R.id.car_brand_model) ;
		mViewListModel = (ListView)model.findViewById(R.id.model_listview) ;
		// Starts empty. The brand click handler clears it and refills it with the chosen brand's
		// model names.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.car_brand_model_item) ;
		mViewListModel.setAdapter(adapter) ;
		mViewListModel.setOnItemClickListener(this) ;
		
		mTextBrand = (TextView)model.findViewById(R.id.text_brand) ;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lyt_back:
			finish() ;
			break ;
		default:
			break ;
		}
	}
	
	/**
	 * Groups brands by the char code of the upper-cased first character of their letter field; for
	 * example, a brand with letter "b" falls in section 66.
	 */
	public class SortAdapter extends BaseAdapter implements SectionIndexer, ABCBarView.OnTouchingLetterChangedListener, AdapterView.OnItemClickListener {

		private Context mContext ;
		private ListView mListView ;
		private ABCBarView mAbcView ;
		private CarModelConfigBean mGson ;
		public SortAdapter(Context context, ListView listview, ABCBarView abcview, CarModelConfigBean gson) {
			mContext = context ;
			mListView = listview ;
			mAbcView = abcview ;
			mGson = gson ;
			
			mAbcView.setOnTouchingLetterChangedListener(this) ;
			mListView.setOnItemClickListener(this) ;
			mListView.setAdapter(this) ;
		}

		@Override
		public int getCount() {
			return mGson.brandSize() ;
		}

		@Override
		public Object getItem(int position) {
			return mGson.brandAt(position) ;
		}

		@Override
		public long getItemId(int position) {
			return position ;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			CarModelConfigBean.Brand brand = (CarModelConfigBean.Brand) getItem(position) ;
			// Reuses the recycled row when one is given. The row is read as three TextViews at
			// child indexes 0, 1 and 2: letter, title and summary.
			ViewGroup parent = (ViewGroup)view ;
			if (parent == null) {
				LayoutInflater inflater =
						(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
				parent = (ViewGroup)inflater.inflate(R.layout.brand_list_item, null) ;
			}
			
			TextView viewLetter = (TextView)parent.getChildAt(0) ;
			TextView viewTitle = (TextView)parent.getChildAt(1) ;
			TextView viewSummary = (TextView)parent.getChildAt(2) ;

			// get the first character to show big letter ;
			int section = getSectionForPosition(position) ;
			// A letter header shows only on the first row of its section. If the brands at 0 and 1
			// both have letter "a", position 0 finds itself as the section start and shows A,
			// while position 1 hides it. This relies on brands with the same letter sitting next
			// to each other.
			int pos = getPositionForSection(section) ;
			if (position == pos) {
				viewLetter.setVisibility(View.VISIBLE) ;
				viewLetter.setText(brand.letter.toUpperCase()) ;
			} else {
				viewLetter.setVisibility(View.GONE) ;
			}
			
			viewTitle.setText(brand.brand) ;

			// Hidden by default because rows are recycled. It is shown only for the selected brand
			// or, failing that, for the initial brand.
			viewSummary.setVisibility(View.INVISIBLE) ;
			
			
			if (mBrandSelected != null && mBrandSelected.brand.equals(brand.brand)) {
				viewSummary.setVisibility(View.VISIBLE) ;
				if (mModelSelected != null) {
					viewSummary.setText(mModelSelected.model) ;
				}
			}
			else if (mBrandInit!= null && mBrandInit.equals(brand.brand)) {
				viewSummary.setVisibility(View.VISIBLE) ;
				if (mModelInit != null) {
					viewSummary.setText(mModelInit) ;
				}
			}
			return parent ;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Returns the numeric value of the first upper-cased char, the same value
			// getPositionForSection compares against. charAt(0) throws if letter is empty.
			return (int) mGson.brandAt(position).letter.toUpperCase().charAt(0) ;
		}

		@Override
		public int getPositionForSection(int section) {
			// Linear scan for the first brand in the section, so the cost grows with the brand
			// count; -1 means no brand has that letter.
			for (int i = 0; i < mGson.brandSize(); i++) {
				String sortStr = mGson.brandAt(i).letter.toUpperCase() ;
				char firstChar = sortStr.charAt(0) ;
				if (firstChar == section) {
					return i ;
				}
			}
			
			return -1 ;
		}
		
		@Override
		public Object[] getSections() { return null ; }
		
		@Override
		public void onTouchingLetterChanged(String s) {
			int position = 0 ;
			// Only the first char of the touched label counts, and a letter with no brands leaves
			// the list where it is.
			position = getPositionForSection(s.charAt(0)) ;
			if (position != -1) {
				mListView.setSelection(position) ;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Utils.Log.d("ActivityCarBrand onItemClick position:" + position) ;
			
			// Moves the visible summary from the previously clicked row to this one. This happens
			// before the disabled check, so a disabled brand's row is marked too.
			if (mBrandSelectedView != null) {
				mBrandSelectedView.getChildAt(2).setVisibility(View.INVISIBLE) ;
			}
			mBrandSelectedView = (ViewGroup)view ;
			mBrandSelectedView.getChildAt(2).setVisibility(View.VISIBLE) ;
			
			CarModelConfigBean.Brand brand = mGson.brandAt(position) ;
			Utils.Log.d("ActivityCarBrand onItemClick brand:" + brand) ;
			
			// A disabled brand only gets a notice dialog; mBrandSelected and the drawer stay as
			// they were.
			if (brand.isBrandDisabled()) {
				String msg = String.format("对不起，我们暂停%s品牌车系业务", brand.brand) ;
				new AlertDialog.Builder(ActivityCarBrand.this)
					.setTitle("提示")
					.setMessage(msg)
					.setNeutralButton("知道了", null)
					.show() ;
			} else {
				if (sRequestCode == ActivityCarBrand.REQUEST_CODE_BRAND) {
					Intent intent = new Intent() ;
					intent.putExtra("brand", mGson.brandAt(position).brand) ;
					
					// The request code doubles as the result code, so the caller receives 101 as
					// resultCode.
					setResult(sRequestCode, intent) ;
					
					finish() ;
				} else {
					// Opens the model drawer and swaps the model list to the clicked brand.
					// mModelSelected is not reset here, so it keeps any earlier model until a
					// model row is clicked.
					mDrawer.toggleMenu() ;

					ArrayAdapter<String> adapter = (ArrayAdapter<String>) mViewListModel.getAdapter() ;
					adapter.clear() ;
					
					mBrandSelected = mGson.brandAt(position) ;
					if (mBrandSelected != null) {
						mTextBrand.setText(mBrandSelected.brand) ;
						for (CarModelConfigBean.Model model : mBrandSelected.model_list) {
							adapter.add(model.model) ;
						}
					}
					adapter.notifyDataSetChanged() ;
				}
			}
		}
		
	}
	
	
	//------------------------------------------
	// MenuDrawer
	//------------------------------------------

	@Override
	public void onDrawerSlide(float openRatio, int offsetPixels) {
	}

	/**
	 * Returns only on a transition into the closed state with both a brand and a model set, using
	 * result code REQUEST_CODE_BRAND_MODEL. The model click's toggleMenu is what brings the drawer
	 * to closed.
	 */
	@Override
	public void onDrawerStateChange(int oldState, int newState) {
		Utils.Log.d("ActivityCarBrand onDrawerStateChange oldState:" + oldState + ", newState:" + newState) ;
		
		if (oldState != MenuDrawer.STATE_CLOSED && newState == MenuDrawer.STATE_CLOSED) {
			if (mBrandSelected != null && mModelSelected != null) {
				
				Intent intent = new Intent() ;
				intent.putExtra("brand", mBrandSelected.brand) ;
				intent.putExtra("model", mModelSelected.model) ;
				
				setResult(ActivityCarBrand.REQUEST_CODE_BRAND_MODEL, intent) ;
				
				finish() ;
			}
		}
	}

	/**
	 * Handles clicks in the model list. The position indexes mBrandSelected.model_list directly,
	 * which matches because the model names were added to the adapter in that order.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Utils.Log.d("ActivityCarBrand onItemClick model    position:" + position) ;
		mDrawer.toggleMenu() ;
		
		if (mBrandSelected != null) {
			mModelSelected = mBrandSelected.model_list.get(position) ;
		}
		// Writes the model name into the clicked brand row's summary so the brand list reflects
		// the choice.
		if (mBrandSelectedView != null && mModelSelected != null) {
			((TextView)mBrandSelectedView.getChildAt(2)).setText(mModelSelected.model) ;
		}
	}
	
}
