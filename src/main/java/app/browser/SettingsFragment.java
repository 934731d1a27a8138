package app.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import app.prefs.PreferenceListener;
import app.strings.ErrorMessages;
import app.text.TextFormatter;

import com.google.android.gms.internal.measurement.d2_2;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import h0.r_2;
import h0.v_2;
import h0.w_2;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Settings screen that builds its preferences from XML, disables some by default and by API level,
 * and registers changeListener.
 */
public class SettingsFragment extends r_2
{
    public CheckBoxPreference webdavPreference;
    public CheckBoxPreference serverPreference;
    /**
     * Filled from the disabled-by-default array on each y0 call; the set keeps repeated keys out.
     */
    public final HashSet disabledKeys = new HashSet();
    public final SettingsChangeListener changeListener = new SettingsChangeListener(this);

    /**
     * The host stays "localhost" unless the app class is NexusUsbImporterApplication, exposeServer
     * is true and Wi-Fi is on.
     */
    public final void updateWebdavSummary() {
        w_2 prefManager = webdavPreference.u;
        final SharedPreferences sp = prefManager != null ? prefManager.e() : null;
        String host = "localhost";
        final NexusViewerApplication app = (NexusViewerApplication) o0().getApplication();
        String runsIn = app.getClass().getSimpleName();
        if (runsIn.equals("NexusUsbImporterApplication") && sp.getBoolean(
                "exposeServer", false))
        {
            WifiManager wmgr = (WifiManager) q0().getSystemService(Context.WIFI_SERVICE);
            if (wmgr.isWifiEnabled()) {
                WifiInfo wifiInfo = wmgr.getConnectionInfo();
                // the Wi-Fi address comes as a little-endian int
                ByteBuffer ba = ByteBuffer.allocate(Integer.BYTES);
                // Writing the int little-endian yields the bytes in address order, e.g. 0x0100A8C0
                // gives C0 A8 00 01, which is 192.168.0.1.
                ba.order(ByteOrder.LITTLE_ENDIAN);
                ba.putInt(wifiInfo.getIpAddress());
                try {
                    // getByAddress throws only for an illegal array length; this array is always 4
                    // bytes, and on failure host stays "localhost".
                    Inet4Address addr = (Inet4Address) Inet4Address.getByAddress(null, ba.array());
                    host = addr.getHostAddress();
                } catch (UnknownHostException e) {
                    // Don't set a host
                }
            }
        }
        String url = ErrorMessages.concat(host, ":8321/webdav");
        String html = M().getString(R.string.pref_webdav_summary,
                TextFormatter.join("dav://", url), TextFormatter.join("http://", url));
        webdavPreference.w(html);
        // The value passed to serverPreference comes from enableWebdav, not exposeServer.
        serverPreference.u(sp.getBoolean("enableWebdav", false));
    }

    @Override
    public final void X(Bundle savedInstanceState) {
        super.X(savedInstanceState);
        u0(true);
    }

    @Override
    public final void Y(Menu menu, MenuInflater inflater) {
        // Leaves the options menu empty while this screen is shown.
        menu.clear();
    }

    @Override
    public final void a0() {
        super.a0();
        Context context = q0();
        SharedPreferences settings = context.getSharedPreferences(w_2.b(context), Context.MODE_PRIVATE);
        // Must be the same instance that y0 registered on the same named file; the final field
        // guarantees that.
        settings.unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public final void j0() {
        super.j0();
        d2_2 ab = o0().m();
        if (ab != null) {
            ab.O();
        }
    }

    @Override
    public final void l0(View view, Bundle savedInstanceState) {
        super.l0(view, savedInstanceState);
        // Summaries are filled once here; later changes arrive through changeListener.
        refreshListSummary("usbDriver");
        refreshListSummary("libRaw");
        updateWebdavSummary();
    }

    @Override
    public final void y0(String key) {
        w_2 pm = this.p0;
        if (pm == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            Context context = q0();
            int preferencesXml = 2132082689;
            PreferenceScreen screen;
            // pm.e stays true only while the XML is inflated and the pending editor is applied,
            // and is reset before the root is swapped.
            pm.e = true;
            v_2 inflater = new v_2(context, pm);
            XmlResourceParser parser = context.getResources().getXml(preferencesXml);

            PreferenceGroup rootObj;
            try {
                rootObj = inflater.c(parser);
            } finally {
                // The parser is closed even if inflation throws.
                parser.close();
            }
            screen = (PreferenceScreen) rootObj;
            screen.k(pm);
            SharedPreferences.Editor editor = pm.d;
            if (editor != null) {
                editor.apply();
            }

            pm.e = false;
            Preference prefNow;
            // With a key, that key's preference must itself be a PreferenceScreen or
            // IllegalArgumentException is thrown; a null key keeps the whole inflated screen.
            if (key != null) {
                prefNow = screen.z(key);
                if (!(prefNow instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException(
                            ErrorMessages.concat3("Preference object with key ", key, " is not a PreferenceScreen"));
                }
            } else {
                prefNow = screen;
            }
            PreferenceScreen newRoot = (PreferenceScreen) prefNow;
            w_2 pm1 = this.p0;
            PreferenceGroup oldRoot = pm1.g;
            // The root changes only when it differs. Message 1 is posted only if none is pending,
            // so repeated calls don't queue duplicates.
            if (newRoot != oldRoot) {
                if (oldRoot != null) {
                    oldRoot.n();
                }
                pm1.g = newRoot;
                if (newRoot != null) {
                    r0 = true;
                    if (this.s0 && !this.u0.hasMessages(1)) {
                        this.u0.obtainMessage(1).sendToTarget();
                    }
                }
            }
            context = q0();
            String sharedPrefsFileName = w_2.b(context);
            SharedPreferences sp = context.getSharedPreferences(sharedPrefsFileName, Context.MODE_PRIVATE);

            // disable the preferences listed as disabled by default.
            disabledKeys.addAll(Arrays.asList(M().getStringArray(R.array.settings_keys_disabled_by_default)));
            // Keys with no matching preference are skipped.
            for (Object k : disabledKeys) {
                String key1 = (String) k;
                Preference pref = x0(key1);
                if (pref != null) {
                    pref.u(false);
                }
            }
            // updateWebdavSummary reads both fields, and they are assigned only here.
            this.webdavPreference = (CheckBoxPreference) x0("enableWebdav");
            this.serverPreference = (CheckBoxPreference) x0("exposeServer");

            CheckBoxPreference enableWrite = (CheckBoxPreference) x0(
                    "enableWrite");
            // A default-disabled enableWrite gets no listener. Its value starts from
            // enableWriteTerms, which defaults to false.
            if (enableWrite != null && !disabledKeys.contains("enableWrite")) {
                enableWrite.z(sp.getBoolean("enableWriteTerms",
                        false));
                enableWrite.x = new PreferenceListener(this, 3, enableWrite);
            }
            // Same u(false) call as the default-disabled loop, applied by API level.
            if (Build.VERSION.SDK_INT >= 26) {
                Preference photoHighQuality = x0("photoHighQuality");
                if (photoHighQuality != null)
                    photoHighQuality.u(false);
            }
            if (Build.VERSION.SDK_INT < 24) {
                Preference libRawSwitch = x0("libRaw");
                if (libRawSwitch != null)
                    libRawSwitch.u(false);
            }
            // Registered on the same named file that a0 unregisters from.
            sp.registerOnSharedPreferenceChangeListener(changeListener);

        }
    }

    /**
     * A missing preference is ignored; a negative index, meaning the value matches no entry,
     * leaves the summary as it was.
     */
    public final void refreshListSummary(String key) {
        ListPreference pref = (ListPreference) x0(key);
        if (pref != null) {
            int selectedIndex = pref.z(pref.o0);
            if (selectedIndex >= 0) {
                pref.w(pref.m0[selectedIndex]);
            }
        }
    }

}
