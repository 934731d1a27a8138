/*
 * Builds the app's settings screen from an XML resource and keeps a few entries in step with the
 * stored values. onCreate adjusts the entries once, greying out one fixed set when the application
 * reports it is unlicensed, and then registers the activity as a change listener. Each later
 * change to a key in resultKeys is recorded as a true boolean extra on one lazily created result
 * intent. Changes to exposeServer or mediaMetadata also refresh the WebDAV summary or the
 * histogram entry's enabled state.
 */
package com.lanmebex.nexususb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;
import com.lorsalor.net.NetworkUtils;

import java.net.Inet4Address;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Settings screen; changed keys are reported to the caller through the result intent. */
public class Preferences extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Keys disabled when the application reports it is unlicensed; each must exist in the
     * preferences XML, since findPreference's result is used without a null check.
     */
    private static final String[] unlicensedKeys = {
        "slideShowDelay",
        "exposeServer",
        "enableWrite",
        "downloadManager2",
        "defaultLocations",
        "defaultAndroidLocations",
        "mediaMetadata",
        "slideShowLoop",
        "slideShowRandom",
        "videoLargeThumbs",
        "launchAutomaticallyMulti",
        "enableWebdav",
        "extractRawJpeg",
        "photoHighQuality",
    };

    /**
     * Keys whose changes are reported back to the caller as boolean extras; other keys change
     * silently.
     */
    private static final List<String> resultKeys = Arrays.asList(
            "enableWrite",
            "defaultAndroidLocations",
            "photoLargeThumbs",
            "photoDateColor",
            "justShowJpeg",
            "mediaMetadata",
            "slowRead",
            "videoLargeThumbs",
            "launchAutomaticallyMulti",
            "enableWebdav",
            "exposeServer",
            "photoHistogram",
            "hidePortraitPreview",
            "photoHighQuality",
            "extractRawJpeg",
            "forceId3Ja");

    public static boolean isFloDevice() {
        // "flo" hardware defaults to staying awake while connected
        return "flo".equals(Build.HARDWARE);
    }

    /**
     * Compares only the language code, so both ja_JP and plain ja count as Japanese.
     */
    private static boolean isJapanese() {
        Locale locale = Locale.getDefault();
        return Locale.JAPANESE.getLanguage().equals(locale.getLanguage());
    }

    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        super.onCreate(savedInstanceState);

        // Checked before the XML is loaded: the absence of this key is what marks a first run, and
        // only then is its default set for this device.
        boolean firstRun = !prefs.getAll().containsKey("stayAwakeConnected");

        NexusViewerApplication application = (NexusViewerApplication) getApplication();
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        if(!application.isLicensed()) {
            for(String key : unlicensedKeys) {
                findPreference(key).setEnabled(false);
            }
        }

        // Until enableWriteTerms is stored as true, enableWrite is forced off each time the screen
        // opens.
        boolean enableWriteChecked = prefs.getBoolean("enableWriteTerms", false);
        if(!enableWriteChecked) {
            CheckBoxPreference enableWrite =
                    (CheckBoxPreference) findPreference("enableWrite");
            enableWrite.setChecked(false);
        }
        if(firstRun) {
            CheckBoxPreference stayAwakeConnected = (CheckBoxPreference)findPreference("stayAwakeConnected");
            stayAwakeConnected.setChecked(isFloDevice());
        }

        ListPreference launchAutomatically = (ListPreference) findPreference("launchAutomaticallyMulti");
        launchAutomatically.setSummary(getString(R.string.prefLaunchAutomaticallySummary, application.getPaidAppName()));
        findPreference("photoHighQuality").setSummary(getString(R.string.prefPhotoHighQualitySummary, application.getPaidAppName()));
        updateWebdavSummary();
        updateHistogramEnabled();

        if(!isJapanese()) {
            // Forced ID3 conversion is only offered for Japanese
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(preferenceScreen.findPreference("forceId3Ja"));
        }
        // Registered last, so the changes made above during setup are never reported through the
        // result intent.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The address reads localhost unless the app is licensed, exposeServer is on and a local IPv4
     * address is found.
     */
    private void updateWebdavSummary() {
        CheckBoxPreference enableWebdav = (CheckBoxPreference) findPreference("enableWebdav");
        if(enableWebdav != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String hostAddress = "localhost";
            if(((NexusViewerApplication) getApplication()).isLicensed() && prefs.getBoolean("exposeServer", false)) {
                Inet4Address address = NetworkUtils.getLocalIpv4Address(this);
                if(address != null) {
                    hostAddress = address.getHostAddress();
                }
            }
            hostAddress += ":8321/webdav";
            String dav = "dav://" + hostAddress;
            String http = "http://" + hostAddress;
            enableWebdav.setSummary(getString(R.string.prefEnableWebdavSummary, dav, http));
        }
    }

    private void updateHistogramEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBoxPreference enableHistogram = (CheckBoxPreference) findPreference("photoHistogram");
        if(enableHistogram != null) {
            // The histogram option is usable only while mediaMetadata is on; it defaults to off
            // when unset.
            enableHistogram.setEnabled(prefs.getBoolean("mediaMetadata", false));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Pairs with the registration in onCreate so the listener does not outlive the activity.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key)
    {
        if(resultKeys.contains(key)) {
            // Only true is ever stored, so the caller learns which keys changed, not their new
            // values; a repeated change just overwrites the same extra.
            putResultExtra(key, true);
        }
        if(key.equals("exposeServer")) {
            updateWebdavSummary();
        } else if(key.equals("mediaMetadata")) {
            updateHistogramEnabled();
        }
    }

    private void putResultExtra(String key, boolean value) {
        if(resultIntent == null) {
            resultIntent = new Intent();
        }
        resultIntent.putExtra(key, value);
        // Setting the result again on each change keeps RESULT_OK with every key gathered so far;
        // with no reported change the result is never set.
        setResult(RESULT_OK, resultIntent);
    }
}
