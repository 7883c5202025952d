/*
 * Models the list of orders still waiting for a comment, plus a remaining count, as public fields
 * that a deserializer fills. Each Gson_CommentPending holds one order's number, renter, car and
 * time fields, and the outer toString joins their strings.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class CommentPendingListBean {

	public static class Gson_CommentPending
	{

		public String car_no;
		public String order_no;
		public String order_status;
		public String order_step;
		public String order_time;
		public String renter;
		public String time_from;
		public String time_to;

		public String toString() {
			return "{ " + "order_no:" + order_no + ", renter:" + renter + ", car_no:" + car_no + ", time_from:"
					+ time_from + ", time_to:" + time_to + ", order_time:" + order_time + ", order_step:" + order_step
					+ ", order_status:" + order_status + " }";
		}

	}

	public List<Gson_CommentPending> pending_comment_list;
	public int pending_comment_remaining;

	public String toString() {
		String pending_comment_list_str = "";
		// A null list prints as an empty section instead of failing.
		if (pending_comment_list != null) {
			for (Gson_CommentPending cancomment : pending_comment_list) {
				pending_comment_list_str = pending_comment_list_str + cancomment;
			}
		}
		return "{ " + "pending_comment_list:" + pending_comment_list_str + ", remaining:" + pending_comment_remaining
				+ " }";
	}
}
