package com.valdatix.gc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valdatix.gc.db.ClimatDB;
import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.db.SingletonHelper;

import controller.HeatPumpController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: fresh singletons for each test's application, and the controller
 * stand-in on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected HeatPumpController controller;

    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {SingletonHelper.class, KVDB.class, ClimatDB.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("_myself");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopController() throws Exception {
        if (controller != null) controller.close();
    }

    /** Starts the controller stand-in and stores its address as the settings screen would. */
    protected HeatPumpController startController() throws Exception {
        controller = new HeatPumpController(0).start();
        KVDB db = KVDB.getInstance(app);
        db.setIP("127.0.0.1");
        db.setPort(controller.getPort());
        return controller;
    }

    /** Runs what the main looper holds: broadcasts and the results of background tasks. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** Presses the button that carries the given word. */
    protected boolean click(View view, int textId) {
        if (view instanceof Button && app.getString(textId).equals(((Button) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), textId)) return true;
            }
        }
        return false;
    }

    /** Starts the main screen from the launcher intent, with the given boolean extras set. */
    protected MainActivity launch(String... extras) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (String extra : extras) launcher.putExtra(extra, true);
        Class<?> cls = Class.forName(launcher.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(cls.asSubclass(MainActivity.class), launcher).setup().get();
    }

    protected String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Launches the main screen and waits until its first read has answered. */
    protected MainActivity launchRead(String... extras) throws Exception {
        MainActivity activity = launch(extras);
        waitFor(() -> !app.getString(R.string.main_connect).equals(text(activity, R.id.connection_state)));
        return activity;
    }
}
