/*
 * Shows media entries one per page in a ViewPager2. Standalone, it uses its own ThumbnailAdapter,
 * which a ListUpdateHandler feeds from the VolumeModel; inside a SplitBrowseFragment, it wraps
 * that list's adapter. onStart fetches the model, applies a one-time requested document, attaches
 * the adapter and jumps to the current entry, and onStop undoes the panel and listener changes.
 * The slideshow is nextSlide posted on the pager every SLIDE_DELAY_MS while resumed.
 */
package app.browser;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager2.widget.ViewPager2;

import app.colors.DragHelper;
import app.documents.DocumentKey;
import app.filebrowser.VolumeModel;
import app.filebrowser.ResultBase;
import app.filebrowser.FileSource;
import app.filebrowser.SourceList;
import app.filebrowser.StateSource;
import app.media2.BaseMetadataReader;
import app.media2.MediaEntry;
import app.sort.BuiltInComparator;
import app.scroll.ScrollController;
import app.sort.IdTieBreakComparator;
import spots.HotSpot;
import app.widget.PagerHotSpotListener;

import com.lorsalor.explorer.HotSpotFrameLayout;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;
import com.lanmebex.nexususb.viewer.R;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class MediaPagerFragment extends ViewerFragment<MediaEntry> implements StateSource, Sortable, FileSource {
    /** How long the slideshow shows each picture. */
    public static final long SLIDE_DELAY_MS = 3000L;
    public final PageChangeDispatcher pageChangeListener = new PageChangeDispatcher(this);
    /**
     * Built in onCreateView; updateSelectIcon switches the select item between them by selection
     * membership.
     */
    public VectorDrawableCompat selectedIcon, unselectedIcon;
    /**
     * selectMenuItem is only set in single pane, so updateSelectIcon does nothing in two-pane
     * mode; onPrepareOptionsMenu reads slideshowMenuItem after onCreateOptionsMenu has set it.
     */
    public MenuItem selectMenuItem, slideshowMenuItem;
    public GalleryAdapter uiController;
    /**
     * Set only in standalone mode, where it is the VolumeModel's listener; onStop detaches it,
     * drops its queued messages and nulls it.
     */
    public ListUpdateHandler slideshowHandler;
    public ViewPager2 viewPager;
    /**
     * A ThumbnailAdapter in standalone mode, or an ObservingAdapterWrapper over the list
     * fragment's adapter in two-pane mode; only set when onStart found a model.
     */
    public ItemAdapter pagerAdapter;
    /**
     * Whether the slideshow should run; it survives recreation through onSaveInstanceState and
     * onCreateView.
     */
    public boolean slideShow;
    /**
     * Null when MainActivity has no model for this volume and type mask; onStart then builds no
     * adapter.
     */
    public VolumeModel fileModel;
    public SplitBrowseFragment viewer;
    /** The slideshow's step: the next page, then the step after it, until the last page. */
    public final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            // Example: with five pages at index 3, next is 4, below 5, so page 4 is shown and the
            // step reposts; at index 4, next is 5 and the chain ends.
            int next = viewPager.getCurrentItem() + 1;
            if (slideShow && isResumed() && next < pagerAdapter.getItemCount()) {
                viewPager.setCurrentItem(next);
                viewPager.postDelayed(this, SLIDE_DELAY_MS);
            } else if (isResumed()) {
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    public static MediaPagerFragment newInstance(int fsIndex, String documentPath, byte fileTypeMask, int sortOrder, boolean slideShow) {
        // slideShow is stored only when true; onCreateView reads it with a false default.
        Bundle args = new Bundle(5);
        args.putInt("fsIndex", fsIndex);
        args.putString("documentPath", documentPath);
        args.putByte("fileTypeMask", fileTypeMask);
        args.putInt("sortOrder", sortOrder);
        if (slideShow) {
            args.putBoolean("slideShow", true);
        }
        MediaPagerFragment pagerFragment = new MediaPagerFragment();
        pagerFragment.setArguments(args);
        return pagerFragment;
    }

    @Override
    public boolean isTwoPane() {
        return app.browser.MediaPagerFragment.this.viewer != null;
    }

    public PanelController getViewerController() {
        // In single pane MainActivity is the panel controller; in two-pane mode, or once detached,
        // EMPTY_PANEL is returned instead of null.
        PanelController controller;
        if (!isTwoPane()) {
            controller = (MainActivity) getActivity();
            if (controller != null) {
                return controller;
            }
        }
        controller = PanelController.EMPTY_PANEL;
        return controller;
    }

    @Override
    public Collection getItems() {
        return Collections.singleton((MediaEntry) pagerAdapter.getItem(viewPager.getCurrentItem()));
    }

    @Override
    public void bindItem(ItemViewHolder2 holder, int position) {
        // In single pane, binding a page shows the sidebar when the panel is not expanded and
        // hides it when it is; true ^ x equals !x.
        if (!isTwoPane()) {
            PanelController controller = getViewerController();
            controller.setSidebarVisible(true ^ controller.isExpanded());
        }
    }

    @Override
    public int getSortOrder() {
        return getArguments().getInt("sortOrder");
    }

    @Override
    public void postVisibility(boolean hidden) { }

    @Override
    public int[] getTypes() {
        // Bit 1 of the file type mask picks the SplitBrowseFragment options; the same bit shows
        // the slideshow menu item.
        return (getFileTypeMask() & 1) == 1
                ? SplitBrowseFragment.SORT_OPTIONS
                : FileListFragment.DEFAULT_TYPES;
    }

    public void rotateCurrentItem(int angle) {
        // Guards against -1 and against an index beyond the adapter's count.
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != -1 && currentItem < pagerAdapter.getItemCount()) {
            MediaEntry entry = (MediaEntry) pagerAdapter.getItem(currentItem);
            if (entry instanceof BaseMetadataReader) {
                BaseMetadataReader reader = (BaseMetadataReader) entry;
                // The reader is rotated in place, then a clone is set at the same position, so the
                // adapter is handed a different object there.
                reader.rotate(angle);
                pagerAdapter.set(currentItem, reader.clone());
            }
        }
    }

    public void startSlideShow() {
        // Only acts once slideShow is set. onResume calls it too, so a running slideshow re-hides
        // the sidebar, keeps the screen on and goes on turning the pages after resuming.
        if (slideShow) {
            getViewerController().setSidebarVisible(false);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Removing first keeps a single pending step: onResume and the menu both call here,
            // and two chains would each turn a page every three seconds.
            viewPager.removeCallbacks(nextSlide);
            viewPager.postDelayed(nextSlide, SLIDE_DELAY_MS);
        }
    }

    public void updateSelectIcon(MediaEntry entry) {
        // Needs both the menu item and a model, so before onStart finds a model, or in two-pane
        // mode, nothing changes.
        if (selectMenuItem != null && fileModel != null) {
            Set<MediaEntry> favorites = fileModel.selection;
            selectMenuItem.setIcon(favorites.contains(entry) ? selectedIcon : unselectedIcon);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.folder, menu);

        Resources resources = getResources();
        menu.findItem(R.id.move).setIcon(VectorDrawableCompat.create(resources, R.drawable.ic_move_to_folder, null));

        if (!isTwoPane()) {
            selectMenuItem = menu.findItem(R.id.select);
            selectMenuItem.setVisible(true);
        }

        int currentItem = viewPager.getCurrentItem();
        menu.findItem(R.id.menu_start_slideshow);
        // Same bounds check as rotateCurrentItem before reading the entry.
        if (currentItem != -1 && currentItem < pagerAdapter.getItemCount()) {
            updateSelectIcon((MediaEntry)pagerAdapter.getItem(currentItem));
        }

        slideshowMenuItem = menu.findItem(R.id.menu_start_slideshow);
        if ((getFileTypeMask() & 1) == 1) {
            slideshowMenuItem.setVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        viewer = (SplitBrowseFragment) getParentFragment();
        HotSpotFrameLayout view = (HotSpotFrameLayout) inflater.inflate(R.layout.media_pager, parent, false);
        viewPager = view.findViewById(R.id.view_pager);
        // Keeps one page built on each side of the shown one.
        viewPager.setOffscreenPageLimit(1);
        Resources resources = parent.getResources();
        selectedIcon = VectorDrawableCompat.create(resources, R.drawable.ic_select_checked, null);
        unselectedIcon = VectorDrawableCompat.create(resources, R.drawable.ic_select_unchecked, null);

        View nextPage = view.findViewById(R.id.next_page);
        View previousPage = view.findViewById(R.id.previous_page);
        if (savedInstanceState == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Arrows appear on the first three fresh creations only: counts 0, 1 and 2 show them
            // and store 1, 2 and 3; at 3 they stay hidden and the count stops.
            int arrowsShownCount = preferences.getInt("arrowsShownCount", 0);
            boolean showArrows = arrowsShownCount < 3;
            if (showArrows) {
                preferences.edit()
                        .putInt("arrowsShownCount", arrowsShownCount + 1)
                        .apply();
            }
            if (showArrows) {
                VectorDrawableCompat leftIcon = VectorDrawableCompat.create(resources, R.drawable.il_pg_leftarrow, null);
                VectorDrawableCompat rightIcon = VectorDrawableCompat.create(resources, R.drawable.il_pg_rightarrow, null);
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                        resources.getDrawable(R.drawable.black_fading_background), leftIcon});
                previousPage.setBackground(layerDrawable);
                layerDrawable = new LayerDrawable(new Drawable[]{
                        resources.getDrawable(R.drawable.black_fading_background), rightIcon});
                nextPage.setBackground(layerDrawable);
                // They fade to transparent after two seconds, but the views and their hot spots
                // stay in place.
                previousPage.animate().alpha(0).setStartDelay(2000);
                nextPage.animate().alpha(0).setStartDelay(2000);
            } else {
                previousPage.setVisibility(View.INVISIBLE);
                nextPage.setVisibility(View.INVISIBLE);
            }
        } else {
            // A recreated view never shows the arrows and does not count toward the three.
            previousPage.setVisibility(View.INVISIBLE);
            nextPage.setVisibility(View.INVISIBLE);
        }
        // Both hot spots share one PagerHotSpotListener set as the layout's callback; index 0
        // wraps the next view, index 1 the previous one.
        PagerHotSpotListener hotSpotListener = new PagerHotSpotListener(this, nextPage, previousPage);
        View[] hotSpotViews = {nextPage, previousPage};
        view.callback = hotSpotListener;
        view.hotSpots = new HotSpot[2];
        for (int i = 0; i < 2; i++) {
            view.hotSpots[i] = new HotSpot(hotSpotViews[i]);
        }

        slideShow = savedInstanceState == null ?
                getArguments().getBoolean("slideShow", false) :
                savedInstanceState.getBoolean("slideShow");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewPager != null) {
            // Detaches the adapter as the view goes; onStart attaches a newly built one each time.
            viewPager.setAdapter(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_start_slideshow) {
            // Needs at least two pages. Example: four pages at index 3 gives next 4, equal to the
            // count, so the show restarts at index 0 without animation.
            int itemCount = pagerAdapter.getItemCount();
            if (itemCount > 1) {
                int nextItem = viewPager.getCurrentItem() + 1;
                if (itemCount == nextItem) {
                    viewPager.setCurrentItem(0, false);
                }
                slideShow = true;
                startSlideShow();
            }
            return true;
        }
        if (id == R.id.select) {
            int currentItem = viewPager.getCurrentItem();
            // Toggles the entry's membership in the model's selection set, then refreshes the
            // icon.
            if (currentItem != -1) {
                MediaEntry entry = (MediaEntry) pagerAdapter.getItem(currentItem);
                Set<MediaEntry> favorites = fileModel.selection;
                if (favorites.contains(entry)) {
                    favorites.remove(entry);
                } else {
                    favorites.add(entry);
                }
                updateSelectIcon(entry);
            }
            return false;
        }
        if (id == R.id.rotate_left) {
            rotateCurrentItem(-90);
            return true;
        }
        if (id == R.id.rotate_right) {
            rotateCurrentItem(90);
            return true;
        }
        if (id == R.id.rotate_180) {
            rotateCurrentItem(180);
            return true;
        }
        // Any other item goes to MainActivity with the model's current entry and this volume's
        // file system; with no model or no current entry, nothing handles it.
        VolumeModel fileModel = this.fileModel;
        if (fileModel != null) {
            MediaEntry current = fileModel.current;
            if (current != null) {
                return ((MainActivity)getActivity()).handleMenuItem(item,
                        new SourceList(current, getFileSystem()));
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending slide step and lets the screen sleep; onResume restarts both if
        // slideShow is still set.
        viewPager.removeCallbacks(nextSlide);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void sort(Comparator comparator) {
        pagerAdapter.setComparator(comparator);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (fileModel != null) {
            // The slideshow item is enabled only while the current entry is a BaseMetadataReader.
            slideshowMenuItem.setEnabled(fileModel.current instanceof BaseMetadataReader);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startSlideShow();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the slideshow flag is saved; onStart positions the pager on the model's current
        // entry instead.
        outState.putBoolean("slideShow", slideShow);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The panel stays expanded while the pager is started; onStop collapses it.
        getViewerController().setExpanded(true);
        fileModel = ((MainActivity) requireActivity()).getVolumeModel(getFsIndex(), getFileTypeMask());
        if (fileModel != null) {
            fileModel.selectType(getFileTypeMask());
            Bundle args = getArguments();
            String documentPath;
            if (args == null) {
                documentPath = null;
            } else {
                // the requested path is consumed once
                documentPath = args.getString("documentPath");
                // Removing it means a later onStart keeps whatever the model's current entry is by
                // then, instead of jumping back to this path.
                args.remove("documentPath");
            }
            if (documentPath != null) {
                try {
                    DocumentKey key = new DocumentKey(documentPath, (NexusViewerApplication) fileModel.getApplication());
                    Object match = null;
                    // indexOf and get run under the list's lock, so no other holder of that lock
                    // can change the list between them.
                    synchronized (fileModel.items) {
                        int index = fileModel.indexOf(key);
                        if (index >= 0) {
                            match = fileModel.items.get(index);
                        }
                    }
                    MediaEntry entry = (MediaEntry) match;
                    if (entry != null && entry != fileModel.current) {
                        fileModel.current = entry;
                    }
                } catch (FileNotFoundException e) {
                    // a path that cannot be resolved keeps the current entry
                }
            }
            uiController = new GalleryAdapter(this);
            FileListFragment fileList = viewer;
            // Standalone mode builds its own sorted adapter and makes a ListUpdateHandler the
            // model's listener; two-pane mode wraps the list fragment's adapter instead.
            if (fileList == null) {
                ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter(uiController);
                thumbnailAdapter.comparator = new BuiltInComparator(3);
                thumbnailAdapter.keyProvider = new ScrollController(3);
                thumbnailAdapter.setHasStableIds(true);
                pagerAdapter = thumbnailAdapter;
                slideshowHandler = new ListUpdateHandler(thumbnailAdapter, this);
                fileModel.setListener(slideshowHandler);
            } else {
                pagerAdapter = new ObservingAdapterWrapper(uiController, fileList.adapter);
            }
            viewPager.setAdapter(pagerAdapter);
            viewPager.registerOnPageChangeCallback(pageChangeListener);
            pagerAdapter.registerAdapterDataObserver(new DataObserverDispatcher(0, this));

            DragHelper.applySort(this);

            viewPager.setCurrentItem(pagerAdapter.indexOf(fileModel.current), false);
        }
        // A mask of exactly 2 hides the sidebar, even when no model was found.
        if (getFileTypeMask() == 2) {
            getViewerController().setSidebarVisible(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PanelController controller = getViewerController();
        controller.setSidebarVisible(true);
        controller.setExpanded(false);
        viewPager.unregisterOnPageChangeCallback(pageChangeListener);
        // Only standalone mode installed the handler; detaching it and dropping its queued
        // messages keeps model updates from reaching a stopped fragment.
        if (fileModel != null && slideshowHandler != null) {
            fileModel.setListener(null);
            slideshowHandler.removeCallbacksAndMessages(null);
            slideshowHandler.callback = null;
            slideshowHandler = null;
        }
        GalleryAdapter adapter = this.uiController;
        if (adapter != null) {
            View view = adapter.host.getView();
            if (view != null) {
                // On API 30 and later the window-insets listener is cleared, and on earlier
                // versions the system UI visibility listener.
                if (Build.VERSION.SDK_INT >= 30) {
                    ViewCompat.setOnApplyWindowInsetsListener(view, null);
                } else {
                    view.setOnSystemUiVisibilityChangeListener(null);
                }
            }
        }
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public Comparator getComparator(int type) {
        // Type 100 sorts by BuiltInComparator.BY_FLAGS, and every other type goes to DragHelper;
        // both break ties through IdTieBreakComparator.
        return type == 100
                ? new IdTieBreakComparator(BuiltInComparator.BY_FLAGS)
                : new IdTieBreakComparator(DragHelper.comparatorFor(type));
    }
    
    @Override
    public ResultBase snapshot() {
        // The VolumeModel itself, which is null before onStart or when none was found.
        return fileModel;
    }
}
