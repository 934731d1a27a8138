/*
 * Shows the app's preference screen, inflated from an XML resource, and keeps list summaries and
 * the WebDAV summary in step with stored values. onCreatePreferences builds the tree, greys out
 * keys that are disabled by default or by API level, and caches the two WebDAV-related checkboxes.
 * onViewCreated then registers the shared change listener and fills the summaries, and
 * onDestroyView unregisters it. The listener calls back into refreshListSummary and
 * updateWebdavSummary, so both depend on the tree and the cached checkboxes already existing.
 */
package app.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.prefs.PreferenceListener;
import app.prefs.PrefsUtil;
import app.text.ErrorMessages;
import app.text.TextFormatter;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;

public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Cached in onCreatePreferences; updateWebdavSummary reads both, so it must not run before
     * then.
     */
    public CheckBoxPreference webdavPreference;
    public CheckBoxPreference serverPreference;
    /**
     * Filled from the disabled-by-default array on each onCreatePreferences call; the set keeps
     * repeated keys out.
     */
    public final HashSet disabledKeys = new HashSet();
    public final SettingsChangeListener changeListener = new SettingsChangeListener(this);

    /**
     * Builds the WebDAV address shown in the summary. The host stays "localhost" unless the app
     * class is the importer variant, exposeServer is on and Wi-Fi is enabled; only then is the
     * device's Wi-Fi IPv4 address used.
     */
    public final void updateWebdavSummary() {
        PreferenceManager prefManager = webdavPreference.getPreferenceManager();
        final SharedPreferences sp = prefManager != null ? prefManager.getSharedPreferences() : null;
        String host = "localhost";
        final NexusViewerApplication app = (NexusViewerApplication) requireActivity().getApplication();
        String runsIn = app.getClass().getSimpleName();
        if (runsIn.equals("NexusUsbImporterApplication") && sp.getBoolean(
                "exposeServer", false))
        {
            WifiManager wmgr = (WifiManager) requireContext().getSystemService(Context.WIFI_SERVICE);
            if (wmgr.isWifiEnabled()) {
                WifiInfo wifiInfo = wmgr.getConnectionInfo();
                // the Wi-Fi address comes as a little-endian int
                ByteBuffer ba = ByteBuffer.allocate(Integer.BYTES);
                // Little-endian order puts the int's lowest byte first: 0x0100A8C0 becomes the
                // bytes C0 A8 00 01, which reads as 192.168.0.1.
                ba.order(ByteOrder.LITTLE_ENDIAN);
                ba.putInt(wifiInfo.getIpAddress());
                try {
                    // getByAddress with four bytes yields an Inet4Address, so the cast holds; it
                    // throws only for an illegal address length.
                    Inet4Address addr = (Inet4Address) Inet4Address.getByAddress(null, ba.array());
                    host = addr.getHostAddress();
                } catch (UnknownHostException e) {
                    // Don't set a host
                }
            }
        }
        String url = ErrorMessages.concat(host, ":8321/webdav");
        String html = getResources().getString(R.string.pref_webdav_summary,
                TextFormatter.join("dav://", url), TextFormatter.join("http://", url));
        webdavPreference.setSummary(html);
        // The server checkbox can only be used while WebDAV is enabled.
        serverPreference.setEnabled(sp.getBoolean("enableWebdav", false));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called at all; that method clears the menu so
        // this screen shows no menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Context context = requireContext();
        SharedPreferences settings = context.getSharedPreferences(PrefsUtil.getSharedPreferencesName(context), Context.MODE_PRIVATE);
        // Must be the same instance that onViewCreated registered on the same named file; the
        // final field guarantees that.
        settings.unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs on every start; the cast requires the host to be an AppCompatActivity.
        ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (ab != null) {
            ab.show();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();
        // Registers on the same named file that onCreatePreferences reads. The summaries are then
        // filled once here, because the listener only fires on later changes.
        context.getSharedPreferences(PrefsUtil.getSharedPreferencesName(context), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(changeListener);
        refreshListSummary("usbDriver");
        refreshListSummary("libRaw");
        updateWebdavSummary();
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String key) {
        PreferenceManager pm = getPreferenceManager();
        if (pm == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            setPreferencesFromResource(R.xml.preferences, key);
            Context context = requireContext();
            String sharedPrefsFileName = PrefsUtil.getSharedPreferencesName(context);
            SharedPreferences sp = context.getSharedPreferences(sharedPrefsFileName, Context.MODE_PRIVATE);

            // disable the preferences listed as disabled by default.
            disabledKeys.addAll(Arrays.asList(getResources().getStringArray(R.array.settings_keys_disabled_by_default)));
            for (Object k : disabledKeys) {
                String key1 = (String) k;
                Preference pref = findPreference(key1);
                if (pref != null) {
                    pref.setEnabled(false);
                }
            }
            this.webdavPreference = (CheckBoxPreference) findPreference("enableWebdav");
            this.serverPreference = (CheckBoxPreference) findPreference("exposeServer");

            CheckBoxPreference enableWrite = (CheckBoxPreference) findPreference(
                    "enableWrite");
            // enableWrite is only wired when it is not disabled by default: it starts checked from
            // the stored enableWriteTerms flag and gets a PreferenceListener for later changes.
            if (enableWrite != null && !disabledKeys.contains("enableWrite")) {
                enableWrite.setChecked(sp.getBoolean("enableWriteTerms",
                        false));
                enableWrite.setOnPreferenceChangeListener(new PreferenceListener(this, 3, enableWrite));
            }
            // Same setEnabled(false) call as the default-disabled loop, applied by API level.
            if (Build.VERSION.SDK_INT >= 26) {
                Preference photoHighQuality = findPreference("photoHighQuality");
                if (photoHighQuality != null)
                    photoHighQuality.setEnabled(false);
            }
            // Below API 24 the libRaw switch is greyed out, so this screen cannot change it there.
            if (Build.VERSION.SDK_INT < 24) {
                Preference libRawSwitch = findPreference("libRaw");
                if (libRawSwitch != null)
                    libRawSwitch.setEnabled(false);
            }
        }
    }

    /**
     * Shows the chosen entry's label as the summary. The key must name a ListPreference, or the
     * cast fails. findIndexOfValue returns -1 for a null or unknown value, which leaves the old
     * summary. For entry values [a, b] and stored value b, the index is 1 and the summary becomes
     * entries[1].
     */
    public final void refreshListSummary(String key) {
        ListPreference pref = (ListPreference) findPreference(key);
        if (pref != null) {
            int selectedIndex = pref.findIndexOfValue(pref.getValue());
            if (selectedIndex >= 0) {
                pref.setSummary(pref.getEntries()[selectedIndex]);
            }
        }
    }

}
