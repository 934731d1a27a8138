/*
 * Lists the storage the app can open in one sorted list: system storage volumes, document trees
 * the user has granted, and attached USB devices with a mass storage or MTP interface. Tapping an
 * entry opens it. onResume rebuilds each kind of entry and merges it in through removeStaleItems,
 * schedules a refresh, and registers a receiver for USB and media mount broadcasts that onPause
 * removes. Tapping a volume runs openVolume, which may ask for the storage permission or for a
 * document tree. Both answers return with request code 100 to onRequestPermissionsResult and
 * onActivityResult, which depend on selectedVolume. Tapping a USB entry asks for USB permission if
 * needed, then openUsbDevice picks an MTP, mass storage or mounted-volume view.
 */
package app.browser;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.colors.DragHelper;
import app.colors.SafFileSystem;
import app.colors.StorageVolume2;
import app.colors.VolumeBase;
import app.common.IndexedRunnable;
import app.report.CrashReporter;
import app.mount.MountPoint;
import app.mtp.MtpDevice;
import app.prefs.PrefsUtil;
import app.storage.LocalFile;
import app.storage.StorageInfo;
import app.support.TaskRunnable;
import app.tasks.Analytics;
import app.ui.PendingFragment;
import app.ui.PendingMountRunnable;
import app.usb.command.UsbMassDevice;
import app.usb2.UsbInterfaceItem;

import com.lorsalor.android.fs.LorsalorStorageVolume;
import compat.StorageVolumeHelper;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StorageFragment extends BaseMediaFragment implements DialogActionsProvider {
    /**
     * Volume states that removeStaleItems drops before merging, so volumes in these states never
     * get into the list.
     */
    public static final HashSet badStates = new HashSet(Arrays.asList("bad_removal", "nofs", "unmountable"));
    /**
     * The four media broadcast actions. The static block adds each of them to volumeFilter.
     */
    public static final HashSet mountActions;
    /**
     * Filter used by detachReceiver. It covers USB attach and detach plus every action in
     * mountActions, all added in the static block.
     */
    public static final IntentFilter volumeFilter = new IntentFilter();
    /**
     * One shared ordering, installed on each new adapter by onCreateView.
     */
    public static final ItemComparator itemComparator = new ItemComparator(0);
    public static final PlaceholderVolume placeholderVolume;

    static {
        mountActions = new HashSet(Arrays.asList("android.intent.action.MEDIA_UNMOUNTABLE", "android.intent.action.MEDIA_NOFS", "android.intent.action.MEDIA_MOUNTED", "android.intent.action.MEDIA_UNMOUNTED"));
        placeholderVolume = new PlaceholderVolume();
        volumeFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        volumeFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        Iterator iterator = mountActions.iterator();
        while (iterator.hasNext()) {
            volumeFilter.addAction((String) iterator.next());
        }
    }

    /**
     * Holds every shown entry. It is created in onCreateView, so methods that read it must run
     * after the view exists.
     */
    public SortedItemList adapter;
    /**
     * Set only for a freshly created fragment whose arguments carry a USB device while the
     * connectAutomatically preference is on. scanUsbDevices then connects to a single device by
     * itself, and onStop clears the flag.
     */
    public boolean autoConnect;
    /**
     * Registered in onResume and unregistered in onPause, using volumeFilter.
     */
    public final StorageReceiver detachReceiver = new StorageReceiver(this, 0);
    public final Handler handler = new Handler();
    /**
     * Registered from onStart to onStop. It receives the USB permission broadcast requested by
     * requestUsbPermission.
     */
    public final StorageReceiver permissionReceiver = new StorageReceiver(this, 1);
    /**
     * The delayed auto-connect posted by scanUsbDevices on API 30 and later. It stays non-null
     * while waiting, which stops a second one from being posted. bindItem and onPause cancel it.
     */
    public VolumeMountPoller pendingRunnable;
    /**
     * Posted one second after each resume.
     */
    public final IndexedRunnable refreshRunnable = new IndexedRunnable(2, this);
    /**
     * The volume waiting for a permission answer. openVolume sets it, it is saved across
     * recreation as its uuid, and it is cleared at the end of every onRequestPermissionsResult
     * call.
     */
    public LorsalorStorageVolume selectedVolume;

    /**
     * Merges a fresh list of one kind of entry into the shown list, leaving entries of other
     * classes alone. Entries in a bad state are dropped first. Shown entries of class cls that are
     * still present are kept and struck from the fresh list, missing ones are removed, and the
     * rest of the fresh list is added. Example: shown A and B with fresh B and C removes A, keeps
     * B and adds C. A null list changes nothing, and a non-null list is altered in place.
     */
    public static void removeStaleItems(SortedItemList sortedItemList, List list, Class cls) {
        if (list == null) {
            return;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String state = ((StorageInfo) it.next()).getState();
            if (badStates.contains(state)) {
                it.remove();
            }
        }
        // Iterates over a copy, because sortedItemList.remove changes items during the loop.
        for (Object obj : new ArrayList(sortedItemList.items)) {
            StorageInfo storageInfo = (StorageInfo) obj;
            if (cls.isInstance(storageInfo)) {
                // indexOf matches by equals, so a new object describing the same storage counts as
                // present and the already shown instance stays.
                int indexOf = list.indexOf(storageInfo);
                if (indexOf >= 0) {
                    list.remove(indexOf);
                } else {
                    sortedItemList.remove(storageInfo);
                }
            }
        }
        sortedItemList.addAll(list);
    }

    /**
     * Replaces the navigation icon with the app's launcher icon, used as the toolbar logo.
     */
    @Override
    public final void applyToolbarIcons(Toolbar toolbar) {
        toolbar.setNavigationIcon((Drawable) null);
        Context context = requireActivity();
        Drawable iconBig = context.getApplicationInfo().loadIcon(context.getPackageManager());
        // Unit 1 is dp. The 8 dp, converted to pixels for this display, becomes the logo's right
        // inset, leaving a gap before the title.
        int applyDimension = (int) TypedValue.applyDimension(1, 8.0f, context.getResources().getDisplayMetrics());
        InsetDrawable insetDrawable = new InsetDrawable(iconBig, 0, 0, applyDimension, 0);
        toolbar.setLogo(insetDrawable);
    }

    /**
     * Opens the entry at position i according to its type. A storage volume goes through
     * openVolume, a USB entry through requestUsbPermission, a StorageVolume2 straight to
     * MainActivity, and a granted document tree through initSafVolume. Entries of any other type
     * do nothing.
     */
    @Override
    public final void bindItem(ItemViewHolder2 itemViewHolder2, int i) {
        // A manual choice cancels any pending auto-connect, so the delayed one does not also run
        // afterwards.
        VolumeMountPoller pollRunnable = this.pendingRunnable;
        if (pollRunnable != null) {
            this.handler.removeCallbacks(pollRunnable);
            this.pendingRunnable = null;
        }
        StorageInfo storageInfo = (StorageInfo) this.adapter.items.get(i);
        if (storageInfo instanceof LorsalorStorageVolume) {
            openVolume((LorsalorStorageVolume) storageInfo);
            return;
        } else if (storageInfo instanceof UsbInterfaceItem) {
            requestUsbPermission((UsbInterfaceItem) storageInfo);
            return;
        } else if (storageInfo instanceof StorageVolume2) {
            ((MainActivity) getActivity()).openVolume((StorageVolume2) storageInfo, getParentFragment());
            return;
        } else if (storageInfo instanceof DocumentTreeVolume) {
            DocumentTreeVolume safVolumeItem = (DocumentTreeVolume) storageInfo;
            initSafVolume(safVolumeItem.treeUri, safVolumeItem.volume);
            return;
        } else {
            return;
        }
    }

    /**
     * Remembered in selectedVolume because the permission result handled in
     * onRequestPermissionsResult needs it.
     */
    public final void openVolume(LorsalorStorageVolume lorsalorStorageVolume) {
        this.selectedVolume = lorsalorStorageVolume;
        // With all-files access the volume's directory is opened directly.
        if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager()) {
            // With all-files access, the volume's readable directory is matched by file against
            // the StorageVolume2 cache. A match is reused; otherwise a new StorageVolume2 is built
            // and cached.
            HashMap hashMap = StorageVolume2.cache;
            StorageVolume2 storageVolume2 = null;
            File dir = lorsalorStorageVolume.getDir();
            if (dir != null && dir.canRead()) {
                Iterator it = hashMap.entrySet().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        // Removable volumes get mount type "fuse" and others "*LOCAL*". The
                        // absolute directory path fills both path arguments.
                        StorageVolume2 newVolume = new StorageVolume2(new MountPoint(dir.getAbsolutePath(), dir.getAbsolutePath(), lorsalorStorageVolume.isRemovable() ? "fuse" : "*LOCAL*"));
                        newVolume.label = lorsalorStorageVolume.getVolumeLabel(null);
                        newVolume.cachedVolumeId = lorsalorStorageVolume.getUuid();
                        // cachedKey is set only if the constructor left it null. The key is a
                        // LocalFile of the volume root, which the lookup loop above compares
                        // against on later calls.
                        if (newVolume.cachedKey == null) {
                            LocalFile key = new LocalFile(newVolume.getRoot());
                            newVolume.cachedKey = key;
                            StorageVolume2.cache.put(key, newVolume);
                        }
                        hashMap.put(newVolume.cachedKey, newVolume);
                        storageVolume2 = newVolume;
                        break;
                    }
                    Map.Entry entry = (Map.Entry) it.next();
                    if (dir.equals(((LocalFile) entry.getKey()).file)) {
                        storageVolume2 = (StorageVolume2) entry.getValue();
                        break;
                    }
                }
            }
            // A missing or unreadable directory leaves this null, and the code falls through to
            // the permission path below.
            if (storageVolume2 != null) {
                ((MainActivity) getActivity()).openVolume(storageVolume2, getParentFragment());
                return;
            }
        }
        // Below API 33, READ_EXTERNAL_STORAGE is asked for when it is not yet granted (0 is
        // granted). Otherwise onRequestPermissionsResult runs at once.
        if (ContextCompat.checkSelfPermission(requireActivity(), "android.permission.READ_EXTERNAL_STORAGE") != 0 && Build.VERSION.SDK_INT < 33) {
            String[] strArr = {"android.permission.READ_EXTERNAL_STORAGE"};
            requestPermissions(strArr, 100);
            return;
        }
        // Passes a granted result straight to onRequestPermissionsResult with request code 100, as
        // if the user had just allowed it.
        onRequestPermissionsResult(100, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{0});
    }

    /**
     * Read-only unless the "enableWrite" preference is on. mount runs on the calling thread,
     * and any IOException is reported instead of thrown. postVisibility(false) runs on both paths.
     */
    public final void initSafVolume(Uri uri, LorsalorStorageVolume lorsalorStorageVolume) {
        Context context = requireContext();
        // isChecked is the read-only flag passed to SafFileSystem. It is true when enableWrite is
        // off or has never been set.
        boolean isChecked = !context.getSharedPreferences(PrefsUtil.getSharedPreferencesName(context), 0).getBoolean("enableWrite", false);
        SafFileSystem safFileSystem = new SafFileSystem(requireContext().getApplicationContext(), uri, lorsalorStorageVolume, isChecked);
        try {
            safFileSystem.mount();
            // The file system reaches taskQueue only after mount succeeded. A failed mount queues
            // nothing.
            TaskRunnable task = new TaskRunnable(this, 6, safFileSystem);
            this.taskQueue.execute(task);
        } catch (IOException e) {
            onError("SAF Init Failed", e);
        }
        postVisibility(false);
    }

    /**
     * Chooses the view for a USB device that already has permission. MTP interfaces get
     * MtpFragment. On API 24 and later, a device whose remembered volume is mounted by the system
     * gets StorageInfoDialog. Everything else gets MassStorageFragment.
     */
    public final void openUsbDevice(UsbDevice usbDevice, UsbInterface usbInterface) {
        if (MtpDevice.isMtpInterface(usbInterface)) {
            showUsbFragment(new MtpFragment(), usbDevice, usbInterface);
            return;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            Context context = requireContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences(PrefsUtil.getSharedPreferencesName(context), 0);
            // The last volume id is stored under the device serial number plus "_lastVolume". A
            // value of 0 (the default) skips the search.
            long lastVolumeId = sharedPreferences.getLong(usbDevice.getSerialNumber() + "_lastVolume", 0L);
            StorageVolume storageVolume = null;
            if (lastVolumeId != 0) {
                for (Object obj : StorageVolumeHelper.getStorageVolumes((StorageManager) context.getSystemService("storage"))) {
                    StorageVolume volume = StorageVolumeHelper.asStorageVolume(obj);
                    String uuid = StorageVolumeHelper.getUuid(volume);
                    if (uuid != null) {
                        // parseVolumeId turns a volume uuid into a number that can be compared
                        // with the stored id. A null result is logged and that volume is skipped.
                        Long parseVolumeId = VolumeBase.parseVolumeId(uuid);
                        if (parseVolumeId == null) {
                            Analytics.getInstance().log("StorageFragment", "Unparseable UUID: ".concat(uuid));
                        } else if (parseVolumeId.longValue() == lastVolumeId) {
                            storageVolume = volume;
                            break;
                        }
                    }
                }
            }
            if (storageVolume != null) {
                // A found volume that is ejecting, unmountable or unmounted does not count, and
                // the device is opened as mass storage instead.
                switch (StorageVolumeHelper.getState(storageVolume)) {
                    case "ejecting":
                    case "unmountable":
                    case "unmounted":
                        break;
                    default:
                        // The system already mounted the device: offer its volume instead.
                        PendingMountRunnable pendingMountRunnable = ((NexusViewerApplication) requireContext().getApplicationContext()).deviceRegistry;
                        Bundle bundle = new Bundle(3);
                        bundle.putParcelable("device", usbDevice);
                        bundle.putParcelable("usbInterface", usbInterface);
                        bundle.putParcelable("android.os.storage.extra.STORAGE_VOLUME", storageVolume);
                        StorageInfoDialog storageInfoDialog = new StorageInfoDialog();
                        storageInfoDialog.setArguments(bundle);
                        // Queues the dialog under the registry's lock. The registry then runs
                        // right away when already on the main thread, or is posted to the
                        // activity's UI thread. With no activity attached, the dialog only joins
                        // the pending list.
                        synchronized (pendingMountRunnable) {
                            pendingMountRunnable.pending.add(new PendingFragment(storageInfoDialog));
                            if (pendingMountRunnable.activity != null) {
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    pendingMountRunnable.run();
                                } else {
                                    pendingMountRunnable.activity.runOnUiThread(pendingMountRunnable);
                                }
                            }
                        }
                        return;
                }
            }
        }
        showUsbFragment(new MassStorageFragment(), usbDevice, usbInterface);
    }

    /**
     * Merges the system's storage volume list. It is skipped when the fragment has no context,
     * because getContext returns null while detached.
     */
    public final void loadStorageVolumes() {
        Context context = getContext();
        if (context != null) {
            removeStaleItems(this.adapter, LorsalorStorageVolume.getLorsalorStorageVolumeList(context), LorsalorStorageVolume.class);
        }
    }

    /**
     * Builds one entry for each attached USB device that has a usable interface and merges them
     * into the list. When autoConnect is set and exactly one such device exists, it also starts
     * connecting to that device.
     */
    public final void scanUsbDevices() {
        Context context = requireContext();
        UsbManager usbManager = (UsbManager) context.getSystemService("usb");
        ArrayList arrayList = new ArrayList();
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            boolean forceBot = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("forceBot", false);
            for (UsbDevice device : deviceList.values()) {
                // Mass storage protocol: UAS (0x62) unless Bulk-Only (0x50) is forced.
                int protocol = UsbMassDevice.isUasDevice(device) && !forceBot ? 98 : 80;
                UsbInterface usbInterface = null;
                UsbInterface storageInterface = null;
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface candidate = device.getInterface(i);
                    // Class 8 is USB mass storage. The first such interface is taken, then
                    // replaced by any later one whose protocol matches. With protocol 98,
                    // interfaces BOT (80) then UAS (98) end on the UAS one. If none match, the
                    // first one stays.
                    if (candidate.getInterfaceClass() == 8 && (storageInterface == null || candidate.getInterfaceProtocol() == protocol)) {
                        storageInterface = candidate;
                    }
                }
                if (storageInterface == null) {
                    // Without a mass storage interface, the first MTP interface whose endpoints
                    // can be found is used. Devices with neither kind are left out of the list.
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        UsbInterface candidate = device.getInterface(i);
                        if (MtpDevice.isMtpInterface(candidate) && MtpDevice.findEndpoints(candidate) != null) {
                            usbInterface = candidate;
                            break;
                        }
                    }
                } else {
                    usbInterface = storageInterface;
                }
                if (usbInterface != null) {
                    arrayList.add(new UsbInterfaceItem(device, usbInterface));
                }
            }
        }
        removeStaleItems(this.adapter, arrayList, UsbInterfaceItem.class);
        // Zero devices, or more than one, never auto-connect.
        if (!this.autoConnect || arrayList.size() != 1) {
            return;
        }
        // Below API 30, permission is requested at once. From API 30 on, a VolumeMountPoller runs
        // after 250 ms, but only if none is already waiting.
        if (Build.VERSION.SDK_INT < 30) {
            requestUsbPermission((UsbInterfaceItem) arrayList.get(0));
        } else if (this.pendingRunnable == null) {
            Handler handler = this.handler;
            VolumeMountPoller volumeMountPoller = new VolumeMountPoller(this, (UsbInterfaceItem) arrayList.get(0));
            this.pendingRunnable = volumeMountPoller;
            handler.postDelayed(volumeMountPoller, 250L);
        }
    }

    /**
     * Opens the device at once when permission is already held. Otherwise it asks UsbManager, and
     * the answer arrives as a USB_PERMISSION broadcast for permissionReceiver, carrying the device
     * and interface as extras.
     */
    public final void requestUsbPermission(UsbInterfaceItem usbInterfaceItem) {
        UsbDevice usbDevice = usbInterfaceItem.device;
        UsbInterface usbInterface = usbInterfaceItem.usbInterface;
        UsbManager usbManager = (UsbManager) requireContext().getSystemService("usb");
        if (usbManager.hasPermission(usbDevice)) {
            openUsbDevice(usbDevice, usbInterface);
            return;
        }
        Intent intent = new Intent("com.lorsalor.explorer.USB_PERMISSION");
        intent.putExtra("device", usbDevice);
        intent.putExtra("usbInterface", usbInterface);
        intent.addFlags(536870912);
        PendingIntent broadcast = PendingIntent.getBroadcast(requireActivity(), 0, intent, 201326592);
        try {
            usbManager.requestPermission(usbDevice, broadcast);
        } catch (SecurityException e) {
            // A SecurityException from requestPermission is reported through onError instead of
            // being thrown.
            onError(getString(R.string.permission_failed), e);
        }
    }

    /**
     * Copies this fragment's own arguments into the new fragment's, adds the device and interface,
     * and swaps the new fragment in under the tag "usb".
     */
    public final void showUsbFragment(UsbDeviceFragment usbDeviceFragment, UsbDevice usbDevice, UsbInterface usbInterface) {
        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("device", usbDevice);
        bundle.putParcelable("usbInterface", usbInterface);
        usbDeviceFragment.setArguments(bundle);
        ((MainActivity) getActivity()).replaceFragment(usbDeviceFragment, "usb");
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        // Code 100 with result -1 (RESULT_OK) comes from the tree picker, or straight from
        // onRequestPermissionsResult when a permission is already held.
        if (i == 100 && i2 == -1) {
            Uri data = intent.getData();
            if (data != null) {
                // Keeps only the read and write grant bits (1 and 2) of the result flags and
                // persists them, so access to the tree survives restarts.
                int flags = intent.getFlags() & 3;
                requireContext().getContentResolver().takePersistableUriPermission(data, flags);
                // A tree that maps to no known volume is reported and not opened.
                LorsalorStorageVolume findByUri = LorsalorStorageVolume.findByUri(data, getContext());
                if (findByUri == null) {
                    onError("Failed to resolve uri: " + data, null);
                    return;
                }
                postVisibility(true);
                // The busy indicator is shown before a BackgroundTask on a new thread takes the
                // tree URI and its volume.
                new Thread(new BackgroundTask(this, data, findByUri, 3)).start();
                return;
            }
            // A successful result that carries no URI is reported as an error.
            onError("Uri is null", new NullPointerException());
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        boolean z;
        super.onCreate(bundle);
        // autoConnect can be true only on first creation, never after recreation from saved state.
        // It also needs a UsbDevice in the arguments and connectAutomatically on, whose default
        // comes from R.bool.connect_default.
        if (bundle == null) {
            Bundle arguments = getArguments();
            Context context;
            if ((arguments == null ? null : (UsbDevice) arguments.getParcelable("device")) != null
                    && PrefsUtil.getSharedPreferences(context = getContext()).getBoolean("connectAutomatically", context.getResources().getBoolean(R.bool.connect_default))) {
                z = true;
            } else {
                z = false;
            }
        } else {
            z = false;
        }
        this.autoConnect = z;
        Context context = getContext();
        SparseArray sparseArray = UsbInterfaceItem.classNames;
        // classNames is static and shared, so it is filled only once. The first onCreate labels
        // USB classes 8 (mass storage), 6 (still image) and 255 (vendor specific).
        if (sparseArray.size() == 0) {
            sparseArray.put(8, context.getString(R.string.usb_class_storage));
            sparseArray.put(6, context.getString(R.string.usb_class_image));
            sparseArray.put(255, context.getString(R.string.usb_class_other));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        // Each view creation makes a fresh adapter, which replaces the one from any earlier view.
        this.adapter = new SortedItemList(new TypedAdapter(this, 3));
        this.adapter.setComparator(itemComparator);
        createLinearLayoutManager();
        this.recyclerView.setAdapter(this.adapter);
        // Restores the volume saved in onSaveInstanceState so a permission result that arrives
        // after recreation still finds it.
        if (bundle != null) {
            String string = bundle.getString("uuid");
            if (string != null) {
                this.selectedVolume = LorsalorStorageVolume.findByUuid(string, requireContext());
            }
        }
        return onCreateView;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Must stop the poller and the receiver registered in onResume; otherwise they outlive
        // the paused screen.
        VolumeMountPoller pollRunnable = this.pendingRunnable;
        if (pollRunnable != null) {
            this.handler.removeCallbacks(pollRunnable);
            this.pendingRunnable = null;
        }
        requireContext().unregisterReceiver(this.detachReceiver);
    }

    @Override
    public final String getProviderTag() {
        return "storage";
    }

    /**
     * Decides how the waiting volume is opened once the storage permission is granted. It reuses a
     * persisted tree grant, opens the primary volume directly below API 29, or asks the user to
     * pick the volume's tree.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UriPermission uriPermission;
        // Acts only on a granted code-100 result while a volume is waiting. In every other case it
        // only clears selectedVolume.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == 0 && this.selectedVolume != null) {
            Uri documentTreeUri = this.selectedVolume.getDocumentTreeUri();
            if (documentTreeUri == null) {
                uriPermission = null;
            } else {
                // Searches for a persisted permission on exactly the volume's tree URI. A volume
                // without a tree URI never matches.
                Iterator<UriPermission> it = requireContext().getContentResolver().getPersistedUriPermissions().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        uriPermission = null;
                        break;
                    }
                    uriPermission = it.next();
                    if (documentTreeUri.equals(uriPermission.getUri())) {
                        break;
                    }
                }
            }
            SharedPreferences sharedPreferences = PrefsUtil.getSharedPreferences(getContext());
            boolean z = sharedPreferences.getBoolean("enableWrite", false);
            // An existing grant is reused when it is writable or when write access is off. In that
            // case the tree URI goes to onActivityResult as a successful result.
            if (uriPermission != null && (!z || uriPermission.isWritePermission())) {
                onActivityResult(100, -1, new Intent(null, documentTreeUri));
            } else if (this.selectedVolume.isPrimary() && Build.VERSION.SDK_INT < 29) {
                Context context = getContext();
                StorageVolume2 primaryVolume;
                // The primary StorageVolume2 is built once and shared in DragHelper.primaryVolume.
                // Locking on DragHelper.class stops two callers from each building it.
                synchronized (DragHelper.class) {
                    if (DragHelper.primaryVolume == null) {
                        File externalStorageDirectory = Environment.getExternalStorageDirectory();
                        StorageVolume2 storageVolume2 = DragHelper.primaryVolume = new StorageVolume2(new MountPoint(externalStorageDirectory.getAbsolutePath(),
                                externalStorageDirectory.getAbsolutePath(), "*LOCAL*"));
                        // API 24 and later take the label from the system's primary volume
                        // description. Older systems use a fixed English label.
                        if (Build.VERSION.SDK_INT >= 24) {
                            StorageVolume storageVolume = StorageVolumeHelper.getPrimaryStorageVolume((StorageManager) context.getSystemService("storage"));
                            DragHelper.primaryVolume.label = StorageVolumeHelper.getDescription(storageVolume, context);
                        } else {
                            storageVolume2.label = "Internal Shared Storage";
                        }
                        DragHelper.primaryVolume.cachedVolumeId = "ffffffffffffffff";
                    }
                    primaryVolume = DragHelper.primaryVolume;
                }
                ((MainActivity) getActivity()).openVolume(primaryVolume, getParentFragment());
            } else {
                // Otherwise the volume's own access intent asks the user for a tree, and the
                // answer comes back through onActivityResult with code 100.
                Intent intent = this.selectedVolume.getIntent();
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    CrashReporter.getInstance().recordException(e);
                    onError("Permission Request Failed", e);
                }
            }
        }
        // Cleared on every path, so a later result cannot act on a volume chosen earlier.
        this.selectedVolume = null;
    }

    /**
     * Rebuilds every kind of entry, schedules the refresh and registers the broadcast receiver.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Document tree entries are rebuilt and pruned only when all-files access is absent. With
        // that access, openVolume reaches readable directories directly.
        if (Build.VERSION.SDK_INT < 30 || !Environment.isExternalStorageManager()) {
            // Volumes reachable through persisted document tree permissions.
            Context context = requireContext();
            StorageManager storageManager = (StorageManager) context.getSystemService("storage");
            List<UriPermission> persistedPermissions = context.getContentResolver().getPersistedUriPermissions();
            ArrayList arrayList = new ArrayList();
            for (UriPermission uriPermission : persistedPermissions) {
                Uri uri = uriPermission.getUri();
                // Each tree URI becomes the document URI of the tree's root before it is mapped to
                // a volume.
                String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
                Uri buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(uri, treeDocumentId);
                LorsalorStorageVolume lorsalorStorageVolume = null;
                // API 29 and later map the root through MediaStore to a StorageVolume, and a null
                // media URI yields no volume. If that throws, or below API 29, the volume is
                // looked up by uuid taken from the tree document id.
                if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        Uri mediaUri = MediaStore.getMediaUri(context, buildDocumentUriUsingTree);
                        if (mediaUri != null) {
                            StorageVolume storageVolume2 = storageManager.getStorageVolume(mediaUri);
                            lorsalorStorageVolume = new LorsalorStorageVolume(storageVolume2);
                        }
                    } catch (Exception unused) {
                        // The volume id is the part of the tree document id before ':'.
                        int indexOf = treeDocumentId.indexOf(58);
                        // The ':' must come after the first character and must not be the last
                        // one. "ABCD-1234:Music" gives "ABCD-1234", while ":Music" and
                        // "ABCD-1234:" give no volume.
                        if (indexOf > 0 && indexOf != treeDocumentId.length() - 1) {
                            lorsalorStorageVolume = LorsalorStorageVolume.findByUuid(treeDocumentId.substring(0, indexOf), context);
                        }
                    }
                } else {
                    int indexOf2 = treeDocumentId.indexOf(58);
                    if (indexOf2 > 0 && indexOf2 != treeDocumentId.length() - 1) {
                        lorsalorStorageVolume = LorsalorStorageVolume.findByUuid(treeDocumentId.substring(0, indexOf2), context);
                    }
                }
                // Trees that map to no volume are left out of the list.
                if (lorsalorStorageVolume != null) {
                    arrayList.add(new DocumentTreeVolume(uri, lorsalorStorageVolume));
                }
            }
            removeStaleItems(this.adapter, arrayList, DocumentTreeVolume.class);
        }
        loadStorageVolumes();
        scanUsbDevices();
        // refreshRunnable runs one second after each resume.
        this.handler.postDelayed(this.refreshRunnable, 1000L);
        // Registered here and unregistered in onPause, so the receiver is active only while
        // resumed.
        requireContext().registerReceiver(this.detachReceiver, volumeFilter);
    }

    /**
     * Only the uuid is saved. onCreateView looks the volume up again by it.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        LorsalorStorageVolume lorsalorStorageVolume = this.selectedVolume;
        if (lorsalorStorageVolume != null) {
            bundle.putString("uuid", lorsalorStorageVolume.getUuid());
        }
    }

    /**
     * Any action dialog given to this fragment is cancelled immediately.
     */
    @Override
    public final void setDialog(ActionDialogFragment actionDialogFragment) {
        actionDialogFragment.requireDialog().cancel();
    }

    /**
     * The USB permission receiver lives from onStart to onStop, a wider span than detachReceiver
     * has. A permission answer therefore still arrives while the fragment is paused but still
     * started.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Context context = requireContext();
        IntentFilter intentFilter = new IntentFilter("com.lorsalor.explorer.USB_PERMISSION");
        DragHelper.registerReceiverCompat(context, this.permissionReceiver, intentFilter);
    }

    @Override
    public final void onStop() {
        super.onStop();
        requireContext().unregisterReceiver(this.permissionReceiver);
        // Clearing autoConnect limits automatic connection to the first start after creation.
        this.autoConnect = false;
    }

    /**
     * A single cancel button with id 0.
     */
    @Override
    public final DialogAction[] getButtons(Context context) {
        return new DialogAction[]{new DialogAction(0, context.getString(android.R.string.cancel))};
    }
}
