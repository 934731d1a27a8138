package com.lanmebex.nexususb.viewer;

import app.browser.MainActivity;
import app.dialogs.NagDialog;
import app.setup.Setup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;

import e.i_2;

import h0.w_2;

import l.s_2;

public class NexusUsbViewerActivity extends MainActivity
{
    public NexusUsbViewerActivity() {

        // Register the appcompat saved state provider and context listener
        ((s_2) x.c).e("androidx:appcompat", new i_2(this));
        e(new e.j_2(this));

        fullscreen = true;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Setup.init();
        final SharedPreferences preferences = getSharedPreferences(w_2.b(this), MODE_PRIVATE);
        final long lastNag = preferences.getLong("lastNag", 0);
        final long now = System.currentTimeMillis();
        // Shows the nag at most once a week; a missing key reads 0, so the first launch always
        // shows it. The time is saved only when the dialog is shown.
        if (lastNag  + DateUtils.WEEK_IN_MILLIS < now) {
            new NagDialog().z0(n(), "nag");
            preferences.edit().putLong("lastNag", now).apply();
        }
    }
}
