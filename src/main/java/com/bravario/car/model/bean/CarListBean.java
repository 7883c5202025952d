/*
 * Holds one page of car search results and a remaining count. Each CarListItem keeps the raw
 * server fields and builds the short strings a result row shows. Gearbox text comes from the
 * items_car_gearbox string array, the plate is masked, and getFeature and getFeature2 combine
 * these into one-line summaries.
 */
package com.bravario.car.model.bean;

import android.content.Context;
import android.text.TextUtils;

import com.bravario.car.R;

import java.util.List;

public class CarListBean {
    public static class CarListItem {
        public String cover;                            // 车图
        public String car_no;                           // 车牌号
        public String brand;                            // 品牌
        public String model;                            // 车型
        public String reg_time;                         // 年款
        public int price_per_day;                       // 日租金
        public String gear_box;                         // 传动方式 1-手动; 2-自动
        public String location;                         // 地址
        public double longitude;                        // 经度
        public double latitude;                         // 纬度
        public int rating;                              // 评分

        public int comment_count;                       // 评论总数

        @Override
        public String toString() {
            return "{ car_no:" + car_no + ", cover:" + cover + ", model:" + model +
                    ", price_per_day:" + price_per_day + ", gear_box:" +  gear_box +
                    ", location:" + location + ", longitude:" + longitude + ", latitude:" + latitude +
            "}";
        }

        public String getGearBoxString(Context context) {
            String[] items = context.getResources().getStringArray(R.array.items_car_gearbox);
            int index = 0;
            // gear_box holds a 1-based code, so 2 picks items[1]; null, unparseable or
            // out-of-range codes all fall back to items[0].
            if (gear_box != null) {
                try {
                    index = Integer.parseInt(gear_box) - 1;
                } catch (Exception e) {

                }
                if (index < 0 || index >= items.length) index = 0;
            }
            return items[index];
        }

        public String getFormattedCarNo() {
            String formatted = "";
            if (car_no != null) {
                int len = car_no.length();
                // Only plates longer than two characters are masked, e.g. AB12345 becomes AB****5;
                // shorter or null plates give an empty string.
                if (len > 2) {
                    formatted = car_no.substring(0, 2) + "****" + car_no.substring(len -1, len);
                }
            }
            return formatted;
        }

        public String getPricePerDay() {
            return "￥" + price_per_day;
        }

        public String getCarNameBrand() {
            return brand + " " + model;
        }

        //车辆名称：雪弗兰科鲁兹(贵D****6)
        public String getCarNameBrandCarNo() {
            // brand and model are joined without a space here, unlike getCarNameBrand.
            return brand + model + "(" + String.format("%1$s", getFormattedCarNo()) + ")";
        }

         // ￥250/天
        public String getPricePerDay2() {
            return "￥" + price_per_day + "/天";
        }

        public float getRating() {
            return rating;
        }

        // 手动 2005
        public String getFeature(Context context) {
            String text = getGearBoxString(context);
            // The year is appended only when reg_time is non-empty, giving the gearbox label, a
            // space, then reg_time.
            if (TextUtils.isEmpty(reg_time) == false) {
                text += " " + reg_time;
            }
            return text;
        }

        // 贵D****6 手动
        public String getFeature2(Context context) {
            String text = getGearBoxString(context);
            // With a masked plate the plate comes first, then four spaces, then the gearbox label;
            // with no plate only the gearbox label is returned.
            if (TextUtils.isEmpty(getFormattedCarNo()) == false) {
                text = getFormattedCarNo() + "    " + getGearBoxString(context);
            }
            return text;
        }
    }
    public List<CarListItem> car_list;
    public int car_remaining;

    @Override
    public String toString() {
        String lists = "";
        for (CarListItem item : car_list) {
            lists += item;
        }

        return "{ car_list:" + lists + ", car_remaining:" + car_remaining + " }";
    }
}
