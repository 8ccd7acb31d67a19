/*
 * Checks RuntimeConfigUtil, which reacts to the debug_enable_runtime_config preference. Turning
 * the flag on fetches a brand file from the server, merges it into AppConfig and restarts the app;
 * turning it off deletes the file and restarts again. The work runs off the main thread, so the
 * await helper polls a condition while pumping the main looper, failing after about five seconds.
 * A local server answering 500 covers a failed download.
 */
package com.aldevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.lifecycle.LiveData;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.stub.StubBackend;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class RuntimeConfigUtilTest {
    /**
     * Where the downloaded brand values are kept, in the app's files directory.
     */
    private File brandFile;

    @Before
    public void setUp() {
        StubBackend.start().pointApp();
        brandFile = new File(BaseApplication.getInstance().getFilesDir(), "brand-runtime.xml");
    }

    private static void setFlag(boolean on) {
        // commit writes synchronously, so the preference change is in place when the call returns.
        BaseApplication.getPreferences().edit().putBoolean("debug_enable_runtime_config", on).commit();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give about five seconds; the looper is idled each round so
        // main-thread callbacks can run.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more, so a timeout fails with an assertion instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void debugFlagDownloadsAndMergesTheBrandFileThenDeletesIt() throws Exception {
        ShadowApplication app = Shadows.shadowOf(BaseApplication.getInstance());
        assertEquals("AldeVex", AppConfig.getInstance().getAppName());
        // With no file and no flag, startup queues no activity; restarts are detected as started
        // activities.
        assertNull("no brand file, no restart", app.getNextStartedActivity());

        setFlag(true);
        await(() -> AppConfig.getInstance().getAppName().equals("AldeVex Preview"));
        // The restart shows up as a launcher-category intent on the application.
        await(() -> app.peekNextStartedActivity() != null);
        assertTrue(app.getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
        // the next launch, with the flag still on, neither downloads nor restarts again
        RuntimeConfigUtil.INSTANCE.observeDebugFlag();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // A fixed wait followed by no intent shows that no second restart happened, since await
        // cannot prove an absence.
        assertNull(app.getNextStartedActivity());
        assertTrue(brandFile.exists());
        // Besides the name, the merged entries include flags and strings from the brand file.
        assertTrue(AppConfig.getInstance().isEnabled("mraEnableAgentFavorites"));
        assertEquals("aldevex", AppConfig.getInstance().getString("mraCustomerShortCode"));

        setFlag(false);
        // Turning the flag off removes the file and restarts, and the packaged name returns.
        await(() -> !brandFile.exists());
        await(() -> app.peekNextStartedActivity() != null);
        assertEquals("AldeVex", AppConfig.getInstance().getAppName());
    }

    @Test
    public void givesRuntimeStringsByEntryNameElseThePackagedOnes() throws Exception {
        LiveData<String> appName = RuntimeConfigUtil.INSTANCE.getStringLiveData(R.string.app_name);
        // A no-op observer keeps the LiveData active so that it receives updates.
        appName.observeForever(v -> { });
        await(() -> "AldeVex".equals(appName.getValue()));

        setFlag(true);
        await(() -> "AldeVex Preview".equals(appName.getValue()));
        assertEquals("AldeVex Preview", RuntimeConfigUtil.INSTANCE.getString(R.string.app_name));
    }

    @Test
    public void aServerErrorOnTheDownloadKeepsThePackagedValues() throws Exception {
        // Port 0 picks a free port on the loopback address.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // Length -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            BaseApplication.getPreferences().edit()
                    .putString(BaseApplication.SERVER_URL, "http://localhost:" + failing.getAddress().getPort()).commit();
            ShadowApplication app = Shadows.shadowOf(BaseApplication.getInstance());
            setFlag(true);
            await(() -> app.peekNextStartedActivity() != null);
            // A failed download still restarts, but it leaves no brand file and keeps the packaged
            // name.
            assertFalse(brandFile.exists());
            assertEquals("AldeVex", AppConfig.getInstance().getAppName());
        } finally {
            failing.stop(0);
        }
    }
}
