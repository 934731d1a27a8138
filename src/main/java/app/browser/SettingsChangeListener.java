/*
 * Applies the side effect for each changed setting on the settings screen: switching the
 * auto-launch component, reconfiguring the raw decoder, resetting USB sessions, reinitialising
 * logging, refreshing summaries, or syncing the write checkbox. It works through the owning
 * fragment, and several branches call requireActivity, so it must only fire while that fragment is
 * attached; the fragment registers it in onViewCreated and unregisters it in onDestroyView.
 */
package app.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;

import app.logging.LogSettings;
import app.usb2.UsbDeviceSession;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

public final class SettingsChangeListener implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    public final SettingsFragment fragment;

    public SettingsChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        SettingsFragment f = this.fragment;
        // Keys with no case here fall through with no effect.
        switch (key) {
            case "launchAutomaticallyMulti":
                Context context = f.getContext();
                int logLevel = LogSettings.level;
                NexusViewerApplication app = (NexusViewerApplication)
                        context.getApplicationContext();
                String pkgName = app.getPackageName();
                // The component gets its default (manifest) state only when the stored value is
                // "usb"; any other stored value disables it, and with nothing stored the
                // string-resource default decides.
                int nUsb = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("launchAutomaticallyMulti",
                        context.getString(R.string.pref_autolaunch_stock_usb))
                        .equals("usb") ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                context.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(pkgName, pkgName + ".AutoLaunchActivity"), nUsb,
                        PackageManager.DONT_KILL_APP);
                break;
            case "libRaw":
                NexusViewerApplication appRef = (NexusViewerApplication)
                        f.requireActivity().getApplication();
                // Reconfigures the decoder from the new value, then shows the selected entry as
                // the list summary.
                appRef.configureRawDecoder();
                f.refreshListSummary("libRaw");
                break;
            case "usbDriver": {
                f.refreshListSummary("usbDriver");
                NexusViewerApplication application = (NexusViewerApplication)
                        f.requireActivity().getApplication();
                int level = LogSettings.level;
                System.currentTimeMillis();
                // close and forget every open device, then restart the watcher
                UsbDeviceSession[] devices = application.appHost.devices;
                // Each open session is closed and its slot nulled, so no slot still points to a
                // closed session when the watcher restarts; empty slots are skipped.
                for (int i = 0; i < devices.length; i++) {
                    UsbDeviceSession device = devices[i];
                    if (device != null) {
                        device.close();
                        devices[i] = null;
                    }
                }
                application.deviceWatcher.restart();
                break;
            }
            case "debug3":
                ((MainActivity) f.requireActivity()).initLogging();
                break;
            case "exposeServer":
            // Both keys feed the WebDAV summary: exposeServer can change the host shown, and
            // enableWebdav decides whether the server checkbox is enabled.
            case "enableWebdav":
                f.updateWebdavSummary();
                break;
            case "enableWriteTerms":
                // Only switching the terms flag on is mirrored into the enableWrite checkbox;
                // switching it off leaves the checkbox as it is, and a missing checkbox is
                // skipped.
                if (sp.getBoolean("enableWriteTerms", false)) {
                    CheckBoxPreference cbp = (CheckBoxPreference) f.findPreference("enableWrite");
                    if (cbp != null) {
                        cbp.setChecked(sp.getBoolean("enableWriteTerms", true));
                    }
                }
                break;
        }
    }

}
