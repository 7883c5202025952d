/*
 * Models one rental order as public fields and turns them into display text. Status comes from the
 * order_status codes ("0" and "3" count as cancelled, "3" also as rejected, "2" as done, "1" as
 * ongoing). It also uses order_step, which getStepInt parses and the index methods map to
 * positions in Android string arrays. Other getters mask the ID, plate and order numbers and
 * format money with two decimals. setOrderCalcfee overwrites the fee fields from an
 * OrderCalcfeeBean.
 */
package com.bravario.car.model.bean;

import android.content.Context;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.util.Utils;

public class OrderBean {
    public static final String ORDER_TIMING = "TIMING";// 分时
    public static final String ORDER_DRIVE = "DRIVE";// 带驾
    public static final String ORDER_SELF = "SELF";// 日租
    public static final String GAS_BY_MILE = "BY_MILE";// 公里计费
    public static final String GAS_BY_SAMEGAS = "BY_SAME";// 同油同价

    public String age;
    public String content;
    public String insurer;
    public String current_time;
    public String real_name;
    public String drive_age;
    /**
     * With this default, getGasTypeString shows the by-gas title unless the field is set to
     * BY_MILE or to null.
     */
    public String gas_pay_type = GAS_BY_SAMEGAS;
    public String id_no;
    public double deposite;
    public double deposite_payed;
    public String join_time;
    public String cover;
    public String non_deductible;
    public double insurance_pay;
    public String brand;
    public int rating;
    public int accept_rate;
    public int responsive;
    public double total;
    public String order_time;
    public int rent_day;
    public int rent_num;
    public String owner_rate;
    public String model;
    public String total_rate;
    public int comment_count;
    public int renter_rating;
    public String comment_type;
    public String car_rate;
    public int save;
    public String store_from;
    public String store_to;
    public String sex;
    public String car_no;
    public String time_from;
    public String time_to;
    public String id;
    public String renter;
    public String order_status;
    public String order_type;
    public String available;
    public String order_step;
    public int car_num;
    public String order_no;
    public String rent_fee;
    public String service_fee;
    public String coupon_no;
    public String price_per_day;
    public String area_type;
    /**
     * Private, unlike the other fields, so it is read only through getFreeMile and getFreeMileStr.
     */
    private double free_mile;
    public double freezed_amount;
    public double violation_deposite;

    public String toString() {
        return "{ "
                + "order_no:" + order_no
                + ", renter:" + renter
                + ", car_no:" + car_no
                + ", time_from:" + time_from
                + ", time_to:" + time_to
                + ", gas_pay_type:" + gas_pay_type
                + ", insurer:" + insurer
                + ", non_deductible:" + non_deductible
                + ", insurance_pay:" + insurance_pay
                + ", total:" + total
                + ", deposite:" + deposite
                + ", violation_deposite:" + violation_deposite
                + ", order_time:" + order_time
                + ", order_status:" + order_status
                + ", order_step:" + order_step
                + ", model:" + model
                + ", cover:" + cover
                + " }"
                ;
    }

    public boolean isOrderCanceled() {
        // Status "3" counts as cancelled here and also as rejected in isOrderRejected, so the two
        // checks are not exclusive.
        return order_status != null && (order_status.equals("0") || order_status.equals("3"));
    }

    public boolean isOrderDone() {
        return order_status != null && order_status.equals("2");
    }

    public boolean isOrderOngoing() {
        return order_status != null && order_status.equals("1");
    }

    public boolean isOrderRejected() {
        return order_status != null && order_status.equals("3");
    }

    public String getGasTypeString(Context context) {
        String ret;
        if (gas_pay_type == null) {
            ret = context.getString(R.string.str_please_choose);
        } else if (gas_pay_type.equals(GAS_BY_MILE)) {
            ret = context.getString(R.string.gastype_bymiles_title);
        } else {
            ret = context.getString(R.string.gastype_bygas_title);
        }
        return ret;
    }

    public String getStatusString(Context context) {
        String ret = "";
        // Rejected is tested first because isOrderCanceled is also true for "3"; swapping the two
        // tests would label rejected orders as cancelled. Any other status that is not done falls
        // through to the step-based text.
        if (isOrderRejected()) {
            ret = context.getString(R.string.order_status_rejected);
        } else if (isOrderCanceled()) {
            ret = context.getString(R.string.order_status_canceled);
        } else if (isOrderDone()) {
            ret = context.getString(R.string.order_status_done);
        } else {
            String[] items = context.getResources().getStringArray(R.array.items_order_status);
            // For example, order_step "9" gives index 6, and an unparsable step gives 1.
            final int index = getStepIndex();
            ret = items[index];
        }
        return ret;
    }

    public String getNewStatusString(Context context) {
        String ret = "";
        if (isOrderRejected()) {
            ret = context.getString(R.string.order_status_rejected);
        } else if (isOrderCanceled()) {
            ret = context.getString(R.string.order_status_canceled);
        } else if (isOrderDone()) {
            ret = context.getString(R.string.order_status_done);
        } else if (getStepInt() >= 1 && getStepInt() <= 5){
            String[] items = context.getResources().getStringArray(R.array.items_new_order_status);
            final int index = getStepInt() - 1;
            ret = items[index];
        }else{
            ret = context.getString(R.string.order_status_done);
        }
        return ret;
    }

    /**
     * Parses order_step as an integer. Null, empty or non-numeric text leaves the default of 1, so
     * callers always get a number.
     */
    public int getStepInt() {
        // 转换成数字
        int step = 1;
        try {
            step = Integer.parseInt(order_step);
        } catch (Exception ignrore) {
        }
        return step;
    }

    // 将步骤编号映射为 items_order_status 中的下标
    public int getStepIndex() {
        int ret = getStepInt();
        // Steps 5 to 9 and 17 shift to lower positions: 9 and 7 both give 6, and 8 and 17 both
        // give 7. Any other step, such as 2, is used unchanged as the index.
        switch (ret) {
            case 5:
                ret = 4;
                break;
            case 9:
                ret = 6;
                break;
            case 6:
                ret = 5;
                break;
            case 7:
                ret = 6;
                break;
            case 8:
                ret = 7;
                break;
            case 17:
                ret = 7;
                break;

        }
        return ret;
    }

    /**
     * Groups steps into four stages: 1 gives 1, 2 and 3 give 2, and 4 gives 3. Every other value,
     * including 0 and negatives, gives 4.
     */
    public int getOrderIndex() {
        int ret = getStepInt();
        switch(ret) {
            case 1:
                ret = 1;
                break;
            case 2:
            case 3:
                ret = 2;
                break;
            case 4:
                ret = 3;
                break;
            case 5:
            case 6:
            case 7:
                ret = 4;
                break;
            default:
                ret = 4;
                break;
        }
        return ret;
    }

    public String getMyCarStatusString(Context context) {
        String ret = "";
        if (isOrderRejected()) {
            ret = context.getString(R.string.order_status_rejected);
        } else if (isOrderCanceled()) {
            ret = context.getString(R.string.order_status_canceled);
        } else if (isOrderDone()) {
            ret = context.getString(R.string.order_status_done);
        } else {
            String[] items = context.getResources().getStringArray(R.array.items_mycarorder_status);
            final int index = getMyCarStepIndex();
            ret = items[index];
        }
        return ret;
    }

    public String getOrderStepStr(Context ctx){

        String ret = "";
        // Rejected orders are not tested separately here; status "3" passes isOrderCanceled and
        // shows the cancelled text.
        if (isOrderCanceled()) {
            ret = ctx.getString(R.string.order_status_canceled);
        } else if (isOrderDone()) {
            ret = ctx.getString(R.string.order_status_done);
        } else {
            String[] items = ctx.getResources().getStringArray(R.array.items_new_mycarorder_status);
            // The raw step number, not a mapped index, selects the item, so position 0 is reached
            // only by a step of 0.
            final int index = getStepInt();
            ret = items[index];
        }
        return ret;
    }

    // 将步骤编号映射为 items_mycarorder_status 中的下标
    public int getMyCarStepIndex() {
        int ret = getStepInt();
        // Steps 1 and 2 share position 0, 7 and 8 share 6, and 9 and 17 share 7. Any step without
        // a case, such as 10, is returned unchanged.
        switch (ret) {
            case 1:
                ret = 0;
                break;
            case 2:
                ret = 0;
                break;
            case 3:
                ret = 1;
                break;
            case 4:
                ret = 2;
                break;
            case 5:
                ret = 4;
                break;
            case 9:
                ret = 7;
                break;
            case 6:
                ret = 5;
                break;
            case 7:
                ret = 6;
                break;
            case 8:
                ret = 6;
                break;
            case 17:
                ret = 7;
                break;

        }
        return ret;
    }

    public String getRenterRealName() {
        return real_name;
    }

    /**
     * Shows the first eight characters, eight asterisks and the last two, so an 18-character
     * number keeps characters 1 to 8 and 17 to 18. It assumes at least eight characters; null or
     * empty gives "".
     */
    public String getRenterIdNo() {
        String ret = "";
        if (id_no != null && id_no.length() > 0) {
            ret = id_no.substring(0, 8) + "********"
                    + id_no.substring(id_no.length() - 2, id_no.length());
        }
        return ret;
    }

    /**
     * Writes "男" back into sex when it is null or empty, so later reads of the field also see that
     * default.
     */
    public String getRenterSex() {
        if (sex == null || sex.length() == 0) {
            sex = "男";
        }
        return sex;
    }

    /**
     * Computes the age from the age text through Utils.Time.calcAge, and returns 0 when the text
     * is missing.
     */
    public int getRenterAge() {
        int renterage = 0;
        if (age != null && age.length() > 0) {
            renterage = Utils.Time.calcAge(age);
        }
        return renterage;
    }

    /**
     * Applies the same calculation to drive_age, returning 0 when it is missing.
     */
    public int getRenterDriveAge() {
        int renterage = 0;
        if (drive_age != null && drive_age.length() > 0) {
            renterage = Utils.Time.calcAge(drive_age);
        }
        return renterage;
    }

    public String getModelAndCarNo() {
        // Without a model, only the bracketed masked plate is returned, such as "(AB****5)";
        // otherwise the model and a space come first.
        return TextUtils.isEmpty(model) ? "("+getFormattedCarNo()+")" :
                model+" ("+getFormattedCarNo() + ")";
    }

    public String getFormattedCarNo() {
        String ret = car_no;
        if (ret != null)
        {
            int length = ret.length();
            // Keeps the first two characters and the last one, so "AB12345" becomes "AB****5"; a
            // null car_no stays null.
            ret = ret.substring(0,2) + "****" + ret.substring(length - 1, length);
        }
        return ret;
    }

    public String getCarUseTime() {
        // Returns an empty string unless both times are set; otherwise
        // Utils.Time.calculateDifference computes the difference.
        return time_from != null && time_to != null ? Utils.Time
                .calculateDifference(time_from,time_to) : "";
    }

    public String getInsurerCompany(Context context)
    {
        // Falls back to the company_insurance string when insurer is null or empty.
        return insurer == null || insurer.isEmpty() ? context.getString(R.string.company_insurance) : insurer;
    }

    public String getInsurancePay()
    {
        // The money getters format to two decimals with a yuan suffix, so 12.5 gives "12.50元";
        // getTotalStr2 puts "¥" in front instead.
        return String.format("%.2f元",insurance_pay);
    }

    public String getViolationDeposite()
    {
        return String.format("%.2f元",violation_deposite);
    }

    public String getTotalStr()
    {
        return String.format("%.2f元",total);
    }

    public String getTotalStr2()
    {
        return String.format("¥%.2f",total);
    }

    public String getRentFee()
    {
        // The server text is followed by "元" as it stands; empty text gives "0.00元".
        return TextUtils.isEmpty(rent_fee) ? "0.00元" : rent_fee + "元";
    }

    public String getServiceFee()
    {
        return TextUtils.isEmpty(service_fee) ? "0.00元" : service_fee + "元";
    }

    public String getSaveStr(Context context)
    {
        // A save of 0 shows the not_use_voucher text instead of "0元".
        return save == 0 ? context.getString(R.string.not_use_voucher) : save + "元";
    }

    /**
     * Overwrites the order number, fee texts, insurer, insurance pay, violation deposit, total and
     * save from the calculation result. insurar_fee, reason and result are not copied.
     */
    public void setOrderCalcfee(OrderCalcfeeBean bean)
    {
        order_no = bean.order_no;
        rent_fee = bean.rent_fee;
        service_fee = bean.service_fee;
        insurer = bean.insurer;
        insurance_pay = bean.insurance_pay;
        violation_deposite = bean.violation_deposite;
        total = bean.total;
        save = bean.save;
    }

    public String getAvailableStr()
    {
        return TextUtils.isEmpty(available) ? "0.00元" : available + "元";
    }

    public String getOrderTypeStr()
    {
        // Matches exactly and case-sensitively against the three type constants; any other value
        // gives "".
        return ORDER_TIMING.equals(order_type) ? "分时" :
                ORDER_SELF.equals(order_type) ? "日租" :
                        ORDER_DRIVE.equals(order_type) ? "带驾" : "";
    }

    public boolean isTimeSplitOrder()
    {
        // Unlike getOrderTypeStr, this check ignores case, so "timing" counts as a time-split
        // order.
        return ORDER_TIMING.equalsIgnoreCase(order_type);
    }

    public String getTakeCarInfo()
    {
        // Gives store_from followed by time_from in Utils.Time.TimeFormat2 form inside brackets;
        // getBackCarInfo does the same with store_to and time_to.
        return store_from +
                "(" + Utils.Time.TimeFormat2(time_from) + ")";
    }

    public String getBackCarInfo()
    {
        return store_to + "(" + Utils.Time.TimeFormat2(time_to) + ")";
    }

    public String getFormattedOrderNumber()
    {
        String ret = order_no;
        if (ret != null)
        {
            int length = ret.length();
            // Keeps only the last four characters behind "****", so "A0012345" becomes "****2345".
            // It assumes at least four characters.
            ret = "****" + ret.substring(length - 4, length);
        }
        return ret;
    }

    public double getFreeMile()
    {
        return free_mile;
    }

    public String getFreeMileStr(Context context)
    {
        // Appends the kilometre string to the raw double, so 5 prints as "5.0" followed by the
        // unit.
        return free_mile + context.getString(R.string.kilometre);
    }
}
