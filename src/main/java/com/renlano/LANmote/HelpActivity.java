/*
 * Builds the instructions screen in code: one padded TextView holding the instructions string,
 * inside a ScrollView so that long text can scroll.
 */
package com.renlano.LANmote;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renlano.LANmote.Lite.R;

/**
 * Instructions screen opened from the main screen's menu.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px; the cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.instructions);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
