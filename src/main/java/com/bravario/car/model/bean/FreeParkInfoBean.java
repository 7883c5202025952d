/*
 * Carries a free parking booking (contact, car, times, store, flight, codes and amounts) between
 * Android components as a Parcelable. The private Parcel constructor and writeToParcel read and
 * write the same thirteen fields in the same order, and CREATOR rebuilds instances through that
 * constructor. Display getters substitute "无" for empty text fields, and getAmountStr shows either
 * a money amount or a free label.
 */
package com.bravario.car.model.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bravario.car.R;

public class FreeParkInfoBean implements Parcelable{

    public String phone;
    public String car_no;
    public String time_from;
    public String time_to;
    public String store;
    public String name;
    public String flight_no;
    public String brand;
    public String model;
    public String parkcode;
    public String rtncode;
    public double amount;
    public int real_amount;

    public FreeParkInfoBean(){

    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Adding or reordering a
     * field in only one of the two methods shifts every later value.
     */
    private FreeParkInfoBean(Parcel in){
        phone = in.readString();
        car_no = in.readString();
        time_from = in.readString();
        time_to = in.readString();
        store = in.readString();
        name = in.readString();
        flight_no = in.readString();
        brand = in.readString();
        model = in.readString();
        parkcode = in.readString();
        rtncode = in.readString();
        amount = in.readDouble();
        real_amount = in.readInt();
    }
    /**
     * Android looks up this static CREATOR to unmarshal the type; newArray only allocates an empty
     * array of the requested size.
     */
    public static final Creator<FreeParkInfoBean> CREATOR = new Creator<FreeParkInfoBean>() {
        @Override
        public FreeParkInfoBean createFromParcel(Parcel source) {
            return new FreeParkInfoBean(source);
        }

        @Override
        public FreeParkInfoBean[] newArray(int size) {
            return new FreeParkInfoBean[size];
        }
    };

    public String getStore() {
        return TextUtils.isEmpty(store) ? "无" : store;
    }

    public String getTime_from() {
        return TextUtils.isEmpty(time_from) ? "无" : time_from;
    }

    public String getTime_to() {
        return TextUtils.isEmpty(time_to) ? "无" : time_to;
    }

    public String getCar_no() {
        return TextUtils.isEmpty(car_no) ? "无" : car_no;
    }

    public String getFlight_no() {
        return TextUtils.isEmpty(flight_no) ? "无" : flight_no;
    }

    public String getAmountStr(Context context)
    {
        // Any amount of zero or below, not only zero, shows first_free. A positive amount such as
        // 15.5 is formatted through R.string.money.
        if (amount > 0)
        {
            return String.format(context.getString(R.string.money), amount);
        }
        else
        {
            return context.getString(R.string.first_free);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(car_no);
        dest.writeString(time_from);
        dest.writeString(time_to);
        dest.writeString(store);
        dest.writeString(name);
        dest.writeString(flight_no);
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeString(parkcode);
        dest.writeString(rtncode);
        dest.writeDouble(amount);
        dest.writeInt(real_amount);
    }
}
