/*
 * Browses media of one file type in a list or grid, and in landscape can place a
 * MediaPagerFragment detail pane beside the list. onCreateView builds the sorted adapter, looks up
 * the activity's MediaViewModel with its filters, and adds or removes the child pane tagged
 * mediaSplit to match the split flag. When split, the layout managers narrow the list to one
 * column or half the screen. selectItem then moves the pane's pager instead of opening a separate
 * viewer. The options menu offers a slideshow and a toggle that saves the split preference and
 * reloads the file type.
 */
package app.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.Collection;
import java.util.Comparator;

import app.bits.FileSystem;
import app.colors.DragHelper;
import app.filebrowser.ResultBase;
import app.filebrowser.DateRangeFilter;
import app.filebrowser.FileCategory;
import app.filebrowser.MediaViewModel;
import app.filebrowser.PredicateProvider;
import app.filebrowser.ProviderSet;
import app.filebrowser.NameFilter;
import app.filter.SetFilter;
import app.keys.PrefKeys;
import app.media2.MediaEntry;
import app.prefs.PrefsUtil;
import app.scroll.ScrollController;
import app.sort.BuiltInComparator;
import app.sort.IdTieBreakComparator;
import app.ui.FastScroller;

/**
 * Shows the list, optionally beside a MediaPagerFragment detail pane. sideBySide is decided once
 * per view creation in onCreateView and then drives the layout, list sizing and whether the pane
 * exists.
 */
public class SplitBrowseFragment<T extends MediaEntry> extends FileListFragment<T> {
    /**
     * Sort ids offered when the file type mask has bit 1 set. Id 100 maps to the flag-based
     * comparator in getComparator.
     */
    public static final int[] SORT_OPTIONS = {1, 2, 3, 4, 100};
    public MediaViewModel viewModel;
    public boolean sideBySide;

    public MediaPagerFragment mediaFragment;

    public final int getDefaultFsIndex() {
        return -2;
    }

    @Override
    public final int getLayoutResId() {
        // sideBySide has to be set before this is read, which is why onCreateView assigns it
        // before calling super.onCreateView.
        return sideBySide ? R.layout.file_grid_split : R.layout.file_grid;
    }

    @Override
    public final String getSubtitle() {
        // Falls back to the platform's unknown-name string when the mask matches no file category.
        FileCategory fileType = MainActivity.findFileType(getFileTypeMask());
        return getString(fileType == null ? android.R.string.unknownName : fileType.titleRes);
    }

    @Override
    public final boolean isTwoPane() {
        return sideBySide;
    }

    @Override
    public final Collection getItems() {
        // When the list's own items are empty and a pane exists, the pane's items are returned
        // instead.
        Collection items = super.getItems();
        if (items.isEmpty() && mediaFragment != null) {
            items = mediaFragment.getItems();
        }
        return items;
    }

    @Override
    public final GridLayoutManager createGridLayoutManager(int itemWidthDp, int minRowItems) {
        if (sideBySide) {
            // Single column list sized to one item plus its margins
            RecyclerView recyclerView = this.recyclerView;
            GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
            recyclerView.setLayoutManager(manager);
            removeDividers(recyclerView);
            Resources resources = getResources();
            float itemWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemWidthDp,
                    resources.getDisplayMetrics());
            // minRowItems is ignored in split mode. The width is one item plus a margin on each
            // side: 120 dp at density 2 is 240 px, and an 8 px margin makes the list 256 px wide.
            int width = (int) (resources.getDimension(R.dimen.grid_item_margin) * 2.0F + itemWidthPx);
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.width = width;
            recyclerView.setLayoutParams(layoutParams);
            return manager;
        }
        return super.createGridLayoutManager(itemWidthDp, minRowItems);
    }

    @Override
    public final LinearLayoutManager createLinearLayoutManager() {
        if (sideBySide) {
            // List takes half of the screen width
            RecyclerView recyclerView = this.recyclerView;
            removeDividers(recyclerView);
            Context context = getContext();
            recyclerView.addItemDecoration(new DividerItemDecoration(context, RecyclerView.VERTICAL));
            LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(manager);
            Point point = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getRealSize(point);
            // Shifting right by one halves the real display width, so 2400 px becomes 1200 px. The
            // real size includes the system bar areas.
            int width = point.x >> 1;
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.width = width;
            recyclerView.setLayoutParams(layoutParams);
            return manager;
        }
        return super.createLinearLayoutManager();
    }

    @Override
    public final Comparator getComparator(int sortId) {
        // Every comparator returned is wrapped in an IdTieBreakComparator, including the flag
        // comparator for id 100.
        switch (sortId) {
            case 100:
                return new IdTieBreakComparator(BuiltInComparator.BY_FLAGS);
            default:
                return new IdTieBreakComparator(DragHelper.comparatorFor(sortId));
        }
    }

    @Override
    public final ResultBase snapshot() {
        return viewModel;
    }

    @Override
    public final int[] getTypes() {
        // Masks with bit 1 set, such as 1 or 3, get SORT_OPTIONS. Mask 2 gets DEFAULT_TYPES.
        return (getFileTypeMask() & 1) == 1 ?
                SORT_OPTIONS : DEFAULT_TYPES;
    }

    @Override
    public final String getKey() {
        // The int cast makes the key hold the mask's number, for example media_1.
        return "media_" + (int) getFileTypeMask();
    }

    @Override
    public final byte getDefaultPresenterType() {
        return 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser, menu);

        final MenuItem slideshowItem = menu.findItem(R.id.action_slideshow);
        slideshowItem.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_play_arrow, null));

        MainActivity activity = (MainActivity) requireActivity();
        // viewModel may still be null here if the activity found no model in onCreateView.
        updateFilterMenu(menu, viewModel);

        // The toggle appears only in landscape for media type 1, the same conditions under which
        // onCreateView can turn sideBySide on.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                getFileTypeMask() == 1) {
            MenuItem sideBySideItem = menu.findItem(R.id.action_side_by_side);
            sideBySideItem.setVisible(true);
            sideBySideItem.setChecked(sideBySide);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.action_slideshow:
                // Without a file system the item is still consumed and nothing opens. Otherwise
                // the volume id is passed as hex text along with the current sort order.
                FileSystem fileSystem = getFileSystem();
                if (fileSystem != null) {
                    MediaPagerFragment f = MediaPagerFragment.newInstance(getFsIndex(),
                            Long.toHexString(fileSystem.getVolumeId()), getFileTypeMask(),
                            DragHelper.readSortOrder(SplitBrowseFragment.this), true);

                    String title = getSubtitle();
                    MainActivity a = (MainActivity) getActivity();
                    a.replaceFragment(f, title);
                }

                return true;

            case R.id.action_side_by_side:
                // The stored value is the inverse of the item's current check state, keyed per
                // file type. The pane is then closed and showFileType rebuilds the view, so
                // onCreateView reads the preference again.
                PrefsUtil.getSharedPreferences(getContext()).edit()
                        .putBoolean(PrefKeys.keyForPresenterType(getFileTypeMask(), "sideBySide_"),
                                !item.isChecked())
                        .apply();
                closeDetailPane();
                ((MainActivity) getActivity()).showFileType(MainActivity.findFileType(getFileTypeMask()),
                        getFsIndex());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void selectItem(int pos, MediaEntry item) {
        if (mediaFragment != null) {
            // The move is smooth only when the target is fewer than three pages away. Going from
            // page 2 to 4 animates, while going to 10 jumps.
            int diff = Math.abs(mediaFragment.viewPager.getCurrentItem() - pos);
            mediaFragment.viewPager.setCurrentItem(pos, diff < 3);
        } else {
            MainActivity a = (MainActivity) getActivity();
            a.openViewer(getFsIndex(), item, DragHelper.readSortOrder(SplitBrowseFragment.this));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Split mode needs landscape and mask 1. The stored preference then decides, and it
        // defaults to on for screens at least 960 dp wide.
        sideBySide =
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) &&
                        (getFileTypeMask() == 1) && PrefsUtil
                        .getSharedPreferences(getContext())
                        .getBoolean("sideBySide_" + (int) getFileTypeMask(),
                                getResources().getConfiguration().screenWidthDp >= 960);
        View v = super.onCreateView(inflater, container, savedInstanceState);

        presenter = restorePresenter();
        SortedItemList itemList = new SortedItemList(presenter);
        adapter = itemList;
        itemList.keyProvider = new ScrollController(3);
        itemList.setHasStableIds(true);
        RecyclerView recyclerView = this.recyclerView;
        recyclerView.setAdapter(adapter);
        FastScroller.attachTo(recyclerView);

        FragmentManager fm = getChildFragmentManager();
        // A pane left from an earlier view is found by tag, so a rebuilt view does not add a
        // second one.
        mediaFragment = (MediaPagerFragment) fm.findFragmentByTag("mediaSplit");
        if (!sideBySide && mediaFragment != null) {
            // Remove the detail pane right away
            FragmentTransaction t = fm.beginTransaction();
            t.remove(mediaFragment);
            t.commitNow();
            mediaFragment = null;
        }

        MainActivity activity = (MainActivity) getActivity();
        viewModel = (MediaViewModel) activity.findViewModel(getFsIndex(),
                getFileTypeMask());

        // Without a view model, neither the filters nor the pane are set up.
        if (viewModel != null) {
            PredicateProvider[] providers = {DateRangeFilter.DEFAULT_ORDER,
                    new SetFilter(viewModel.typeSet, viewModel.getApp()),
                    NameFilter.INSTANCE};
            filters = new ProviderSet(providers);

            if (sideBySide && mediaFragment == null) {
                FileSystem fileSystem = getFileSystem();
                if (fileSystem != null) {
                    mediaFragment = MediaPagerFragment.newInstance(
                            getFsIndex(),
                            Long.toHexString(fileSystem.getVolumeId()),
                            getFileTypeMask(),
                            -2,
                            false);

                    // commit is asynchronous, so mediaFragment is assigned at once but the pane
                    // attaches later.
                    FragmentTransaction t = getChildFragmentManager().beginTransaction();
                    t.add(R.id.detail_pane, mediaFragment, "mediaSplit");
                    t.commit();
                }
            }
        }

        return v;
    }
}
