/*
 * Hosts the app's four-tab main screen (find car, use car, my car, more) on a swipeable pager and
 * routes launch requests to a given tab, order or car. TabsAdapter creates each tab's fragment,
 * hands it the shared AppModel and its title view, and keeps the title bar, tab bar highlight and
 * pager page in step whether the user taps a tab or swipes. Callers start the activity through the
 * static launchMeAndSnapToPage_* helpers or with a "bundle_extra_activity" bundle, which
 * handleBundle reads in onCreate or onNewIntent. The activity registers with the model as an
 * observer for its whole life and offers fragments shared dialogs for customer service and
 * progress.
 */
package com.bravario.car.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.ui.main.ActivityLeadingPage;
import com.bravario.car.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Registers itself with the shared AppModel in onCreate and unregisters in onDestroy; the
 * initialization callbacks only log.
 */
public class MainActivity extends FragmentActivity implements AppModel.ModelObserver, AppConstants {

    /**
     * What value of Message.what clears mReadyToExit once the back-press window has run out.
     */
    private static final int MSG_EXIT_APP = 1;
    private Handler mHandler;
    private BravarioApplication mApp;
    private AppModel mModel;

    private ViewGroup mScreenMain;
    private ViewGroup mTitleBar;
    private ViewGroup mTabBar;
    private CustomViewPager mViewPager;
    private TabsAdapter mTabsAdapter;

    private View mTitleFindCar;
    private View mTitleUseCar;
    private View mTitleMyCar;
    private View mTitleMore;
    private View mTabFindCar;
    private View mTabUseCar;
    private View mTabMyCar;
    private View mTabMore;

    /**
     * Pager positions; they hold only because setupViews adds the tabs in this same order.
     */
    private static final int TAB_FINDCAR = 0;
    private static final int TAB_USECAR = 1;
    private static final int TAB_MYCAR = 2;
    private static final int TAB_MORE = 3;

    /**
     * True between a first back press and its 3-second timeout; a second back press while true
     * lets the activity close.
     */
    private boolean mReadyToExit = false;
    private AlertDialog mDialogCustomService;
    private ProgressDialog mDialogProgress;

    

    @SuppressLint("HandlerLeak")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First-run path: shows the leading page and finishes, so none of the fields below are set
        // and onDestroy must cope with a null mModel.
        if (Utils.LeadingPage.isLeadingPageNeeded(this)) {
            Intent intent = new Intent();
            intent.setClass(this, ActivityLeadingPage.class);
            startActivity(intent);
            finish();
        } else {
            setupViews(savedInstanceState);
            mApp = (BravarioApplication) getApplicationContext();
            mModel = mApp.getModel();
            mModel.attach(this);

            // Only handles the exit-window timeout; handleBundle also posts its delayed tab
            // switches here, so it must exist before handleBundle is called.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_EXIT_APP:
                        mReadyToExit = false;
                        break;
                    default:
                        break;
                    }
                }
            };
            
            // Extras from launchMeAndSnapToPage or from notifications; a bundle may hold "tab",
            // "order_no" or both, and each is acted on separately.
            Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
            if(bundle != null){
            	handleBundle(bundle);
            } 
        }
    }

    // Switches tab or opens an order / car detail after a short delay so the pager is ready
    private  void handleBundle(Bundle bundle)
    {
    	 if(bundle.containsKey("tab")){
    		 final int tab = bundle.getInt("tab");
    		 mHandler.postDelayed(new Runnable(){
                 @Override
                 public void run() {
                     mTabsAdapter.setCurrentTab(tab);
                 }
             }, 300);
         }

         // "car_no" is only read when "order_no" is present; a car number with no order number
         // does nothing.
         if(bundle.containsKey("order_no")){
        	 final String order = bundle.getString("order_no");
        	 final String carno = bundle.getString("car_no");
        	 mHandler.postDelayed(new Runnable(){
                 @Override
                 public void run() {
                	 // A non-empty car number wins: e.g. order "A1" with car "B2" opens car B2 on
                	 // the my-car tab, while order "A1" with an empty or missing car number shows
                	 // the use-car tab and opens the order detail screen.
                	 if(order != null && carno != null && carno.length() > 0)
        	    	 {
        	    		 mTabsAdapter.setCurrentTab(TAB_MYCAR);
        	    		 // The fragment is fetched from the tab view's tag, set by getItem; it is
        	    		 // null if the pager has not created that page yet, in which case only the
        	    		 // tab switch happens.
        	    		 FragmentMyCarEx mycarfragment = (FragmentMyCarEx) mTabsAdapter.getTab(TAB_MYCAR).tab.getTag();
        	    		 if(mycarfragment != null){
        	    			 mycarfragment.openMyCarDetail(carno);
        	    		 }
        	    	 }
        	    	 else{
        	    		 mTabsAdapter.setCurrentTab(TAB_USECAR);
        	    		 ActivityOrderDetail.launchMe(MainActivity.this, order);
        	    	 }
                     
                 }
             }, 300);
         }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.Log.d("MainActivity onNewIntent intent:"+intent);
        // Same bundle handling as onCreate, for launches that reach the already running activity.
        Bundle bundle = intent.getBundleExtra("bundle_extra_activity");
        if(bundle != null){
        	handleBundle(bundle);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
		// The push and analytics SDKs are told about resume and pause so they can track when this
		// screen is in the foreground.
		JPushInterface.onResume(this);		
		MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
		JPushInterface.onPause(this);		
		MobclickAgent.onPause(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mModel stays null on the leading-page path, where onCreate returned before attaching.
        if(mModel != null){
        	mModel.detach(this);
        }
    }
    
    /**
     * Called from fragments: while the map is active, pager swiping is turned off so drag gestures
     * reach the map instead of flipping tabs.
     */
    public void setMapActive(boolean active){
        mViewPager.setScrollDisabled(active);
    }
    
    private void setupViews(Bundle savedInstanceState){
        setContentView(R.layout.main_activity_tabs);
        
        mScreenMain = (ViewGroup) findViewById(R.id.main_screen);
        mTitleBar = (ViewGroup)mScreenMain.findViewById(R.id.title_bar);
        mTabBar = (ViewGroup)mScreenMain.findViewById(R.id.tab_bar);
        mViewPager = (CustomViewPager)mScreenMain.findViewById(R.id.pager);
        mTitleFindCar = mTitleBar.findViewById(R.id.title_find_car);
        mTitleUseCar = mTitleBar.findViewById(R.id.title_use_car);
        mTitleMyCar = mTitleBar.findViewById(R.id.title_my_car);
        mTitleMore = mTitleBar.findViewById(R.id.title_more);
        mTabFindCar = mTabBar.findViewById(R.id.tab_find_car);
        mTabUseCar = mTabBar.findViewById(R.id.tab_use_car);
        mTabMyCar = mTabBar.findViewById(R.id.tab_my_car);
        mTabMore = mTabBar.findViewById(R.id.tab_more);
        
        // The adapter installs itself on the pager, so the four addTab calls below define
        // positions 0 to 3 matching the TAB_ constants.
        mTabsAdapter = new TabsAdapter(this, mViewPager);
        mTabsAdapter.addTab(
                "FINDCAR", FragmentFindCar.class, null,
                mTitleFindCar, mTabFindCar);
        mTabsAdapter.addTab(
                "USECAR", FragmentUseCarEx.class, null,
                mTitleUseCar, mTabUseCar);
        mTabsAdapter.addTab(
                "MYCAR", FragmentMyCarEx.class, null,
                mTitleMyCar, mTabMyCar);
        mTabsAdapter.addTab(
                "MORE", FragmentMore.class, null,
                mTitleMore, mTabMore);
        // With mCurrentTab still -1 this first call highlights the find-car title and tab without
        // touching any previous one.
        mTabsAdapter.setCurrentTab(0);
    }
    
    @Override
    public void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    // Back key: let the current fragment handle it first, otherwise require a second press within 3s to exit
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Position comes from the pager, so the fragment asked is the one on screen; it gets
            // first refusal on the key through onBackKey.
            TabsAdapter.TabInfo tab = mTabsAdapter.getTab(mViewPager.getCurrentItem());
            if(tab == null || tab.tab.getTag() == null || !((FragmentWithTitle)tab.tab.getTag()).onBackKey()){
                // E.g. a press at 0s shows the toast and sets the flag; a press at 2s exits, while
                // a press at 4s finds the flag cleared and shows the toast again.
                if (!mReadyToExit) {
                    mReadyToExit = true;
                    Toast.makeText(this, R.string.again_to_exit, Toast.LENGTH_SHORT).show();
                    Message msg = mHandler.obtainMessage(MSG_EXIT_APP);
                    mHandler.sendMessageDelayed(msg, 3000);
                    return true;
                } else {
                    // Cancels the pending reset, then falls through to the default back handling,
                    // which closes the activity.
                    mHandler.removeMessages(MSG_EXIT_APP);
                }
            }else{
                return true;
            }
            
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onInitializing() {
        Utils.Log.d("MainActivity onInitializing...");
    }

    @Override
    public void onInitialized() {
        Utils.Log.d("MainActivity onInitialized...");
    }
    
    public void popupCustomService(){
        // The dialog is built once and reused, so the phone number shown is the one in the global
        // config at the first call.
        if(mDialogCustomService == null){
            Item_GlobalConfig gc = (Item_GlobalConfig) mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
            final String phone = gc.mGson_GlobalConfig.custom_service;
            String msg = getString(R.string.msg_custom_service) +
                    "\n" + phone;
            mDialogCustomService = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.title_custom_service))
            .setMessage(msg)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ACTION_CALL places the call directly instead of opening the dialer with the
                    // number filled in.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.button_cancel, null).show();
        }else{
            mDialogCustomService.show();
        }      
    }
    
    public void snapToPage(int which){
        mTabsAdapter.setCurrentTab(which);
    }
    
    /**
     * One progress dialog is created lazily and reused; each call only replaces its message.
     */
    public void popupProgress(String msg){
        if(mDialogProgress == null){
            mDialogProgress = new ProgressDialog(this);
            mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cannot dismiss it, so every popupProgress must be paired with a dismissProgress
            // call.
            mDialogProgress.setCancelable(false);
            
        }
        mDialogProgress.setMessage(msg);
        mDialogProgress.show();
    }
    
    public void dismissProgress(){
        if(mDialogProgress != null){
            mDialogProgress.dismiss();
        }
    }
    
    /**
     * Serves as pager adapter, page-change listener and click listener for all tab views, so taps
     * and swipes both end in setCurrentTab.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener, View.OnClickListener {
        private final Context mContext;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabsAdapter.TabInfo>();
        /**
         * Index of the highlighted tab; -1 until the first setCurrentTab call, meaning no previous
         * tab needs clearing.
         */
        private int mCurrentTab = -1;

        static final class TabInfo {
            private final Class<?> cls;
            private final Bundle args;
            private final View title;
            private final View tab;

            TabInfo(final String _tag, final Class<?> _class, final Bundle _args,
                    final View _title, final View _tab) {
                cls = _class;
                args = _args;
                title = _title;
                tab = _tab;
            }
        }

        public TabsAdapter(final FragmentActivity activity, final ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mViewPager = pager;
            // With four tabs a limit of 3 keeps every created page alive, so a fragment stored in
            // a tab's tag stays valid while switching.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(final String tag, final Class<?> clss, final Bundle args,
                final View title, final View tab) {
            final TabInfo info = new TabInfo(tag, clss, args, title, tab);
            mTabs.add(info);
            tab.setOnClickListener(this);
            notifyDataSetChanged();
        }
        
        /**
         * Returns null instead of throwing for out-of-range positions, which onKeyDown checks for.
         */
        public TabInfo getTab(int pos){
            return (pos < 0 || pos >= mTabs.size()) ? null : mTabs.get(pos);
        }
        
        /**
         * Does nothing when pos is already current; pos must be a valid index or mTabs.get throws.
         */
        public void setCurrentTab(int pos){
        	boolean disable = true;
            if(mCurrentTab != pos){
                if(mCurrentTab != -1){
                    final TabInfo old = mTabs.get(mCurrentTab);
                    old.title.setVisibility(View.INVISIBLE);
                    old.tab.setSelected(false);
                }
                final TabInfo now = mTabs.get(pos);
                now.title.setVisibility(View.VISIBLE);
                now.tab.setSelected(true);
                // The pager moves before mCurrentTab is updated; the resulting onPageSelected call
                // passes back through here.
                mViewPager.setCurrentItem(pos);
                mCurrentTab = pos;
                
                // On the find-car tab swiping stays off only if its fragment exists and reports
                // the map active; every other tab re-enables swiping.
                if(mCurrentTab == TAB_FINDCAR){
                	FragmentFindCar fcf = (FragmentFindCar)now.tab.getTag();
                	((CustomViewPager)mViewPager).setScrollDisabled((fcf == null || !fcf.isMapActive()) ? false : disable);
                }else{
                	((CustomViewPager)mViewPager).setScrollDisabled(false);
                }
            }
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(final int position) {
            final BravarioApplication app = (BravarioApplication)mContext.getApplicationContext();
            final TabInfo info = mTabs.get(position);
            // Every class passed to addTab must extend FragmentWithTitle, or this cast fails when
            // the page is first created.
            final FragmentWithTitle f = (FragmentWithTitle)Fragment.instantiate(mContext, info.cls.getName(), info.args);
            f.setTitle(info.title);
            f.setModel(app.getModel());
            // Storing the fragment in the tab view's tag is how the activity later finds a page's
            // fragment, for back keys and opening car details.
            info.tab.setTag(f);
            return f;
        }

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
            case R.id.tab_find_car:
                setCurrentTab(TAB_FINDCAR);
                break;
            case R.id.tab_use_car:
                setCurrentTab(TAB_USECAR);
                break;
            case R.id.tab_my_car:
                setCurrentTab(TAB_MYCAR);
                break;
            case R.id.tab_more:
                setCurrentTab(TAB_MORE);
                break;
            }
            
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset,
                final int positionOffsetPixels) {
        }

        /**
         * Swipes arrive here, so the title and tab highlight follow the page the user swiped to.
         */
        @Override
        public void onPageSelected(final int position) {
            Utils.Log.d("MainActivity TabAdapter onPageSelected pos:"+position);
            setCurrentTab(position);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    }
    
    /**
     * Packs the target tab under "tab" inside the "bundle_extra_activity" bundle that handleBundle
     * reads; the switch happens 300 ms after the activity receives it.
     */
    private static void launchMeAndSnapToPage(Context context, int page)
    {
    	Intent intent = new Intent();
    	intent.setClass(context, MainActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putInt("tab", page);
    	intent.putExtra("bundle_extra_activity", bundle);
    	context.startActivity(intent);
    }
    
    public static void launchMeAndSnapToPage_FindCar(Context context)
    {
    	launchMeAndSnapToPage(context, TAB_FINDCAR);
    }
    
    public static void launchMeAndSnapToPage_UseCar(Context context)
    {
    	launchMeAndSnapToPage(context, TAB_USECAR);
    }
    
    public static void launchMeAndSnapToPage_MyCar(Context context)
    {
    	launchMeAndSnapToPage(context, TAB_MYCAR);
    }
    
    public static void launchMeAndSnapToPage_More(Context context)
    {
    	launchMeAndSnapToPage(context, TAB_MORE);
    }
}
