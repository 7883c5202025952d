package com.bravario.car;

import static org.junit.Assert.assertNotNull;

import com.bravario.car.model.AppModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: the app started as a user starts it, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void start() {
        TestSupport.freshServer();
        AppModel model = TestSupport.model();
        assertNotNull(model.getAction(AppModel.ActionType.ConfigAction));
        System.out.println("Reached: the application's model, initialized");
    }
}
