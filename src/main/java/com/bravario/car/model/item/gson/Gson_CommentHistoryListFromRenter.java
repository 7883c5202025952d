package com.bravario.car.model.item.gson;

import java.util.List;

/*
 * Gson Class to mapped comment history items from renter in response from server.
 */
public class Gson_CommentHistoryListFromRenter {
	/**
	 * Each renter history entry reuses the Gson_CommentList.Comment shape.
	 */
	public List<Gson_CommentList.Comment> renter_comment_list;
	public int renter_comment_remaining;
}
