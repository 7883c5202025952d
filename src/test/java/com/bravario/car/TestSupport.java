/*
 * Shared helpers for the Robolectric tests. Each test class calls freshServer before and settle
 * after every test, and everything that waits goes through waitFor, which alternates running the
 * main looper with short sleeps so that answers arriving on other threads can post their
 * callbacks. model and initialized block until the application's AppModel reports it is
 * initialized; login and Recorder use that model's actions and collect outcomes per operation tag.
 * next pulls the intent a screen started and builds the target screen from it, which is how the
 * tests move between screens. Rows is a content provider returning whatever rows a test puts in
 * its static field.
 */
package com.bravario.car;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.util.EncryptUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the tests share: the stand-in server, waiting on the app's threads, recording results. */
public final class TestSupport {

    /**
     * Only static members; never instantiated.
     */
    private TestSupport() {
    }

    /** Starts the stand-in server once and puts it back to its seed data. */
    public static void freshServer() {
        StubServer.start();
        // The reset follows start on every call, so each test begins from seed data whatever
        // earlier tests changed.
        StubServer.reset();
    }

    /**
     * Runs the main looper until the stand-in has answered every call and no other came for a while:
     * after each test, so that no answer to its calls lands in the next one, and before a screen that
     * the answers to a test's earlier calls would reach.
     */
    public static void settle() {
        waitFor(() -> StubServer.quiet(100));
    }

    /** Runs the main looper until the condition holds, for at most 60 seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is fixed once; a condition still false after 60000 ms fails the test with
        // "timed out waiting".
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                // Idling before each re-check lets posted callbacks run; the 10 ms sleep gives
                // other threads time to deliver.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // One more idle after the condition holds, so work posted by the step that satisfied it
        // has run before the caller continues; waitFor(() -> true) relies on exactly this to drain
        // the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's model once it has finished initializing. */
    public static AppModel model() {
        return initialized(((BravarioApplication) RuntimeEnvironment.getApplication()).getModel());
    }

    /** The model once it has finished initializing. */
    public static AppModel initialized(AppModel model) {
        // A one-element array, because the anonymous observer can only capture effectively final
        // locals yet must set the flag.
        final boolean[] ready = new boolean[1];
        model.attach(new AppModel.ModelObserver() {
            @Override
            public void onInitializing() {
            }

            @Override
            public void onInitialized() {
                ready[0] = true;
            }
        });
        // Returns only after onInitialized has been called on this observer.
        waitFor(() -> ready[0]);
        return model;
    }

    /** The seed users of the stand-in server, all with the password 123456. */
    public static final String RENTER = "13800000001", OWNER = "13800000002", NEWCOMER = "13800000003";

    /** Logs a seed user in through the app's own UserAction, as the login screen does. */
    public static UserAction login(String phone) {
        // model() waits for initialization, so the action is ready before login is sent.
        UserAction user = (UserAction) model().getAction(AppModel.ActionType.UserAction);
        Recorder recorder = new Recorder();
        user.attach(recorder);
        // The password goes out as its MD5 string; "test_login" is the operation tag the recorder
        // waits on.
        user.login(phone, EncryptUtil.MD5.MD5String("123456"), "test_login");
        if (!recorder.await("test_login")) {
            // The message carries the reasons the server's failure callbacks gave.
            fail("login refused: " + recorder.reasons);
        }
        // Detached so this recorder collects nothing from later operations.
        user.detach(recorder);
        return user;
    }

    /** Waits until the screen starts another one, then starts that one as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        // The lambda stores the intent it pulls; getNextStartedActivity removes it from the queue,
        // so each started screen is taken once.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // A screen of another class fails the test, naming both classes.
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            fail("started " + started[0].getComponent().getClassName() + ", not " + expected.getName());
        }
        // Built from the started intent so its extras reach the new screen, and set up through
        // resume.
        return (T) Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** An action listener that keeps what it is told. */
    public static class Recorder implements ActionListener {
        public final List<String> successes = new ArrayList<>();
        /**
         * failures and reasons are appended together, so equal indexes belong to the same call.
         */
        public final List<String> failures = new ArrayList<>();
        public final List<String> reasons = new ArrayList<>();

        @Override
        public void onSuccess(String operation) {
            successes.add(operation);
        }

        @Override
        public void onFailure(String operation, int errCode, String reason) {
            failures.add(operation);
            reasons.add(reason);
        }

        /** Waits until the operation has succeeded or failed; true when it succeeded. */
        public boolean await(String operation) {
            waitFor(() -> successes.contains(operation) || failures.contains(operation));
            // Success wins when an operation is in both lists; false means it only failed.
            return successes.contains(operation);
        }
    }

    /** A content provider answering every query with the rows a test gives (the phone book, the photo store). */
    public static class Rows extends ContentProvider {
        /**
         * Static, so one set of rows serves every instance and every query until a test replaces
         * it.
         */
        public static Object[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uri, selection, arguments and order are ignored; each row must hold one value per
            // projected column, in order, or MatrixCursor.addRow throws IllegalArgumentException.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : rows) {
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports a PNG type.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores nothing; returns the given uri with id 1 appended.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Changes nothing and reports zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Likewise changes nothing and reports zero rows.
            return 0;
        }
    }
}
