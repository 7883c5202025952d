/*
 * Maps a page of pending comment entries with their remaining count. Each entry carries the same
 * order fields as a Comment but no text or rating.
 */
package com.bravario.car.model.item.gson;

import java.util.List;

/*
 * Gson Class to mapped pending comments in response from server.
 */
public class Gson_CommentPendingList {
	public List<Gson_CommentPending> pending_comment_list;
	public int pending_comment_remaining;
	
	@Override
	public String toString() {
		// A null list prints as empty rather than being iterated.
		String list = "";
		if(pending_comment_list != null)
			for(Gson_CommentPending pending: pending_comment_list) {
				list += pending;
			}
		return "{ pending_comment_list:"+list+", remaining:"+pending_comment_remaining+" }";
	}
	
	public static class Gson_CommentPending {
		public String order_no;
		public String renter;
		public String car_no;
		public String time_from;
		public String time_to;
		public String order_time;
		public String order_step;
		public String order_status;
		
		@Override
		public String toString() {
			return "{ order_no:"+order_no+", renter:"+renter+", car_no:"+car_no+
					", time_from:"+time_from+", time_to:"+time_to+", order_time:"+order_time+
					", order_step:"+order_step+", order_status:"+order_status+" }";
		}
	}
}
