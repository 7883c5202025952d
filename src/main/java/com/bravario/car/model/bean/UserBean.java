/*
 * Holds the user's profile, verification state and account figures, each field behind a getter and
 * most behind a setter. The derived methods turn the two status strings into booleans and into
 * display text taken from the app's string resources, so screens never compare the raw statuses
 * themselves.
 */
package com.bravario.car.model.bean;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.R;

/**
 * The logged-in user, as the server answers Authenticate/authenuser and User/userinfo.
 */
public class UserBean {
	private String phone; // 手机号
	private String password;
	private String token;
	private String id; // 身份证照片地址
	private String driver_license; // 驾照照片地址
	private String verify_status; // 租客认证状态: IDLE, PENDING, PASS, REJECTED
	private String invite_status; // 会员认证状态, PASS 为正式会员
	private int invite_num; // 还可邀请的人数
	private int send_code_ind; // 会员申请: 0 未申请, 1 审核中, 2 审核通过, 已发送邀请码
	private String real_name; // 真实姓名
	private String sex;
	private String age; // 生日
	private String mail;
	private String emergency; // 紧急联系人电话
	private String portrait; // 头像地址
	private String signature; // 个性签名
	private String join_time; // 注册时间
	private String company;
	private String comp_mail; // 公司邮箱或学号
	private String wx_id; // 微信号
	private String bank_card; // 银行卡号
	private String bank; // 银行
	private int pay_count; // 提现次数
	private int pay_total;
	/**
	 * Both balances are doubles, so a screen that shows them decides its own rounding.
	 */
	private double balance_freezed;
	private double balance_available;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDriver_license() {
		return driver_license;
	}

	public void setDriver_license(String driver_license) {
		this.driver_license = driver_license;
	}

	public String getVerify_status() {
		return verify_status;
	}

	public void setVerify_status(String verify_status) {
		this.verify_status = verify_status;
	}

	/**
	 * An int field that is never given a value reads as 0, which is the not-applied case in the
	 * field's comment.
	 */
	public int getSend_code_ind() {
		return send_code_ind;
	}

	public String getReal_name() {
		return real_name;
	}

	public void setReal_name(String real_name) {
		this.real_name = real_name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getEmergency() {
		return emergency;
	}

	public void setEmergency(String emergency) {
		this.emergency = emergency;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getCompany() {
		return company;
	}

	public String getComp_mail() {
		return comp_mail;
	}

	public String getWx_id() {
		return wx_id;
	}

	public String getBank_card() {
		return bank_card;
	}

	public void setBank_card(String bank_card) {
		this.bank_card = bank_card;
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public int getPay_count() {
		return pay_count;
	}

	public int getPay_total() {
		return pay_total;
	}

	public double getBalance_freezed() {
		return balance_freezed;
	}

	public double getBalance_available() {
		return balance_available;
	}

	/** The registration time; the screens call it by this name. */
	public String getJoin_tim() {
		return join_time;
	}

	public int getInviteNum() {
		return invite_num;
	}

	/**
	 * True only when verify_status equals VERIFY_STATUS_PASS exactly; a null status gives false,
	 * since equals is called on the constant.
	 */
	public boolean isAuthTenant() {
		return AppConstants.VERIFY_STATUS_PASS.equals(verify_status);
	}

	/**
	 * Member state is matched against AUTH_RESULT_PASS, the same constant ResultBean.isPass uses,
	 * and not against a VERIFY_STATUS constant.
	 */
	public boolean isAuthMember() {
		return AppConstants.AUTH_RESULT_PASS.equals(invite_status);
	}

	/**
	 * Picks the text in priority order: a passed status gives have_authed, VERIFY_STATUS_PENDING
	 * gives msg_user_authenticating, and every other value, null included, gives tenant_not_auth.
	 * For example, IDLE and REJECTED both show as not authenticated.
	 */
	public String getVerifyStatusStr(Context context) {
		if (isAuthTenant()) {
			return context.getString(R.string.have_authed);
		}
		if (AppConstants.VERIFY_STATUS_PENDING.equals(verify_status)) {
			return context.getString(R.string.msg_user_authenticating);
		}
		return context.getString(R.string.tenant_not_auth);
	}

	/**
	 * There are only two texts: vip_member_auth when isAuthMember holds, and vip_member_not_auth
	 * for any other status, null included.
	 */
	public String getInviteStatusStr(Context context) {
		return context.getString(isAuthMember() ? R.string.vip_member_auth : R.string.vip_member_not_auth);
	}
}
