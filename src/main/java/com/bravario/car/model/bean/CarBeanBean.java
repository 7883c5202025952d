/*
 * Extends the basic car record with comments, rating figures and a favorite flag, and derives
 * display text and calendar availability from it. Owner and commenter names are cut to their first
 * character plus an honorific chosen from the sex field. The availability methods compare a
 * requested day or period against available_time_list and rent_time_list, whose entries
 * Utils.Time.calendarFrom turns into Calendars. Their overlap tests are strict, so periods that
 * only touch at an end do not count.
 */
package com.bravario.car.model.bean;

import com.bravario.car.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CarBeanBean extends MyCarBean {

    public static class CarComment{
        public String content;
        public int rating;
        public String time;
        public String real_name;

        public String sex;

        @Override
        public String toString() {
            return "{ content:" + content + ", rating:" + rating + ", time:" +
                    time + ", real_name:" +  real_name + "}";
        }

        // 截取首字母
        public String getCommenter() {
            // The female honorific is used only when sex, trimmed, equals the female marker; null
            // or any other value gives the male one.
            String sex_user = "先生";
            if (sex != null && sex.trim().equals("女")) {
                sex_user = "女士";
            }
            String real = real_name;
            // A null or empty name becomes a single space so the first-character cut still has a
            // character to take.
            if (real == null || real.length() == 0) {
                real = " ";
            }
            return real.substring(0, 1) + sex_user;
        }
    };
    public List<CarComment> comment_list;
    public int accept_rate;
    public int responsive;
    public int total_rate;

    /**
     * Return codes of isDateRentable, ordered from a whole-day fit down to no rental possible.
     */
    public static final int DATE_RENTABLE_FULLY = 1;
    public static final int DATE_RENTABLE_PARTIALLY = 2;
    public static final int DATE_RENTABLE_NO = 3;

    public String getCarOwnerFirstName() {
        String first = "";
        String len_first = "";
        if (owner_name != null) len_first = owner_name;
        // A null or empty owner_name yields an empty initial, so getCarOwnerName then returns only
        // the honorific.
        if (len_first.length() > 0) {
            first = len_first.substring(0, 1);
        }
        return first;
    }

    public String getCarOwnerName() {
        String sex_user = "先生";
        if (sex != null && sex.trim().equals("女")) sex_user = "女士";
        return getCarOwnerFirstName() + sex_user;
    }

    public int favor;

    @Override
    public String toString() {
        String isCar = super.toString();
        String commentLists = "";
        for (CarComment comment : comment_list) {
            commentLists += comment;
        }

        return "[" + isCar + commentLists + "accept_rate:" + accept_rate + ", responsive:" + responsive + ", total_rate:" +  total_rate + "]";
    }

    /**
     * favor is stored as an int flag; only 1 counts as favorited, and setFavor writes 1 or 0.
     */
    public boolean isFavor() { return favor == 1; }

    public void setFavor(boolean isFavor) { favor = isFavor ? 1 : 0; }

    public ArrayList<String> getValidPhotos() {
        ArrayList<String> photos = new ArrayList<String>();
        String[] p = getPhotos();
        for (int i = 0; i < p.length; i++) {
            // Null and whitespace-only entries are dropped; kept ones are added untrimmed and in
            // their original order.
            if (p[i] != null && p[i].trim().length() > 0)
                photos.add(p[i]);
        }
        return photos;
    }

    @Override
    public String getFormattedCarNo() {
        String formatted = car_no;
        if (formatted != null) {
            int len = formatted.length();
            // Keeps the first two characters and the last one, so AB12345 becomes AB****5; this
            // expects at least two characters, and a null car_no is returned as null.
            formatted = formatted.substring(0, 2) + "****" + formatted.substring(len -1, len);
        }
        return formatted;
    }

    public int getAge() {
        // Without reg_time the age defaults to 8; otherwise reg_time is parsed as a year and
        // subtracted from the current calendar year.
        int age = 8;
        int reg = 0;
        if (reg_time != null) {
            Calendar c = Calendar.getInstance();
            reg = Integer.parseInt(reg_time);
            age = c.get(Calendar.YEAR) - reg;
        }
        return age;
    }

    public Calendar[] getPeriodRentableConflict(Calendar start_time, Calendar end_time) {
        // Works on copies so the caller's start and end calendars are not changed.
        Calendar start_time_expanded = Calendar.getInstance();
        Calendar end_time_expanded = Calendar.getInstance();
        start_time_expanded.setTime(start_time.getTime());
        end_time_expanded.setTime(end_time.getTime());
        start_time_expanded.add(Calendar.HOUR_OF_DAY, 0);
        end_time_expanded.add(Calendar.HOUR_OF_DAY, 0);

        Calendar[] result = null;
        if (rent_time_list == null) return result;
        // Returns the first rent period overlapping the request as [from, to], or null when none
        // overlaps or the list is null; a request that ends exactly at a booking's start is no
        // conflict, because after() is strict.
        for (Time t : rent_time_list) {
            Calendar time_from = Utils.Time.calendarFrom(t.time_from);
            Calendar time_to = Utils.Time.calendarFrom(t.time_to);
            if (end_time_expanded.after(time_from) && start_time_expanded.before(time_to)) {
                result = new Calendar[2];
                result[0] = time_from;
                result[1] = time_to;
                break;
            }
        }
        return result;
    }

    public int isDateRentable(Calendar cal) {
        int status = DATE_RENTABLE_NO;
        if (available_time_list == null) return status;
        Calendar day_start = Calendar.getInstance();
        Calendar day_end = Calendar.getInstance();
        day_start.setTime(cal.getTime());
        Utils.Time.setMidnight(day_start);
        day_end.setTime(cal.getTime());
        Utils.Time.setMaxOfDay(day_end);

        // Only the first available period that overlaps the day decides: FULLY when it spans the
        // whole day from day_start to day_end, otherwise PARTIALLY.
        for (Time t : available_time_list) {
            Calendar time_from = Utils.Time.calendarFrom(t.time_from);
            Calendar time_to = Utils.Time.calendarFrom(t.time_to);
            if (day_end.after(time_from) && day_start.before(time_to)) {
                status = DATE_RENTABLE_PARTIALLY;
                if ((day_start.before(time_from) == false) && (day_end.after(time_to) == false)) {
                    status = DATE_RENTABLE_FULLY;
                }
                break;
            }
        }
        // no available period covers this day
        if (status == DATE_RENTABLE_NO) return status;
        if (rent_time_list == null) return status;
        // The first rent period overlapping the day then overrides that result: one covering the
        // whole day gives NO, and a partial one gives PARTIALLY even if availability was FULLY.
        for (Time t: rent_time_list) {
            Calendar time_from = Utils.Time.calendarFrom(t.time_from);
            Calendar time_to = Utils.Time.calendarFrom(t.time_to);
            if (day_end.after(time_from) && day_start.before(time_to)) {
                status = DATE_RENTABLE_PARTIALLY;
                if ((day_start.before(time_from) == false) && (day_end.after(time_to) == false)) {
                    status = DATE_RENTABLE_NO;
                }
                break;
            }
        }

        return status;
    }

    // 车辆名称：雪弗兰 科鲁兹 贵D****6
    @Override
    public String getCarNameBrandCarno() {
        // Uses the masked plate from getFormattedCarNo; %1$s prints a null plate as the text null.
        return brand + " " + model + " " + String.format("%1$s", getFormattedCarNo());
    }
}
