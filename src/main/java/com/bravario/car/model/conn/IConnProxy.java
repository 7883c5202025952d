/*
 * Declares the server endpoints and the request operations that model items call to reach the
 * car-sharing back end. Every URL is built from one server root and one application path, so all
 * requests share a single base. Each operation takes the same three arguments: the IWhich request
 * object, which supplies the request parameters through listParams and receives the outcome
 * through handleResponseJson or handleResposneError; the IItem that owns that request; and a
 * boolean flag. Items call these operations from their worker handler inside IWhich.run, so the
 * calls happen off the UI thread.
 */
package com.bravario.car.model.conn;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.IItem;

public interface IConnProxy extends AppConstants {

    /**
     * Root that every URL below begins with, so changing it moves every endpoint at once. Fields
     * in an interface are implicitly public, static and final, so the repeated modifiers change
     * nothing.
     */
    static final String DNS_SERVER = "http://www.carshare.example/";
    /**
     * Application path inserted between the server root and each endpoint path. Because both parts
     * are constant strings declared above the URLs, every URL is a compile-time constant.
     */
    static final String APP_STRING = "carshare/";

    /**
     * Every URL follows the pattern root plus application path plus controller/action, so adding
     * an endpoint only needs a new path suffix.
     */
    static final String URL_QUERYCARLIST = DNS_SERVER + APP_STRING + "Car/carlist";
    static final String URL_QUERYGLOBALCONFIG = DNS_SERVER + APP_STRING + "Configuration/general";
    static final String URL_QUERYCARMODELCONFIG = DNS_SERVER + APP_STRING + "Configuration/brandlist";
    /**
     * Unlike most URLs, this one ends with a path segment name and a slash rather than an action
     * name.
     */
    static final String URL_DETAILCAR = DNS_SERVER + APP_STRING + "Car/cardetail/car_no/";
    static final String URL_DETAILFAVORCAR = DNS_SERVER + APP_STRING + "FavorCar/favcardetail/car_no/";
    static final String URL_FAVORCAR = DNS_SERVER + APP_STRING + "FavorCar/submit";
    static final String URL_FAVORCARLIST = DNS_SERVER + APP_STRING + "FavorCar/favcarlist";
    static final String URL_QUERYORDERLIST = DNS_SERVER + APP_STRING + "Order/orderlist";
    static final String URL_ORDERSUBMIT = DNS_SERVER + APP_STRING + "Order/submit";
    static final String URL_ORDERPAY = DNS_SERVER + APP_STRING + "Order/pay";
    static final String URL_ORDERCANCEL = DNS_SERVER + APP_STRING + "Order/cancel";
    static final String URL_MYCARORDERBADGE = DNS_SERVER + APP_STRING + "MyCar/ordermanage";
    static final String URL_MYCARORDERLIST = DNS_SERVER + APP_STRING + "Order/mycarorderlist";
    static final String URL_MYCARORDERSTATUS = DNS_SERVER + APP_STRING + "Order/mycarorderstatus";
    static final String URL_OWNERCOMMENTS = DNS_SERVER + APP_STRING + "Order/ownercomment";
    static final String URL_RENTERCOMMENTS = DNS_SERVER + APP_STRING + "Order/rentercomment";
    static final String URL_ORDERSTATUS = DNS_SERVER + APP_STRING + "Order/orderstatus";
    static final String URL_ORDERPAYCANCELED = DNS_SERVER + APP_STRING + "Order/upmpback";
    static final String URL_QUERYMYCARLIST = DNS_SERVER + APP_STRING + "MyCar/carlist";
    static final String URL_COMMENTLIST = DNS_SERVER + APP_STRING + "Comment/historylist";
    static final String URL_UPDATEMYCAR = DNS_SERVER + APP_STRING + "MyCar/submit";
    static final String URL_UPLOADPHOTO = DNS_SERVER + APP_STRING + "FileManager/upload";
    /**
     * This URL also ends in a segment name and a slash rather than an action name.
     */
    static final String URL_FETCHVERICODE = DNS_SERVER + APP_STRING + "Authenticate/vericode/phone/";
    static final String URL_AUTHUSER = DNS_SERVER + APP_STRING + "Authenticate/authenuser";
    static final String URL_AUTHVERICODE = DNS_SERVER + APP_STRING + "Authenticate/authencode";
    static final String URL_UPDATEUSER = DNS_SERVER + APP_STRING + "User/update";
    static final String URL_COUPONLIST = DNS_SERVER + APP_STRING + "Others/couponlist";
    static final String URL_SENDFEEDBACK = DNS_SERVER + APP_STRING + "Others/feedback";
    static final String URL_CHECKUPDATE = DNS_SERVER + APP_STRING + "Others/ota";
    static final String URL_COMMENTPENDINGLIST = DNS_SERVER + APP_STRING + "Comment/pendinglist";
    static final String URL_COMMENT = DNS_SERVER + APP_STRING + "Comment/comment";
    static final String URL_GETBACKACK = DNS_SERVER + APP_STRING + "Order/acknowledge";
    static final String URL_ADDCOUPON = DNS_SERVER + APP_STRING + "Others/addCoupon";
    static final String URL_BALANCELIST = DNS_SERVER + APP_STRING + "User/balancedetail";
    static final String URL_TIMELISTMYCAR = DNS_SERVER + APP_STRING + "MyCar/availtime";
    static final String URL_OPERATEMYCARORDER = DNS_SERVER + APP_STRING + "Order/acceptance";
    /**
     * Endpoint for the cash-out request that Item_Balance sends with phone, card, bank and money
     * parameters.
     */
    static final String URL_BALANCECASH = DNS_SERVER + APP_STRING + "User/enchashment";
    
    
    /**
     * Every operation has this same signature, so an implementation can route any of them through
     * shared code that reads which.listParams(which) and reports back to which.
     */
    void queryMyCarList(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void queryCarList(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void queryGlobalConfig(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void queryCarModelConfig(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void detailCar(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void favorCar(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void listFavorCars(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void queryOrderList(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void orderSubmit(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void orderPay(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void orderCancel(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void mycarOrderBadge(IItem.IWhich which, IItem item,boolean isHandleResultByUI);
    void mycarOrderList(IItem.IWhich which, IItem item,boolean isHandleResultByUI);
    void mycarOrderStatus(IItem.IWhich which, IItem item,boolean isHandleResultByUI);
    void ownerComments(IItem.IWhich which, IItem item,boolean isHandleResultByUI);
    void renterComments(IItem.IWhich which, IItem item,boolean isHandleResultByUI);
    void orderStatus(IItem.IWhich which, IItem item,boolean isHandleResultByUI);
    void orderPayCanceled(IItem.IWhich which, IItem item,boolean isHandleResultByUI);
    void commentHistoryList(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void updateMyCar(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void uploadPhoto(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void fetchVeriCode(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void authUser(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void authVeriCode(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void updateUser(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void couponList(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void sendFeedback(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void checkUpdate(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void commentPendingList(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void comment(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void getBackAck(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void addCoupon(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    /**
     * Called by Item_BalanceList from its worker with the phone and cursor parameters and a false
     * flag, once per page request.
     */
    void balanceList(IItem.IWhich which, IItem item, boolean isHandleResultByUI);
    void timelistMyCar(IItem.IWhich which, IItem item,boolean isHandleResultByUI);
    void operateMyCarOrder(IItem.IWhich which, IItem item,boolean isHandleResultByUI);
    /**
     * Called by Item_Balance's cash runnable on the worker thread with a true flag; the result
     * comes back to that runnable's handleResponseJson or handleResposneError.
     */
    void balanceCash(IItem.IWhich which, IItem item, boolean isHandleResultByUI);

}
