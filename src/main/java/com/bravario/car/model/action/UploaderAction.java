/*
 * Declares the contract for uploading user and car document images, along with the constants its
 * callers use: operation strings that tag each request, image-kind strings, and integer codes that
 * say which image is meant. Every upload method takes the session token and phone. The car methods
 * add a car number, and the user methods take the operation tag as an argument.
 */
package com.bravario.car.model.action;

public interface UploaderAction extends BaseAction {

    public static final String OPERATION_UPLOAD_USER_PORTRAIT 
    = "UploaderAction_uploadUserPortrait";
    public static final String OPERATION_UPLOAD_USER_ID 
    = "UploaderAction_uploadUserId";
    public static final String OPERATION_UPLOAD_USER_DRIVER_LICENSE 
    = "UploaderAction_uploadUserDriverLicense";
    public static final String IMAGE_WHICH_USER_PORTRAIT = "USER_PORTRAIT";
    public static final String IMAGE_WHICH_USER_ID = "USER_ID";
    public static final String IMAGE_WHICH_DRIVER_LICENSE = "DRIVER_LICENSE";
    
    /**
     * Integer codes across this interface are all distinct: 0 and 1 here, 2 and 3 for the car
     * papers below, and 4 to 11 for car photos.
     */
    public static final int WHICH_USER_ID = 0;
    public static final int WHICH_DRIVER_LICENSE = 1;
    
    public static final String OPERATION_UPLOAD_MYCAR_PHOTO 
    = "UploaderAction_uploadMyCarPhoto_";
    public static final String IMAGE_FOR_MY_CAR = "MY_CAR";
    public static final String IMAGE_WHICH_MY_CAR_ = "MY_CAR_";
    /**
     * Car photo slots run from 4 to 11, so slot k (0 to 7) is WHICH_MY_CAR_0 + k; slot 3, for
     * example, is 4 + 3 = 7.
     */
    public static final int WHICH_MY_CAR_0 = 4;
    public static final int WHICH_MY_CAR_1 = 5;
    public static final int WHICH_MY_CAR_2 = 6;
    public static final int WHICH_MY_CAR_3 = 7;
    public static final int WHICH_MY_CAR_4 = 8;
    public static final int WHICH_MY_CAR_5 = 9;
    public static final int WHICH_MY_CAR_6 = 10;
    public static final int WHICH_MY_CAR_7 = 11;
    
    public static final String OPERATION_UPLOAD_MYCAR_DRIVING_LICENSE
    = "UploaderAction_uploadMyCarDrivingLicense";
    public static final String OPERATION_UPLOAD_MYCAR_INSURANCE
    = "UploaderAction_uploadMyCarInsurance";
    public static final String IMAGE_WHICH_DRIVING_LICENSE = "DRIVING_LICENSE";
    public static final String IMAGE_WHICH_INSURANCE = "INSURANCE";
    /**
     * Holds the same text as IMAGE_WHICH_USER_PORTRAIT, so both constants yield USER_PORTRAIT.
     */
    public static final String IMAGE_FOR_USER_PORTRAIT = "USER_PORTRAIT";
    public static final String IMAGE_FOR_AUTH_RENTER = "AUTH_RENTER";
    public static final int WHICH_DRIVING_LICENSE = 2;
    public static final int WHICH_INSURANCE = 3;
    
    public static final int MAXSIZE = 1024 * 1024;
    
    void uploadUserPortrait(String token, String phone, String filePath, String operation);
    
    void uploadUserId(String token, String phone, String filePath, String operation);
    
    void uploadUserDriverLicense(String token, String phone, String filePath, String operation);
    
    void uploadMyCarPhoto(String token, int which, String phone, String carNo, String filePath);
    
    void uploadMyCarDrivingLicense(String token, String phone, String carNo, String filePath);
    
    void uploadMyCarInsurance(String token, String phone, String carNo, String filePath);
}
