/*
 * Models a coupon list response and works out each coupon's state from its fields. A coupon's
 * status is computed again on every call from order_no and valid_date against the current clock.
 * The status number, 1 to 3, also serves as a one-based index into the localized status strings.
 */
package com.bravario.car.model.item.gson;

import android.content.Context;

import com.bravario.car.R;
import com.bravario.car.util.Utils;

import java.util.Calendar;
import java.util.List;

public class Gson_CouponList {
	public List<Coupon> coupon_list;
	public int coupon_remaining;
	
	@Override
	public String toString() {
		String coupons = "";
		if(coupon_list != null){
			for(Coupon c: coupon_list){
				coupons += c;
			}
		}
		
		return "{ coupon_list:" + coupons + 
				", coupon_remaining:" + coupon_remaining + " }";
	}
	
	public static class Coupon{
		public String coupon_no;
		public int save;
		public String valid_date;
		public String order_no;
		
		@Override
		public String toString() {
			return "{ coupon_no:" + coupon_no +
					", save:" + save + 
					", valid_date:" + valid_date + 
					", order_no:" + order_no + " }";
		}

		public boolean isCouponValid(){
			return getCouponStatus() == COUPON_STATUS_VALID;
		}
		
		public static final int COUPON_STATUS_VALID = 1;
		public static final int COUPON_STATUS_USING = 2;
		public static final int COUPON_STATUS_INVALID = 3;
		/**
		 * Starts as valid. A non-empty order_no makes it using. A non-empty valid_date earlier
		 * than now makes it invalid, and this overrides using because it is checked last. The date
		 * is parsed by Utils.Time.calendarFrom.
		 */
		public int getCouponStatus(){
			int status = COUPON_STATUS_VALID;
			if(order_no != null && order_no.length() > 0){
				status = COUPON_STATUS_USING;
			}
			
			if(valid_date != null && valid_date.length() > 0){
				Calendar current = Calendar.getInstance();
				Calendar cal = Utils.Time.calendarFrom(valid_date);
				if(cal.before(current)){
					status = COUPON_STATUS_INVALID;
				}
			}
			
			return status;
		}
		
		public String getCouponStatusString(Context c){
			int status = getCouponStatus();
			// Status 1 to 3 maps to array index 0 to 2, so the order of the status constants must
			// match the order of the strings here.
			return c.getString(new int[]{R.string.coupon_status_valid,
					R.string.coupon_status_using,
					R.string.coupon_status_invalid}[status - 1]);
		}
		
		public String getCouponTitle(Context c){
			// Fills save into the coupon_title resource template.
			return String.format(c.getString(R.string.coupon_title), save);
		}
	}
}
