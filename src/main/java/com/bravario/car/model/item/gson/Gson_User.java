/*
 * Holds the user's profile, verification state and balances as parsed from JSON. Helpers reset the
 * profile after registration, check whether the identity data is filled in, and derive driving
 * years.
 */
package com.bravario.car.model.item.gson;

import com.bravario.car.AppConstants;
import com.bravario.car.util.Utils;

public class Gson_User implements AppConstants {
    /**
     * 手机号, 对应的json字段: phone
     */
    public String phone;

    /**
     * 驾照, 对应的json字段: driver_license
     */
    public String driver_license;

    /**
     * 认证审核状态, 对应的json字段: verify_status
     */
    public String verify_status;
    /**
     * 银行卡号, 对应的json字段: bank_card
     */
    public String bank_card;

    /**
     * 银行, 对应的json字段: bank
     */
    public String bank;

    /**
     * 邀请码, 对应的json字段: invite_code
     */
    public String invite_code;

    public String id;
    public String password;

    /**
     * 真实姓名
     */
    public String real_name;

    /**
     * 身份证号
     */
    public String id_no;

    public String join_time;
    public String drive_age;

    public int pay_count;
    public int pay_total;

    public String sex;
    public String age;

    public double balance_freezed;
    public double balance_available;

    /**
     * The string leaves out password and pay_total.
     */
    @Override
    public String toString() {
        return "{ phone:" + phone + ", id:" + id + ", driver_license:" + driver_license + ", verify_status:" + verify_status + ", balance_freezed:" + balance_freezed + ", id_no:" + id_no
                + ", sex:" + sex + ", age:" + age + ", drive_age:" + drive_age + ", join_time:" + join_time + ", balance_available:" + balance_available + ", real_name:" + real_name +
                ", bank_card:" + bank_card + ", bank:" + bank + ", invite_code:" + invite_code + ", pay_count:" + pay_count + " }";
    }

    /**
     * Stores the new phone and password and resets the identity, bank and balance fields to empty
     * or zero, with verify_status set to IDLE. Fields such as id_no, sex, age and drive_age keep
     * their current values.
     */
    public void registered(String mobileNumber, String passwd) {
        this.phone = mobileNumber;
        this.password = passwd;

        this.id = "";
        this.driver_license = "";
        this.verify_status = "IDLE";

        this.balance_freezed = 0.0;
        this.balance_available = 0.0;

        this.real_name = "";
        this.bank_card = "";
        this.bank = "";
    }

    /**
     * Requires both id and driver_license to be non-null and non-blank after trimming, so a value
     * made only of spaces counts as missing.
     */
    public boolean isAuthInfoFilled() {
        return id != null && id.trim().length() > 0 && driver_license != null && driver_license.trim().length() > 0;
    }

    /**
     * Derives driving years from drive_age with Utils.Time.calcAge; null or empty gives 0.
     */
    public int getDriveAge() {
        int driveAge = 0;
        if (drive_age != null && drive_age.length() > 0) {
            driveAge = Utils.Time.calcAge(drive_age);
        }

        return driveAge;
    }
}
