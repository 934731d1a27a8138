/*
 * Hosts two DirectoryFragment panes side by side, stacked in portrait, and keeps one of them
 * active. Menu, search, sort, back and error calls are forwarded to the active pane, while one
 * menu group goes to both panes. Touching the inactive pane moves focus to it: only the inactive
 * pane has this fragment as its dispatch touch listener. setActiveList ends the old pane's action
 * mode, moves the highlight and refreshes the subtitle and menu. The active pane's file system
 * index is saved under "focus" and read back on recreation.
 */
package app.browser;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorsalor.explorer.OnTouchFrameLayout;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;
import com.lanmebex.nexususb.viewer.R;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Comparator;

import app.bits.FileSystem;
import app.errors.ErrorHandler;
import app.page.ListPage;

public class ExplorerFragment extends androidx.fragment.app.Fragment
        implements BackPressHandler, View.OnTouchListener, SearchView.OnQueryTextListener, Sortable, ListPage, ErrorHandler
{

    /**
     * rightList can stay null when no second file system is found, so code that switches to it
     * checks for null first.
     */
    public DirectoryFragment leftList, rightList;
    public DirectoryFragment activeList;
    /**
     * activePane is the focused pane, and onTouch ignores touches that come from it.
     */
    public OnTouchFrameLayout leftPane, rightPane, activePane;
    /**
     * Background drawn only behind the active pane.
     */
    public Drawable highlight;
    /**
     * Kept so setActiveList can re-prepare the menu for a newly focused pane; it stays null until
     * the menu is created.
     */
    public Menu optionsMenu;

    @Override
    public boolean onQueryTextSubmit(String stateKey) {
        return activeList.onQueryTextSubmit(stateKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        highlight = getResources().getDrawable(R.drawable.rectangle_gray);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The left pane builds the menu, then the right pane copies its sort order, direction and
        // display mode so both panes list files the same way.
        DirectoryFragment left = leftList;
        left.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;

        DirectoryFragment right = rightList;
        if (right != null) {
            right.sortOrder = left.sortOrder;
            right.sortDirection = left.sortDirection;
            right.displayMode = left.displayMode;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout container0 = (LinearLayout) inflater.inflate(R.layout.fragment_dual_explorer, container, false);
        leftPane = container0.findViewById(R.id.filelist_fragment1);
        rightPane = container0.findViewById(R.id.filelist_fragment2);
        // Portrait stacks the panes vertically; other orientations keep the orientation the layout
        // declares.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            container0.setOrientation(LinearLayout.VERTICAL);
        }

        // Child fragments are kept by the child FragmentManager across recreation, so existing
        // panes are looked up before any new ones are made.
        FragmentManager fm = getChildFragmentManager();
        DirectoryFragment left = (DirectoryFragment) fm.findFragmentById(R.id.filelist_fragment1);
        DirectoryFragment right = (DirectoryFragment) fm.findFragmentById(R.id.filelist_fragment2);
        leftList = left;
        rightList = right;

        FileSystem fs1 = null;
        // First creation: make the left pane for index 0, and a right pane for index 1 only if the
        // application host returns a second file system.
        if (left == null) {
            leftList = DirectoryFragment.newInstance(0);
            NexusViewerApplication app = (NexusViewerApplication) getContext().getApplicationContext();
            fs1 = app.appHost.getFileSystem(1);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.filelist_fragment1, leftList, null);
            // Without a second file system, only the left pane is committed and a StorageFragment
            // prompt is started.
            if (fs1 == null) {
                transaction.commit();
                String title = getString(R.string.select_volume);
                String message = getString(R.string.use_internal_storage);
                ActionDialogFragment.startPrompt(StorageFragment.class, title, message, 1, getActivity());
            } else {
                rightList = DirectoryFragment.newInstance(1);
                // The new right pane copies the left pane's sort and display settings, just as
                // onCreateOptionsMenu does later.
                rightList.sortOrder = leftList.sortOrder;
                rightList.sortDirection = leftList.sortDirection;
                rightList.displayMode = leftList.displayMode;

                transaction.add(R.id.filelist_fragment2, rightList, null);
                transaction.commit();
            }


            setActiveList(leftList);
        } else if (savedInstanceState != null) {
            // Restore focus
            if (savedInstanceState.getInt("focus", 0) == 1) {
                // A saved focus of 1 selects the right pane; any other value selects the left
                // pane.
                setActiveList(rightList);
            } else {
                setActiveList(leftList);
            }
        } else if (activeList == null) {
            // Panes exist but there is no saved state and no active pane yet, so the left pane
            // gets focus.
            setActiveList(left);
        } else {
            // An active pane is already set, so only the highlight and touch listeners are
            // reapplied to the newly inflated pane views.
            updatePaneFocus();
        }

        return container0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items in this group go to both panes, and the right pane's result is returned when that
        // pane exists.
        if (item.getGroupId() == 2131296826) {
            boolean handled = leftList.onOptionsItemSelected(item);
            return rightList == null ? handled : rightList.onOptionsItemSelected(item);
        } else {
            return activeList.onOptionsItemSelected(item);
        }
    }

    @Override
    public void sort(Comparator comparator) {
        activeList.sort(comparator);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        activeList.onPrepareOptionsMenu(menu);
    }

    public int getLayoutType() {
        return activeList.getLayoutType();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        BaseMediaFragment active = activeList;
        if (active != null) {
            // onCreateView compares this value with 1 to choose which pane gets focus back.
            outState.putInt("focus", active.getFsIndex());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DirectoryFragment active = activeList;
        // The subtitle follows the active pane and is cleared while no pane is active.
        CharSequence subtitle = active == null ? null : active.getSubtitle();
        ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public void onError(String msg, Throwable exception) {
        // Errors go only to the active pane; before one is set they are dropped.
        ViewerFragment active = activeList;
        if (active != null) {
            active.onError(msg, exception);
        }
    }

    @Override
    public Comparator getComparator(int orderBy) {
        return activeList.getComparator(orderBy);
    }

    @Override
    public int getSortOrder() {
        return activeList.getSortOrder();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches from the already active pane change nothing; only a touch on the other pane
        // moves focus.
        if (v != activePane) {
            if (v == leftPane)
            {
                DirectoryFragment left = leftList;
                FileListFragment active = activeList;
                if (active != left)
                {
                    // The old pane's action mode is finished before switching, so no contextual
                    // mode stays open on the pane losing focus.
                    androidx.appcompat.view.ActionMode actionMode = active.actionMode;
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    setActiveList(left);
                }
            }
            else
            {
                // Any view other than the left pane is treated as the right pane, and nothing
                // happens when no right pane exists.
                DirectoryFragment right = rightList;
                if (right != null)
                {
                    FileListFragment active = activeList;
                    if (active != right)
                    {
                        androidx.appcompat.view.ActionMode actionMode = active.actionMode;
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        setActiveList(right);
                    }
                }
            }

            // Always return false so the touch still reaches the pane
        }
        return false;
    }

    @Override
    public int[] getTypes() {
        return activeList.getTypes();
    }

    @Override
    public String getKey() {
        return activeList.getKey();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return activeList.onQueryTextChange(newText);
    }

    /**
     * Needs an attached MainActivity for the action bar. Order matters: pane visuals, then
     * subtitle, then the menu, which is handled only after onCreateOptionsMenu has stored it, by
     * closing the new pane's search view and preparing the menu for that pane.
     */
    public final void setActiveList(DirectoryFragment files) {
        activeList = files;
        updatePaneFocus();
        CharSequence subtitle = activeList == null ? null : activeList.getSubtitle();
        ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);

        if (optionsMenu != null) {
            activeList.closeSearchView();
            activeList.onPrepareOptionsMenu(optionsMenu);
        }
    }

    /**
     * With the left pane active, the left pane is highlighted and only the right pane reports
     * touches; with the right pane active it is the mirror image. If activeList matches neither
     * pane, nothing changes.
     */
    public final void updatePaneFocus() {
        DirectoryFragment active = activeList;
        if (active == leftList) {
            leftPane.setBackground(highlight);
            rightPane.setBackground(null);
            activePane = leftPane;
            leftPane.setOnDispatchTouchListener(null);
            rightPane.setOnDispatchTouchListener(this);

        } else if (active == rightList) {
            activePane = rightPane;
            leftPane.setBackground(null);
            rightPane.setBackground(highlight);
            leftPane.setOnDispatchTouchListener(this);
            rightPane.setOnDispatchTouchListener(null);
        }
    }

    @Override
    public boolean onBackPressed() {
        return activeList.onBackPressed();
    }
}
