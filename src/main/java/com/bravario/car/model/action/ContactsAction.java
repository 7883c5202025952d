/*
 * Declares contact-based invitations: uploading the user's contacts, sending an invite over WeChat
 * or SMS, and sending verify requests for a chosen list of contacts. Each remote call has an
 * operation string. The SEND and ACK strings are the values for the category arguments.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.ContactsBean;
import com.bravario.car.model.bean.SendInviteBean;

import java.util.List;

/**
 * Contacts action
 * 1. 发邀请(sms/wechat)
 * 2. 发邀请请求(add vip list, sms)
 *
 */
public interface ContactsAction extends BaseAction{
    /**
     * Only user id and token are passed, unlike sendVerifyRequest, which takes the contacts to act
     * on.
     */
    void uploadContacts(String userId, String token);
    /** 远程加载 */
    public void sendInvite(String userId, String token, String platform, String message, String category);

    /** 远程数据更新，调用view.update()*/
    SendInviteBean getSendInvite();
    /** 远程数据更新，调用view.update()*/
    List<ContactsBean> getVipContactses();

    /** 邀请类型 - 微信好友*/
    public static final String PLATFORM_WECHAT = "wx";
    /** 邀请类型 - 短信*/
    public static final String PLATFORM_SMS = "sms";

    /** 远程加载-发邀请*/
    public static final String OPERATION_SEND_INVITE_WECHAT = "ContactsAction_sendInvite_wechat";
    /** 远程加载-发邀请*/
    public static final String OPERATION_SEND_INVITE_SMS = "ContactsAction_sendInvite_SMS";
    /** 远程加载-加好友*/
    public static final String OPERATION_SEND_INVITE_ACK = "ContactsAction_sendInvite_ACK";

    /** param, 加好友对象 */
    public static final String PARAM_CATEGORY_ACK = "ACK";
    /** param, 发邀请对象 */
    public static final String PARAM_CATEGORY_SEND = "SEND";
    /**
     * Takes the contact list explicitly, for example the list from getVipContactses, together with
     * a category of SEND or ACK.
     */
    void sendVerifyRequest(String userId, String token, List<ContactsBean> vipContactses, String category);

    /**
     * Operation names for the upload and verify calls, matching uploadContacts and
     * sendVerifyRequest.
     */
    final static String OPERATION_UPLOAD_CONTACTS = "ContactsAction_uploadContacts";
    final static String OPERATION_SEND_VERIFY_REQUEST = "ContactsAction_sendVerifyRequest";
}
