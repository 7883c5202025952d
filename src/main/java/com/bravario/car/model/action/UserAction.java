/*
 * Declares the user account contract: login and logout, registration, verification codes, password
 * changes, profile, contact and signature updates, and read access to the current user. Requests
 * are tagged with the OPERATION_ strings, and the PARAM_OPERATE_ values name the register, logon
 * and reset flows.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.UserBean;

public interface UserAction extends BaseAction 
{

    public static final String OPERATION_LOGIN = "UserAction_login";

    public static final String OPERATION_LOGOUT = "UserAction_logout";

    public static final String PARAM_OPERATE_REGISTER = "REGISTER"; // 注册
    
    public static final String PARAM_OPERATE_LOGON = "LOGON"; // 登陆

    public static final String PARAM_OPERATE_RESET_PASSWORD = "RESET"; // 重置密码
    
    public static final String OPERATION_AUTH_VERICODE = "UserAction_authVeriCode";
    
    public static final String OPERATION_FETCH_VERICODE = "UserAction_fetchVeriCode";
    
    public static final String OPERATION_RESET_PASSWORD = "UserAction_resetPassword";
    
    public static final String OPERATION_UPDATE_PASSWORD = "UserAction_updatePassword";
    
    public static final String OPERATION_ACCEPT_INVITE = "UserAction_acceptInvite";
    
    public static final String OPERATION_SUBMIT_INFO = "UserAction_submitUserInfo";
    
    public static final String OPERATION_SUBMIT_COMPANY_EMAIL = "UserAction_submitCompanyEmail";
    
    public static final String OPERATION_UPDATE_EMERGENCY_CONTACTS
    = "UserAction_updateEmergencyContacts";
    
    public static final String OPERATION_UPDATE_INFO = "UserAction_updateUserInfo";
    
    /**
     * These three share the text of OPERATION_UPDATE_INFO and add a suffix, so each kind of
     * user-info refresh carries a tag distinct from the plain one and from each other.
     */
    public static final String OPERATION_UPDATE_INFO_FOR_CHECK_MEMBER_STATUS
    = "UserAction_updateUserInfo_check_member";
    
    public static final String OPERATION_UPDATE_INFO_FOR_CHECK_TENANT_STATUS
    = "UserAction_updateUserInfo_check_tenant";
    
    public static final String OPERATION_UPDATE_INFO_FOR_SUBMIT_ORDER
    = "UserAction_updateUserInfo_submit_order";
    
    /**
     * Its text, UserAction_updateUser, differs both from the constant's name and from
     * OPERATION_UPDATE_INFO's value.
     */
    public static final String OPERATION_USER_INFO_CHANGE
    = "UserAction_updateUser";
    
    public static final String OPERATION_UPDATE_SIGNATURE
    = "UserAction_updateSignature";

    String getPhone();
    
    void setUserId(String userId);

    void setUserDriverLicense(String userDriverLicense);

    void setUserPortrait(String userPortrait);

    UserBean getUser();

    boolean isLoggedOn();
    
    boolean wasLoggedOn();
    
    void login(String phone, String password, String location);
    
    void logout();

    void resetPassword(String phone, String password, String imei, String operation);
    
    void register(String phone, String password, String imei, String operation, String username);
    
    void authVeriCode(String phone, String veriCode, String operation);

    void fetchVeriCode(String phone, String operation);
    
    void updatePassword(String phone, String oldPassword, String newPassword);
    
    void loginFromLocalStatus(String userStatus);
    
    void acceptInvite(String phone, String token);
    
    /**
     * Takes only an operation tag, with no phone or token, so the OPERATION_UPDATE_INFO variants
     * above are what tell one call apart from another.
     */
    void updateUserInfo(String operation);
    
    void updateEmergencyContacts(String phone, String contacts);
    
    void submitUserInfo(String phone, String token, String carMake, String carModel, String operation);
    
    void submitCompanyEmail(String phone, String token, String email, String operation);
    
    /**
     * Receives a whole UserBean rather than single fields, unlike the submit calls above.
     */
    void updateUser(UserBean user, String operation);
    
    void updateSignature(String filePath, String operation);

    
}
