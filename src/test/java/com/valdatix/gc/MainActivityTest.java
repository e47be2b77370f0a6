package com.valdatix.gc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    private MainActivity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> cls = Class.forName(launcher.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(cls.asSubclass(MainActivity.class), launcher).setup().get();
    }

    @Test
    public void nothingStoredAsksForSettings() throws Exception {
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.main_connect_conf),
                ((TextView) activity.findViewById(R.id.connection_state)).getText().toString());
        View settings = activity.findViewById(R.id.mainShowSettings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.functions).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivActiv).getVisibility());
        settings.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
