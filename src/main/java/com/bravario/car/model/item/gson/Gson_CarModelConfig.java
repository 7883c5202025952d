/*
 * Maps a brand and model catalogue with a server version number. Each Brand owns its model list
 * and a disabled flag, and getMarketPrice searches the catalogue for one model's price.
 */
package com.bravario.car.model.item.gson;

import java.util.List;

/*
 * Gson Class to mapped brands and models in response from server.
 */
public class Gson_CarModelConfig {
	
	public int					server_version;
	public List<Brand> 			brand_list;
	
	public static class Model {
		public String model;
		public String market_price;
		@Override
		public String toString() {
			return "{ model:"+model+"}";
		}
	}
	
	public static class Brand {
		public String 				brand;
		public String 				letter;
		public String 				disabled;
		public List<Model> 			model_list;
		@Override
		public String toString() {
			String models = "";
			for(Model model: model_list) {
				models += model;
			}
			return "{ brand:"+brand+", letter:"+letter+", disabled:"+disabled+", model_list:["+models+"]}";
		}
		/**
		 * Only the exact text "1" disables a brand; null or any other value leaves it enabled.
		 */
		public boolean isBrandDisabled(){
			return disabled != null && disabled.equals("1");
		}
	}

	@Override
	public String toString() {
		String brands = "";
		for(Brand brand: brand_list){
			brands += brand;
		}
		return "{ server_version:" + server_version + ", brand_list:[" + brands + "]}";
	}
	
	public int brandSize(){
		return brand_list == null ? 0 : brand_list.size();
	}
	
	/**
	 * Returns null when no list was mapped; an out-of-range position throws from List.get.
	 */
	public Brand brandAt(int position){
		return brand_list == null ? null : brand_list.get(position);
	}
	
	/**
	 * Takes the first brand whose name equals brand and, within it, the first matching model, then
	 * parses its market_price as an int. The fallback 380 is returned when the list is null, when
	 * no brand matches, or when the matched brand lacks the model, because the outer loop stops
	 * after the first brand match.
	 */
	public int getMarketPrice(String brand, String model){
		int price = 380;
		if(brand_list == null) {
			return price;
		}
		for(Brand b: brand_list) {
			if(b.brand.equals(brand)) {
				for(Model m: b.model_list){
					if(m.model.equals(model)){
						price = Integer.parseInt(m.market_price);
						break;
					}
				}
				break;
			}
		}
		return price;
	}
}
