/*
 * Shows a web page in a WebView under a title bar, taking the title and page address from a Bundle
 * stored under the extra "bundle_extra_activity". launchMe builds that Bundle and starts the
 * activity, and setupViews reads it back in onCreate. Each static launchActivity helper picks a
 * title string resource and a fixed page address before calling launchMe. The back button in the
 * title bar finishes the activity.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;

public class ActivityWebView extends Activity implements View.OnClickListener,
                                                                 AppConstants{
    
    private WebView mWebView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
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
    }
    
    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_webview);
        findViewById(R.id.title_back).setOnClickListener(this);
        // The layout must contain views with ids webview, title_back and title_text.
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setSupportZoom(true);
        // A wide viewport with overview mode starts the page zoomed out to the screen width, and
        // zoom support lets the user zoom in again.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true); //显示放大缩小
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //适应内容大小
        mWebView.getSettings().setLoadWithOverviewMode(true);
        
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle_extra_activity");
        // Without the Bundle the title stays as set in the layout and no page is loaded.
        if (bundle != null) {
            String title = bundle.getString("webview_title");
            String url = bundle.getString("webview_url");
            ((TextView)findViewById(R.id.title_text)).setText(title);
            try {
                // Any exception thrown while loading is ignored, leaving an empty page.
                mWebView.loadUrl(url);
            } catch (Exception e) {}
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;
        }
    }

    /**
     * Returns without starting anything if any argument is null; the Bundle keys must match those
     * read in setupViews.
     */
    public static void launchMe(Context context, String title, String url) {
        if (context == null || title == null || url == null) return;
        Intent intent = new Intent();
        intent.setClass(context, ActivityWebView.class);
        Bundle bundle = new Bundle();
        bundle.putString("webview_url", url);
        bundle.putString("webview_title", title);
        intent.putExtra("bundle_extra_activity", bundle);
        context.startActivity(intent);
    }
    
    /*
     * Static methods for different kind of webview activity.
     */
    public static void launchActivityGetMore(Context context) {
        // Each helper differs only in its title resource and page address.
        String title = context.getString(R.string.btn_get_more);
        String url = "http://www.rental-app.example/app/QA.html";
        launchMe(context, title, url);
    }
    public static void launchActivityHelpForRenter(Context context) {
        String title = context.getString(R.string.help_for_renter);
        String url = "http://www.rental-app.example/app/renterHelp.html";
        launchMe(context, title, url);
    }
    public static void launchActivityHelpForOwner(Context context) {
        String title = context.getString(R.string.help_for_owner);
        String url = "http://www.rental-app.example/app/ownerHelp.html";
        launchMe(context, title, url);
    }
    public static void launchActivityHelpForFlow(Context context) {
        String title = context.getString(R.string.help_for_flow);
        String url = "http://www.rental-app.example/app/zuche-process.html";
        launchMe(context, title, url);
    }

    /* Argument which: 0 for renter, 1 for owner, anything else for flow.
     */
    public static void launchActivityHelpFor(Context context, int which) {
        if(which == 0){
            launchActivityHelpForRenter(context);
        }
        else if(which == 1){
            launchActivityHelpForOwner(context);
        }
        else{
            launchActivityHelpForFlow(context);
        }
    }
    
    public static void launchActivityWhatsNew(Context context) {
        String title = context.getString(R.string.bar_whatsnew_title);
        String url = "http://www.rental-app.example/app/new-function.html";
        launchMe(context, title, url);
    }
    public static void launchActivityAgreement(Context context) {
        String title = context.getString(R.string.agreement_content);
        String url = "http://www.rental-app.example/app/protocal.html";
        launchMe(context, title, url);
    }
    /**
     * Opens the same page as launchActivityViolationRule, under a different title.
     */
    public static void launchActivityAboutAutoAcceptViolation(Context context) {
        String title = context.getString(R.string.mycar_auto_accept_about);
        String url = "http://www.rental-app.example/app/penalty.html";
        launchMe(context, title, url);
    }
    public static void launchActivityHowOwnerGainsMoney(Context context) {
        String title = context.getString(R.string.mycar_how_gain_money);
        String url = "http://www.rental-app.example/app/rent-secret.html";
        launchMe(context, title, url);
    }
    
    public static void launchActivityViolationRule(Context context) {
        String title = context.getString(R.string.status_violation_rule);
        String url = "http://www.rental-app.example/app/penalty.html";
        launchMe(context, title, url);
    }
    
    public static void launchActivityEnsuranceItems(Context context) {
        String title = context.getString(R.string.status_ensurance_items);
        String url = "http://www.rental-app.example/app/insurance.html";
        launchMe(context, title, url);
    }
}
