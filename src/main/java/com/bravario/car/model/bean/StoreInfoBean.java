/*
 * Wraps a private store list that has no accessors, so it can be reached only through reflection.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class StoreInfoBean {
    private List<StoreBean> store_cars_list;
}
