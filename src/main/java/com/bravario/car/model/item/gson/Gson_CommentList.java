/*
 * Maps a page of comments together with the commented percentage, rating, count and remaining
 * figures. Each Comment carries its order details, its text and rating, and the commenter's name
 * and sex.
 */
package com.bravario.car.model.item.gson;

import java.util.List;

/*
 * Gson Class to mapped comments in response from server.
 */
public class Gson_CommentList {
	
	public static class Comment {
		public String order_no;
		public String renter;
		public String car_no;
		public String time_from;
		public String time_to;
		public String order_time;
		public String order_step;
		public String order_status;
		public String content;
		public String time;
		public int rating;
		public String real_name;
		public String sex;
		
		@Override
		public String toString() {
			return "{ order_no:"+order_no+", renter:"+renter+", car_no:"+car_no+
					", time_from:"+time_from+", time_to:"+time_to+", order_time:"+order_time+
					", order_step:"+order_step+", order_status:"+order_status+
					", content:"+content+", time:"+time+", rating:"+rating+" }";
		}
		
		/**
		 * Builds the first character of real_name plus an honorific chosen by sex. A null or empty
		 * name gives a blank first character.
		 */
		public String getCommenter(){
			String sex_string = "先生";
			if(sex != null && sex.trim().equals("女"))
				sex_string = "女士";
			String name = real_name != null && real_name.length() > 0 ? real_name : " ";
			return name.substring(0, 1) + sex_string;
		}
	}
	
	public int commented_percent;
	public int commented_rating;
	public int commented_remaining;
	public List<Comment> commented_list;
	public int commented_count;
	
	/**
	 * Prints only the remaining figure and the comments; the percentage, rating and count are left
	 * out.
	 */
	@Override
	public String toString() {
		String comments = "";
		for(Comment comment: commented_list) {
			comments += comment;
		}
		return "{ remaining:"+commented_remaining+", list:"+comments+" }";
	}
}
