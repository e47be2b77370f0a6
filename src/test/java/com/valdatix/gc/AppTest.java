package com.valdatix.gc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valdatix.gc.db.ClimatDB;
import com.valdatix.gc.db.KVDB;
import com.valdatix.gc.db.ZingeltonHelper;

import controller.HeatPumpController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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
        for (Class<?> c : new Class<?>[] {ZingeltonHelper.class, KVDB.class, ClimatDB.class}) {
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

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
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
}
