/*
 * Describes one rental store: location, staffing flag, distance, daytime opening hours, car count
 * and price. It turns these values into display strings. The name, address and opening-time
 * getters replace null with an empty string. The hour and minute helpers split five-character
 * "HH:mm" times into ints, and any other time text gives 0.
 */
package com.bravario.car.model.bean;

import android.text.TextUtils;

import com.bravario.car.util.Utils;

public class StoreBean {
	private String store; // store: 车梯名称
	private String exchg_addr; // 到场时还车地址
	private String store_type; // store_type: 车梯类别
	private double longitude; // longitude: 经度
	private double latitude; // latitude: 纬度
	private String assistant; // assistant: 0：无人值守; 1: 有人值守
	private String dist; // dist: 距离
	private String open_from; // open_from: 昼间营业开始时间
	private String open_to; // open_to: 昼间营业结束时间
	private int car_nums; // car_nums: 车辆数量
	private double price; // price: 门店价格
	private String address; // 车梯地址


	/**
	 * Null-safe so callers can show the name directly.
	 */
	public String getStore() {
		return store == null ? "" : store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setExchg_addr(String exchg_addr) {
		this.exchg_addr = exchg_addr;
	}

	public String getStore_type() {
		return store_type;
	}

	public void setStore_type(String store_type) {
		this.store_type = store_type;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getAssistant() {
		return assistant;
	}

	public void setAssistant(String assistant) {
		this.assistant = assistant;
	}

	public String getDist() {
		return dist;
	}

	public void setDist(String dist) {
		this.dist = dist;
	}

	public String getOpen_from() {
		return open_from;
	}

	public void setOpen_from(String open_from) {
		this.open_from = open_from;
	}

	public String getOpen_to() {
		return open_to;
	}

	public void setOpen_to(String open_to) {
		this.open_to = open_to;
	}

	public int getCar_nums() {
		return car_nums;
	}

	public void setCar_nums(int car_nums) {
		this.car_nums = car_nums;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * Adds a Chinese location label; getAddress2 returns the bare address for callers that need no
	 * prefix.
	 */
	public String getAddress() {
		return "位置: " + (address == null ? "" : address);
	}

	public String getAddress2() {
		return address == null ? "" : address;
	}

	/**
	 * Checks the raw field, because getExchg_addr always returns a non-empty labelled string even
	 * when no address is set.
	 */
	public boolean isEmptyExchag_addr(){
		return TextUtils.isEmpty(exchg_addr);
	}

	public String getExchg_addr(){
		return "接送机位置: " + (exchg_addr == null ? "" : exchg_addr);
	}

	/**
	 * Formats to two decimals with a yuan suffix, e.g. 12.5 gives "12.50元"; getPriceStr2 uses a ¥
	 * prefix instead, giving "¥12.50".
	 */
	public String getPriceStr1(){
		return String.format("%.2f元", price);
	}

	public String getPriceStr2(){
		return String.format("¥%.2f", price);
	}

	public String getCarNumStr(){
		return "("+car_nums+"辆可租)";
	}

	/**
	 * Reads the first two characters only when open_from has exactly five characters, e.g. "08:30"
	 * gives 8. Null or any other length parses "0" instead.
	 */
	public int getStoreOpenHour(){
		String hourStr = "0";
		if(open_from != null && open_from.length() == 5){
			hourStr = open_from.substring(0,2);
		}
		return Utils.stringToInt(hourStr, 0);
	}

	/**
	 * Takes indexes 3 and 4 of a five-character open_from, e.g. "08:30" gives 30; the character at
	 * index 2 is skipped without being checked.
	 */
	public int getStoreOpenMinute(){
		String minuteStr = "0";
		if(open_from != null && open_from.length() == 5){
			minuteStr = open_from.substring(3,5);
		}
		return Utils.stringToInt(minuteStr, 0);
	}

	/**
	 * Same parsing as getStoreOpenHour, applied to open_to.
	 */
	public int getStoreCloseHour(){
		String hourStr = "0";
		if(open_to != null && open_to.length() == 5){
			hourStr = open_to.substring(0,2);
		}
		return Utils.stringToInt(hourStr, 0);
	}

	public int getStoreCloseMinute(){
		String minuteStr = "0";
		if(open_to != null && open_to.length() == 5){
			minuteStr = open_to.substring(3,5);
		}
		return Utils.stringToInt(minuteStr, 0);
	}

	/**
	 * Returns empty unless both times are non-empty, e.g. "08:00" and "20:00" give "营业时间:
	 * 08:00~20:00".
	 */
	public String getStoreTime(){
		if(TextUtils.isEmpty(open_from) || TextUtils.isEmpty(open_to)){
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append("营业时间: ");
		builder.append(open_from);
		builder.append("~");
		builder.append(open_to);
		return builder.toString();
	}
}
