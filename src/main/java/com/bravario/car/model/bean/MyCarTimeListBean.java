/*
 * Holds two lists of MyCarBean.Time entries, one for available periods and one for rented periods,
 * as public fields. toString joins each list's entries and prints an empty section for a null
 * list.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class MyCarTimeListBean {

    public List<MyCarBean.Time> available_time_list;
    public List<MyCarBean.Time> rent_time_list;

    public String toString() {
        String available_time_list_str = "";
        if (available_time_list != null) {
            for (MyCarBean.Time time : available_time_list) {
                available_time_list_str = available_time_list_str + time;
            }
        }
        String rent_time_list_str = "";
        if (rent_time_list != null) {
            for (MyCarBean.Time time : rent_time_list) {
                rent_time_list_str = rent_time_list_str + time;
            }
        }
        return "{ " + "available_time_list:" + available_time_list_str + ", rent_time_list:" + rent_time_list_str + " }";
    }


}
