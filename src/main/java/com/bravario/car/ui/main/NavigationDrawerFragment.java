/*
 * Side drawer menu that shows the signed-in user's portrait, tenant and member verification status
 * and account entries, or a reduced guest menu when nobody is signed in. Once the activity is
 * created, it sets the layout, registers with the app model and binds every view. When the model
 * reports it is initialized, the fragment fetches the user action, subscribes to it and draws one
 * of the two states. Later login, logout and user-update results arrive through onSuccess and
 * onFailure and redraw the panel. The host activity must call setUp with its DrawerLayout before
 * openDrawer or closeDrawer are used.
 */
package com.bravario.car.ui.main;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BaseFragment;
import com.bravario.car.ui.invitation.ActivityPersoanalInvite;
import com.bravario.car.ui.mycar.ActivityMyCar;
import com.bravario.car.ui.other.ActivityWebView;
import com.bravario.car.ui.personal.ActivityBalance;
import com.bravario.car.ui.personal.ActivityLogin;
import com.bravario.car.ui.personal.ActivityMemberAuth;
import com.bravario.car.ui.personal.ActivityPersonalInfo;
import com.bravario.car.ui.personal.ActivitySuggestion;
import com.bravario.car.ui.personal.ActivityUserCollect;
import com.bravario.car.ui.personal.ActivityUserDiscount;
import com.bravario.car.util.ImageLoaderUtil;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.Utils;

/**
 * Acts as its own click listener for the menu entries, as a listener for user action results and
 * as an observer of app model startup.
 */
public class NavigationDrawerFragment extends BaseFragment implements
		View.OnClickListener, ActionListener, AppModel.ModelObserver {

	private static final String TAG = "NavigationDrawerFragment";
	/**
	 * Set only by setUp and null until then, which is why isDrawerOpen checks it before use.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * The drawer's container view in the host activity, passed to DrawerLayout to say which drawer
	 * to open, close or query.
	 */
	private View mFragmentContainerView;
	private TextView text_help;
	/**
	 * Obtained in onInitialized rather than at creation, so it stays null until the app model
	 * reports it is ready; click handling and both render methods read it.
	 */
	private UserAction mUserAction;

	private TextView txt_invitation;
	private TextView txtFeedback;

	private ImageView img_head;
	private LinearLayout lytUserStatus;
	private LinearLayout lyt_logout;
	private RelativeLayout lyt_personal_balance;
	private RelativeLayout lyt_discount;
	private RelativeLayout lyt_collect;
	private RelativeLayout lyt_login_or_out;
	private TextView txt_logout_icon;
	private TextView txt_how_to_use_bravario;
	private TextView txt_why_rent;
	private TextView txt_become_auth_member;
	private TextView txt_publish_my_car;
	private TextView txt_version;

	/**
	 * Verification indicators in the user status block; their selected state and text color show
	 * whether the user is an authenticated tenant or member.
	 */
	private TextView txtTenantStatus;
	private ImageView imgTenantStatus;
	private TextView txtMemberStatus;
	private ImageView imgMemberStatus;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView looks every view up in mRootView, so the content layout is set before it runs.
		setContent(R.layout.fragment_navigation_drawer);
		mAppModel.attach(this);
		initView();
		
	}

	/**
	 * Binds views and registers this fragment as click listener; the balance, discount and collect
	 * rows get listeners here that showLogout later removes.
	 */
	private void initView() {
		img_head = (ImageView) mRootView.findViewById(R.id.img_head);
		img_head.setOnClickListener(this);
		lytUserStatus = (LinearLayout) mRootView
				.findViewById(R.id.lyt_user_status);
		imgTenantStatus = (ImageView) mRootView.findViewById(R.id.img_tenant_auth_status);
		txtTenantStatus = (TextView) mRootView.findViewById(R.id.txt_tenant_auth_status);
		imgMemberStatus = (ImageView) mRootView.findViewById(R.id.img_member_auth_status);
		txtMemberStatus = (TextView) mRootView.findViewById(R.id.txt_member_auth_status);
		lyt_logout = (LinearLayout) mRootView.findViewById(R.id.lyt_logout);
		txt_version = (TextView) mRootView.findViewById(R.id.txt_version);
		// The version label is filled once here and never refreshed.
		txt_version.setText(Utils.Version.getVersionName());
		lyt_personal_balance = (RelativeLayout) mRootView
				.findViewById(R.id.lyt_personal_balance);
		lyt_discount = (RelativeLayout) mRootView
				.findViewById(R.id.lyt_discount);
		lyt_collect = (RelativeLayout) mRootView.findViewById(R.id.lyt_collect);
		lyt_personal_balance.setOnClickListener(this);
		lyt_discount.setOnClickListener(this);
		lyt_collect.setOnClickListener(this);

		txt_how_to_use_bravario = (TextView) mRootView
				.findViewById(R.id.txt_how_to_use_bravario);
		txt_how_to_use_bravario.setOnClickListener(this);
		txt_why_rent = (TextView) mRootView.findViewById(R.id.txt_why_rent);
		txt_why_rent.setOnClickListener(this);

		txt_become_auth_member = (TextView) mRootView
				.findViewById(R.id.txt_become_auth_member);
		txt_become_auth_member.setOnClickListener(this);
		txt_publish_my_car = (TextView) mRootView
				.findViewById(R.id.txt_publish_my_car);
		txt_publish_my_car.setOnClickListener(this);
		txt_invitation = (TextView) mRootView.findViewById(R.id.txt_invitation);
		txt_invitation.setOnClickListener(this);
		txtFeedback = (TextView) mRootView.findViewById(R.id.txt_feedback);
		txtFeedback.setOnClickListener(this);

		text_help = (TextView) mRootView.findViewById(R.id.text_help);
		text_help.setOnClickListener(this);

		lyt_login_or_out = (RelativeLayout) mRootView
				.findViewById(R.id.lyt_login_or_out);
		lyt_login_or_out.setOnClickListener(this);

		txt_logout_icon = (TextView) mRootView
				.findViewById(R.id.txt_logout_icon);
		// Loads the Font Awesome font from app assets so the logout icon's text renders as a
		// glyph; a new Typeface is created each time the views are bound.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fontawesome-webfont.ttf");
		txt_logout_icon.setTypeface(font);
	}

	/**
	 * Returns false instead of failing when setUp has not yet supplied the DrawerLayout.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Unlike isDrawerOpen, this and closeDrawer assume setUp has already run.
	 */
	public void openDrawer() {
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	public void closeDrawer() {
		mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	/**
	 * fragmentId is resolved in the host activity's view tree, not in this fragment's root; the
	 * shadow drawable is applied to the start edge, which is the left in left-to-right layouts.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unsubscribes so user action results no longer reach this destroyed fragment.
		mUserAction.detach(this);
	}

	@Override
	public void onClick(View v) {

		// Each entry starts an activity or a web page; ids not listed fall through to default and
		// are ignored.
		switch (v.getId()) {
		case R.id.img_head:
			startActivity(new Intent(getActivity(), ActivityPersonalInfo.class));
			break;
		case R.id.lyt_personal_balance:
			startActivity(new Intent(getActivity(), ActivityBalance.class));
			break;
		case R.id.lyt_discount:
			startActivity(new Intent(getActivity(), ActivityUserDiscount.class));
			break;
		case R.id.lyt_collect:
			startActivity(new Intent(getActivity(), ActivityUserCollect.class));
			break;
		case R.id.txt_how_to_use_bravario:
			ActivityWebView.launchActivityHowToUseairzuche(getActivity());
			break;
		case R.id.txt_why_rent:
			ActivityWebView.launchActivityWhyRent(getActivity());
			break;
		case R.id.txt_become_auth_member:
			startActivity(new Intent(getActivity(), ActivityMemberAuth.class));
			break;
		case R.id.txt_publish_my_car:
			startActivity(new Intent(getActivity(), ActivityMyCar.class));
			break;
		case R.id.txt_invitation:
			startActivity(new Intent(getActivity(),
					ActivityPersoanalInvite.class));
			break;
		case R.id.txt_feedback:
			startActivity(new Intent(getActivity(), ActivitySuggestion.class));
			break;
		case R.id.text_help:
			ActivityWebView.launchActivityHelp(getActivity());
			break;
		case R.id.lyt_login_or_out:
			// Only a guest is sent to the login screen; for a signed-in user the tap does nothing,
			// and showLogin also hides this row.
			if(!mUserAction.isLoggedOn()){
				startActivity(new Intent(getActivity(),ActivityLogin.class));
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Renders the signed-in state from the current user: portrait with a default placeholder,
	 * tenant and member status, enabled account rows, and entries that depend on membership.
	 */
	private void showLogin() {
		img_head.setVisibility(View.VISIBLE);
		ImageLoaderUtil.getInstance().displayImage(
				mUserAction.getUser().getPortrait(), img_head,
				R.drawable.default_portrait);
		// 显示上方
		lytUserStatus.setVisibility(View.VISIBLE);
		// 显示车主认证的状态信息
		imgTenantStatus.setSelected(mUserAction.getUser().isAuthTenant());
		// An authenticated tenant gets the theme blue color, otherwise the plain text color; the
		// label is the tenant string followed by the user's verification status text.
		txtTenantStatus.setTextColor(getResources().getColor(
				mUserAction.getUser().isAuthTenant()?R.color.theme_blue:R.color.text_color));
		txtTenantStatus.setText(getString(R.string.tenant)
				+mUserAction.getUser().getVerifyStatusStr(getActivity()));
		// 显示普通会员与VIP会员
		imgMemberStatus.setSelected(mUserAction.getUser().isAuthMember());
		txtMemberStatus.setText(getString(R.string.vip_member)
				+mUserAction.getUser().getInviteStatusStr(getActivity()));
		txtMemberStatus.setTextColor(getResources().getColor(
				mUserAction.getUser().isAuthMember()?R.color.theme_orange:R.color.text_color));
		lyt_logout.setVisibility(View.GONE);
		// Listeners are set again because showLogout clears them, so without this a logout
		// followed by a login would leave these rows unresponsive.
		lyt_personal_balance.setOnClickListener(this);
		lyt_personal_balance.setSelected(true);
		lyt_personal_balance.setBackgroundResource(R.drawable.item_btn_white_bg);
		lyt_discount.setOnClickListener(this);
		lyt_discount.setSelected(true);
		lyt_discount.setBackgroundResource(R.drawable.item_btn_white_bg);
		lyt_collect.setOnClickListener(this);
		lyt_collect.setSelected(true);
		lyt_collect.setBackgroundResource(R.drawable.item_btn_white_bg);

		txt_how_to_use_bravario.setVisibility(View.GONE);
		txt_why_rent.setVisibility(View.GONE);
		
		// Members see the invitation entry instead of the become-member entry and non-members see
		// the reverse, so exactly one of the two is shown.
		if(mUserAction.getUser().isAuthMember()){
			txt_become_auth_member.setVisibility(View.GONE);
			txt_invitation.setVisibility(View.VISIBLE);
		}else{
			txt_become_auth_member.setVisibility(View.VISIBLE);
			txt_invitation.setVisibility(View.GONE);
		}
		txt_publish_my_car.setVisibility(View.VISIBLE);
		txtFeedback.setVisibility(View.VISIBLE);

		lyt_login_or_out.setVisibility(View.GONE);
	}

	/**
	 * Renders the guest state: hides portrait and status, shows the logout block and login row,
	 * and disables the three account rows by removing their listeners, clearing selection and
	 * painting them white.
	 */
	private void showLogout() {
		img_head.setVisibility(View.GONE);
		lytUserStatus.setVisibility(View.GONE);
		lyt_logout.setVisibility(View.VISIBLE);
		lyt_personal_balance.setOnClickListener(null);
		lyt_personal_balance.setSelected(false);
		lyt_personal_balance
				.setBackgroundColor(getResources().getColor(R.color.white));
		lyt_discount.setOnClickListener(null);
		lyt_discount.setSelected(false);
		lyt_discount.setBackgroundColor(getResources().getColor(R.color.white));
		lyt_collect.setOnClickListener(null);
		lyt_collect.setSelected(false);
		lyt_collect.setBackgroundColor(getResources().getColor(R.color.white));
		txt_how_to_use_bravario.setVisibility(View.VISIBLE);
		txt_why_rent.setVisibility(View.VISIBLE);
		txt_become_auth_member.setVisibility(View.GONE);
		txt_publish_my_car.setVisibility(View.GONE);
		txt_invitation.setVisibility(View.GONE);
		txtFeedback.setVisibility(View.GONE);

		lyt_login_or_out.setVisibility(View.VISIBLE);
	}

	/**
	 * Nothing to prepare here; the user action is only fetched once initialization finishes.
	 */
	@Override
	public void onInitializing() {

	}

	@Override
	public void onInitialized() {
		// Subscribing here rather than at creation is needed because the user action comes from
		// the model only after initialization; the first render then follows the current login
		// state.
		mUserAction = (UserAction) mAppModel
				.getAction(AppModel.ActionType.UserAction);
		mUserAction.attach(this);
		if (mUserAction.isLoggedOn()) {
			showLogin();
		} else {
			showLogout();
		}
	}

	@Override
	public void onSuccess(String operation) {
		LogUtil.d(TAG, "onSuccess operation:" + operation);
		// Login and each listed user-update operation redraw the signed-in state with fresh user
		// data; for example, UserAction_updateUserInfo_check_member refreshes the member label.
		// Operations not named here leave the panel unchanged.
		if ("UserAction_login".equals(operation) || "UserAction_updateUserInfo".equals(operation) || "UserAction_updateUser".equals(operation)
				|| "UserAction_updateUserInfo_check_member".equals(operation)
				|| "UserAction_updateUserInfo_check_tenant".equals(operation)
				|| "UserAction_updateUserInfo_submit_order".equals(operation)) {
			showLogin();
		} else if("UserAction_logout".equals(operation)){
			// Logout shows a short confirmation toast before switching to the guest menu.
			Toast.makeText(getActivity(), getString(R.string.have_login_out), Toast.LENGTH_SHORT).show();
			showLogout();
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		LogUtil.d(TAG, "onFailure operation:" + operation);
		// Only a failed login resets the panel to the guest state; failed updates keep whatever is
		// shown.
		if ("UserAction_login".equals(operation)) {
			showLogout();
		}
	}

}
