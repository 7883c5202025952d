/*
 * Drives the app's launch under Robolectric, with the StubServer reset before the test and allowed
 * to settle after it. The test builds the welcome screen and follows each started intent with
 * TestSupport.next. It pages the leading screen to its end, taps the button that appears there,
 * then checks the main screen's drawer, fragments and tab content and renders it to a PNG. A
 * second welcome screen built in the same test must go straight to the main screen, so the first
 * pass has to have recorded that the leading pages were seen.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.bravario.car.ui.main.ActivityLeadingPage;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.ui.main.ActivityWelcome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start job, and the README's start command: from the launcher, a first run goes through the
 * leading pages to the main screen; a later run goes straight there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() {
        // Puts the StubServer back to its seed data before the launch.
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        // Runs the looper until the server is quiet, so no late answer reaches the next test.
        TestSupport.settle();
    }

    @Test
    public void start() throws Exception {
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        ActivityLeadingPage leading = TestSupport.next(welcome, ActivityLeadingPage.class);

        ViewPager pager = (ViewPager) leading.findViewById(R.id.pager);
        // Jumps to the last page; with three pages the index set is 2. The button is looked up
        // only after waitFor has run the looper until it is in the view tree.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        TestSupport.waitFor(() -> leading.findViewById(R.id.txt_experience) != null);
        leading.findViewById(R.id.txt_experience).performClick();
        // next fails unless the click starts ActivityMain itself.
        ActivityMain main = TestSupport.next(leading, ActivityMain.class);
        assertMainScreen(main);
        draw(main, "target/start.png");
        System.out.println("Reached: " + main.getClass().getName() + " with its tabs and drawer; drawn to target/start.png");

        // A fresh welcome screen with no extras; next checks by class name that it starts
        // ActivityMain directly.
        ActivityWelcome again = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        assertMainScreen(TestSupport.next(again, ActivityMain.class));
    }

    private static void assertMainScreen(ActivityMain main) {
        // The main screen's layout must be the drawer, holding the drawer fragment, the container
        // fragment and visible tab content.
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(View.VISIBLE, main.findViewById(R.id.realtabcontent).getVisibility());
    }

    private static void draw(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Draws the whole window, decor included, at its laid-out size; native graphics mode gives
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 has no effect; try-with-resources closes the file
            // even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
