package com.bravario.car.model.action;

import com.bravario.car.model.action.listener.ActionListener;

/**
 * 所有action的基础接口，view通过attach/detach接收变化通知
 */
public interface BaseAction {
    /** 加入view，获得变化通知*/
    public void attach(ActionListener listener);
    /** 去除view，不再接受变化通知*/
    public void detach(ActionListener listener);
}
