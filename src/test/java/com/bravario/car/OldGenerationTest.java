/*
 * Drives the app's older screens through Robolectric against the server that
 * TestSupport.freshServer prepares. A JPush broadcast has to become a posted notification whose
 * content intent opens MainActivity, and that intent carries the pushed order only when a user is
 * logged in. AppModel has to hand out exactly one item for each IItem.ItemType. Each test starts
 * with a fresh server and a JPusher singleton bound to this test's application, and ends with
 * TestSupport.settle.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.bravario.car.model.AppModel;
import com.bravario.car.model.conn.ConnProxyImpl;
import com.bravario.car.model.item.IItem;
import com.bravario.car.push.JPusher;
import com.bravario.car.ui.ActivityLogon;
import com.bravario.car.ui.ActivityOrderDetail;
import com.bravario.car.ui.CustomViewPager;
import com.bravario.car.ui.MainActivity;
import com.bravario.car.ui.main.ActivityLeadingPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The old generation joined to the new one: a push message becomes a notification that opens the
 * old main screen; AppModel builds each old item once, on the connection and worker IItem names.
 */
@RunWith(RobolectricTestRunner.class)
public class OldGenerationTest {

    /**
     * Runs before each test. The pusher has to be replaced here because the singleton outlives the
     * application that Robolectric makes for each test.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        freshProcessPusher();
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    @Test
    public void pushMessageOpensMainActivityWithItsTabs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.model();
        // The user has been through the leading pages before.
        Robolectric.buildActivity(ActivityLeadingPage.class).setup();

        ActivityLogon logon = Robolectric.buildActivity(ActivityLogon.class).setup().get();
        ((EditText) logon.findViewById(R.id.edit_phone_number)).setText(TestSupport.RENTER);
        ((EditText) logon.findViewById(R.id.edit_password)).setText("123456");
        // Logging in first is what makes the notification below carry the order; the second test
        // sends the same push logged off and gets no extras.
        logon.findViewById(R.id.view_logon).performClick();
        // Logon finishes itself on success, so isFinishing marks the end of the login round trip.
        TestSupport.waitFor(logon::isFinishing);

        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        // Sent with the app's package as its category, as JPush's own broadcasts are.
        push.addCategory("com.bravario.car");
        push.putExtra(JPushInterface.EXTRA_MESSAGE, "Your order has been accepted");
        // The extra is a JSON string. Its order_no and car_no come back as the extras of the
        // opening intent, and an empty car_no stays empty.
        push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"order_no\":\"D100\",\"car_no\":\"\"}");
        app.sendBroadcast(push);
        // The broadcast is handled asynchronously, so the test polls for the notification rather
        // than reading it at once.
        TestSupport.waitFor(() -> notification(app) != null);

        Notification notification = notification(app);
        assertEquals("Your order has been accepted",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent wrapped in the PendingIntent without firing it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Bundle extras = open.getBundleExtra("bundle_extra_activity");
        assertEquals("D100", extras.getString("order_no"));
        assertEquals("", extras.getString("car_no"));

        // Firing the content intent records a started activity on the application's shadow.
        // MainActivity is then built from that intent so it sees the same extras.
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.pager);
        // Four pages, one for each tab checked below: find car, use car, my car and more.
        assertEquals(4, pager.getAdapter().getCount());
        for (int tab : new int[] {R.id.tab_find_car, R.id.tab_use_car, R.id.tab_my_car, R.id.tab_more}) {
            assertEquals(View.VISIBLE, main.findViewById(tab).getVisibility());
        }

        // The pushed order opens over the use-car tab, once the pager has settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.title_use_car).getVisibility());
        // The order detail is started by MainActivity itself, not by the application, so it is
        // read from the activity's shadow.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityOrderDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("D100", detail.getBundleExtra("bundle_extra_activity").getString("order_no"));

        // Switching to page 3 moves the visible title as well: only the current tab's title stays
        // visible.
        main.findViewById(R.id.tab_more).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.title_more).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.title_use_car).getVisibility());
    }

    @Test
    public void pushForLoggedOffUserOpensMainActivityWithoutExtras() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.model();
        // No one is logged in and the intent has no category, yet the notification still opens
        // MainActivity, only without the order bundle.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        push.putExtra(JPushInterface.EXTRA_MESSAGE, "New cars near you");
        push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"order_no\":\"D100\",\"car_no\":\"\"}");
        app.sendBroadcast(push);
        TestSupport.waitFor(() -> notification(app) != null);
        Intent open = shadowOf(notification(app).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertNull(open.getBundleExtra("bundle_extra_activity"));

        // Tapping a notification also arrives as its own JPush broadcast; for a logged-off user it
        // too starts MainActivity with no order.
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
        opened.putExtra(JPushInterface.EXTRA_EXTRA, "{\"order_no\":\"D100\",\"car_no\":\"\"}");
        app.sendBroadcast(opened);
        // idle runs the queued receiver on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertNull(started.getBundleExtra("bundle_extra_activity"));
    }

    @Test
    public void getOrNewItemBuildsEachItemOnceOnItsWorker() {
        AppModel model = TestSupport.model();
        // ITEM_MAX is passed over; every other type must yield an item.
        for (IItem.ItemType type : IItem.ItemType.values()) {
            if (type == IItem.ItemType.ITEM_MAX) {
                continue;
            }
            IItem item = model.getOrNewItem(type);
            // ITEM_CLASSES and ITEM_WORKERS are indexed by the type's ordinal, so their order has
            // to follow the enum's.
            assertEquals(IItem.ITEM_CLASSES[type.ordinal()], item.getClass().getName());
            // A second call returns the same object, so the model builds each item once and keeps
            // it.
            assertSame(item, model.getOrNewItem(type));
            assertTrue(item.getConn() instanceof ConnProxyImpl);
            assertNotNull(item.getCache());
            assertNotNull(item.getConfig());
            assertEquals("app-model-" + IItem.ITEM_WORKERS[type.ordinal()],
                    item.getWorker().getLooper().getThread().getName());
        }
        // The user and car items share one connection object rather than each holding its own.
        assertSame(model.getOrNewItem(IItem.ItemType.ITEM_USER).getConn(),
                model.getOrNewItem(IItem.ItemType.ITEM_CAR).getConn());
    }

    /**
     * JPusher is a process-wide singleton, and the tests share one process: the one an earlier
     * test's application made is dropped, and this test's application makes its own, as
     * BravarioApplication.onCreate does.
     */
    private static void freshProcessPusher() throws Exception {
        // Reflects on the private static sInstance field. The assertNotNull checks that the
        // application did create an instance before it is cleared.
        Field instance = JPusher.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        assertNotNull(instance.get(null));
        instance.set(null, null);
        // With the field now null, getInstance makes a new JPusher bound to this test's
        // application.
        JPusher.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Notification notification(Context app) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under id 413. It is null until the push receiver has
        // posted it, which the waits above rely on.
        return shadowOf(nm).getNotification(413);
    }
}
