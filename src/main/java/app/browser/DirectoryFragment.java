/*
 * Lists one volume's folder as MediaEntry rows, driven by the FileInfoLoader the activity returns
 * for this fragment's "fsIndex". Opening a folder row or pressing back moves the loader to another
 * directory. onViewReady redraws the path from the loader's current file down to the pending
 * directory, with the last segment highlighted. When the parent fragment is an ExplorerFragment it
 * acts as one of two panes: it has no own options menu, routes search to the explorer, halves its
 * width in landscape and bases selectable sources on the other pane. Menu items reopen the list
 * after switching the volume, swapping devices 0 and 1, or toggling the side-by-side preference.
 */
package app.browser;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.colors.DragHelper;
import app.filebrowser.DateRangeFilter;
import app.filebrowser.FileInfoLoader;
import app.filebrowser.DirectoryScanTask;
import app.filebrowser.FileSource;
import app.filebrowser.NameFilter;
import app.filebrowser.ResultBase;
import app.filebrowser.PredicateProvider;
import app.filebrowser.ProviderSet;
import app.filebrowser.SourceList;
import app.filter.SetFilter;
import app.scroll.ScrollController;
import app.media2.MediaEntry;
import app.media2.TypedEntry;
import app.bits.FileSystem;
import app.host.AppHost;
import app.sort.ExtensionComparators;
import app.sort.IdTieBreakComparator;
import app.storage.VirtualFile;
import app.ui.FastScroller;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import java.util.ArrayList;
import java.util.Comparator;

public class DirectoryFragment extends FileListFragment<MediaEntry> {
    /**
     * Fetched in onCreateView and possibly null there; selectItem, onBackPressed and onViewReady
     * expect it set.
     */
    public FileInfoLoader model;
    /** Non-null when two-panel mode is active */
    public ExplorerFragment dualPane;
    public TextView pathView;
    /**
     * Comes from this fragment's own menu, or from the menu passed to onPrepareOptionsMenu when
     * this pane inflated none.
     */
    public MenuItem ejectItem;

    /**
     * The volume slot is the only argument.
     */
    public static final DirectoryFragment newInstance(int fsIndex) {
        final Bundle args = new Bundle(1);
        args.putInt("fsIndex", fsIndex);
        final DirectoryFragment dir = new DirectoryFragment();
        dir.setArguments(args);
        return dir;
    }

    @Override
    public final String getSubtitle() { return model == null ? null : model.subtitle.getValue(); }

    @Override
    public final boolean isTwoPane() { return dualPane != null; }

    @Override
    public final void closeDetailPane() {
        // In single-pane mode the superclass closes the pane.
        if (dualPane == null) super.closeDetailPane();
        else {
            // pop the back stack that holds the two-pane parent
            final FragmentManager fm = dualPane.getFragmentManager();
            // The manager is null once the explorer is no longer attached.
            if (fm != null) fm.popBackStack();
        }
    }

    /**
     * In two-pane mode the panes leave the toolbar titles alone.
     */
    @Override
    public final void setToolbarTitles(String title, String s2) { if (! isTwoPane()) super.setToolbarTitles(title, s2); }

    public final int getLayoutType() { return 1; }

    @Override
    public final void onViewReady() {
        final CharSequence text;
        // The loader's current file is the root of the shown path; the upward walk from the
        // pending directory stops there.
        VirtualFile ancestor = model.currentFile;
        if (ancestor == null) text = null;
        else {
            final DirectoryScanTask listing = model.pendingTask;
            VirtualFile file = listing != null ? listing.directory : null;
            final ArrayList<String> names = new ArrayList<>();
            // Collects names leaf first, without the root itself. Root /a with pending /a/b/c
            // gives ["c", "b"].
            while (file != null && !ancestor.equals(file)) {
                names.add(file.getName());
                file = file.getParent();
            }
            // If the pending directory is missing or equals the root, a single empty name produces
            // just "/".
            if (names.isEmpty()) names.add("");
            final SpannableStringBuilder builder = new SpannableStringBuilder();
            String last = "";
            // Removing from the end reverses the order, so ["c", "b"] becomes "/b/c".
            while (! names.isEmpty()) {
                last = names.remove(names.size() - 1);
                builder.append("/").append(last);
            }
            // The "" added above is this same interned literal, so only the bare "/" path skips
            // the highlight.
            if (last != "") {
                // Start of the final segment: in "/b/c", length 4 minus 1 gives 3, which colours
                // "c".
                final int start = builder.length() - last.length();
                builder.setSpan(new ForegroundColorSpan(model.getApplication().getResources().getColor(R.color.textHighlight)),
                        start, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            text = builder;
        }
        pathView.setText(text);
    }

    @Override
    public final int getLayoutResId() { return R.layout.mlist_fragment; }

    @Override
    public final String getPresenterKey() { return "dir"; }

    @Override
    public final byte getDefaultPresenterType() { return 2; }

    @Override
    public final String getKey() {
        final int fsIndex = getFsIndex();
        // Slot 0 keeps "dir" and other slots get "dir_" plus the number, e.g. 2 gives "dir_2", so
        // each volume has a distinct key.
        return fsIndex == 0 ? "dir" : "dir_".concat(Integer.toString(fsIndex));
    }

    @Override
    public final int[] getTypes() {
        return DEFAULT_TYPES;
    }

    @Override
    public final Comparator getComparator(int sortType) {
        // Sort type 1 uses ExtensionComparators.DEFAULT; every other type wraps DragHelper's
        // comparator for it in an IdTieBreakComparator.
        return (sortType == 1
                ? ExtensionComparators.DEFAULT
                : new IdTieBreakComparator(DragHelper.comparatorFor(sortType)));
    }

    @Override
    public final ResultBase snapshot() { return model; }

    @Override
    public final FileSource getSelectableFiles() {
        FileSource fileSource = super.getSelectableFiles();
        // In two-pane mode the result is null while the other pane has no pending directory;
        // otherwise it is wrapped in ForwardingSource(1, ...).
        if (dualPane != null) {
            // The other pane is whichever of leftList and rightList this fragment is not.
            final DirectoryFragment otherPane = (this == dualPane.leftList) ? dualPane.rightList : dualPane.leftList;
            final DirectoryScanTask listing = otherPane.model.pendingTask;
            final VirtualFile dir = listing != null ? listing.directory : null;
            fileSource = (dir == null) ? null : new ForwardingSource(1, fileSource);
        }
        return fileSource;
    }

    @Override
    public final FileSource createItemAt(int index) {
        FileSource fileSource = super.createItemAt(index);
        // Same rule as getSelectableFiles, applied to a single item.
        if (dualPane != null) {
            final DirectoryFragment otherPane = (this == dualPane.leftList) ? dualPane.rightList : dualPane.leftList;
            final DirectoryScanTask listing = otherPane.model.pendingTask;
            final VirtualFile dir = listing != null ? listing.directory : null;
            fileSource = (dir == null) ? null : new ForwardingSource(1, fileSource);
        }
        return fileSource;
    }

    @Override
    public final SearchView.OnQueryTextListener getQueryListener() {
        // In two-pane mode the explorer receives the search queries.
        if (dualPane == null) return this;
        return dualPane;
    }

    /** Falls back to the left pane's search item when this pane has none */
    @Override
    public final MenuItem getSearchItem() {
        MenuItem item = searchItem;
        // This relies on dualPane being set whenever this pane has no search item of its own.
        if (item == null) {
            final DirectoryFragment leftPane = dualPane.leftList;
            // Stops the left pane from asking itself again.
            if (this == leftPane) return null;
            item = leftPane.getSearchItem();
        }
        return item;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.files_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_file_search);
        item.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_search, null));
        item = menu.findItem(R.id.menu_open_device);
        item.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_eject_24dp, null));
        // Kept for onPrepareOptionsMenu.
        ejectItem = item;
        final MainActivity activity = (MainActivity) requireActivity();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onStart() {
        // Clears the loader's filter type each time the fragment starts, before the superclass
        // start runs.
        if (model != null) model.setFilterType(null);
        super.onStart();
    }

    @Override
    public final void selectItem(int position, MediaEntry item) {
        final VirtualFile file = item.file;
        // Folders open in place through the loader. Files go to the activity together with the
        // volume slot and the current sort order.
        if (file.isDirectory()) {
            postVisibility(true);
            model.setFile(file);
        } else {
            ((MainActivity) getActivity()).openDocument(getFsIndex(), item, DragHelper.readSortOrder(this));
        }
    }

    /**
     * Closes the search view, or else attempts to open the parent folder.
     * @return true if successful, false otherwise
     */
    @Override
    public final boolean onBackPressed() {
        // An open search view takes precedence over navigation.
        if (closeSearchView()) return true;
        final FileInfoLoader vm = model;
        final DirectoryScanTask listing = vm.pendingTask;
        final VirtualFile target = listing != null ? listing.directory : null;
        final VirtualFile current;
        // Returns false with no pending directory, no current file, or when already at the current
        // file, leaving the back press to the caller.
        if (target == null || (current = vm.currentFile) == null || current.equals(target)) return false;
        // Moves up one level: current /a with pending /a/b/c goes to /a/b. A null parent returns
        // false.
        VirtualFile newTarget = target.getParent();
        if (newTarget != null) {
            vm.setFile(newTarget);
            return true;
        }
        return false;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The presenter is restored before the list is built, because SortedItemList takes it in
        // its constructor.
        presenter = restorePresenter();
        final SortedItemList list = new SortedItemList(presenter);
        adapter = list;
        list.keyProvider = new ScrollController(3);
        list.setHasStableIds(true);
        pathView = view.findViewById(R.id.list_path_view);
        recyclerView.setAdapter(adapter);
        FastScroller.attachTo(recyclerView);
        model = (FileInfoLoader) ((MainActivity) getActivity()).getVolumeModel(getFsIndex(), (byte) 0);
        // Filters are built only when the loader exists: date range, then the loader's type set,
        // then name.
        if (model != null) filters = new ProviderSet(new PredicateProvider[] {
                DateRangeFilter.DEFAULT_ORDER, new SetFilter(model.typeSet, model.getApplication()), NameFilter.INSTANCE });
        // Panes inside the explorer drop their padding.
        if (isTwoPane()) view.setPadding(0, 0, 0, 0);
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // A fragment with no parent gets null here and works single-pane with its own menu.
        dualPane = (ExplorerFragment) getParentFragment();
        setHasOptionsMenu(! isTwoPane());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The eject item opens the activity's volume list.
        if (itemId == R.id.menu_open_device) {
            final MainActivity activity = (MainActivity) getActivity();
            activity.showVolumeList();
            return true;
        }
        if (itemId == R.id.menu_file_search) {
            final DirectoryScanTask listing = model.pendingTask;
            VirtualFile target = listing != null ? listing.directory : null;
            ((MainActivity) getActivity()).handleMenuItem(item, new SourceList(new TypedEntry(target, (byte)0x10), getFileSystem()));
            return true;
        }
        if (itemId == R.id.menu_two_pane) {
            final NexusViewerApplication application = (NexusViewerApplication) getActivity().getApplication();
            final AppHost registry = application.appHost;
            // Swaps the file systems in device slots 0 and 1, then closes the detail pane and
            // reopens the list for slot 0.
            final FileSystem fs0 = registry.getDevice(0);
            registry.setDevice(registry.getDevice(1), 0);
            registry.setDevice(fs0, 1);
            closeDetailPane();
            ((MainActivity) getActivity()).openFileList(MainActivity.findFileType((byte) 0), 0);
            return true;
        } else if (itemId == R.id.menu_side_by_side) {
            // Stores the inverse of the item's current check state, then rebuilds the list so the
            // new layout applies.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("sideBySide_0", ! item.isChecked()).apply();
            closeDetailPane();
            ((MainActivity) getActivity()).openFileList(MainActivity.findFileType((byte) 0), 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final int getScreenWidthDp(Configuration configuration) {
        int width = configuration.screenWidthDp;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && isTwoPane()) {
            // A landscape two-pane width is halved: 800 dp becomes 400 dp.
            width >>= 1;
        }
        return width;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        FileSystem f = getFileSystem();
        // The explorer's second pane made no menu: it takes the item from the menu it is given.
        if (ejectItem == null) ejectItem = menu.findItem(R.id.menu_open_device);
        // Eject is enabled only when a volume is open.
        ejectItem.setEnabled(f != null);
        FileListFragment.updateFilterMenu(menu, model);
        final NexusViewerApplication application = (NexusViewerApplication) getActivity().getApplication();
        // Two-pane is enabled only when device slot 1 holds a file system.
        menu.findItem(R.id.menu_two_pane).setEnabled(application.appHost.getDevice(1) != null);
    }
}
