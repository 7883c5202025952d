/*
 * Checks the application model's configuration and version actions against a stub server reset
 * before each test. The config action loads the global and car model configs, and the stored
 * copies in shared preferences are checked once they appear. The other action's checkVersion
 * reports the server's latest version to an attached recorder under the tag it is given, and the
 * test changes the server's latest version between calls.
 */
package com.bravario.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.OtherAction;
import com.bravario.car.util.SharedPreferencesUtil;
import com.bravario.car.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The application starts its model, loads the configuration and checks the version. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        TestSupport.settle();
    }

    @Test
    public void configIsLoadedFromTheServerAndKept() {
        ConfigAction config = (ConfigAction) TestSupport.model().getAction(AppModel.ActionType.ConfigAction);
        // Both flags must be set before values are read, since the two configs load separately and
        // either may arrive first.
        TestSupport.waitFor(() -> config.isGlobalConfigUpdated() && config.isCarModelConfigUpdated());

        assertEquals(2, config.getmGlobalConfig().server_version);
        assertTrue(config.getAllCities().contains("广州"));
        assertTrue(config.getmCarModelConfig().brandSize() > 1);
        // The proxy keeps each config once its load is reported.
        Context context = RuntimeEnvironment.getApplication();
        // A second wait is needed because the stored copies can appear later than the in-memory
        // flags above.
        TestSupport.waitFor(() -> SharedPreferencesUtil.GlobalConfig.getGlobalConfig(context) != null
                && SharedPreferencesUtil.CarModel.getCarModel(context) != null);
        assertEquals(2, SharedPreferencesUtil.GlobalConfig.getGlobalConfig(context).server_version);
        assertEquals(2, SharedPreferencesUtil.CarModel.getCarModel(context).server_version);
    }

    @Test
    public void versionCheckTellsWhetherTheServerHoldsANewerVersion() {
        OtherAction other = (OtherAction) TestSupport.model().getAction(AppModel.ActionType.OtherAction);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        other.attach(recorder);
        int current = Utils.Version.getVersionCode();

        // The second argument is the tag the recorder waits for, which tells this check's report
        // apart from the next one.
        other.checkVersion(current, "same");
        assertTrue(recorder.await("same"));
        assertEquals(current, other.getVersion().getVersion_code());

        // With the server's latest version raised by one, the next check reports current + 1; with
        // current 1, it reports 2.
        StubServer.setLatestVersion(current + 1);
        other.checkVersion(current, "newer");
        assertTrue(recorder.await("newer"));
        assertEquals(current + 1, other.getVersion().getVersion_code());
    }
}
