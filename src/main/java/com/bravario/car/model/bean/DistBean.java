/*
 * Holds a name, a list of StoreBean and a selection flag; the list is never null because it starts
 * empty.
 */
package com.bravario.car.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A district of a city and its stores, one section of the store list.
 */
public class DistBean {
	private String name;
	private List<StoreBean> stores = new ArrayList<StoreBean>();
	private boolean isSelected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live list, which has no setter, so callers add stores to it directly.
	 */
	public List<StoreBean> getStores() {
		return stores;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
