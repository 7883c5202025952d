/*
 * A plain stand-in for the AMap search SDK so the app runs on this host: the places its searches
 * answer from, around the civic centre of Shenzhen (the AMap location stand-in's fixed test position).
 */
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BuiltInPlaces {

	public static final List<PoiItem> PLACES;

	static {
		List<PoiItem> l = new ArrayList<PoiItem>();
		l.add(futian("B0001", "深圳市民中心", "福中三路", 22.543099, 114.057868, "政府机构及社会团体;政府机关"));
		l.add(futian("B0002", "深圳图书馆", "福中一路2001号", 22.547600, 114.056300, "科教文化服务;图书馆"));
		l.add(futian("B0003", "深圳音乐厅", "福中一路2016号", 22.546900, 114.054900, "科教文化服务;文化宫"));
		l.add(futian("B0004", "莲花山公园", "红荔路6030号", 22.556400, 114.056700, "风景名胜;公园广场;公园"));
		l.add(futian("B0005", "深圳会展中心", "福华三路111号", 22.535900, 114.059900, "科教文化服务;会展中心"));
		l.add(futian("B0006", "市民中心(地铁站)", "福中路", 22.541600, 114.059500, "交通设施服务;地铁站"));
		l.add(futian("B0007", "会展中心(地铁站)", "金田路", 22.537300, 114.060600, "交通设施服务;地铁站"));
		l.add(futian("B0008", "购物公园(地铁站)", "福华三路", 22.535000, 114.052700, "交通设施服务;地铁站"));
		l.add(futian("B0009", "COCO Park", "福华三路268号", 22.533500, 114.055200, "购物服务;商场"));
		l.add(futian("B0010", "中心城", "福华路3号", 22.539100, 114.054000, "购物服务;商场"));
		l.add(futian("B0011", "市民中心职工餐厅", "福中三路市民中心B区", 22.543500, 114.058900, "餐饮服务;中餐厅"));
		l.add(futian("B0012", "中心城美食广场", "福华路3号中心城2楼", 22.539300, 114.053800, "餐饮服务;快餐厅"));
		l.add(futian("B0013", "COCO Park西餐厅", "福华三路268号COCO Park1楼", 22.533700, 114.055500, "餐饮服务;外国餐厅"));
		l.add(futian("B0014", "会展中心咖啡厅", "福华三路111号会展中心1楼", 22.536200, 114.059300, "餐饮服务;咖啡厅"));
		l.add(futian("B0015", "福田茶餐厅", "益田路6009号", 22.540500, 114.061800, "餐饮服务;中餐厅"));
		PLACES = Collections.unmodifiableList(l);
	}

	private BuiltInPlaces() {
	}

	private static PoiItem futian(String id, String title, String address, double latitude,
			double longitude, String type) {
		return new PoiItem(id, new LatLonPoint(latitude, longitude), title, address, "深圳市", "福田区", type);
	}

	/** Great-circle distance in metres. */
	public static double distance(LatLonPoint a, LatLonPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
