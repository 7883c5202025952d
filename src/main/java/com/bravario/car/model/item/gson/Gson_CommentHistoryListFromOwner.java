package com.bravario.car.model.item.gson;

import java.util.List;

/*
 * Gson Class to mapped comment history items from owner in response from server.
 */
public class Gson_CommentHistoryListFromOwner {
	/**
	 * Each owner history entry reuses the Gson_CommentList.Comment shape.
	 */
	public List<Gson_CommentList.Comment> owner_comment_list;
	public int owner_comment_remaining;
}
