/*
 * Defines the contract shared by the model items. Each item holds a UI handler and a worker
 * handler, a connection proxy, a cache and a config, and keeps a list of observers. ITEM_CLASSES
 * lists the item class names in the same order as ItemType, and ITEM_WORKERS maps each ItemType
 * ordinal to a worker index. Each request is an IWhich: a Runnable posted to the worker that
 * supplies parameters and receives the server's JSON or error.
 */
package com.bravario.car.model.item;

import android.os.Handler;

import com.bravario.car.AppConstants;
import com.bravario.car.model.cache.AppCache;
import com.bravario.car.model.config.AppConfig;
import com.bravario.car.model.conn.IConnProxy;

import java.util.Map;

public interface IItem extends AppConstants {

    static final String ITEM_PKG = "com.bravario.car.model.item.";
    /**
     * Entries must stay in ItemType ordinal order: position n names the class for the ItemType
     * whose ordinal is n. There are 20 entries for 20 types, and ITEM_MAX has no entry. A new type
     * needs an entry at the matching position in both lists.
     */
    static final String[] ITEM_CLASSES = {
            ITEM_PKG + "Item_GlobalConfig",
            ITEM_PKG + "Item_User",
            ITEM_PKG + "Item_Location",
            ITEM_PKG + "Item_CarList",
            ITEM_PKG + "Item_OrderList",
            ITEM_PKG + "Item_MyCarList",
            ITEM_PKG + "Item_CarModelConfig",
            ITEM_PKG + "Item_Car",
            ITEM_PKG + "Item_Order",
            ITEM_PKG + "Item_MyCar",
            ITEM_PKG + "Item_Uploader",
            ITEM_PKG + "Item_FavorCarList",
            ITEM_PKG + "Item_Others",
            ITEM_PKG + "Item_MyCarOrder",
            ITEM_PKG + "Item_MyCarOrderList",
            ITEM_PKG + "Item_Comment",
            ITEM_PKG + "Item_CommentList",
            ITEM_PKG + "Item_CommentListPendingToOthers",
            ITEM_PKG + "Item_Balance",
            ITEM_PKG + "Item_BalanceList",
    };

    /**
     * Set once when the interface is initialised. ITEM_CLASSES is declared above it, so its length
     * is already available inside initItemWorkers.
     */
    static final int[] ITEM_WORKERS = initItemWorkers();

    // Worker thread index per item type; unset entries use worker 0
    static int[] initItemWorkers() {
        // Sized by ITEM_CLASSES, so any ordinal below 20 is a valid index. For example, ITEM_ORDER
        // has ordinal 8, so workers[8] is 2.
        int[] workers = new int[ITEM_CLASSES.length];
        workers[ItemType.ITEM_LOCATION.ordinal()] = 1;
        workers[ItemType.ITEM_CARLIST.ordinal()] = 1;
        workers[ItemType.ITEM_ORDERLIST.ordinal()] = 2;
        workers[ItemType.ITEM_MYCARLIST.ordinal()] = 3;
        workers[ItemType.ITEM_CAR.ordinal()] = 1;
        workers[ItemType.ITEM_ORDER.ordinal()] = 2;
        workers[ItemType.ITEM_MYCAR.ordinal()] = 3;
        workers[ItemType.ITEM_FAVORCARLIST.ordinal()] = 1;
        workers[ItemType.ITEM_OTHERS.ordinal()] = 2;
        workers[ItemType.ITEM_COMMENT.ordinal()] = 3;
        workers[ItemType.ITEM_COMMENTLIST.ordinal()] = 3;
        workers[ItemType.ITEM_COMMENTLISTPENDINGTOOTHERS.ordinal()] = 3;
        workers[ItemType.ITEM_BALANCELIST.ordinal()] = 1;
        workers[ItemType.ITEM_BALANCE.ordinal()] = 1;
        return workers;
    }

    public enum ItemType {
        ITEM_GLOBALCONFIG,
        ITEM_USER,
        ITEM_LOCATION,
        ITEM_CARLIST,
        ITEM_ORDERLIST,
        ITEM_MYCARLIST,
        ITEM_CARMODELCONFIG,
        ITEM_CAR,
        ITEM_ORDER,
        ITEM_MYCAR,
        ITEM_UPLOADER,
        ITEM_FAVORCARLIST,
        ITEM_OTHERS,
        ITEM_MYCARORDER,
        ITEM_MYCARORDERLIST,
        ITEM_COMMENT,
        ITEM_COMMENTLIST,
        ITEM_COMMENTLISTPENDINGTOOTHERS,
        ITEM_BALANCE,
        ITEM_BALANCELIST,
        /**
         * Count sentinel rather than a real item type. Its ordinal equals ITEM_CLASSES.length, so
         * it must never be used as an index into ITEM_CLASSES or ITEM_WORKERS.
         */
        ITEM_MAX,
    }

    Handler getHandler();
    void setHandler(Handler handler);
    Handler getWorker();
    void setWorker(Handler worker);
    IConnProxy getConn();
    void setConn(IConnProxy connProxy);
    AppCache getCache();
    void setCache(AppCache cache);
    AppConfig getConfig();
    void setConfig(AppConfig config);

    void attach(Item_Observer observer);
    void detach(Item_Observer observer);

    void onCreate();
    void onDestroy();
    void logoffCleanUp();
    void onError(IItem.IWhich which, AppConstants.ErrorNO err, boolean isError);
    void onProgress(IItem.IWhich which, int progress, int total, boolean isProgress);
    void onSuccess(IItem.IWhich which, String str, boolean isSuccess);

    /**
     * In the items shown, an IWhich is posted to the worker handler, and run() hands it to the
     * connection proxy. Its handlers then post observer callbacks back to the UI handler.
     */
    public interface IWhich extends Runnable {
        int which();
        void handleResponseJson(IWhich which, String aJson);
        void handleResposneError(IWhich which, AppConstants.ErrorNO err);
        Map<String, String> listParams(IWhich which);
    }

    /**
     * Generic failure callback. Items cast observers to narrower sub-interfaces for their success
     * callbacks, so each attached observer must implement the sub-interface its item expects.
     */
    public interface Item_Observer {
        void onItemError(IItem item, AppConstants.ErrorNO err);
    }

}
