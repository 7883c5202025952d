/*
 * Share content returned for an invite: code, image, title, text and share link.
 */
package com.bravario.car.model.bean;

public class SendInviteBean {
	public String invite_code;
	public String photo_url;
	public String title;
	public String content;
	public String share_url;
}
