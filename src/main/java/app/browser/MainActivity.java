package app.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;
import com.lanmebex.nexususb.viewer.R;
import com.lorsalor.widget.SnackContainer;
import com.lorsalor.widget.SnackError;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.bits.FileSystem;
import app.colors.DragHelper;
import app.filebrowser.ActionException;
import app.filebrowser.ActionViewModel;
import app.filebrowser.FileCategory;
import app.filebrowser.FileInfoLoader;
import app.filebrowser.FileSource;
import app.filebrowser.MediaViewModel;
import app.filebrowser.VolumeModel;
import app.host.AppHost;
import app.logging.LogSettings;
import app.media2.MediaEntry;
import app.prefs.PrefsUtil;
import app.storage.VirtualFile;

/**
 * The app's one activity: the toolbar, the screen stack in its container, and the navigation
 * the screens ask for (a volume's categories, its folders, its media, the viewer), plus the
 * snack messages, the panel state of the viewer and the file actions of the menus.
 */
public class MainActivity extends AppCompatActivity
        implements PanelController, UnmountHandler, SortSelectionListener {

    /** The file categories of an opened volume, in the order DeviceListFragment lists them. */
    public static final List<FileCategory> fileTypes = Arrays.asList(
            new FileCategory((byte) 0, R.string.category_folders, R.drawable.x_folder, 0xFFFFB300),
            new FileCategory((byte) 1, R.string.category_images, R.drawable.ai_file_image_32, 0xFF43A047),
            new FileCategory((byte) 2, R.string.category_videos, R.drawable.ai_file_video_32, 0xFFE53935),
            new FileCategory((byte) 4, R.string.category_music, R.drawable.ai_file_music_32, 0xFF1E88E5));

    /** Set by the launcher subclass: the viewer hides the system bars while it is expanded. */
    public boolean fullscreen;
    /** Shared by the list rows; the first row that needs it builds it. */
    public DateFormat dateFormat;
    public ViewModelProvider viewModelProvider;
    public boolean expanded;

    /** The category with that id, or null. */
    public static FileCategory findFileType(byte id) {
        for (FileCategory category : fileTypes) {
            if (category.id == id) return category;
        }
        return null;
    }

    public final NexusViewerApplication getApp() {
        return (NexusViewerApplication) getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        NexusViewerApplication app = getApp();
        viewModelProvider = new ViewModelProvider(app.lifecycleRegistry,
                ViewModelProvider.AndroidViewModelFactory.getInstance(app));
        initLogging();
        if (savedInstanceState == null) {
            StorageFragment storage = new StorageFragment();
            storage.setArguments(deviceArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, storage, "storage").commit();
        }
    }

    /** A USB drive that started the app (the AutoLaunchActivity alias) goes to StorageFragment. */
    public static Bundle deviceArguments(Intent intent) {
        Bundle args = new Bundle(1);
        if (intent != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            args.putParcelable("device", device);
        }
        return args;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            FragmentManager fm = getSupportFragmentManager();
            // Back to the storage list, which then sees the drive with the "device" argument.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            StorageFragment storage = new StorageFragment();
            storage.setArguments(deviceArguments(intent));
            fm.beginTransaction().replace(R.id.main_container, storage, "storage").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.ui.PendingMountRunnable registry = getApp().deviceRegistry;
        synchronized (registry) {
            registry.activity = this;
        }
        registry.run();
    }

    @Override
    protected void onPause() {
        app.ui.PendingMountRunnable registry = getApp().deviceRegistry;
        synchronized (registry) {
            registry.activity = null;
        }
        super.onPause();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (top instanceof BackPressHandler && ((BackPressHandler) top).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** Shows the fragment in place of the current screen; back returns to it. */
    public void replaceFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Puts the volume's file system in its host slot and shows its categories. Opened from the
     * second-pane prompt (an ActionDialogFragment), it fills slot 1 and the prompt closes.
     */
    public void openVolume(FileSystem fileSystem, Fragment parent) {
        AppHost host = getApp().appHost;
        if (parent instanceof ActionDialogFragment) {
            host.register(fileSystem, 1);
            ((ActionDialogFragment) parent).dismiss();
            openFileList(findFileType((byte) 0), 0);
            return;
        }
        host.register(fileSystem, 0);
        Bundle args = new Bundle(3);
        args.putInt("fsIndex", 0);
        args.putString("title", fileSystem.getLabel());
        DeviceListFragment categories = new DeviceListFragment();
        categories.setArguments(args);
        replaceFragment(categories, "device");
    }

    public void openCategory(FileCategory category, int fsIndex) {
        if (category.id == 0) {
            openFileList(category, fsIndex);
        } else {
            showFileType(category, fsIndex);
        }
    }

    /** The folders of the volume: one list, or both panes when "sideBySide_0" is set. */
    public void openFileList(FileCategory category, int fsIndex) {
        Fragment list;
        if (PrefsUtil.getSharedPreferences(this).getBoolean("sideBySide_0", false)) {
            list = new ExplorerFragment();
            list.setArguments(new Bundle());
        } else {
            list = DirectoryFragment.newInstance(fsIndex);
        }
        list.getArguments().putString("title", getString(category.titleRes));
        FileSystem fileSystem = getApp().appHost.getFileSystem(fsIndex);
        if (fileSystem != null) list.getArguments().putString("subtitle", fileSystem.getLabel());
        replaceFragment(list, "files");
    }

    /** The volume's pictures, videos or music as a grid. */
    public void showFileType(FileCategory category, int fsIndex) {
        Bundle args = new Bundle(4);
        args.putInt("fsIndex", fsIndex);
        args.putByte("fileTypeMask", category.id);
        args.putString("title", getString(category.titleRes));
        FileSystem fileSystem = getApp().appHost.getFileSystem(fsIndex);
        if (fileSystem != null) args.putString("subtitle", fileSystem.getLabel());
        SplitBrowseFragment grid = new SplitBrowseFragment();
        grid.setArguments(args);
        replaceFragment(grid, "media");
    }

    /** Opens the entry in the media viewer, paging through the list it came from. */
    public void openViewer(int fsIndex, MediaEntry entry, int sortOrder) {
        // The viewer pages through the media list it was opened from (a folder's file: its type).
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_container);
        byte mask = top instanceof ViewerFragment ? ((ViewerFragment) top).getFileTypeMask() : 0;
        boolean fromFolder = mask == 0;
        if (fromFolder) mask = entry.getTypeCode();
        MediaPagerFragment pager = MediaPagerFragment.newInstance(fsIndex,
                entry.file.getCanonicalPath(), mask, sortOrder, false);
        pager.getArguments().putBoolean("fromFolder", fromFolder);
        replaceFragment(pager, entry.file.getName());
    }

    /**
     * Pictures and videos open in the viewer; any other file is handed to the system as a view
     * intent for its type.
     */
    public void openDocument(int fsIndex, MediaEntry entry, int sortOrder) {
        byte type = entry.getTypeCode();
        if (type == 1 || type == 2) {
            openViewer(fsIndex, entry, sortOrder);
            return;
        }
        VirtualFile file = entry.file;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        Uri uri = ActionViewModel.contentUri(this, file);
        if (uri == null) {
            showSnackMessage(getString(R.string.no_app_for_file, name));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime != null ? mime : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showSnackMessage(getString(R.string.no_app_for_file, name));
        }
    }

    /**
     * The list model of the volume in that slot: the folder loader for mask 0 or for a viewer
     * opened from a folder (which narrows it to its type), else the media model of those types.
     * Null while the slot is empty.
     */
    public VolumeModel getVolumeModel(int fsIndex, byte mask) {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_container);
        boolean fromFolder = top != null && top.getArguments() != null && top.getArguments().getBoolean("fromFolder");
        if (mask != 0 && !fromFolder) return (VolumeModel) findViewModel(fsIndex, mask);
        final NexusViewerApplication app = getApp();
        final FileSystem fileSystem = app.appHost.getFileSystem(fsIndex);
        if (fileSystem == null) return null;
        ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(Class<T> modelClass) {
                FileInfoLoader loader = new FileInfoLoader(app, fileSystem);
                loader.setFile(fileSystem.getRootDirectory());
                return (T) loader;
            }
        };
        return new ViewModelProvider(app.lifecycleRegistry, factory)
                .get(modelKey(fsIndex, (byte) 0, fileSystem), FileInfoLoader.class);
    }

    /** The media model of the volume in that slot for those media types, or null. */
    public Object findViewModel(int fsIndex, byte mediaType) {
        NexusViewerApplication app = getApp();
        FileSystem fileSystem = app.appHost.getFileSystem(fsIndex);
        if (fileSystem == null) return null;
        return new ViewModelProvider(app.lifecycleRegistry,
                new ViewerContextProvider(app, fileSystem, mediaType))
                .get(modelKey(fsIndex, mediaType, fileSystem), MediaViewModel.class);
    }

    private static String modelKey(int fsIndex, byte mask, FileSystem fileSystem) {
        return "volume:" + fsIndex + ":" + mask + ":" + System.identityHashCode(fileSystem);
    }

    /** The options menu of the screens: settings here, the rest as file actions. */
    public boolean handleOptionsItem(MenuItem item, FileSource source) {
        if (item.getItemId() == R.id.settings) {
            replaceFragment(new SettingsFragment(), getString(R.string.settings));
            return true;
        }
        return handleMenuItem(item, source);
    }

    public boolean onFileAction(MenuItem item, FileSource files) {
        return handleMenuItem(item, files);
    }

    /**
     * The file actions of the menus: the action model keeps the chosen files while the action
     * runs (one at a time). Share sends them; delete asks first; info shows their details.
     */
    public boolean handleMenuItem(MenuItem item, FileSource files) {
        final int id = item.getItemId();
        if (id == R.id.settings) return handleOptionsItem(item, files);
        if (id != R.id.action_share && id != R.id.action_delete && id != R.id.action_delete1
                && id != R.id.action_info) {
            return false;
        }
        final ActionViewModel actions = viewModelProvider.get(ActionViewModel.class);
        try {
            actions.startAction(id, files);
        } catch (ActionException e) {
            showSnackMessage(e.getMessage());
            return true;
        }
        if (id == R.id.action_share) {
            startActivity(Intent.createChooser(actions.createShareIntent(this), null));
            actions.reset();
        } else if (id == R.id.action_info) {
            Bundle args = new Bundle(1);
            args.putInt("fsIndex", fsIndexOf(files.getFileSystem()));
            VolumeListFragment info = new VolumeListFragment();
            info.setArguments(args);
            replaceFragment(info, "info");
        } else {
            final int fsIndex = fsIndexOf(files.getFileSystem());
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_title)
                    .setMessage(getResources().getQuantityString(R.plurals.delete_files,
                            actions.items.size(), actions.items.size()))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        int failed = actions.deleteItems(getVolumeModel(fsIndex, (byte) 0));
                        if (failed > 0) showSnackMessage(getString(R.string.delete_failed, failed));
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> actions.reset())
                    .setOnCancelListener(dialog -> actions.reset())
                    .show();
        }
        return true;
    }

    /** The host slot of the volume, 0 when it is in none. */
    public int fsIndexOf(FileSystem fileSystem) {
        FileSystem[] slots = getApp().appHost.fileSystems;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i] == fileSystem) return i;
        }
        return 0;
    }

    public MainActivity getActionModeHost() {
        return this;
    }

    public ActionMode startActionMode(ActionMode.Callback callback) {
        return startSupportActionMode(callback);
    }

    /** Shows the message at the bottom of the screen until it is dismissed or replaced. */
    public void showSnackMessage(String message) {
        SnackContainer container = findViewById(R.id.snack_container);
        SnackError snack = new SnackError(this, null);
        snack.setMessage(message);
        container.setSnack(snack);
    }

    /** The system's storage settings. */
    public void openStorageSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            showSnackMessage(e.toString());
        }
    }

    /** The "debug3" setting turns on debug logging. */
    public void initLogging() {
        LogSettings.level = PrefsUtil.getSharedPreferences(this).getBoolean("debug3", false)
                ? android.util.Log.DEBUG : android.util.Log.INFO;
    }

    /** The eject item: lists the open volumes; choosing one unmounts it. */
    public void showVolumeList() {
        ArrayList<TrackInfo> volumes = new ArrayList<>();
        FileSystem[] slots = getApp().appHost.fileSystems;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                volumes.add(new TrackInfo(i, slots[i].getRootDirectory().getTotalSpace(), slots[i].getLabel()));
            }
        }
        Bundle args = new Bundle(1);
        args.putParcelableArrayList("volumes", volumes);
        VolumeListDialogFragment dialog = new VolumeListDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "volumes");
    }

    /** Closes the volume of that slot (its close listeners run) and returns to the storage list. */
    @Override
    public void unmountVolume(TrackInfo volume) {
        AppHost host = getApp().appHost;
        int slot = (int) volume.id;
        FileSystem fileSystem = host.getFileSystem(slot);
        if (fileSystem == null) return;
        host.register(null, slot);
        fileSystem.closeAll();
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** The chosen order is stored for the current list, which then re-sorts. */
    @Override
    public void onSortSelected(int type, int direction) {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (!(top instanceof Sortable)) return;
        Sortable sortable = (Sortable) top;
        PrefsUtil.getSharedPreferences(this).edit()
                .putInt(sortable.getKey() + "_sort", type * direction).apply();
        DragHelper.applySort(sortable);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    /** The expanded viewer hides the system bars when the activity is full screen. */
    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (!fullscreen) return;
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
        if (expanded) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    @Override
    public void setSidebarVisible(boolean visible) {
        ActionBar bar = getSupportActionBar();
        if (bar == null) return;
        if (visible) bar.show();
        else bar.hide();
    }
}
