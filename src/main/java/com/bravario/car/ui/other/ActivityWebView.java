/*
 * Shows a web page in a WebView under a title bar, with a back button that closes the screen.
 * launchMe packs the title and URL into a Bundle stored under "bundle_extra_activity", and
 * setupViews reads that Bundle to set the title and load the page. Every other static helper only
 * picks a title string resource and a page address for one help, protocol or fee topic and passes
 * them to launchMe.
 */
package com.bravario.car.ui.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.ui.BActivity;

public class ActivityWebView extends BActivity implements View.OnClickListener, AppConstants {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews(savedInstanceState);
	}

	/**
	 * The lifecycle overrides below only call the superclass and add no behaviour.
	 */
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

		// The layout is set here with setContentView and must be in place before the findViewById
		// calls that follow, or they would find nothing.
		setContentView(R.layout.activity_webview);

		findViewById(R.id.lyt_back).setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setSupportZoom(true);
		// Wide viewport together with overview mode lets a page lay out at its own width and then
		// zoom out to fit the screen; pinch zoom and the built-in controls stay available.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		// Without this Bundle, as when the activity is started other than through launchMe, the
		// title stays as the layout sets it and no page is loaded.
		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
		if (bundle != null) {

			String title = bundle.getString("webview_title");
			String url = bundle.getString("webview_url");

			((TextView) findViewById(R.id.txt_title)).setText(title);
			try {
				mWebView.loadUrl(url);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyt_back:
			finish();
			break;
		}
	}

	public static void launchMe(Context context, String title, String url) {

		// Any null argument makes launchMe return without starting anything, so the caller gets
		// neither an error nor a screen.
		if (context == null || title == null || url == null) {
			return;
		}

		// Title and URL go into a nested Bundle rather than top-level extras; setupViews reads the
		// same outer key and inner keys, so these names must change together.
		Intent intent = new Intent();
		intent.setClass(context, ActivityWebView.class);
		Bundle bundle = new Bundle();
		bundle.putString("webview_url", url);
		bundle.putString("webview_title", title);
		intent.putExtra("bundle_extra_activity", bundle);

		context.startActivity(intent);
	}

	/**
	 * Get-more and help open the same QA page under different titles.
	 */
	public static void launchActivityGetMore(Context context) {
		String title = context.getString(R.string.btn_get_more);
		String url = "http://www.carrental.example/app/QA.html";
		launchMe(context, title, url);
	}

	public static void launchActivityHelp(Context context) {
		String title = context.getString(R.string.help);
		String url = "http://www.carrental.example/app/QA.html";
		launchMe(context, title, url);
	}
	
	public static void launchActivityHelpForRenter(Context context) {
		String title = context.getString(R.string.help_for_renter);
		String url = "http://www.carrental.example/app/renterHelp.html";
		launchMe(context, title, url);
	}
	
	public static void launchActivityHelpForOwner(Context context) {
		String title = context.getString(R.string.help_for_owner);
		String url = "http://www.carrental.example/app/ownerHelp.html";
		launchMe(context, title, url);
	}
	
	public static void launchActivityWhyRent(Context context) {
		String title = context.getString(R.string.why_rent);
		String url = "http://www.carrental.example/app/whylend.html";
		launchMe(context, title, url);
	}
	
	public static void launchActivityHelpForFlow(Context context) {
		String title = context.getString(R.string.help_for_flow);
		String url = "http://www.carrental.example/app/zuche-process.html";
		launchMe(context, title, url);
	}
	
	/**
	 * 0 selects the renter help and 1 the owner help; every other value, e.g. 2 or -1, opens the
	 * rental-process help.
	 */
	public static void launchActivityHelpFor(Context context, int which) {
		if (which == 0) {
			launchActivityHelpForRenter(context);
		} else if (which == 1) {
			launchActivityHelpForOwner(context);
		} else {
			launchActivityHelpForFlow(context);
		}
	}

	public static void launchActivityWhatsNew(Context context) {
		String title = context.getString(R.string.bar_whatsnew_title);
		String url = "http://www.carrental.example/app/new-function.html";
		launchMe(context, title, url);
	}

	/**
	 * Each helper from here on follows the same pattern: one title resource and one fixed page,
	 * with getString run on the context before launchMe's null checks.
	 */
	public static void launchActivitySeverAgreement(Context context) {
		String title = context.getString(R.string.platform_sever_protocol);
		String url = "http://www.carrental.example/app/protocal.html";
		launchMe(context, title, url);
	}

	public static void launchActivityAgreement(Context context) {
		String title = context.getString(R.string.platform_protocol);
		String url = "http://www.carrental.example/app/userprotocal.html";
		launchMe(context, title, url);
	}

	public static void launchActivityHowToUseairzuche(Context context) {
		String title = context.getString(R.string.how_to_use_bravario);
		String url = "http://www.carrental.example/app/howto.html";
		launchMe(context, title, url);
	}

	/**
	 * Shares its page with launchActivityViolationRule; only the title differs.
	 */
	public static void launchActivityAboutAutoAcceptViolation(Context context) {
		String title = context.getString(R.string.mycar_auto_accept_about);
		String url = "http://www.carrental.example/app/penalty.html";
		launchMe(context, title, url);
	}

	public static void launchActivityHowOwnerGainsMoney(Context context) {
		String title = context.getString(R.string.mycar_how_gain_money);
		String url = "http://www.carrental.example/app/rent-secret.html";
		launchMe(context, title, url);
	}

	public static void launchActivityViolationRule(Context context) {
		String title = context.getString(R.string.status_violation_rule);
		String url = "http://www.carrental.example/app/penalty.html";
		launchMe(context, title, url);
	}

	public static void launchActivityEnsuranceItems(Context context) {
		String title = context.getString(R.string.status_ensurance_items);
		String url = "http://www.carrental.example/app/insurance.html";
		launchMe(context, title, url);
	}

	public static void launchActivityMemberAuth(Context context) {
		String title = context.getString(R.string.member_auth_protocol);
		String url = "http://www.carrental.example/app/verification.html";
		launchMe(context, title, url);
	}

	public static void launchActivityIllegalDepositDesc(Context context) {
		String title = context.getString(R.string.illegal_deposit_desc);
		String url = "http://www.carrental.example/app/violation_notice.html";
		launchMe(context, title, url);
	}

	public static void launchActivityDelegatePark(Context context) {
		String title = context.getString(R.string.delegate_park_protocol);
		String url = "http://www.carrental.example/app/parknotice.html";
		launchMe(context, title, url);
	}

	public static void launchActivityServiceFeeCharge(Context context) {
		String title = context.getString(R.string.service_fee_protocol);
		String url = "http://www.carrental.example/app/servicefee_notice.html";
		launchMe(context, title, url);
	}
		
	/**
	 * The fee helpers differ only in title resource and page, like the protocol helpers above.
	 */
	public static void launchActivityFeeProtocol(Context context) {
		String title = context.getString(R.string.fee_protocol);
		String url = "http://www.carrental.example/app/nightfee.html";
		launchMe(context, title, url);
	}
	
	public static void launchActivityOverTimeFeeProtocol(Context context) {
		String title = context.getString(R.string.overtime_fee_protocol);
		String url = "http://carrental.example/app/timeoutfee.html";
		launchMe(context, title, url);
	}
}
