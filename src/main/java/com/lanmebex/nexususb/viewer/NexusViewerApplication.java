/*
 * Application that prepares global state at start: onCreate first runs initialize, which calls the
 * base onCreate, sets night mode, installs the name hasher, the analytics handler, the raw decoder
 * choice and the file id resolver. It then moves listeners and file systems from the placeholder
 * AppHost into a LiveAppHost and swaps the field to it. Last it sets MTP flags and the mass
 * storage command class, and writes a preference.
 */
package com.lanmebex.nexususb.viewer;

import app.media.ProxyElement;
import app.media2.BitmapRequest;
import app.storage.FileIdResolver;
import app.storage.LocalFile;
import app.image.LibRawBitmapDecoder;
import app.colors.LocalFileNode;
import app.font.compat.TypefaceCompatHelper;
import app.tasks.Analytics;
import app.usb.command.CapacityDescriptor;
import app.ui.PendingMountRunnable;
import app.mtp.MtpConfig;
import app.hash.NameHasher;
import app.setup.Callbacks;
import app.host.AppHost;
import app.host.DeviceWatcher;
import app.host.LiveAppHost;
import app.licence.LicenceServer;
import archive.UpcaseNameHasher;

import app.common.HotSpot;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelStore;
import androidx.preference.PreferenceManager;

import com.lorsalor.usb.mass.MassStorageInterface;

public class NexusViewerApplication extends Application
{
    public static final int DEFAULT_FLAGS = 0;

    public final PendingMountRunnable deviceRegistry = new PendingMountRunnable();
    /**
     * Placeholder host made at construction; onCreate replaces it, so code reading this field
     * before onCreate finishes sees the placeholder.
     */
    public AppHost appHost = new AppHost(this, new HotSpot(12, false));
    public final ViewModelStore lifecycleRegistry = new ViewModelStore();
    public final DeviceWatcher deviceWatcher = new DeviceWatcher(this);

    /**
     * The base Application.onCreate is called here rather than in onCreate, so onCreate reaches it
     * only through this method.
     */
    public final void initialize() {

        // Preconfigure
        super.onCreate();
        // Switch the default delegate mode to 2 and re-apply it to every live delegate
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        NameHasher.hasher = new UpcaseNameHasher();
        Analytics.handler = new Callbacks(29);

        // Configure libRaw
        configureRawDecoder();

        // Both statics receive the same resolver instance.
        LocalFileNode.idCache = LocalFile.idReader = new FileIdResolver(5);
    }

    /**
     * Below Android N nothing changes and the cached constructor keeps its value. Otherwise the
     * "libRaw" preference decides: "always" caches the decoder constructor and sets the reflection
     * check to true, "asNeeded" caches it with the check false, and any other value clears the
     * constructor.
     */
    public final void configureRawDecoder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String libRawPolicy = prefs.getString("libRaw", getString(R.string.libRawDefault));
            boolean useLibRaw = "always".equals(libRawPolicy);
            if (useLibRaw || "asNeeded".equals(libRawPolicy)) {
                try {
                    TypefaceCompatHelper.cachedConstructor =
                            LibRawBitmapDecoder.class.getDeclaredConstructor(
                                    ProxyElement.class,
                                    BitmapRequest.class);
                } catch (NoSuchMethodException | SecurityException nsmex) {
                    // If the constructor lookup fails the decoder is left unset, but the check
                    // flag is still set just after.
                    TypefaceCompatHelper.cachedConstructor = null;
                }
                TypefaceCompatHelper.useReflectionCheck = useLibRaw;
            } else {
                TypefaceCompatHelper.cachedConstructor = null;
            }
        }
    }

    /** Whether this install holds a licence, as the licence server answers. */
    public boolean isLicensed() {
        return LicenceServer.isLicensed(getPackageName());
    }

    /** The app that a licence unlocks, named in the summaries of the settings it unlocks. */
    public String getPaidAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public final void onCreate() {
        initialize();
        // Replace the placeholder host, carrying over its listeners and entries
        final LiveAppHost owner = new LiveAppHost(this, appHost.config);
        // Listeners are moved, then cleared on the old host, so no listener is held by both.
        owner.listeners.addAll(appHost.listeners);
        appHost.listeners.clear();

        // Each file system is registered in the new host under its index in the old array.
        for (int i = 0; i < appHost.fileSystems.length; i++) {
            owner.register(appHost.fileSystems[i], i);
        }

        appHost = owner;

        MtpConfig.flags = 4100;
        MassStorageInterface.commandClass = CapacityDescriptor.class;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes the fixed count 999 on every start.
        preferences.edit().putInt("arrowsShownCount", 999).apply();
    }
}
