/*
 * Turns each request kind into one HTTP call against a fixed server path and hands the raw
 * response text back to the caller's IItem. Every public method follows the same route: the IWhich
 * supplies a string map that becomes form fields, many methods then add the stored token, and the
 * async flag picks one of two shared static clients. A TextHttpResponseHandler built for each call
 * passes the body string unchanged to item.onSuccess. On failure it passes only the status code,
 * mapped by ErrHandler.getErrViaStatusCode, to item.onError. Both clients are static, so every
 * instance and every request shares them, and with async false each call blocks until its callback
 * has run.
 */
package com.bravario.car.model.conn;

import android.content.Context;

import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.IItem.IWhich;
import com.bravario.car.util.Utils;
import com.bravario.car.util.Utils.ErrHandler;
import com.bravario.car.util.Utils.Log;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;

public class ConnProxyImpl implements IConnProxy {

    private Context mAppContext;

    /**
     * Shared non-blocking client: post returns at once and the handler callbacks arrive later, so
     * the async=true path gives no result at the moment the request method returns.
     */
    private static AsyncHttpClient sClientAsync = new AsyncHttpClient();
    /**
     * Held in an AsyncHttpClient variable so both clients fit the same local variable in each
     * method. SyncHttpClient runs the request on the calling thread and delivers onSuccess or
     * onFailure before post returns. Because it blocks, the async=false path must not be taken on
     * the Android main thread.
     */
    private static AsyncHttpClient sClientSync = new SyncHttpClient();

    /**
     * Only stores the context; no request is sent here, and the two static clients already exist
     * once the class has loaded.
     */
    public ConnProxyImpl(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Copies every entry of which.listParams(which) into params as a plain string form field, in
     * the map's iteration order. A null map leaves params as they are, and the calling method
     * still sends its request. For example, a map {page=1, size=10} yields the two form fields
     * page and size.
     */
    private void fillParams(IWhich which, IItem item, RequestParams params) {
        Map<String, String> map = which.listParams(which);
        if (map == null) {
            return;
        }

        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            params.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Posts the listParams fields with no token added, so the request carries only what the map
     * supplies; the reply text reaches item untouched.
     */
    @Override
    public void queryGlobalConfig(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        // The client choice is the only thing the async flag changes in the request itself. The
        // same params and handler are used either way, and async is also passed into every item
        // callback so item sees which mode delivered the result.
        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        // A new handler is built for each request and captures which, item and async, so
        // concurrent requests on the shared client each report back to their own item.
        client.post("http://www.carshare.example/carshare/Configuration/general", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The library calls onSuccess only for 2xx replies. responseString is the body as
                // text and is forwarded without parsing, so interpreting it is left entirely to
                // item.
                Log.d("ConnProxuImpl queryGlobalConfig onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both transport errors and non-2xx replies land here. Only statusCode is passed
                // on, translated by getErrViaStatusCode; responseString and throwable are dropped,
                // so item cannot see the server's error body.
                Log.d("ConnProxyImpl queryGlobalConfig onFailure statusCode:" + statusCode);
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Same flow as queryGlobalConfig aimed at the brandlist path, again without a token. Its
     * failure branch writes no log line before reporting, so only item learns of the error.
     */
    @Override
    public void queryCarModelConfig(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Configuration/brandlist", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl queryCarModelConfig onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Posts the listParams fields to the authenuser path; Utils.Token is not consulted, so nothing
     * but the map's fields goes in the body. Success and failure reach item through the same two
     * callbacks as every other request.
     */
    @Override
    public void authUser(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Authenticate/authenuser", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl authUser onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * The only GET request in the class: no RequestParams are built, fillParams is skipped and the
     * only input the server gets is the path itself.
     */
    @Override
    public void fetchVeriCode(IWhich which, IItem item, boolean async) {
        // Reads the map directly instead of going through fillParams, so this method requires
        // listParams to return a non-null map; only the phone entry is used and any other entries
        // are ignored.
        Map<String, String> map = which.listParams(which);
        String phone = map.get("phone");

        // The phone text is joined to the path as given. For example, a phone value of 5550100
        // makes the path end in /vericode/phone/5550100.
        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        // the phone number is passed as part of the path
        client.get("http://www.carshare.example/carshare/Authenticate/vericode/phone/" + phone, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl fetchVeriCode onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Posts to the authencode path with only the listParams fields. Like the other authentication
     * calls it adds no token, so everything the server needs has to come from the map.
     */
    @Override
    public void authVeriCode(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Authenticate/authencode", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl authVeriCode onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Car list query that sends the map fields alone; the stored token is never attached on this
     * path, whatever Utils.Token holds.
     */
    @Override
    public void queryCarList(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Car/carlist", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl queryCarList onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * First of the token-bearing requests: the listParams fields are copied first, then the stored
     * token is added under the key token.
     */
    @Override
    public void queryOrderList(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        // getToken is called twice, once for the check and once for the value. When it returns
        // null the field is left out and the request is still sent without it.
        if (Utils.Token.getToken() != null) {
            // This put comes after fillParams, so if listParams also supplied a token entry, the
            // stored token replaces it under the same key.
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/orderlist", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl queryOrderList onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Identical flow to queryOrderList, aimed at the MyCar/carlist path, so the token order and
     * overwrite rule described there apply unchanged.
     */
    @Override
    public void queryMyCarList(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/MyCar/carlist", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl queryMyCarList onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * The only request here that may carry a file and report upload progress. Text fields, the
     * token and the image are gathered in that order before the post.
     */
    @Override
    public void uploadPhoto(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();

        // Copies the map by hand rather than calling fillParams, so that the image_file entry,
        // which holds a local file path, is kept out of the text fields.
        Map<String, String> map = which.listParams(which);
        if (map != null) {
            Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                // the image path is attached as a file part below
                if (!entry.getKey().equals("image_file")) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Same token rule as the other authenticated calls: added only when getToken is non-null,
        // after the map fields.
        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        // map is checked again because it may still be null here. A missing map, a missing
        // image_file entry or a path with no file behind it all leave the request without a file
        // part, but it is still posted.
        String filepath = map != null ? map.get("image_file") : null;
        File file = filepath != null ? new File(filepath) : null;
        if (file != null && file.exists()) {
            Log.d("ConnProxyImpl uploadPhoto with file:" + filepath);
            try {
                // Putting a File makes the request body multipart; the third argument is sent as
                // that part's content type.
                params.put("image_file", file, "image/jpg; image/jpeg; image/png; /image/gif");
            } catch (Exception e) {
                Log.d("ConnProxyImpl uploadPhoto met an error:" + e);
            }
        }
        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/FileManager/upload", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl uploadPhoto onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }

            // Fires repeatedly while the body is written, on whichever thread the chosen client
            // delivers callbacks.
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // super.onProgress keeps the library's own progress handling before the values are
                // forwarded.
                super.onProgress(bytesWritten, totalSize);
                // Counts reach item as raw byte numbers; for example 2048 of 8192 means a quarter
                // of the body has been written, and any percentage is left to item.
                item.onProgress(which, bytesWritten, totalSize, async);
            }
        });
    }

    /**
     * Posts the map fields plus the token to User/update; any field the map leaves out is simply
     * absent from the request body.
     */
    @Override
    public void updateUser(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/User/update", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl updateUser onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Sends the map fields and token to MyCar/submit. The shape matches updateUser, so a change to
     * the token rule must be made in both methods and in every other one that repeats it.
     */
    @Override
    public void updateMyCar(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/MyCar/submit", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl updateMyCar onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Token-bearing post to the MyCar/availtime path; with async false the item callback has
     * already run by the time this method returns.
     */
    @Override
    public void timelistMyCar(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/MyCar/availtime", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl timelistMyCar onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Sends no token, and the request path is a fixed string, so every value the server needs has
     * to travel in the form fields from listParams.
     */
    @Override
    public void detailCar(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        // The same path is posted for every call; nothing from which or item is appended to it,
        // unlike fetchVeriCode.
        client.post("http://www.carshare.example/carshare/Car/cardetail/car_no/", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl detailCar onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Adds the token and posts to FavorCar/submit. Calling it twice sends two independent posts;
     * nothing in this class remembers or merges earlier requests.
     */
    @Override
    public void favorCar(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/FavorCar/submit", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl favorCar onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Lists favourites using the map fields plus the token. The full reply text is passed to item
     * in one piece; no paging or splitting happens here.
     */
    @Override
    public void listFavorCars(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/FavorCar/favcarlist", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl listFavorCars onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Feedback post without a token: only the listParams fields are sent, so an empty or null map
     * produces a request with an empty body.
     */
    @Override
    public void sendFeedback(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Others/feedback", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl sendFeedback onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Posts to Others/ota with no token. The reply is passed on as plain text, so deciding whether
     * an update exists is left to item.
     */
    @Override
    public void checkUpdate(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Others/ota", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl checkUpdate onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Coupon list request: map fields, then the token. With async true the method returns
     * immediately and item hears back later through onSuccess or onError.
     */
    @Override
    public void couponList(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Others/couponlist", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl couponList onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Adds a coupon via Others/addCoupon with the map fields and token. No retry happens here; one
     * failed attempt produces exactly one onError call.
     */
    @Override
    public void addCoupon(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Others/addCoupon", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl addCoupon onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Submits an order with the token added after the map fields. Whatever the server answers is
     * forwarded without inspection, so a body reporting a business error still arrives through
     * onSuccess when the status is 2xx.
     */
    @Override
    public void orderSubmit(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/submit", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl orderSubmit onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Cancels through Order/cancel; the flow matches orderSubmit, including the token overwrite
     * rule and the status-code-only error path.
     */
    @Override
    public void orderCancel(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/cancel", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl orderCancel onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Order status query with the token. Since the handler is new each call, polling this method
     * just stacks independent requests on the shared client.
     */
    @Override
    public void orderStatus(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/orderstatus", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl orderStatus onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Posts the map fields and token to Order/pay. A non-2xx reply such as 500 reaches item only
     * as whatever getErrViaStatusCode returns for 500.
     */
    @Override
    public void orderPay(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/pay", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl URL_ORDERPAY onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Sends a renter-side comment request to Order/rentercomment with the token; the map decides
     * every other field.
     */
    @Override
    public void renterComments(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/rentercomment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl renterComments onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Owner-side twin of renterComments, differing only in the path Order/ownercomment and the log
     * text.
     */
    @Override
    public void ownerComments(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/ownercomment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl ownerComments onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Posts to Order/acknowledge with the token. With async false the blocking client runs
     * item.onSuccess or item.onError on the calling thread before returning.
     */
    @Override
    public void getBackAck(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/acknowledge", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl getBackAck onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Posts to Order/upmpback with the token; like orderPay it forwards the raw reply and keeps no
     * record of the outcome here.
     */
    @Override
    public void orderPayCanceled(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/upmpback", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl orderPayCanceled onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Submits a comment to Comment/comment, attaching the token after the map fields.
     */
    @Override
    public void comment(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Comment/comment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl comment onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * History list request to Comment/historylist with the token; the log text differs from the
     * method name, but the item callbacks still get the same which object passed in.
     */
    @Override
    public void commentHistoryList(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Comment/historylist", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl commentList onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Pending list request to Comment/pendinglist; identical in shape to commentHistoryList apart
     * from the path and log text.
     */
    @Override
    public void commentPendingList(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Comment/pendinglist", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl commentPendingList onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Lists orders placed on the user's own cars through Order/mycarorderlist, sending the token
     * after the map fields.
     */
    @Override
    public void mycarOrderList(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/mycarorderlist", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl mycarOrder onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Order status on the owner side via Order/mycarorderstatus, with the same token and callback
     * rules as orderStatus.
     */
    @Override
    public void mycarOrderStatus(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/mycarorderstatus", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl mycarOrderStatus onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Posts to MyCar/ordermanage with the token; the response text goes to item unread, so any
     * badge count has to be parsed there.
     */
    @Override
    public void mycarOrderBadge(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/MyCar/ordermanage", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl mycarOrderbadge onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Sends the owner's decision on an order to Order/acceptance; which choice is made is carried
     * only by the listParams fields.
     */
    @Override
    public void operateMyCarOrder(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/Order/acceptance", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl operateMyCarOrder onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Balance detail query to User/balancedetail with the token; nothing here caches the reply, so
     * every call goes to the server.
     */
    @Override
    public void balanceList(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/User/balancedetail", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl balanceList onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }

    /**
     * Last of the token-bearing posts, to User/enchashment; like every method above it reports
     * through exactly one of item.onSuccess or item.onError for each request.
     */
    @Override
    public void balanceCash(IWhich which, IItem item, boolean async) {
        RequestParams params = new RequestParams();
        fillParams(which, item, params);

        if (Utils.Token.getToken() != null) {
            params.put("token", Utils.Token.getToken());
        }

        AsyncHttpClient client = null;
        if (async) {
            client = sClientAsync;
        } else {
            client = sClientSync;
        }

        client.post("http://www.carshare.example/carshare/User/enchashment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("ConnProxuImpl balanceCash onSuccess res:" + responseString);
                item.onSuccess(which, responseString, async);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                item.onError(which, ErrHandler.getErrViaStatusCode(statusCode), async);
            }
        });
    }
}
