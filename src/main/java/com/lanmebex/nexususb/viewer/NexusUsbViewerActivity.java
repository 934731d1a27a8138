/*
 * Full-screen launch activity that runs Setup.init after the base activity is created, then shows
 * a nag dialog at most once a week, keeping the time of the last showing in default shared
 * preferences under "lastNag".
 */
package com.lanmebex.nexususb.viewer;

import app.browser.MainActivity;
import app.dialogs.NagDialog;
import app.setup.Setup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.preference.PreferenceManager;

public class NexusUsbViewerActivity extends MainActivity
{
    public NexusUsbViewerActivity() {

        // The AppCompatActivity constructor registers the appcompat saved state provider and
        // context listener.

        fullscreen = true;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Setup.init();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final long lastNag = preferences.getLong("lastNag", 0);
        final long now = System.currentTimeMillis();
        // With nothing stored, lastNag is 0, so the first launch shows the dialog; if it was last
        // shown 8 days ago, lastNag plus 7 days is before now and it shows again, while 3 days ago
        // it does not.
        if (lastNag  + DateUtils.WEEK_IN_MILLIS < now) {
            new NagDialog().show(getSupportFragmentManager(), "nag");
            preferences.edit().putLong("lastNag", now).apply();
        }
    }
}
