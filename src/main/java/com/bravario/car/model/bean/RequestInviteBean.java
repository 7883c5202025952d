/*
 * Groups three paged invite lists (friend requests, own requests, invites). Each list has its own
 * remaining, total and page-size counters, and there is also an overall invite count.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class RequestInviteBean {
	public List<Invite> friend_rqst_list;
	public List<Invite> my_rqst_list;
	public List<Invite> invite_list;
	
	public int friend_rqst_remaining;
	public int friend_rqst_total;
	public int friend_rqst_pagesize;
	public int my_rqst_remaining;
	public int my_rqst_total;
	public int my_rqst_pagesize;
	public int invite_remaining;
	public int invite_total;
	public int invite_pagesize;
	
	public int invite_count;
	
	/**
	 * Non-static inner class, so an Invite can only be created through an enclosing
	 * RequestInviteBean instance.
	 */
	public class Invite {
		public String send_time;
		public String invite_code;
		public String invitee;
		public String invitee_name;
		public String inviter;
		public String inviter_name;
	}
}
