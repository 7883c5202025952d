/*
 * Carries a notice's version, title and lines of content; the int version is 0 when never set.
 */
package com.bravario.car.model.bean;

import java.util.List;

/**
 * The discount notice of the time-split service (spec_info); a higher version is shown again.
 */
public class TimeSplitDiscountActivityBean {
	private int version;
	private String title;
	private List<String> content;

	public int getVersion() {
		return version;
	}

	public String getTitle() {
		// A null title becomes the empty string so callers can show it directly; content, by
		// contrast, may be null.
		return title == null ? "" : title;
	}

	public List<String> getContent() {
		return content;
	}
}
