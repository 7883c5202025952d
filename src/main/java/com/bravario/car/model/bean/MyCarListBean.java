/*
 * Wraps a list of the user's cars and a remaining count; toString prints only the list and treats
 * null as empty.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class MyCarListBean {

    public List<MyCarBean> mycar_list;
    public int mycar_remaining;

    public String toString() {
        String mycar_list_str = "";
        if (mycar_list != null) for (MyCarBean mycar: mycar_list){
            mycar_list_str = mycar_list_str + mycar;
        }
        return "{ " + "mycar_list:" + mycar_list_str + " }";
    }

}
