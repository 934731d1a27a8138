package com.lanmebex.nexususb.viewer;

import app.media.ProxyElement;
import app.media2.BitmapRequest;
import app.storage.FileIdResolver;
import app.storage.LocalFile;
import app.image.LibRawBitmapDecoder;
import app.colors.FileNode;
import app.font.compat.TypefaceCompatHelper;
import app.tasks.Analytics;
import app.usb.command.CapacityDescriptor;
import app.ui.PendingMountRunnable;
import app.mtp.MtpConfig;
import app.names.NameHashing;
import app.setup.Callbacks;
import app.host.AppHost;
import app.host.LiveAppHost;
import archive.UpcaseNameHasher;

import app.touch.HotSpot;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.lifecycle.O_2;

import com.lorsalor.usb.mass.MassStorageInterface;

import e.B_2;
import e.q_2;

import h0.w_2;

import java.lang.ref.WeakReference;

import o.f;

public class NexusViewerApplication extends Application
{
    public static final int DEFAULT_FLAGS = 0;

    public final PendingMountRunnable deviceRegistry = new PendingMountRunnable();
    public AppHost appHost = new AppHost(this, new HotSpot(12, false));
    public final O_2 lifecycleRegistry = new O_2();

    /**
     * onCreate is overridden and calls this, so Application.onCreate runs here, once, before the
     * rest of the setup.
     */
    public final void initialize() {

        // Preconfigure
        super.onCreate();
        // Switch the default delegate mode to 2 and re-apply it to every live delegate
        if (q_2.u != 2) {
            q_2.u = 2;
            synchronized (q_2.A) {
                final f delegates = q_2.z_3;
                final o.a_2 iterator = new o.a_2(delegates);
                while (iterator.hasNext()) {
                    // Entries are weak references; cleared ones are skipped.
                    final q_2 delegate = (q_2) ((WeakReference) iterator.next()).get();
                    if (delegate != null) {
                        ((B_2) delegate).n(true, true);
                    }
                }
            }
        }
        NameHashing.hasher = new UpcaseNameHasher();
        Analytics.handler = new Callbacks(29);

        // Configure libRaw
        configureRawDecoder();

        // Both fields share the one resolver instance.
        FileNode.idCache = LocalFile.resolver = new FileIdResolver(5);
    }

    public final void configureRawDecoder() {
        // Below Android N neither branch runs and cachedConstructor keeps its earlier value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final SharedPreferences prefs = getSharedPreferences(w_2.b(this), MODE_PRIVATE);
            // "always" and "asNeeded" look up the constructor; any other value clears it. A
            // missing key falls back to the resource default.
            String libRawPolicy = prefs.getString("libRaw", getString(R.string.libRawDefault));
            boolean useLibRaw = "always".equals(libRawPolicy);
            if (useLibRaw || "asNeeded".equals(libRawPolicy)) {
                try {
                    TypefaceCompatHelper.cachedConstructor =
                            LibRawBitmapDecoder.class.getDeclaredConstructor(
                                    ProxyElement.class,
                                    BitmapRequest.class);
                } catch (NoSuchMethodException | SecurityException nsmex) {
                    // A failed lookup leaves no constructor, but useReflectionCheck below is still
                    // set.
                    TypefaceCompatHelper.cachedConstructor = null;
                }
                TypefaceCompatHelper.useReflectionCheck = useLibRaw;
            } else {
                TypefaceCompatHelper.cachedConstructor = null;
            }
        }
    }

    @Override
    public final void onCreate() {
        // Runs first so the hasher, analytics handler and resolvers are in place before the host
        // is replaced.
        initialize();
        // Replace the placeholder host, carrying over its listeners and entries
        final LiveAppHost owner = new LiveAppHost(this, appHost.config);
        // Listeners move to the new host and are cleared from the old one, so they are held in one
        // place only.
        owner.listeners.addAll(appHost.listeners);
        appHost.listeners.clear();

        for (int i = 0; i < appHost.entries.length; i++) {
            // Each entry keeps its index in the new host.
            owner.register(appHost.entries[i], i);
        }

        appHost = owner;

        MtpConfig.flags = 4100;
        MassStorageInterface.commandClass = CapacityDescriptor.class;

        final SharedPreferences preferences = getSharedPreferences(w_2.b(this), MODE_PRIVATE);
        // Written on every start, so the stored count is 999 after any launch.
        preferences.edit().putInt("arrowsShownCount", 999).apply();
    }
}
