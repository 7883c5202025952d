/*
 * Models a list of coupons with remaining and total counts. Each Coupon keeps its status as the
 * string available, and getAvailable turns it into one of three integer codes; the validity checks
 * and getCouponStatusString all go through that conversion. The other getters format values with
 * Android string resources.
 */
package com.bravario.car.model.bean;

import android.content.Context;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.util.Utils;

import java.util.List;

public class CouponListBean {

    public static class Coupon {
        public static final int COUPON_STATUS_VALID = 0;
        public static final int COUPON_STATUS_INVALID = 1;
        public static final int COUPON_STATUS_USED = 2;

        public String coupon_no;
        public int save;
        public String valid_date;
        public String order_no;
        public String available;

        public String toString() {
            return "{ " + "coupon_no:" + coupon_no + ", save:" + save + ", valid_date:" + valid_date
                    + ", order_no:" + order_no + " }";
        }

        public boolean isCouponValid() {
            return getAvailable() == COUPON_STATUS_VALID;
        }

        public boolean isCouponUsed() {
            return getAvailable() == COUPON_STATUS_USED;
        }

        public String getCouponStatusString(Context context) {
            int available = getAvailable();
            // The array is indexed by status code, so its order must follow the constants: 0 is
            // valid, 1 is invalid, and 2 (used) shows coupon_status_has_valid. A code outside 0 to
            // 2 falls outside the array.
            int[] ressouce_id = {
                    R.string.coupon_status_valid,
                    R.string.coupon_status_invalid,
                    R.string.coupon_status_has_valid, };
            return context.getString(ressouce_id[available]);
        }

        public String getCouponTitle(Context c) {
            return String.format(c.getString(R.string.coupon_title), save);
        }

        public String getValidDate(Context context) {
            // A missing date gives an empty string rather than a bare label.
            return TextUtils.isEmpty(valid_date) ? "" :
                    context.getString(R.string.coupon_valid_to) + valid_date;
        }

        public int getAvailable() {
            // COUPON_STATUS_VALID is the fallback value passed to Utils.stringToInt for the
            // available text.
            return Utils.stringToInt(available, COUPON_STATUS_VALID);
        }

    }

    public List<Coupon> coupon_list;
    public int coupon_remaining;
    public int coupon_total;

    public String toString() {
        String coupon_list_str = "";
        if (coupon_list != null) {
            for (Coupon coupon : coupon_list) {
                coupon_list_str = coupon_list_str + coupon;
            }
        }
        return "{ " + "coupon_list:" + coupon_list_str + ", coupon_remaining:" + coupon_remaining + " }";
    }
}
