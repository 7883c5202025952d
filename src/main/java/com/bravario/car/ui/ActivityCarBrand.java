/*
 * Lets the user pick a car brand, and optionally one of its models, then returns the choice to the
 * calling activity as result extras. Brands come from the shared car model config item and appear
 * in a letter-grouped list driven by the inner SortAdapter. Touching a letter on the side bar
 * jumps the list to the first brand with that letter. When the caller asked for brand and model,
 * tapping a brand fills and opens a left drawer of its models; picking a model closes the drawer,
 * and the close event sends the result and finishes. The static request code stored at launch
 * decides which of the two flows a brand tap takes.
 */
package com.bravario.car.ui;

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

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_CarModelConfig;
import com.bravario.car.model.item.gson.Gson_CarModelConfig;
import com.bravario.car.util.Utils;
import com.bravario.car.view.ABCBarView;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class ActivityCarBrand extends Activity implements View.OnClickListener, AppConstants, 
    AdapterView.OnItemClickListener, MenuDrawer.OnDrawerStateChangeListener
{
    /**
     * Used by launchMeForResult callers that want brand and model, and also set as the result code
     * once a model has been chosen.
     */
    public final static int REQUEST_CODE_BRAND_MODEL = 100;
    /**
     * Request code of launchMeForBrand. When it is the stored request code, a brand tap returns
     * the brand alone without opening the model drawer.
     */
    public final static int REQUEST_CODE_BRAND = 101;
    private BravarioApplication mApp;
    private AppModel mModel;
    private Item_CarModelConfig mItem_CarModelConfig;
    
    private MenuDrawer mDrawer;
    private SortAdapter mAdapter;
    private ListView mViewListBrand;
    private ABCBarView mViewAbc;
    private ListView mViewListModel;
    private TextView mTextBrand;
    /**
     * Row view of the brand last tapped. Its third child is the summary text that shows the
     * selected model, and it is hidden again when another brand is tapped.
     */
    private ViewGroup mBrandSelectedView;
    //==========来自外部的初始化求情的品牌和型号信息========
    private String mBrandInit = null;
    /**
     * Both stay null when the launching intent carries no bundle. getView uses them only to mark
     * the initially given brand row.
     */
    private String mModelInit = null;
    
    //==========当前选择的车辆品牌和型号===============
    private Gson_CarModelConfig.Brand mBrandSelected;
    /**
     * Set on a brand tap in the brand-and-model flow and on a model tap. Both must be non-null for
     * the drawer close to send a result.
     */
    private Gson_CarModelConfig.Model mModelSelected;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {        
        super.onCreate(savedInstanceState);        
        
        mApp = (BravarioApplication)getApplicationContext();
        mModel = mApp.getModel();
        // Shared config item that holds the brand list. The adapter reads it through getCarModels,
        // so it must be obtained before setupViews runs.
        mItem_CarModelConfig = (Item_CarModelConfig)mModel.getOrNewItem(IItem.ItemType.ITEM_CARMODELCONFIG);
        
        setupViews(savedInstanceState);  
    }
    
    @Override
    protected void onResume() 
    {
       super.onResume();
       
    }

    @Override
    protected void onPause() 
    {
        super.onPause();       
    }  

    @Override
    public void onStart() 
    {        
        super.onStart();
    }
    
    @Override
    public void onStop() 
    {
        super.onStop();
    }

    
    @Override
    protected void onDestroy() 
    {   
        super.onDestroy();
    }
    
    private void setupViews(Bundle savedInstanceState)
    {
        // Extras sit in a nested bundle under this key, as launchMeForResult puts them. An intent
        // without it leaves the initial brand and model null.
        Bundle extras = getIntent().getBundleExtra("bundle_extra_activity");
        if(extras != null)
        {
            mBrandInit = extras.getString("brand");
            mModelInit = extras.getString("model");
        }
        
        // The brand list is the content and the model list is the left menu behind it. With touch
        // mode none the drawer is driven by the toggleMenu calls rather than by swiping, and every
        // state change goes to onDrawerStateChange.
        mDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT);
        mDrawer.setContentView(R.layout.car_brand_brand);
        mDrawer.setMenuView(R.layout.car_brand_model);
        mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
        mDrawer.setMenuSize(320);
        mDrawer.setOnDrawerStateChangeListener(this);
        
        //================SETUP BRAND VIEWS ==========================
        ViewGroup brandView = (ViewGroup)findViewById(R.id.car_brand_brand);
        brandView.findViewById(R.id.title_back).setOnClickListener(this);
        TextView textTitle = (TextView)brandView.findViewById(R.id.title_text);
        textTitle.setText(R.string.carbrand_title);
        
        mViewListBrand = (ListView)brandView.findViewById(R.id.view_listview);
        mViewAbc = (ABCBarView)brandView.findViewById(R.id.view_abc);
        // The letter bar shows the touched letter enlarged in this text view.
        mViewAbc.setTextLarge((TextView)brandView.findViewById(R.id.text_large));
        // The adapter constructor attaches itself to the list and the letter bar, so it needs no
        // further wiring here.
        mAdapter = new SortAdapter(this, mViewListBrand, mViewAbc, mItem_CarModelConfig.getCarModels());
        
        //=============SETUP MODEL VIEWS===========================
        ViewGroup modelView = (ViewGroup)findViewById(R.id.car_brand_model);
        mViewListModel = (ListView)modelView.findViewById(R.id.model_listview);
        // Starts empty. SortAdapter.onItemClick refills it with the models of the tapped brand.
        ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(this, R.layout.car_brand_model_item);
        mViewListModel.setAdapter(modelAdapter);
        // Model taps come to the activity's onItemClick, while brand taps go to SortAdapter's own
        // listener.
        mViewListModel.setOnItemClickListener(this);
        mTextBrand = (TextView)modelView.findViewById(R.id.text_brand);
    }
    
    @Override
    public void onClick(View v) 
    {
        switch(v.getId())
        {
            case R.id.title_back:
                finish();
                break;
        }
    }

    @Override
    public void onDrawerSlide(float openRatio, int offsetPixels)
    {
    }

    @Override
    public void onDrawerStateChange(int oldState, int newState) 
    {
        //================CHECK WHETHER RESULT INTENT SHOULD BE SENT======================
        Utils.Log.d("ActivityCarBrand onDrawerStateChange oldState:" + oldState+", newState:" + newState);
        // Only a transition into the closed state counts, so opening events and a repeated closed
        // state are ignored.
        if(oldState != MenuDrawer.STATE_CLOSED && newState == MenuDrawer.STATE_CLOSED)
        {
            // Closing the drawer with only a brand set leaves the activity open on the brand list.
            if(mBrandSelected != null && mModelSelected != null)
            {
                Intent intent = new Intent();
                intent.putExtra("brand", mBrandSelected.brand);
                intent.putExtra("model", mModelSelected.model);
                // The caller receives REQUEST_CODE_BRAND_MODEL as its result code, with the brand
                // and model names as string extras.
                setResult(REQUEST_CODE_BRAND_MODEL, intent);
                finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        Utils.Log.d("ActivityCarBrand onItemClick model" + "    position:" + position);
        // Toggling here closes the open drawer. The result itself is sent from onDrawerStateChange
        // when the drawer reports closed.
        mDrawer.toggleMenu();
        
        //===========PREPARE SELECTED MODEL AND BRAND INFO============================
        if(mBrandSelected != null)
            mModelSelected = mBrandSelected.model_list.get(position); 
        // The position indexes model_list directly because the model adapter was filled from that
        // list in the same order. The tapped brand row's summary then shows the model name.
        if(mBrandSelectedView != null && mModelSelected != null)
        {
            // Child 2 of a brand row is the summary text, following the row layout order noted in
            // getView.
            TextView textModel = (TextView)mBrandSelectedView.getChildAt(2);
            textModel.setText(mModelSelected.model);
        }
    }
    
    /**
     * Stores requestCode in the static sRequestCode before starting, so the most recent launch
     * decides whether a brand tap returns at once. A null brand or model is simply not put, and
     * context must be an Activity for the cast to succeed.
     */
    public static void launchMeForResult(Context context, String brand, String model, int requestCode)
    {
        Intent intent = new Intent();
        intent.setClass(context, ActivityCarBrand.class);
        Bundle extras = new Bundle();
        if(brand != null)
            extras.putString("brand", brand);
        if(model != null)
            extras.putString("model", model);
        intent.putExtra("bundle_extra_activity", extras);
        sRequestCode = requestCode;
        ((Activity)context).startActivityForResult(intent, sRequestCode);
    }
    
    /**
     * Static, so it is shared by all instances and keeps the value from the last launch until the
     * next one.
     */
    private static int sRequestCode = 0x00;
    /**
     * Brand-only flow: the picker finishes as soon as an enabled brand is tapped and returns just
     * the brand extra.
     */
    public static void launchMeForBrand(Context context, String brand)
    {
        launchMeForResult(context, brand, null, REQUEST_CODE_BRAND);
    }    
    
    /**
     * Inner, non-static class, so it can read and write the activity's selection fields and call
     * setResult, finish and the drawer.
     */
    public class SortAdapter extends BaseAdapter
        implements SectionIndexer, ABCBarView.OnTouchingLetterChangedListener, AdapterView.OnItemClickListener
    {
        private Context mContext;
        private ListView mListView;
        private ABCBarView mAbcView;
        private Gson_CarModelConfig mGson;
        public SortAdapter(Context context, ListView listview, ABCBarView abcview, Gson_CarModelConfig gson)
        {
            mContext = context;
            mListView = listview;
            mAbcView = abcview;
            mGson = gson;
            mAbcView.setOnTouchingLetterChangedListener(this);
            mListView.setOnItemClickListener(this);
            mListView.setAdapter(this);
        }
        @Override
        public int getCount() 
        {
            // Rows come straight from the config object in its order. The letter headers group
            // correctly only when brands of one letter are adjacent.
            return mGson.brandSize();
        }

        @Override
        public Object getItem(int position) 
        {
            return mGson.brandAt(position);
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View view = convertView;
            Gson_CarModelConfig.Brand brand = (Gson_CarModelConfig.Brand)getItem(position);
            // Recycled rows are reused as they are, so the visibility of every child is reset
            // below rather than left at the inflated defaults.
            if(view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(
Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.brand_list_item, null);
            }            
            
            //======================Children: letter group, brand title, brand summary (selected model)
            TextView textLetter = (TextView)((ViewGroup)view).getChildAt(0);
            TextView textTitle = (TextView)((ViewGroup)view).getChildAt(1);
            TextView textSummary = (TextView)((ViewGroup)view).getChildAt(2);
            //====================FOR LETTER VIEW=========================
            int group = getSectionForPosition(position);
            if (position == getPositionForSection(group))
            {
                textLetter.setVisibility(View.VISIBLE);
                textLetter.setText(brand.letter.toUpperCase());
            } 
            else 
            {
                textLetter.setVisibility(View.GONE);
            }
            //=====================FOR CAR BRAND==========================
            textTitle.setText(brand.brand);
            //=====================FOR SUMMARY========================            
            textSummary.setVisibility(View.INVISIBLE);
            // A brand the user tapped takes precedence. The initial brand from the intent is
            // marked only on other rows, so both can show at once if they differ.
            if(mBrandSelected != null && mBrandSelected.brand.equals(brand.brand)) 
            {
                textSummary.setVisibility(View.VISIBLE);
                if(mModelSelected != null)
                    textSummary.setText(mModelSelected.model);
            } 
            else 
            {
                if (mBrandInit != null && mBrandInit.equals(brand.brand)) 
                {
                    textSummary.setVisibility(View.VISIBLE);
                    if (mModelInit != null)
                        textSummary.setText(mModelInit);
                }
            }
            return view;
        }
        
        @Override
        public int getSectionForPosition(int position) 
        {
            // Returns a char code, not a section index. getPositionForSection and
            // onTouchingLetterChanged pass the same kind of value.
            return mGson.brandAt(position).letter.toUpperCase().charAt(0);
        } 

        @Override
        public int getPositionForSection(int section) 
        {
            // Linear scan that returns the first row whose letter matches, or -1 when no brand
            // starts with that letter.
            for (int i = 0; i < mGson.brandSize(); i++) 
            {
                char firstChar = mGson.brandAt(i).letter.toUpperCase().charAt(0);
                if (firstChar == section) 
                {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Object[] getSections() 
        {
            return null;
        }
        
        @Override
        public void onTouchingLetterChanged(String abc)
        {
            // Only the first character of the touched label is used. Letters with no brands leave
            // the list where it is.
            int position = getPositionForSection(abc.charAt(0));
            if(position != -1)
                mListView.setSelection(position);           
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Utils.Log.d("ActivityCarBrand onItemClick position:" + position);
            // Hide the summary of the previously tapped row before marking the new one.
            if(mBrandSelectedView != null)
            {
                View infoView = mBrandSelectedView.getChildAt(2);
                infoView.setVisibility(View.INVISIBLE);
            }
            // Remembered so that a later model tap can write its name into this row's summary.
            mBrandSelectedView = (ViewGroup)view;
            View infoView = mBrandSelectedView.getChildAt(2);
            infoView.setVisibility(View.VISIBLE);
            Gson_CarModelConfig.Brand brand = mGson.brandAt(position);
            Utils.Log.d("ActivityCarBrand onItemClick brand:" + brand);
            // A disabled brand only raises a notice and leaves mBrandSelected unchanged, although
            // the tapped row's summary has already been made visible above.
            if(brand.isBrandDisabled())
            {
                String message = String.format("对不起，我们暂停%s品牌车系业务", brand.brand);
                new AlertDialog.Builder(ActivityCarBrand.this)
                    .setTitle("提示")
                    .setMessage(message)
                    .setNeutralButton("知道了", null)
                    .show();
            }
            else
            {
                // Reads the static code from the latest launch. Any other code takes the
                // brand-and-model path.
                if (sRequestCode == REQUEST_CODE_BRAND) 
                {
                    Intent intent = new Intent();
                    intent.putExtra("brand", mGson.brandAt(position).brand);
                    // The result code here equals REQUEST_CODE_BRAND, with only the brand extra.
                    setResult(sRequestCode, intent);
                    finish();
                }
                else
                {
                    // Opens the model drawer. The adapter is cleared and refilled in model_list
                    // order, which the activity's onItemClick relies on when it indexes model_list
                    // by position.
                    mDrawer.toggleMenu();
                    ArrayAdapter<String> modelAdapter = (ArrayAdapter<String>) mViewListModel.getAdapter();
                    modelAdapter.clear();
                    mBrandSelected = mGson.brandAt(position);
                    // If brandAt yields null, the model list stays empty and the brand label keeps
                    // its previous text.
                    if (mBrandSelected != null) 
                    {
                        mTextBrand.setText(mBrandSelected.brand);
                        for (Gson_CarModelConfig.Model mm : mBrandSelected.model_list)
                            modelAdapter.add(mm.model);
                    }
                    modelAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
}
