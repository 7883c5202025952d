/*
 * Base class for the model items: it holds the injected connection proxy, cache, config, a worker
 * handler and a result handler, plus a list of observers, and turns connection callbacks into work
 * on the request objects. Each request is an IWhich that the proxy calls back through onSuccess or
 * onError. With async set, that work is posted to mWorker, and otherwise it runs on the calling
 * thread. The IWhich then parses the reply and notifies observers. The setters must run before any
 * request is made, and after onDestroy they must run again, because it clears every collaborator.
 */
package com.bravario.car.model.item;

import android.content.Context;
import android.os.Handler;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.cache.AppCache;
import com.bravario.car.model.config.AppConfig;
import com.bravario.car.model.conn.IConnProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Item_Base implements IItem {

    //---------------------------------------------------------------------------------------------
    // Observers may attach or detach while being notified.
    List<Item_Observer> mObservers = new CopyOnWriteArrayList<Item_Observer>();
    AppConfig mConfig;
    AppCache mCache;
    IConnProxy mConnProxy;

    /**
     * Requests and async reply parsing run on this handler, so onSuccess and onError with async
     * set need it to be non-null.
     */
    Handler mWorker;
    /**
     * Subclasses post stored results and observer callbacks to this handler, so observers are
     * called on its thread.
     */
    Handler mHandler;

    Context mAppContext;

    public Item_Base(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void setConn(IConnProxy conn) {
        mConnProxy = conn;
    }

    @Override
    public IConnProxy getConn() {
        return mConnProxy;
    }

    @Override
    public void setCache(AppCache cache) {
        mCache = cache;
    }

    @Override
    public AppCache getCache() {
        return mCache;
    }

    @Override
    public void setConfig(AppConfig config) {
        mConfig = config;
    }

    @Override
    public AppConfig getConfig() {
        return mConfig;
    }

    @Override
    public void setWorker(Handler worker) {
        mWorker = worker;
    }

    @Override
    public Handler getWorker() {
        return mWorker;
    }

    @Override
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void attach(Item_Observer obs) {
        // A null or already attached observer is ignored, so each observer gets an event once.
        if (obs != null && !mObservers.contains(obs)) {
            mObservers.add(obs);
        }
    }

    @Override
    public void detach(Item_Observer obs) {
        if (obs != null && mObservers.contains(obs)) {
            mObservers.remove(obs);
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Once these are cleared, a new request or an async callback would meet null fields until
        // the setters are called again.
        mConnProxy = null;
        mCache = null;
        mConfig = null;
        mWorker = null;
        mHandler = null;
    }

    @Override
    public void logoffCleanUp() {

    }

    /**
     * Lets one item reach another item held by the application's model.
     */
    public final IItem getItem(ItemType itemtype) {
        // The cast holds only when the context given to the constructor is the BravarioApplication instance.
        BravarioApplication app = (BravarioApplication) mAppContext;
        AppModel model = app.getModel();
        return model.getOrNewItem(itemtype);
    }

    //---------------------------------------------------------------------------------------------
    // All these methods are called back from ConnProxyXXX
    @Override
    public void onSuccess(final IWhich which, final String json, boolean async) {
        // With async, reply handling moves to the worker thread. Otherwise it runs inline on
        // whatever thread the proxy calls from.
        if (async) {
            mWorker.post(new Runnable() {
                @Override
                public void run() {
                    which.handleResponseJson(which, json);
                }
            });
        } else {
            which.handleResponseJson(which, json);
        }
    }

    @Override
    public void onError(final IWhich which, final AppConstants.ErrorNO err, boolean async) {
        if (async) {
            mWorker.post(new Runnable() {
                @Override
                public void run() {
                    which.handleResposneError(which, err);
                }
            });
        } else {
            which.handleResposneError(which, err);
        }
    }

    @Override
    public void onProgress(IWhich which, int bytesWrittern, int totalSize, boolean async) {
        ;
    }


}
