/*
 * Models one order as returned by the server and turns its raw status and step strings into
 * display labels. order_status decides between canceled, done, rejected and ongoing. Only ongoing
 * orders fall through to order_step, which getStepInt parses and one of two switch tables maps to
 * an index into a string array: one array for the renter view and one for the car owner view.
 * Renter helpers mask the ID number, default the sex and derive ages through Utils.Time.calcAge.
 */
package com.bravario.car.model.item.gson;

import android.content.Context;

import com.bravario.car.R;
import com.bravario.car.util.Utils;

/**
 * 查询到的订单详情.
 */
public class Gson_Order {
    /**
     * Values of gas_pay_type; getGasTypeString only tests GAS_BY_MILE, so GAS_BY_SAMEGAS and any
     * other non-null value get the same label.
     */
    public static final String GAS_BY_SAMEGAS = "BY_SAME";
    public static final String GAS_BY_MILE = "BY_MILE";

    /**
     * 订单编号, 对应的json字段: order_no
     */
    public String order_no;

    /**
     * 租客, 对应的json字段: renter
     */
    public String renter;

    /**
     * 车辆编号, 对应的json字段: car_no
     */
    public String car_no;

    public int save;

    /**
     * 车主接单率, 对应的json字段: accept_rate
     */
    public int accept_rate;

    public int responsive;

    public String id;

    public String cover;

    public String brand;

    /**
     * 下单时间, 对应的json字段: order_time
     */
    public String order_time;

    /**
     * json字段:"join_time", 注册时间
     */
    public String join_time;

    /**
     * 保险公司, 对应的json字段: insurer
     */
    public String insurer;

    /**
     * 租赁开始时间, 对应的json字段: time_from
     */
    public String time_from;

    /**
     * 租赁结束时间, 对应的json字段: time_to
     */
    public String time_to;

    /**
     * 车型名称, 对应的json字段: model
     */
    public String model;

    /**
     * 订单金额, 对应的json字段: total
     */
    public double total;

    public int rating;

    public int renter_rating;
    /**
     * 押金, 对应的json字段: deposite
     */
    public double deposite;
    public double deposite_payed;

    /**
     * 冻结金额, 对应的json字段: freezed_amount
     */
    public double freezed_amount;
    /**
     * 违章押金, 对应的json字段: violation_deposite
     */
    public double violation_deposite;
    /**
     * 对应的json字段: gas_pay_type， (GAS_BY_MILE 按里程, GAS_BY_SAMEGAS 满进满出)
     */
    public String gas_pay_type;

    /**
     * 不计免赔, 对应的json字段: non_deductible
     */
    public String non_deductible;

    /**
     * 对应的json字段: insurance_pay, 保险费用金额
     */
    public double insurance_pay;

    /**
     * 订单状态: 0已取消, 1进行中, 2已完成, 3已拒绝, 对应的json字段: order_status
     */
    public String order_status;

    /**
     * 订单进度, 对应的json字段: order_step
     */
    public String order_step;

    /**
     * gson 字段："age"
     */
    public String age;
    /**
     * gson 字段："drive_age"
     */
    public String drive_age;

    /**
     * gson 字段："sex"
     */
    public String sex;

    /**
     * gson 字段："id_no"
     */
    public String id_no;
    /**
     * gson 字段："coupon_no"
     */
    public String coupon_no;

    /**
     * gson 字段："real_name" , 真实姓名
     */
    public String real_name;

    public String content;

    public int comment_count;

    public String comment_type;

    public int rent_num;

    public int rent_day;

    public boolean isOrderCanceled() {
        // Status "3" also counts as canceled, so callers that must tell a rejected order apart
        // check isOrderRejected first.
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

    /**
     * A null gas_pay_type yields the none label, BY_MILE the by-miles label, and every other
     * value, BY_SAME included, the by-gas label.
     */
    public String getGasTypeString(Context context) {
        String gasType = null;
        if (gas_pay_type == null) {
            gasType = context.getString(R.string.label_none);
        } else if (gas_pay_type.equals(GAS_BY_MILE)) {
            gasType = context.getString(R.string.gastype_bymiles_title);
        } else {
            gasType = context.getString(R.string.gastype_bygas_title);
        }

        return gasType;
    }

    public String getStatusString(Context context) {
        String statusString = null;

        // Rejected is tested before canceled because isOrderCanceled also matches status "3"; with
        // the order reversed, rejected orders would show as canceled.
        if (isOrderRejected()) {
            statusString = context.getString(R.string.order_status_rejected);
        } else if (isOrderCanceled()) {
            statusString = context.getString(R.string.order_status_canceled);
        } else if (isOrderDone()) {
            statusString = context.getString(R.string.order_status_done);
        } else {
            //订单进行中, 按进度取状态文字
            int statusIndex = getStepIndex();
            String[] array = context.getResources().getStringArray(R.array.items_order_status);
            // The step index picks the label directly, e.g. order_step "9" maps to index 6 and
            // reads items_order_status[6], so the array needs an entry for every index the table
            // can return.
            statusString = array[statusIndex];
        }

        return statusString;
    }

    /**
     * Parses order_step and falls back to step 1 when it is null or not an integer, so malformed
     * data shows as the first step.
     */
    public int getStepInt() {
        int step = 1;
        try {
            step = Integer.parseInt(order_step);
        } catch (Exception e) {

        }
        return step;
    }

    /**
     * Renter-side mapping: steps 5 to 8 shift down by one, 9 shares index 6 with 7, and 17 shares
     * index 7 with 8. Any other step, 1 to 4 included, is used as is.
     */
    public int getStepIndex() {
        int step = getStepInt();
        int index = step;
        switch (step) {
            case 5:
                index = 4;
                break;
            case 6:
                index = 5;
                break;
            case 7:
                index = 6;
                break;
            case 8:
                index = 7;
                break;
            case 9:
                index = 6;
                break;
            case 17:
                index = 7;
                break;
            default:
                break;
        }

        return index;
    }


    public String getMyCarStatusString(Context context) {
        String statusString = null;

        // Same status ordering as getStatusString, but ongoing orders use the owner-side table and
        // items_mycarorder_status.
        if (isOrderRejected()) {
            statusString = context.getString(R.string.order_status_rejected);
        } else if (isOrderCanceled()) {
            statusString = context.getString(R.string.order_status_canceled);
        } else if (isOrderDone()) {
            statusString = context.getString(R.string.order_status_done);
        } else {
            //订单进行中, 按进度取状态文字
            int statusIndex = getMyCarStepIndex();
            String[] array = context.getResources().getStringArray(R.array.items_mycarorder_status);
            statusString = array[statusIndex];
        }

        return statusString;
    }

    /**
     * Owner-side mapping: steps 1 and 2 both give index 0, 3 and 4 give 1 and 2, 7 and 8 share 6,
     * and 9 and 17 share 7. Unlisted steps pass through unchanged, e.g. 10 stays 10.
     */
    public int getMyCarStepIndex() {
        int step = getStepInt();
        int index = step;
        switch (step) {
            case 1:
            case 2:
                index = 0;
                break;
            case 3:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
            case 5:
                index = 4;
                break;
            case 6:
                index = 5;
                break;
            case 7:
                index = 6;
                break;
            case 8:
                index = 6;
                break;
            case 9:
                index = 7;
                break;
            case 17:
                index = 7;
                break;
            default:
                break;
        }

        return index;
    }

    public String getRenterRealName() {
        return real_name;
    }

    /**
     * Keeps the first 8 characters, then eight asterisks, then the last 2, so an 18-character
     * number stays 18 long. Null or empty input returns an empty string, and the substrings need
     * at least 8 characters.
     */
    public String getRenterIdNo() {
        String content = "";
        if (id_no != null && id_no.length() > 0) {
            content = id_no.substring(0, 8) + "********" + id_no.substring(id_no.length() - 2, id_no.length());
        }
        return content;
    }

    /**
     * A null or empty sex is replaced with 男 and written back into the field, so later reads of
     * sex also see the default.
     */
    public String getRenterSex() {
        if (sex == null || sex.length() == 0) {
            sex = "男";
        }
        return sex;
    }

    /**
     * Derives the age from the age string with Utils.Time.calcAge; null or empty gives 0.
     */
    public int getRenterAge() {
        int currentAge = 0;
        if (age != null && age.length() > 0) {
            currentAge = Utils.Time.calcAge(age);
        }

        return currentAge;
    }

    /**
     * Derives driving years from drive_age the same way; null or empty gives 0.
     */
    public int getRenterDriveAge() {
        int driveAge = 0;
        if (drive_age != null && drive_age.length() > 0) {
            driveAge = Utils.Time.calcAge(drive_age);
        }

        return driveAge;
    }

    /**
     * Debug string covering only some of the fields.
     */
    @Override
    public String toString() {
        return "{ order_no:" + order_no + ", renter:" + renter + ", car_no:" + car_no + ", time_from:" + time_from + ", time_to:" + time_to + ", gas_pay_type:" + gas_pay_type + ", insurer:" + insurer + ", " +
                "non_deductible:" + non_deductible + ", insurance_pay:" + insurance_pay + ", total:" + total + ", deposite:" + deposite + ", violation_deposite:" + violation_deposite + "," +
                " order_time:" + order_time + ", order_status:" + order_status + ", order_step:" + order_step + ", model:" + model + ", cover:" + cover + " }";
    }
}
