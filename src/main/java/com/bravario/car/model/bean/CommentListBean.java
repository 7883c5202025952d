/*
 * Models a page of finished comments, each with its order details, plus totals for count, percent,
 * rating and remaining, all as public fields filled directly. Each nested Comment holds one
 * order's comment, and getCommenter builds the author label from real_name and sex. The outer
 * toString appends every Comment's own string.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class CommentListBean {

    public static class Comment {
        public String car_no;
        public String content;
        public String order_no;
        public String order_status;
        public String order_step;
        public String order_time;
        public int rating;
        public String real_name;
        public String renter;
        public String sex;
        public String time;
        public String time_from;
        public String time_to;

        public String toString() {
            return "{ " + "order_no:" + order_no + ", renter:" + renter + ", car_no:" + car_no + ", time_from:"
                    + time_from + ", time_to:" + time_to + ", order_time:" + order_time + ", order_step:" + order_step
                    + ", order_status:" + order_status + ", content:" + content
                    + ", time:" + time + ", rating:" + rating + " }";
        }

        /**
         * Returns the first character of real_name followed by "女士" when sex, trimmed, equals "女",
         * and "先生" otherwise, including for a null sex. A null or empty name is replaced by a
         * single space so substring(0, 1) still has a character to take; for example real_name
         * "王芳" with sex "女" gives "王女士".
         */
        public String getCommenter() {
            String gender = "先生";
            if (sex != null && sex.trim().equals("女")) {
                gender = "女士";
            }
            String name = real_name;
            if (name == null || name.isEmpty())
                name = " ";
            return name.substring(0, 1) + gender;
        }
    }

    public int commented_count;
    public List<Comment> commented_list;
    public int commented_percent;
    public int commented_rating;
    public int commented_remaining;

    /**
     * Only the remaining count and the list are printed; count, percent and rating are left out.
     */
    public String toString() {
        String commented_list_str = "";
        for (Comment cancomment : commented_list) {
            commented_list_str = commented_list_str + cancomment;
        }
        return "{ " + "remaining:" + commented_remaining + ", list:" + commented_list_str + " }";
    }
}
