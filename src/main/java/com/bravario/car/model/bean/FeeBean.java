/*
 * Holds one fee explanation as a pair of title and content text.
 */
package com.bravario.car.model.bean;

/**
 * 费用说明
 */
public class FeeBean {

    public String title;
    public String content;

}
