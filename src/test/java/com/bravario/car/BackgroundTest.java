/*
 * Tests the app's paths that start without a user tap, namely the connectivity receiver, the
 * user-and-config check service and the WeChat refresh broadcast, and also the parking booking
 * flow and the help page. The offline-start test swaps in OfflineStartApplication, which saves a
 * previous login and makes the stub server unreachable before the app starts, so the startup login
 * fails. Changing the network state then makes the receiver start checkUserAndConfigService, which
 * the test runs by hand. The parking tests share openParkingForm and read list rows through
 * rowValue.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.bean.LoginStatusBean;
import com.bravario.car.service.checkUserAndConfigService;
import com.bravario.car.ui.other.ActivitySelectStore;
import com.bravario.car.ui.other.ActivityWebView;
import com.bravario.car.ui.park.ActivityParkInfo;
import com.bravario.car.ui.park.ActivityParkingCar;
import com.bravario.car.util.EncryptUtil;
import com.bravario.car.util.SharedPreferencesUtil;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The parts nothing on screen starts: receivers, the check service, park and web pages. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Runs after every test, so pending work is settled before the next test starts.
     */
    @After
    public void tearDown() {
        TestSupport.settle();
    }

    /**
     * The app started offline by a user who had logged in before; LOGINS hears the user action
     * from the moment the model has made it.
     */
    public static class OfflineStartApplication extends BravarioApplication {
        /**
         * Static, so it is shared across tests in the same run; onCreate empties it before each
         * use.
         */
        static final TestSupport.Recorder LOGINS = new TestSupport.Recorder();

        @Override
        public void onCreate() {
            // Everything the startup login reads has to be in place before super.onCreate: a fresh
            // server that cannot be reached, and a stored status for the renter marked as logged
            // in.
            TestSupport.freshServer();
            StubServer.setReachable(false);
            LoginStatusBean status = new LoginStatusBean();
            status.setPhone(TestSupport.RENTER);
            status.setPassword(EncryptUtil.MD5.MD5String("123456"));
            status.setWasLogin(true);
            SharedPreferencesUtil.LoginStatus.setLoginStatus(this, status);
            super.onCreate();
            // Empties the lists left from an earlier run, since the recorder is static.
            LOGINS.successes.clear();
            LOGINS.failures.clear();
            getModel().attach(new AppModel.ModelObserver() {
                @Override
                public void onInitializing() {
                }

                @Override
                public void onInitialized() {
                    getModel().getAction(AppModel.ActionType.UserAction).attach(LOGINS);
                }
            });
        }
    }

    @Test
    @Config(application = OfflineStartApplication.class)
    public void networkBackLogsTheStoredUserInAndLoadsTheConfig() {
        AppModel model = TestSupport.model();
        UserAction user = (UserAction) model.getAction(AppModel.ActionType.UserAction);
        ConfigAction config = (ConfigAction) model.getAction(AppModel.ActionType.ConfigAction);
        TestSupport.Recorder recorder = OfflineStartApplication.LOGINS;
        // The startup login against the unreachable server did not succeed, so nothing is logged
        // on and the config is not loaded.
        assertFalse(recorder.await("UserAction_login"));
        assertFalse(user.isLoggedOn());
        assertFalse(config.isGlobalConfigUpdated());

        // With no network the receiver starts nothing.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, a connectivity broadcast must not start any service.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The condition is already true; this only passes through waitFor so the broadcast is
        // handled before the check.
        TestSupport.waitFor(() -> true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Server and network come back together, so the service's login can succeed.
        StubServer.setReachable(true);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // Drops the startup failure, so the await at 600 can be met only by the login that
        // follows.
        recorder.successes.clear();
        recorder.failures.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(checkUserAndConfigService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the service from it and
        // delivers one start command.
        Robolectric.buildService(checkUserAndConfigService.class, started).create().startCommand(0, 1);

        assertTrue(recorder.await("UserAction_login"));
        assertEquals(TestSupport.RENTER, user.getUser().getPhone());
        // Besides logging the user in, the service brings both the global and the car model config
        // up to date.
        TestSupport.waitFor(() -> config.isGlobalConfigUpdated() && config.isCarModelConfigUpdated());
    }

    @Test
    public void weChatRefreshBroadcastRegistersTheApp() {
        TestSupport.freshServer();
        // Cleared first so the assertion sees only the registration this broadcast causes.
        WXAPIFactory.REGISTER_REQUESTS.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        TestSupport.waitFor(() -> !WXAPIFactory.REGISTER_REQUESTS.isEmpty());
        // The first registration uses the app id the app is set up with.
        assertEquals("YOUR_WX_APP_ID", WXAPIFactory.REGISTER_REQUESTS.get(0));
    }

    @Test
    public void parkingIsBookedAtAnAirportStoreAndShown() {
        ActivityParkingCar parking = openParkingForm();

        parking.findViewById(R.id.ll_shop).performClick();
        Intent pick = shadowOf(parking).getNextStartedActivity();
        // The store picker is built from the same intent the parking form started, so it gets the
        // same extras.
        ActivitySelectStore stores = Robolectric.buildActivity(ActivitySelectStore.class, pick).setup().get();
        ListView list = (ListView) stores.findViewById(R.id.lv_store);
        // Picks position 1, and the picker's result code and intent are then passed back to the
        // form.
        list.performItemClick(null, 1, 0);
        shadowOf(parking).receiveResult(pick, shadowOf(stores).getResultCode(), shadowOf(stores).getResultIntent());
        String store = ((TextView) parking.findViewById(R.id.tv_shop_location)).getText().toString();

        parking.findViewById(R.id.ll_parking_car).performClick();
        // Parking and pickup times are each set by confirming the time dialog that their row
        // opens.
        confirmTimeDialog();
        parking.findViewById(R.id.ll_take_car).performClick();
        confirmTimeDialog();
        ((EditText) parking.findViewById(R.id.et_car_no)).setText("A1234");
        ((EditText) parking.findViewById(R.id.et_flight_no)).setText("CZ3101");
        parking.findViewById(R.id.tv_submit).performClick();
        // Without the agreement ticked, submitting starts no activity.
        assertTrue(shadowOf(parking).getNextStartedActivity() == null);

        ((CheckBox) parking.findViewById(R.id.checkbox_agreement)).setChecked(true);
        parking.findViewById(R.id.tv_submit).performClick();
        ActivityParkInfo info = TestSupport.next(parking, ActivityParkInfo.class);
        // The booking the server answers replaces the rows shown before it came.
        TestSupport.waitFor(() -> info.findViewById(R.id.lv_info) != null
                && ((ListView) info.findViewById(R.id.lv_info)).getAdapter() != null
                && store.equals(rowValue((ListView) info.findViewById(R.id.lv_info), 0)));
        ListView rows = (ListView) info.findViewById(R.id.lv_info);
        assertTrue(rows.isShown());
        // Row 4's value ends with the car number typed into the form.
        assertTrue(rowValue(rows, 4).endsWith("A1234"));
    }

    @Test
    public void helpPageOpensWithItsTitleAndAddress() {
        ActivityParkingCar parking = openParkingForm();
        parking.findViewById(R.id.txt_agreement_text).performClick();
        ActivityWebView web = TestSupport.next(parking, ActivityWebView.class);
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The help link loads a page on the app's site and sets a non-empty title.
        assertTrue(url.startsWith("http://www.carrental.example/"));
        assertFalse(((TextView) web.findViewById(R.id.txt_title)).getText().toString().isEmpty());
    }

    /** The booking form of a logged-in user with no booking, once it shows the located city. */
    private static ActivityParkingCar openParkingForm() {
        TestSupport.freshServer();
        TestSupport.login(TestSupport.RENTER);
        ConfigAction config = (ConfigAction) TestSupport.model().getAction(AppModel.ActionType.ConfigAction);
        TestSupport.waitFor(config::isGlobalConfigUpdated); // the stores to pick come with it
        ActivityParkingCar parking = Robolectric.buildActivity(ActivityParkingCar.class).setup().get();
        // Returns only once the form shows a located city name, since the view may not exist yet
        // or may still be empty.
        TestSupport.waitFor(() -> parking.findViewById(R.id.tv_city) != null
                && ((TextView) parking.findViewById(R.id.tv_city)).getText().length() > 0);
        return parking;
    }

    /**
     * Confirms the latest dialog and lets the resulting work run before returning.
     */
    private static void confirmTimeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnConfirm).performClick();
        TestSupport.waitFor(() -> true);
    }

    /**
     * Inflates the row at that position without a recycled view and returns the text of its last
     * TextView in depth-first order; for a row holding a label followed by a value, that is the
     * value. A row with no TextView leaves last null, and getText then throws
     * NullPointerException.
     */
    private static String rowValue(ListView rows, int position) {
        android.view.View row = rows.getAdapter().getView(position, null, rows);
        TextView last = null;
        for (TextView t : textViews(row)) {
            last = t;
        }
        return last.getText().toString();
    }

    /**
     * Collects TextViews in pre-order, taking children in index order. A TextView, including a
     * subclass such as EditText, is added and not searched further, and any other non-group view
     * adds nothing.
     */
    private static java.util.List<TextView> textViews(android.view.View v) {
        java.util.List<TextView> out = new java.util.ArrayList<>();
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(textViews(g.getChildAt(i)));
            }
        }
        return out;
    }
}
