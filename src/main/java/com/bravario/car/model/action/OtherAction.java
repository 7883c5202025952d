/*
 * Declares several separate calls: a paged coupon list with lookups and an add call, sending
 * feedback, checking the app version, and uploading register or logon results. The coupon category
 * strings ALL, USED, UNUSED and EXPIRED are the values for listCoupons.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.CouponListBean;
import com.bravario.car.model.bean.VersionBean;

import java.util.List;

/**
 * 其他页面-反馈，检查版本，优惠券
 *
 */
public interface OtherAction extends BaseAction{
    /** 远程加载 */
    public void listCoupons(String userId, String token, String category, String page);
    /** 向下滑动，载入更多.*/
    void loadMore();
    /** 下拉，刷新列表 */
    void loadRefresh();
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore();

    /** 优惠券总数*/
    int getCouponTotal();
    /** 每页优惠券*/
    List<CouponListBean> getCouponList();

    /**
     * There are three counts: couponSize over loaded coupons, countCouponAvailable over a subset
     * of them, and getCouponTotal above, which is a separate value.
     */
    int couponSize();
    int countCouponAvailable();
    CouponListBean.Coupon couponAt(int position);
    /** 按couponId查找优惠券 */
    CouponListBean.Coupon findCoupon(String couponId);

    /** 我的优惠券列表*/
    public static final String OPERATION_LIST_COUPONS = "OtherAction_listCoupons";
    /** action, 发送反馈 */
    public static final String OPERATION_SEND_FEEDBACK = "OtherAction_sendFeedback";
    public void sendFeedback(String userId, String token, String feedbackContent);



    // 检查版本更新
    public static final String OPERATION_CHECK_VERSION = "OtherAction_checkVersion";
    public static final String CLIENT_OS_ANDROID = "ANDROID";
    /**
     * code is an int version code and os takes CLIENT_OS_ANDROID.
     */
    public void checkVersion(int code, String os);
    /** 检查版本更新结果 */
    VersionBean getVersion();

    public static final String COUPON_CATEGORY_ALL = "ALL";
    public static final String COUPON_CATEGORY_USED = "USED";
    public static final String COUPON_CATEGORY_UNUSED = "UNUSED";
    public static final String COUPON_CATEGORY_EXPIRED = "EXPIRED";
    /**
     * Adds one coupon by number within a group for the given user.
     */
    void addCoupon(String userId, String token, String group, String couponNo);

    public final static String OPERATION_UPLOAD_BLACK_BOX = "OtherAction_uploadBlackBox";

    /**
     * type takes the REGISTER or LOGON constant, and status takes one of the state codes below.
     */
    public void uploadBlackBox(String userId, String token, String type
            , String status, String desc);

    public static final String UPLOAD_BLACK_BOX_TYPE_REGISTER = "REGISTER";
    public static final String UPLOAD_BLACK_BOX_TYPE_LOGON = "LOGON";

    /**
     * State codes are strings: "0" for success and "1" for failure.
     */
    public static final String UPLOAD_BLACK_BOX_STATE_LOGIN_SUCCESS = "0";
    public static final String UPLOAD_BLACK_BOX_STATE_LOGIN_FAILED = "1";
}
