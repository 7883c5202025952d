/*
 * Holds badge counts of orders by state; toString prints the pending, ongoing and commenting
 * counts but not cancel or done.
 */
package com.bravario.car.model.bean;

public class MyCarOrderBadgeBean {

	public int order_cancel;
	public int order_commenting;
	public int order_done;
	public int order_ongoing;
	public int order_pending;

    public String toString() {
        return "{" + " order_pending:" + order_pending
                + ", order_ongoing:" + order_ongoing
                + ", order_commenting:" + order_commenting + " }";
    }


}
