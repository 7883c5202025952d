/*
 * Holds three order counters, for pending, ongoing and commenting orders, and prints them for
 * logging.
 */
package com.bravario.car.model.item.gson;

public class Gson_MyCarOrderBadge {
	public int order_pending;
	public int order_ongoing;
	public int order_commenting;
	
	@Override
	public String toString() {
		return "{ order_pending:" + order_pending + 
				", order_ongoing:" +  order_ongoing + 
				", order_commenting:" + order_commenting + " }";
	}
}
