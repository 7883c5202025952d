/*
 * Update information: current and target version codes plus the new version's name, description
 * and download URL. The String getters return an empty string instead of null, and the int fields
 * stay 0 when unset.
 */
package com.bravario.car.model.bean;

public class VersionBean {
	private int version_code;
	private int target_version;
	private String new_version_name;
	private String new_version_desc;
	private String download_url;

	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public int getTarget_version() {
		return target_version;
	}

	public void setTarget_version(int target_version) {
		this.target_version = target_version;
	}

	public String getNew_version_name() {
		return new_version_name == null ? "" : new_version_name;
	}

	public void setNew_version_name(String new_version_name) {
		this.new_version_name = new_version_name;
	}

	public String getNew_version_desc() {
		return new_version_desc == null ? "" : new_version_desc;
	}

	public void setNew_version_desc(String new_version_desc) {
		this.new_version_desc = new_version_desc;
	}

	/**
	 * Returning an empty string rather than null lets callers test for a missing link with isEmpty
	 * without a null check.
	 */
	public String getDownload_url() {
		return download_url == null ? "" : download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}
}
