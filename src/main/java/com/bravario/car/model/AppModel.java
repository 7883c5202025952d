/*
 * Creates the app's action objects and items and hands them out, each bound to one of four
 * HandlerThread workers and to a main-thread Handler for callbacks. The constructor runs on the
 * main thread, starts worker 0 and posts the second setup phase to it: app folders, version info,
 * workers 1 to 3, the HTTP connection and three eagerly built actions. Observers registered with
 * attach learn the status (initializing or initialized) through Runnables posted to the main
 * Handler. getAction lazily builds and caches one proxy per ActionType on a fixed worker, and
 * getOrNewItem builds items reflectively, sharing one connection proxy, cache and config. Actions
 * and items use workers 1 to 3 and the HTTP connection from the second phase, so callers should
 * wait for onInitialized.
 */
package com.bravario.car.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.bravario.car.model.action.BalanceAction;
import com.bravario.car.model.action.BaseAction;
import com.bravario.car.model.action.CarAction;
import com.bravario.car.model.action.CarListAction;
import com.bravario.car.model.action.CommentAction;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.ContactsAction;
import com.bravario.car.model.action.FavorCarListAction;
import com.bravario.car.model.action.InviteAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.MyCarOrderAction;
import com.bravario.car.model.action.MyCarOrderListAction;
import com.bravario.car.model.action.OrderAction;
import com.bravario.car.model.action.OrderListAction;
import com.bravario.car.model.action.OtherAction;
import com.bravario.car.model.action.ParkAction;
import com.bravario.car.model.action.TimeSplitCarAction;
import com.bravario.car.model.action.TimeSplitCityAndStoreAction;
import com.bravario.car.model.action.TimeSplitOrderAction;
import com.bravario.car.model.action.UploaderAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.proxy.BalanceActionProxy;
import com.bravario.car.model.action.proxy.CarActionProxy;
import com.bravario.car.model.action.proxy.CarListActionProxy;
import com.bravario.car.model.action.proxy.CommentActionProxy;
import com.bravario.car.model.action.proxy.ConfigActionProxy;
import com.bravario.car.model.action.proxy.ContactsActionProxy;
import com.bravario.car.model.action.proxy.FavorCarListActionProxy;
import com.bravario.car.model.action.proxy.InviteActionProxy;
import com.bravario.car.model.action.proxy.LocationActionProxy;
import com.bravario.car.model.action.proxy.MyCarActionProxy;
import com.bravario.car.model.action.proxy.MyCarListActionProxy;
import com.bravario.car.model.action.proxy.MyCarOrderActionProxy;
import com.bravario.car.model.action.proxy.MyCarOrderListActionProxy;
import com.bravario.car.model.action.proxy.OrderActionProxy;
import com.bravario.car.model.action.proxy.OrderListActionProxy;
import com.bravario.car.model.action.proxy.OtherActionProxy;
import com.bravario.car.model.action.proxy.ParkActionProxy;
import com.bravario.car.model.action.proxy.TimeSplitCarActionProxy;
import com.bravario.car.model.action.proxy.TimeSplitCityAndStoreActionProxy;
import com.bravario.car.model.action.proxy.TimeSplitOrderActionProxy;
import com.bravario.car.model.action.proxy.UploaderActionProxy;
import com.bravario.car.model.action.proxy.UserActionProxy;
import com.bravario.car.model.cache.AppCache;
import com.bravario.car.model.config.AppConfig;
import com.bravario.car.model.conn.ConnProxyImpl;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.model.conn.IConnProxy;
import com.bravario.car.model.conn.impl.AsyncHttpConnection;
import com.bravario.car.model.item.IItem;
import com.bravario.car.util.Utils;

import java.util.ArrayList;

/**
 * Modelul aplicatiei.<br/>
 * Creeaza la cerere actiunile (BaseAction) si le distribuie pe un pool de thread-uri.
 */
public class AppModel {

  /**
   * mStatus goes from IDLE to INITIALIZING in initialize1, then to INITIALIZED once worker 0
   * finishes initialize2; both notifyStatus methods ignore IDLE, so observers never get a callback
   * for it.
   */
  private static final int STATUS_IDLE = 0;
  private static final int STATUS_INITIALIZING = 1;
  private static final int STATUS_INITIALIZED = 2;

  // Un pool de 4 thread-uri pentru actiuni
  private static final String THREAD_NAME = "app-model-";
  /**
   * Worker count; mWorkers and mWorkerThreads are sized by it, and getAction and
   * IItem.ITEM_WORKERS pick indices 0 to 3 from it.
   */
  private static final int THREAD_NUMBER = 4;
  /**
   * Passed to HandlerThread as an Android thread priority, where larger numbers mean lower
   * scheduling priority.
   */
  private static final int THREAD_PRIORITY = 10;

  // Statusul initializarii modelului
  private int mStatus = STATUS_IDLE;

  /**
   * Also serves as the lock that attach, detach and the final status change share, so an observer
   * is never added halfway through the INITIALIZED notification.
   */
  private ArrayList<ModelObserver> mObservers;
  /**
   * mHandler is bound to the constructing thread's Looper, so every observer and action callback
   * posted to it runs on that thread; mWorkers[i] runs on mWorkerThreads[i].
   */
  private Handler mHandler, mWorkers[];
  private HandlerThread mWorkerThreads[];

  private Context mApp;
  /**
   * Set on worker 0 in initialize2; null until then, so proxies built earlier would receive null.
   */
  private HttpConnection mHttpConnection;

  /**
   * Lazily built proxies, kept so that repeated getAction calls return the same instance;
   * clearUserData resets only the two order-related ones.
   */
  private ConfigAction mConfigAction;
  private UserAction mUserAction;
  private CarListAction mCarListAction;
  private CommentAction mCommentAction;
  private CarAction mCarAction;
  private TimeSplitCityAndStoreAction mTimeSplitCityAndStoreAction;
  private InviteAction mInviteAction;
  private ContactsAction mContactsAction;
  private OtherAction mOtherAction;
  private OrderListAction mOrderListAction;
  private UploaderAction mUploaderAction;
  private MyCarAction mMyCarAction;
  private MyCarListAction mMyCarListAction;
  private MyCarOrderAction mMyCarOrderAction;
  private MyCarOrderListAction mMyCarOrderListAction;
  private OrderAction mOrderAction;
  private TimeSplitCarAction mTimeSplitCarAction;
  private TimeSplitOrderAction mTimeSplitOrderAction;
  private ParkAction mParkAction;
  private BalanceAction mBalanceAction;
  private FavorCarListAction mFavorCarListAction;
  private LocationAction mLocationAction;
  private OtherAction otherAction;
  private ConfigAction configAction;

  // Item-urile generatiei vechi (IItem.ITEM_CLASSES), create la cerere
  private IItem[] mItems = new IItem[IItem.ItemType.ITEM_MAX.ordinal()];
  /**
   * These three are created together on the first getOrNewItem call and then shared by every item.
   */
  private IConnProxy mConnProxy;
  private AppCache mCache;
  private AppConfig mConfig;

  /**
   * @param app Contextul aplicatiei
   */
  public AppModel(Context app) {
    mApp = app;

    // Runs on the caller's thread, which must have a Looper, because initialize1 builds a Handler
    // bound to it.
    initialize1();
  }

  /**
   * 第一部分初始化，在UI线程（主线程）中进行
   */
  private void initialize1() {
    // A no-argument Handler binds to the current thread's Looper; on a thread without one this
    // constructor throws.
    mHandler = new Handler();
    mObservers = new ArrayList<ModelObserver>();
    
    // mObservers is still empty here, so this notification posts nothing; observers attached later
    // get the current status from attach.
    mStatus = STATUS_INITIALIZING;
    notifyStatus();

    mWorkerThreads = new HandlerThread[THREAD_NUMBER];
    mWorkers = new Handler[THREAD_NUMBER];
    mWorkerThreads[0] = new HandlerThread(THREAD_NAME + 0, THREAD_PRIORITY);
    // The thread must be started before getLooper, which waits until the thread's Looper exists.
    mWorkerThreads[0].start();
    mWorkers[0] = new Handler(mWorkerThreads[0].getLooper());

    // The second phase runs on worker 0 so that disk and package-manager work stays off the
    // constructing thread.
    mWorkers[0].post(new Runnable() {
      @Override
      public void run() {
        // 在新线程中进行初始化
        initialize2();

        // 通知观察者初始化已完成
        synchronized (mObservers) {
          // Done under the observer lock: an observer attached just before is notified by the
          // loop, and one attached just after gets INITIALIZED from attach, so none is missed or
          // notified twice.
          mStatus = STATUS_INITIALIZED;
          notifyStatus();
        }
      }
    });
  }

  // 初始化第二部分
  private void initialize2() {
    
    // 如果不存在应用所需的文件夹，则创建文件夹
    Utils.initAppDirs();
    
    try {
      // getPackageInfo throws if the package is not found; the catch then records the version as
      // "unknown" with code 1 so later version reads still have a value.
      PackageInfo pi = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
      Utils.Version.updateVersion(pi.versionName, pi.versionCode);
    } catch(Exception e) {
      // 以防万一
      Utils.Version.updateVersion("unknown", 1);
      Utils.Log.e("AppModel updateVersion met an error:" + e);
    }

    // 初始化剩余的线程
    for(int thread = 1; thread < THREAD_NUMBER; ++thread) {
      mWorkerThreads[thread] = new HandlerThread(THREAD_NAME + thread, THREAD_PRIORITY);
      mWorkerThreads[thread].start();
      mWorkers[thread] = new Handler(mWorkerThreads[thread].getLooper());
    }

    // 获取HTTP连接
    mHttpConnection = AsyncHttpConnection.getInstance();

    // 预先创建常用的actiuni
    mConfigAction = new ConfigActionProxy(mWorkers[1], mHandler, mApp, mHttpConnection);
    mUserAction = new UserActionProxy(mWorkers[2], mHandler, mApp, mHttpConnection);
    // The location proxy takes no HTTP connection, unlike the other proxies.
    mLocationAction = new LocationActionProxy(mWorkers[3], mHandler, mApp);
  }

  /**
   * Ataseaza un nou observator daca nu este deja in lista.<br/>
   * Observatorul este notificat pe thread-ul principal despre statusul curent.
   */
  public void attach(ModelObserver observer) {
    // Null is ignored; contains uses equals, so an observer equal to one already registered is
    // neither added nor notified.
    if(observer != null) {
      synchronized (mObservers) {
        if(!mObservers.contains(observer)) {
          mObservers.add(observer);
          // Tells only the new observer the current status; nothing is posted while the status is
          // IDLE.
          notifyStatus(observer);
        }
      }
    }
  }

  /**
   * Detaseaza observatorul din lista.<br/> 
   * Nu va mai fi notificat.
   */
  public void detach(ModelObserver observer) {
    // Runnables already posted to the main Handler still reach the observer after it is removed.
    if(observer != null) {
      synchronized (mObservers) {
        if(mObservers.contains(observer)) {
          mObservers.remove(observer);
        }
      }
    }
  }

  // 通知一个观察者当前的状态
  private void notifyStatus(final ModelObserver fobs) {
    // Reads mStatus when called; the Runnable posted for it always makes the matching callback,
    // even if the status has changed by the time it runs.
    if (mStatus == STATUS_INITIALIZING) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          fobs.onInitializing();
        }
      });
    }
    else if (mStatus == STATUS_INITIALIZED) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          fobs.onInitialized();
        }
      });
    }
  }

  
  // 向所有观察者通知状态
  private void notifyStatus() {
    // Called from initialize1 without the lock (when the list is still empty) and from worker 0
    // while holding the mObservers lock.
    if (mStatus == STATUS_INITIALIZING) {
      for (final ModelObserver obs : mObservers) {
        final ModelObserver fobs = obs;
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            fobs.onInitializing();
          }
        });
      }
    }
    else if (mStatus == STATUS_INITIALIZED) {
      for (final ModelObserver obs : mObservers) {
        final ModelObserver fobs = obs;
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            fobs.onInitialized();
          }
        });
      }
    }
  }

  // 清除“用户”数据
  public void clearUserData() {
    // The next getAction for OrderAction or OrderListAction builds a fresh proxy; every other
    // cached action is kept.
    mOrderAction = null;
    mOrderListAction = null;
  }

  /**
   * Intoarce actiunea ceruta, creand-o la primul apel
   * pe unul dintre thread-urile din pool.
   */
  public BaseAction getAction(ActionType actionType) {

    // Every enum constant has a case, so action is non-null on return; a null actionType throws
    // NullPointerException at the switch.
    BaseAction action = null;

    // Worker indices repeat across cases, so unrelated actions share a thread and queue behind one
    // another; for example CommentAction, ContactsAction, MyCarAction, OrderAction and
    // BalanceAction all post to worker 0.
    switch(actionType) {

      case ConfigAction: {
        if(mConfigAction == null) {
          // Only reached if initialize2 has not yet created it; the proxy is then built with
          // whatever mHttpConnection holds at that moment.
          mConfigAction = new ConfigActionProxy(mWorkers[1], mHandler, mApp, mHttpConnection);
        }
        action = mConfigAction;
      }
      break;

      case UserAction: {
        if(mUserAction == null) {
          mUserAction = new UserActionProxy(mWorkers[2], mHandler, mApp, mHttpConnection);
        }
        action = mUserAction;
      }
      break;

      case CarListAction: {
        if(mCarListAction == null) {
          // The check and the assignment are not synchronized, so two threads calling at once
          // could each build a proxy; callers are expected to use a single thread.
          mCarListAction = new CarListActionProxy(mWorkers[3], mHandler, mApp, mHttpConnection);
        }
        action = mCarListAction;
      }
        break;

      case CommentAction: {
        if(mCommentAction == null) {
          mCommentAction = new CommentActionProxy(mWorkers[0], mHandler, mApp, mHttpConnection);
        }
        action = mCommentAction;
      }
        break;

      case CarAction: {
        if(mCarAction == null) {
          mCarAction = new CarActionProxy(mWorkers[1], mHandler, mApp, mHttpConnection);
        }
        action = mCarAction;
      }
        break;


      case TimeSplitCityAndStoreAction: {
        if(mTimeSplitCityAndStoreAction == null) {
          mTimeSplitCityAndStoreAction = new TimeSplitCityAndStoreActionProxy(mWorkers[2], mHandler, mApp, mHttpConnection);
        }
        action = mTimeSplitCityAndStoreAction;
      }
        break;

      case InviteAction: {
        if(mInviteAction == null) {
          mInviteAction = new InviteActionProxy(mWorkers[3], mHandler, mApp, mHttpConnection);
        }
        action = mInviteAction;
      }
      break;

      case ContactsAction: {
        if(mContactsAction == null) {
          mContactsAction = new ContactsActionProxy(mWorkers[0], mHandler, mApp, mHttpConnection);
        }
        action = mContactsAction;
      }
        break;

      case OtherAction: {
        if(mOtherAction == null) {
          mOtherAction = new OtherActionProxy(mWorkers[3], mHandler, mApp, mHttpConnection);
        }
        action = mOtherAction;
      }
        break;

      case OrderListAction: {
        if(mOrderListAction == null) {
          mOrderListAction = new OrderListActionProxy(mWorkers[1], mHandler, mApp, mHttpConnection);
        }
        action = mOrderListAction;
      }
        break;


      case UploaderAction: {
        if(mUploaderAction == null) {
          mUploaderAction = new UploaderActionProxy(mWorkers[2], mHandler, mApp, mHttpConnection);
        }
        action = mUploaderAction;
      }
        break;

      case MyCarAction: {
        if(mMyCarAction == null) {
          mMyCarAction = new MyCarActionProxy(mWorkers[0], mHandler, mApp, mHttpConnection);
        }
        action = mMyCarAction;
      }
        break;


      case MyCarListAction: {
        if(mMyCarListAction == null) {
          mMyCarListAction = new MyCarListActionProxy(mWorkers[1], mHandler, mApp, mHttpConnection);
        }
        action = mMyCarListAction;
      }
        break;

      case MyCarOrderAction: {
        if(mMyCarOrderAction == null) {
          mMyCarOrderAction = new MyCarOrderActionProxy(mWorkers[2], mHandler, mApp, mHttpConnection);
        }
        action = mMyCarOrderAction;
      }
        break;

      case MyCarOrderListAction: {
        if(mMyCarOrderListAction == null) {
          mMyCarOrderListAction = new MyCarOrderListActionProxy(mWorkers[3], mHandler, mApp, mHttpConnection);
        }
        action = mMyCarOrderListAction;
      }
        break;


      case OrderAction: {
        if(mOrderAction == null) {
          mOrderAction = new OrderActionProxy(mWorkers[0], mHandler, mApp, mHttpConnection);
        }
        action = mOrderAction;
      }
        break;

      case TimeSplitCarAction: {
        if(mTimeSplitCarAction == null) {
          mTimeSplitCarAction = new TimeSplitCarActionProxy(mWorkers[1], mHandler, mApp, mHttpConnection);
        }
        action = mTimeSplitCarAction;
      }
        break;

      case TimeSplitOrderAction: {
        if(mTimeSplitOrderAction == null) {
          mTimeSplitOrderAction = new TimeSplitOrderActionProxy(mWorkers[2], mHandler, mApp, mHttpConnection);
        }
        action = mTimeSplitOrderAction;
      }
        break;

      case ParkAction: {
        if(mParkAction == null) {
          mParkAction = new ParkActionProxy(mWorkers[3], mHandler, mApp, mHttpConnection);
        }
        action = mParkAction;
      }
        break;


      case BalanceAction: {
        if(mBalanceAction == null) {
          mBalanceAction = new BalanceActionProxy(mWorkers[0], mHandler, mApp, mHttpConnection);
        }
        action = mBalanceAction;
      }
        break;


      case FavorCarListAction: {
        if(mFavorCarListAction == null) {
          mFavorCarListAction = new FavorCarListActionProxy(mWorkers[1], mHandler, mApp, mHttpConnection);
        }
        action = mFavorCarListAction;
      }
        break;

      case LocationAction: {
        if(mLocationAction == null) {
          // Same worker and arguments as the eager creation in initialize2.
          mLocationAction = new LocationActionProxy(mWorkers[3], mHandler, mApp);
        }
        action = mLocationAction;
      }
        break;
    }

    return action;
  }

  /**
   * Intoarce item-ul cerut, creandu-l la primul apel cu clasa din IItem.ITEM_CLASSES,
   * pe worker-ul din IItem.ITEM_WORKERS.
   */
  public synchronized IItem getOrNewItem(IItem.ItemType itemType) {
    // For example, an item whose ordinal is 2 is stored at mItems[2]; ITEM_MAX itself would throw
    // ArrayIndexOutOfBoundsException.
    int index = itemType.ordinal();
    if(mItems[index] == null) {
      // Built once, on the first item request; loadConfigs runs synchronously on the caller's
      // thread while the method lock is held.
      if(mConnProxy == null) {
        mConnProxy = new ConnProxyImpl(mApp);
        mCache = new AppCache();
        mConfig = new AppConfig(mApp);
        mConfig.loadConfigs();
      }
      try {
        // ITEM_CLASSES[index] must name a class with a public constructor taking a Context; any
        // reflection failure is caught and logged, the method returns null, and the next call
        // tries again.
        IItem item = (IItem) Class.forName(IItem.ITEM_CLASSES[index]).getConstructor(Context.class).newInstance(mApp);
        item.setConn(mConnProxy);
        item.setCache(mCache);
        item.setConfig(mConfig);
        // ITEM_WORKERS[index] picks a worker index from 0 to 3; the item's background work then
        // runs on that thread.
        item.setWorker(mWorkers[IItem.ITEM_WORKERS[index]]);
        item.setHandler(mHandler);
        // onCreate is called only after every dependency has been set, so the item can use them
        // during creation.
        item.onCreate();
        // The item is cached only after onCreate returns, so a failed creation leaves the slot
        // empty.
        mItems[index] = item;
      } catch(Exception e) {
        Utils.Log.e("AppModel getOrNewItem met an error:" + e);
      }
    }
    // Repeated calls return the same instance; the method lock keeps two threads from creating the
    // same item twice.
    return mItems[index];
  }

  /**
   * Tipul de actiune ceruta.
   */
  public static enum ActionType {

    /**
     * getAction picks cases by constant, not by ordinal, so reordering these constants does not
     * change which proxy is returned.
     */
    ConfigAction,
    UserAction,
    CarListAction,
    CommentAction,
    CarAction,
    TimeSplitCityAndStoreAction,
    InviteAction,
    ContactsAction,
    OtherAction,
    OrderListAction,
    UploaderAction,
    MyCarAction,
    MyCarListAction,
    MyCarOrderAction,
    MyCarOrderListAction,
    OrderAction,
    TimeSplitCarAction,
    TimeSplitOrderAction,
    ParkAction,
    BalanceAction,
    FavorCarListAction,
    LocationAction,
  }

  /**
   * Ofera observatorului un mod sa stie
   * cand modelul a terminat initializarea
   */
  public interface ModelObserver {
    /**
     * Apelat cand modelul a terminat initializarea 
     */
    public void onInitialized();

    /**
     * Apelat cand modelul este in curs de initializare
     */
    public void onInitializing();
  }
}
