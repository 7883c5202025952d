/*
 * Holds a page of withdrawal records plus a remaining count, and turns each record into display
 * strings for a list row. Each Balance's payment, pay_time and pay_status are read only by its own
 * label methods, which fall back to a fixed default label when the field is missing.
 */
package com.bravario.car.model.bean;

import android.text.TextUtils;

import java.util.List;

public class BalanceListBean {
    public int balance_remaining;
    public List<Balance> pay_list;

    public static class Balance {
        public double payment;
        public String pay_time;
        public String pay_status;

        @Override
        public String toString() {
            return "{ payment:" + payment + ", time:" + pay_time + ", status:" + pay_status + " }";
        }

        // 余额的 title
        public String paymentTitle() {
            String pay = "提现";
            // Only a positive payment is formatted, with two decimals, so 12.5 shows as 12.50;
            // zero or a negative amount keeps the bare default.
            if (payment > 0) {
                pay = String.format("提现金额：%.2f元", payment);
            }
            return pay;
        }

        public String paymentStatus() {
            String status = "状态";
            // Codes are matched exactly and case-sensitively; null or any code other than PENDING,
            // FINISH or REJECT keeps the default label.
            if (pay_status != null) {
                if (pay_status.equals("PENDING")) {
                    status = "待转账";
                }
                if (pay_status.equals("FINISH")) {
                    status = "已转账";
                }
                if (pay_status.equals("REJECT")) {
                    status = "被拒绝";
                }
            }
            return status;
        }

        // 提现日期
        public String paymentTime() {
            String pay_time_status = "日期";
            if (!TextUtils.isEmpty(pay_time)) {
                pay_time_status = "日期: " + pay_time;
            }
            return pay_time_status;
        }
    }

    @Override
    public String toString() {
        String lists = "";
        for (Balance balance : pay_list) {
            lists += balance;
        }
        return "{ remaining:" + balance_remaining + ", list:" + lists + " }";
    }
}
