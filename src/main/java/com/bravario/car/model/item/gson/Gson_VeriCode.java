/*
 * Holds how long a sent verification code stays valid, as returned by the server.
 */
package com.bravario.car.model.item.gson;

/**
 * 发送验证码的返回结果类
 */
public class Gson_VeriCode {
    public int valid_period; // json字段:"valid_period"

    @Override
    public String toString() {
        return "{ valid_period:" + valid_period + " }";
    }
}
