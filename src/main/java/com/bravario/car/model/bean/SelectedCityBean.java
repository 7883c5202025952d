/*
 * Keeps a most-recent-first list of at most three selected cities. addCity moves an existing city
 * to the front or inserts a new one there. getExistCity filters the list against a supplied list
 * of all cities.
 */
package com.bravario.car.model.bean;

import java.util.ArrayList;
import java.util.List;

public class SelectedCityBean {

	private int max = 3;
	private List<String> citys = new ArrayList<String>();

	public List<String> getCitys() {
		return citys;
	}

	/**
	 * Keeps the selected order, and the break adds each selected city at most once even when
	 * allCitys has duplicates.
	 */
	public List<String> getExistCity(List<String> allCitys){
		List<String> existCity = new ArrayList<String>();
		for(String city1:citys){
			for(String city2:allCitys){
				if(city1.equals(city2)){
					existCity.add(city1);
					break;
				}
			}
		}
		return existCity;
	}
	
	public void setCitys(List<String> citys) {
		this.citys = citys;
	}

	/**
	 * Example with max 3 and [A,B,C]: adding B gives [B,A,C]; adding D keeps only [A,B] and gives
	 * [D,A,B]; a new city on a shorter list is simply prepended.
	 */
	public void addCity(String city) {
		if(citys.contains(city)) {
			int index = citys.indexOf(city);
			citys.remove(index);
			List<String> temp = new ArrayList<String>();
			temp.add(city);
			temp.addAll(citys);
			citys = temp;
		}else {
			if(citys.size() < max) {
				List<String> temp = new ArrayList<String>();
				temp.add(city);
				temp.addAll(citys);
				citys = temp;
			}else {
				List<String> temp = new ArrayList<String>();
				temp.add(city);
				citys = citys.subList(0, max-1);
				temp.addAll(citys);
				citys = temp;
			}
		}
	}

}
