/*
 * Shows a fixed layout listing the voice commands, with no logic beyond setting the content view.
 */
package com.valdatix.gc;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * List all possible commands
 */
public class SpeechCommandsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speechcommands);
    }
}
