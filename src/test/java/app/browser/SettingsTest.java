/*
 * Robolectric tests of the settings screen, driven the way a user reaches it. The first test seeds
 * the default SharedPreferences before launch and opens settings from the menu. It then checks
 * every top-level preference against its stored value and drives changes through choose, checking
 * each change's side effect. The second test toggles the write checkbox and reads the consent
 * state back through StorageCallable. grantAllFilesAccess runs before each test, so the phone's
 * storage can be opened by its path.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

import app.font.compat.TypefaceCompatHelper;
import app.logging.LogSettings;
import app.tasks.StorageCallable;

/**
 * The settings screen from the categories' menu: each setting shows its stored value, the keys
 * this app doesn't use are greyed out, and a change does what it means.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Picks the entry in the list setting's dialog, as a tap does. */
    static void choose(SettingsFragment settings, String key, String entry) {
        // The key must name a ListPreference; any other key leaves list null or fails the cast.
        ListPreference list = settings.findPreference(key);
        list.performClick();
        // The click only posts the dialog, so the looper must run before getLatestDialog can
        // return it.
        Launch.idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The index is found among the visible entry labels, not the stored values, so callers
        // pass text such as "Never".
        int index = Arrays.asList(list.getEntries()).indexOf(entry);
        choices.performItemClick(null, index, index);
        // Runs the change listener's posted work, so the caller's assertions see its effects.
        Launch.idle();
    }

    /**
     * The phone's external directory (Environment asks it for all-files access; Robolectric
     * starts with none) and all-files access, so that the phone's storage opens by its path.
     */
    @Before
    public void grantAllFilesAccess() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated");
        // The mode is keyed on op, uid and package, so it uses the app's own uid and package name
        // for the app's check to match it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void settingsShowTheirValuesAndApplyChanges() {
        // The cast holds only because this test runs under the app's own application class; the
        // other test classes set a plain Application in @Config.
        NexusViewerApplication app = (NexusViewerApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the values are in place before the fragment first reads
        // them.
        prefs.edit().putString("usbDriver", "sync").putBoolean("connectAutomatically", false)
                .putBoolean("enableWriteTerms", true).putInt("gestureOverlayInt", 1).commit();
        NexusUsbViewerActivity activity = Launch.start().get();
        // Opens the internal storage and waits for its categories, so that settings are opened
        // from the categories' menu.
        BrowseVolumeTest.tap(activity, "Internal shared storage");
        BrowseVolumeTest.waitFor(() -> BrowseVolumeTest.shows(activity, activity.getString(R.string.category_folders)));
        shadowOf(activity).clickMenuItem(R.id.settings);
        Launch.idle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container);

        assertTrue(Launch.texts(activity).contains("When a USB drive is attached"));
        // The usbDriver row starts off-screen, and only a bound row has its summary among the
        // texts; stored "sync" must show as "Synchronous".
        settings.scrollToPreference("usbDriver");
        Launch.idle();
        assertTrue(Launch.texts(activity).toString(), Launch.texts(activity).contains("Synchronous"));
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Only direct children of the screen are visited, and a kind matching none of the
        // branches, such as a category, is skipped.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            String key = p.getKey();
            if (p instanceof ListPreference) {
                ListPreference list = (ListPreference) p;
                // The summary must be the entry at the stored value's index, so every list here
                // needs a stored value that is one of its values.
                assertEquals(key, list.getEntries()[list.findIndexOfValue(prefs.getString(key, null))],
                        list.getSummary());
            } else if (p instanceof TwoStatePreference) {
                // An unset key reads as true, so a switch never written must show checked.
                assertEquals(key, prefs.getBoolean(key, true), ((TwoStatePreference) p).isChecked());
            } else if (p instanceof EditTextPreference) {
                String value = prefs.getString(key, null);
                // An edit-text field is checked only once a value is stored.
                if (value != null) assertEquals(key, value, String.valueOf(p.getSummary()));
            } else if (p instanceof SeekBarPreference) {
                assertEquals(key, prefs.getInt(key, -1), ((SeekBarPreference) p).getValue());
            }
        }
        assertFalse(prefs.getBoolean("connectAutomatically", true));
        // enableWrite was never written; its checked state comes from the seeded enableWriteTerms.
        assertTrue("writing follows the accepted terms", ((TwoStatePreference) settings.findPreference("enableWrite")).isChecked());
        for (String key : activity.getResources().getStringArray(R.array.settings_keys_disabled_by_default)) {
            // Every key in this resource array must exist on the screen, or findPreference returns
            // null here.
            assertFalse(key, settings.findPreference(key).isEnabled());
        }
        assertTrue(settings.findPreference("launchAutomaticallyMulti").isEnabled());

        // The alias that starts the app on a USB attach follows launchAutomaticallyMulti.
        ComponentName alias = new ComponentName(app.getPackageName(), app.getPackageName() + ".AutoLaunchActivity");
        // "Never" disables the alias. The other choice restores DEFAULT, the manifest's own state,
        // rather than forcing ENABLED.
        choose(settings, "launchAutomaticallyMulti", "Never");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(alias));
        choose(settings, "launchAutomaticallyMulti", "When a USB drive is attached");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(alias));

        // The RAW decoder choice follows libRaw.
        choose(settings, "libRaw", "Never");
        // These static fields follow the libRaw choice: null after "Never", set after "Always".
        assertNull(TypefaceCompatHelper.cachedConstructor);
        choose(settings, "libRaw", "Always");
        assertNotNull(TypefaceCompatHelper.cachedConstructor);
        assertTrue(TypefaceCompatHelper.useReflectionCheck);
        assertEquals("Always", settings.findPreference("libRaw").getSummary());

        choose(settings, "usbDriver", "Asynchronous");
        // The label "Asynchronous" is stored as the value "async".
        assertEquals("async", prefs.getString("usbDriver", null));
        assertEquals("Asynchronous", settings.findPreference("usbDriver").getSummary());

        // No idle follows this click, so the log level must change synchronously within the click.
        settings.findPreference("debug3").performClick();
        assertEquals(android.util.Log.DEBUG, LogSettings.level);
    }

    /** Writing needs both enableWrite and the recorded terms: the checkbox sets and clears both. */
    @Test
    public void writeCheckboxRecordsTheTerms() {
        NexusUsbViewerActivity activity = Launch.start().get();
        // Shown directly through replaceFragment, without the menu path the other test takes.
        SettingsFragment settings = new SettingsFragment();
        activity.replaceFragment(settings, "settings");
        Launch.idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        TwoStatePreference write = settings.findPreference("enableWrite");
        // Robolectric starts each test with empty preferences, so writing starts unchecked.
        assertFalse(write.isChecked());

        write.performClick();
        assertTrue(write.isChecked());
        assertFalse(StorageCallable.isWriteConsentMissing(activity));
        write.performClick();
        assertFalse(write.isChecked());
        assertTrue(StorageCallable.isWriteConsentMissing(activity));
        // Read with a true default, so unchecking must store false rather than only removing the
        // key.
        assertFalse(prefs.getBoolean("enableWriteTerms", true));
    }
}
