/*
 * Runs the whole app inside Robolectric against a StubBackend. It then keeps a main-looper loop
 * going in which it plays the host for every service and activity the app starts. When the run
 * ends, it prints each request the backend served. Everything is driven by system properties, so
 * the same class serves as a quick run and as a longer interactive session.
 */
package com.aldevex;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.apis.ApiClient;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchFilterBuilder;
import com.aldevex.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import config.AppConfig;

/**
 * The start command (README "## Start"), not a test: Robolectric creates BaseApplication as the
 * host would, the stand-in backend runs and the app is pointed at it (with -Dstart.brand=true the
 * debug_enable_runtime_config setting is on, so the stand-in's brand file is merged first), then the launcher
 * activity (when the manifest has one) is started, and with -Dstart.listing=ID the listing screen for that
 * listing id of stubs/data/listings.json; the app runs for -Dstart.seconds (default 0).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to the console so the app's own logging appears beside the
        // AldeVex lines.
        ShadowLog.stream = System.out;
        StubBackend backend = StubBackend.start().pointApp();
        BaseApplication app = BaseApplication.getInstance();
        if (Boolean.getBoolean("start.brand")) {
            // the app downloads and merges the brand file, then restarts its launcher (started below)
            BaseApplication.getPreferences().edit().putBoolean("debug_enable_runtime_config", true).commit();
            // This polls at most 500 times, 20 ms apart, which is about 10 s. Reading the next
            // started activity removes it from Robolectric's queue, so the restart the app asks
            // for is consumed here, and the launcher is started once below instead.
            for (int i = 0; i < 500 && Shadows.shadowOf(app).getNextStartedActivity() == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        }
        // This is printed after the brand wait, so with start.brand set the name comes from the
        // config as it stands after that merge.
        System.out.println("AldeVex: " + AppConfig.getInstance().getAppName() + " " + BaseApplication.getVersionName()
                + " against " + BaseApplication.getBaseUrl());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("AldeVex: no launcher activity in the manifest");
        } else {
            // The launch intent names its activity only by class name, so the class is loaded by
            // reflection. setup() takes the activity through create, start and resume.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("AldeVex: started " + activity.getClass().getSimpleName());
        }
        String listing = System.getProperty("start.listing");
        if (listing != null) {
            // as a listing link would: the listing screen for the stand-in's listing, found as a cart's listing is
            HomeAnnotation annotation = ApiClient.getInstance().searchListings(SearchFilterBuilder.buildCriteria(null, List.of(listing))).get(0);
            Intent details = new Intent(app, ListingDetailsActivity.class).putExtra("com.aldevex.ANNOTATION", annotation);
            Activity activity = Robolectric.buildActivity(ListingDetailsActivity.class, details).setup().get();
            System.out.println("AldeVex: started " + activity.getClass().getSimpleName() + " for " + listing);
        }

        // With the default of 0 seconds the deadline is already reached after the first pass, but
        // the do-while still drains pending services and screens once. For example,
        // start.seconds=5 keeps the loop running for 5000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 0);
        do {
            // the host runs the services the app starts
            for (Intent service; (service = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            // and the screens it opens (an address to view is only printed)
            for (Intent screen; (screen = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                // An intent with no component, such as one that only views an address, can't be
                // built as an activity, so only its data string is printed.
                if (screen.getComponent() != null) {
                    Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup();
                }
                System.out.println("AldeVex: opened " + (screen.getComponent() != null ? screen.getComponent().getShortClassName() : screen.getDataString()));
            }
            // Runs main-thread work that other threads have posted, then sleeps 50 ms of real time
            // so those threads can move on.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // requests() holds every request the backend served during the run, which gives the count
        // and the method and path listing below.
        System.out.println("AldeVex: " + backend.requests().size() + " requests served");
        backend.requests().forEach(r -> System.out.println("AldeVex:   " + r.method + " " + r.path));
    }
}
