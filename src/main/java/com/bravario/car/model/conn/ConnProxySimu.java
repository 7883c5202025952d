/*
 * Answers every request of the connection-proxy interface locally, with no network, by building
 * JSON strings from fixed literals or bundled asset files and passing them to the requesting
 * item's onSuccess or onError. Each method reads its parameters through which.listParams on the
 * calling thread and wraps the reply in a Runnable. Depending on async, that Runnable is either
 * posted to one background HandlerThread or run at once on the caller. The login and
 * verification-code methods compare against instance fields, and fetchVeriCode rewrites two of
 * those fields, so authVeriCode's outcome depends on which fetch calls ran before it. Config
 * queries compare a client version with the version inside an asset, and list queries pick an
 * asset page from a cursor.
 */
package com.bravario.car.model.conn;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.bravario.car.AppConstants.ErrorNO;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.IItem.IWhich;
import com.bravario.car.model.item.gson.Gson_CarModelConfig;
import com.bravario.car.model.item.gson.Gson_GlobalConfig;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class ConnProxySimu implements IConnProxy {
    
    /**
     * Name given to the worker HandlerThread, so its async replies can be identified in thread
     * listings and logs.
     */
    private static final String THREAD_NAME = "connproxy-simu";
    /**
     * Passed unchanged as the HandlerThread priority argument in initialize.
     */
    private static final int THREAD_PRIORITY = 10;
    /**
     * Owns the Looper that mWorker posts to. It is created and started once per instance, so every
     * async reply of this instance runs on this single thread, one at a time, in the order posted.
     */
    private HandlerThread mWorkerThread;
    /**
     * Every async branch posts here, so it must be non-null before any query runs; the constructor
     * guarantees that by calling initialize.
     */
    private Handler mWorker;
    /**
     * Stored by the constructor; the shown methods load assets through item.getConfig() instead.
     */
    private Context mAppContext;
    
    /**
     * Credentials authUser accepts: a login passes only when both phone and password equal these
     * two values exactly, compared with case-sensitive String.equals.
     */
    private String AUTHUSER_PHONE = "13900000000";
    private String AUTHUSER_PASSWORD = "12345678";
    /**
     * Phone and code that authVeriCode accepts. Unlike the login pair, these are changing state:
     * each fetchVeriCode overwrites the phone and lengthens the code, so a verification matches
     * only the state left by the latest fetch that has run.
     */
    private String FETCHVERICODE_PHONE = "13900000000";
    private String FETCHVERICODE_CODE = "1000";

    /**
     * Starts the worker thread immediately, so each instance owns a live background thread from
     * construction on.
     */
    public ConnProxySimu(Context appContext) {
        mAppContext = appContext;
        initialize();
    }

    private void initialize() {
        mWorkerThread = new HandlerThread(THREAD_NAME, THREAD_PRIORITY);
        // start must come before getLooper, because a HandlerThread has a Looper only once its
        // thread is running; swapping these lines would leave the Handler without a Looper.
        mWorkerThread.start();
        mWorker = new Handler(mWorkerThread.getLooper());
    }

    /**
     * Reports whether the client's cached global config is current. The client_version parameter
     * is compared with server_version read from the bundled asset: equal gives a reply holding
     * only the version, lower gives the whole asset text, and higher gives ERR_ERROR through
     * onError.
     */
    @Override
    public void queryGlobalConfig(IWhich which, final IItem item, boolean async) {
        // Parameters are read here on the caller's thread, before any posting; the Runnable sees
        // only this captured map.
        final Map<String, String> map = which.listParams(which);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling queryGlobalConfig");
                String simu_str = item.getConfig().loadJsonFromAssets("simu_global_config.json");
                Type type = new TypeToken<Gson_GlobalConfig>() {}.getType();
                // The asset is parsed only to read server_version. The older-client branch returns
                // the raw string simu_str, not a re-serialized object.
                Gson_GlobalConfig simu_gson = (Gson_GlobalConfig) Gson_S.gson().fromJson(simu_str, type);

                // client_version must be present and written in decimal digits. A missing value
                // reaches parseInt as null and, like non-digit text, raises NumberFormatException
                // before any callback is made.
                int client_ver = Integer.parseInt(map.get("client_version"), 10);
                Utils.Log.d("queryGlobalConfig simu_ver:" + simu_gson.server_version + ", client ver:" + client_ver);
                // Example: a client at version 5 against an asset at version 5 receives
                // {"server_version":5}, meaning its copy is current. A client at version 3 falls
                // to the next branch and receives the full file.
                if(client_ver == simu_gson.server_version) {
                    item.onSuccess(which, String.format("{\"server_version\":%d}", client_ver), async);
                } else if(client_ver < simu_gson.server_version) {
                    item.onSuccess(which, simu_str, async);
                } else {
                    item.onError(which, ErrorNO.ERR_ERROR, async);
                }
            }
        };
        // Every method here uses this same dispatch. With async, the Runnable is posted to the
        // single worker thread and this method returns at once, so the callback arrives later on
        // that thread. Otherwise run() executes inline and the callback finishes before this
        // method returns. In both cases the async flag is forwarded unchanged into the callback.
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Runs the same version handshake as queryGlobalConfig, but against the car-model asset and
     * its own server_version, so the two configs are versioned independently of each other.
     */
    @Override
    public void queryCarModelConfig(IWhich which, final IItem item, boolean async) {
        final Map<String, String> map = which.listParams(which);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling queryCarModelConfig");
                String simu_str = item.getConfig().loadJsonFromAssets("simu_car_model_config.json");
                Type type = new TypeToken<Gson_CarModelConfig>() {}.getType();
                Gson_CarModelConfig simu_gson = (Gson_CarModelConfig) Gson_S.gson().fromJson(simu_str, type);

                int client_ver = Integer.parseInt(map.get("client_version"), 10);
                Utils.Log.d("queryCarModelConfig simu_ver:" + simu_gson.server_version + ", client ver:" + client_ver);
                if(client_ver == simu_gson.server_version) {
                    item.onSuccess(which, String.format("{\"server_version\":%d}", client_ver), async);
                } else if(client_ver < simu_gson.server_version) {
                    item.onSuccess(which, simu_str, async);
                } else {
                    item.onError(which, ErrorNO.ERR_ERROR, async);
                }
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Checks phone and password against the fixed pair. Both outcomes go through onSuccess: a
     * rejected login shows only as "result":"FAILED" in the JSON, so callers must read that field
     * and cannot rely on onError.
     */
    @Override
    public void authUser(IWhich which, final IItem item, boolean async) {
        final Map<String, String> map = which.listParams(which);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling authUser");
                // phone, password and operate must all be present. equals is called on phone and
                // password every time, and on operate whenever the credentials match, so a missing
                // key throws NullPointerException.
                String phone = (String) map.get("phone");
                String password = (String) map.get("password");
                String operate = (String) map.get("operate");
                Utils.Log.d("ConnProxySimu authUser phone:" + phone + ", password:***, operate:" + operate);
                Utils.Log.d("ConnProxySimu authUser simu-phone:" + AUTHUSER_PHONE + ", simu-password:" + AUTHUSER_PASSWORD);
                if(phone.equals(AUTHUSER_PHONE) && password.equals(AUTHUSER_PASSWORD)) {
                    String json = "{\"result\":\"PASS\", \"reason\":\"\"}";
                    // Only a LOGON operation replaces the plain PASS reply with the user profile
                    // asset; any other operate value with correct credentials gets just PASS.
                    if(operate.equals("LOGON")) {
                        json = item.getConfig().loadJsonFromAssets("simu_user.json"); // NOTE: hard coded
                    }
                    item.onSuccess(which, json, async);
                } else {
                    // The reason says which part failed. A matching phone with a wrong password
                    // yields "Incorrect Password"; any other phone yields "Invalid Phone",
                    // whatever the password.
                    String json = 
                            String.format("{\"result\":\"FAILED\", \"reason\":\"%s\"}", phone.equals(AUTHUSER_PHONE) ? "Incorrect Password" : "Invalid Phone");
                    item.onSuccess(which, json, async);
                }
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }   
    }

    /**
     * Simulates sending a verification code: it records the requesting phone, changes the expected
     * code, and always reports a fixed validity period. The code itself is never returned to the
     * caller.
     */
    @Override
    public void fetchVeriCode(IWhich which, final IItem item, boolean async) {
        final Map<String, String> map = which.listParams(which);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling fetchVeriCode");
                // Overwrites the shared phone, so a later authVeriCode accepts only this phone; a
                // missing phone key stores null, which no later phone can equal. On the next line,
                // + with a String concatenates, so the int 1 becomes text: a stored code "42"
                // would become "421". Each further fetch adds another trailing 1, so a code from
                // an earlier fetch stops matching.
                FETCHVERICODE_PHONE = (String) map.get("phone");
                // appends the digit 1 to the previous code text
                FETCHVERICODE_CODE = String.valueOf(FETCHVERICODE_CODE) + 1;
                Utils.Log.d("ConnProxySimu phone:" + FETCHVERICODE_PHONE + ", code:" + FETCHVERICODE_CODE);
                // The validity period is fixed text; nothing here expires or clears the stored
                // code, which stays in force until the next fetch changes it.
                String json = "{\"valid_period\":60}"; // NOTE: hard coded
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Passes only when both the phone and vericode parameters equal the values left by the most
     * recent fetchVeriCode, or the initial field values if no fetch has run. As in authUser, a
     * failure is still reported through onSuccess, with result FAILED.
     */
    @Override
    public void authVeriCode(IWhich which, final IItem item, boolean async) {
        final Map<String, String> map = which.listParams(which);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling authVeriCode");
                // Both keys must be present, since equals is called on phone and, when the phone
                // matches, on code.
                String phone = (String) map.get("phone");
                String code = (String) map.get("vericode");
                Utils.Log.d("ConnProxySimu authVeriCode phone:" + phone + ", vericode:" + code);
                Utils.Log.d("ConnProxySimu authVeriCode simu-phone:" + FETCHVERICODE_PHONE + "simu-vericode:" + FETCHVERICODE_CODE);
                // For async calls, fetch and verify run in the order they were posted, because
                // both run on the one worker thread; a verify posted before its fetch compares
                // against the previous code.
                if(phone.equals(FETCHVERICODE_PHONE) && code.equals(FETCHVERICODE_CODE)) {
                    String json = "{\"result\":\"PASS\", \"reason\":\"\"}";
                    item.onSuccess(which, json, async);
                } else {
                    // Unlike authUser, the reason does not say which of the two values was wrong.
                    String reason = "Incorrect Phone and Code";
                    String json = "{\"result\":\"FAILED\", \"reason\":\"" + reason + "\"}";
                    item.onSuccess(which, json, async);
                }
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Serves paged car lists by cycling through three assets, ignoring every parameter except
     * cursor.
     */
    @Override
    public void queryCarList(IWhich which, final IItem item, boolean async) {
        final Map<String, String> map = which.listParams(which);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling queryCarList");
                // cursor must be a non-negative decimal string. parseInt rejects null or non-digit
                // text, and in Java a negative value gives a negative remainder, which is no valid
                // array index.
                int cursor = Integer.parseInt((String) map.get("cursor"));
                String[] assets = new String[] {
                    "simu_carlist_01.json",
                    "simu_carlist_02.json",
                    "simu_carlist_03.json"
                };
                // The remainder wraps the cursor over the pages. Cursor 0 gives simu_carlist_01,
                // and cursor 4 gives 4 % 3 = 1, simu_carlist_02, so pages repeat and no cursor
                // runs past the last one.
                String json = item.getConfig().loadJsonFromAssets(assets[cursor % assets.length]);
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }   
    }

    /**
     * Picks one of three two-page asset sets by category, then one page within that set by cursor.
     */
    @Override
    public void queryOrderList(IWhich which, final IItem item, boolean async) {
        final Map<String, String> map = which.listParams(which);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling queryOrderList");
                int cursor = Integer.parseInt((String) map.get("cursor"));
                // category is required: equals is called on it, so a missing key throws
                // NullPointerException.
                String category = (String) map.get("category");
                
                // NOTE: hard coded assets files
                // Assets: GOING
                String[] assets_going = new String[] {
                        "simu_orderlist_going_01.json",
                        "simu_orderlist_going_02.json"
                    };
                
                // Assets: DONE
                String[] assets_done = new String[] {
                        "simu_orderlist_done_01.json",
                        "simu_orderlist_done_02.json"
                    };
                
                // Assets: CANCELED
                String[] assets_canceled = new String[] {
                        "simu_orderlist_canceled_01.json",
                        "simu_orderlist_canceled_02.json"
                    };
                
                // Canceled is the default set. Any category other than exactly DONE or GOING,
                // including other letter cases, gets the canceled pages.
                String[] choice = assets_canceled;
                if(category.equals("DONE")) {
                    choice = assets_done;
                } else if(category.equals("GOING")) {
                    choice = assets_going;
                }
                // Example: category GOING with cursor 3 gives 3 % 2 = 1, so
                // simu_orderlist_going_02 is loaded; an even cursor gives the first page of
                // whichever set was chosen.
                String json = item.getConfig().loadJsonFromAssets(choice[cursor % choice.length]);
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }   
    }

    /**
     * Uses the same cursor arithmetic with a single asset, so every non-negative cursor returns
     * the same file. The cursor is still parsed, so it must still be a valid number.
     */
    @Override
    public void queryMyCarList(IWhich which, final IItem item, boolean async) {
        final Map<String, String> map = which.listParams(which);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling queryMyCarList");
                int cursor = Integer.parseInt((String) map.get("cursor"));
                String[] assets = new String[] {
                        "simu_mycarlist.json",
                    };
                String json = item.getConfig().loadJsonFromAssets(assets[cursor % assets.length]);
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }   
    }

    /**
     * Reads no parameters and uploads nothing; every call succeeds with the same fixed image_url
     * value, whatever photo the request carried.
     */
    @Override
    public void uploadPhoto(IWhich which, final IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling uploadPhoto");
                String json = "{\"image_url\":\"uploaded_success\"}";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }   
    }

    /**
     * Accepts any update and replies PASS without reading or storing its parameters, so later
     * queries still return the unchanged assets.
     */
    @Override
    public void updateUser(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling updateUser");
                String json = "{\"result\":\"PASS\", \"reason\":\"\"}";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }   
    }

    /**
     * Shares updateUser's fixed PASS reply. The car data in the request is not kept, so a
     * following queryMyCarList still serves the same asset.
     */
    @Override
    public void updateMyCar(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling updateMyCar");
                String json = "{\"result\":\"PASS\", \"reason\":\"\"}";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * The reply carries only result and reason, with no time-list entries, whatever car the
     * request names.
     */
    @Override
    public void timelistMyCar(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling timelistMyCar");
                String json = "{\"result\":\"PASS\", \"reason\":\"\"}";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * From here to the end, every handler reads no parameters and calls onSuccess with an empty
     * string, never onError, so a caller expecting JSON receives no fields to parse.
     */
    @Override
    public void detailCar(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling detailCar");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Nothing is recorded, so listFavorCars cannot reflect cars favored here.
     */
    @Override
    public void favorCar(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling favorCar");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Returns the same empty body regardless of any favorCar calls made before it.
     */
    @Override
    public void listFavorCars(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling listFavorCars");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * The feedback in the request is neither read nor logged; only the handler name reaches the
     * log.
     */
    @Override
    public void sendFeedback(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling sendFeedback");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Reports success with an empty body; unlike the two config queries, no version is compared.
     */
    @Override
    public void checkUpdate(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling checkUpdate");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void couponList(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling couponList");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Added coupons are not stored, so couponList keeps returning its empty body after this call.
     */
    @Override
    public void addCoupon(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling addCoupon");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * A submitted order is not added anywhere, so the pages served by queryOrderList stay the same
     * afterwards.
     */
    @Override
    public void orderSubmit(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling orderSubmit");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Canceling moves nothing into the CANCELED pages of queryOrderList; those come only from the
     * fixed assets.
     */
    @Override
    public void orderCancel(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling orderCancel");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * The same empty reply is given whatever order the request names.
     */
    @Override
    public void orderStatus(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling orderStatus");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Payment succeeds unconditionally, just as orderPayCanceled does, each with an empty body.
     */
    @Override
    public void orderPay(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling orderPay");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void renterComments(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling renterComments");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Gives the same empty reply as renterComments, so the side requested does not change the
     * result.
     */
    @Override
    public void ownerComments(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling ownerComments");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Still honours async: a posted call's callback arrives only after all work posted earlier on
     * the worker thread.
     */
    @Override
    public void getBackAck(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling getBackAck");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void orderPayCanceled(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling orderPayCanceled");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void comment(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling comment");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Returns the same empty body as commentPendingList, so the history and pending lists cannot
     * be told apart by their replies.
     */
    @Override
    public void commentHistoryList(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling commentList");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void commentPendingList(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling commentPendingList");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void mycarOrderList(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling mycarOrderList");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Every badge query succeeds with an empty body, so no count can be read from the reply.
     */
    @Override
    public void mycarOrderBadge(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling mycarOrderBadge");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void mycarOrderStatus(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling mycarOrderStatus");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    @Override
    public void operateMyCarOrder(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling operateMyCarOrder");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }

    /**
     * balanceList and balanceCash both succeed with an empty body; a cash request changes no
     * balance that a later balanceList could report.
     */
    @Override
    public void balanceList(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling balanceList");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }
    
    @Override
    public void balanceCash(IWhich which, IItem item, boolean async) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.Log.d("ConnProxySimu starts handling balanceCash");
                String json = "";
                item.onSuccess(which, json, async);
            }
        };
        if(async) {
            mWorker.post(r);
        } else {
            r.run();
        }
    }
}
