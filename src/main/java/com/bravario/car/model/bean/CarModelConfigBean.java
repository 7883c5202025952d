/*
 * Holds the brand and model catalogue with a server version, and answers size, lookup and
 * market-price queries over it. Brands carry a disabled flag and a list of models, each of which
 * keeps its market price as text.
 */
package com.bravario.car.model.bean;

import android.text.TextUtils;

import java.util.List;

public class CarModelConfigBean {
    public static class Model{
        public String model;
        public String market_price;

        @Override
        public String toString() {
            return "{ model:" + model + "}";
        }
    }

    public static class Brand{
        public String brand;
        public String letter;
        public List<Model> model_list;
        public String disabled;

        @Override
        public String toString() {
            String lists = "";
            for (Model model_m : model_list) {
                lists += model_m;
            }
            return "{ brand:" + brand + ", letter:" + letter + ", disabled:" + disabled + ", model_list:[" + lists + "]}";
        }

        // 是否禁用此品牌
        public boolean isBrandDisabled() {
            // Only the exact text 1 marks a brand disabled; null or any other value means enabled.
            return disabled != null && disabled.equals("1");
        }
    }
    public int server_version;
    public List<Brand> brand_list;

    @Override
    public String toString() {
        String brand = "";
        for (Brand brand_b : brand_list) {
            brand += brand_b;
        }
        return "{ server_version:" + server_version + ", brand_list:[" + brand + "]}";
    }

    // 品牌数量
    public int brandSize() {
        return brand_list == null ? 0 : brand_list.size();
    }

    // 品牌
    public Brand brandAt(int position) {
        // A null list gives null rather than throwing; position must be within brandSize().
        return brand_list == null ? null : brand_list.get(position);
    }

    public int getMarketPrice(String brand,String model){
        // Returns 380 unless both names are non-empty and a match is found. The search stops at
        // the first brand with an equal name, so a model missing there still gives 380 even if a
        // later entry with the same brand name has it.
        int market_price = 380;
        if(!TextUtils.isEmpty(brand) &&
                !TextUtils.isEmpty(model) && brand_list != null){
            for(Brand b : brand_list){
                if(b.brand.equals(brand)){
                    for(Model m : b.model_list){
                        if(m.model.equals(model)){
                            market_price = Integer.parseInt(m.market_price);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return market_price;
    }
}
