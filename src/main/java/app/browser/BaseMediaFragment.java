/*
 * Provides the shared base for fragments that show media in a RecyclerView with a loading
 * indicator. onCreateView inflates the layout from getLayoutResId and stores the list and progress
 * bar. Subclasses then call createGridLayoutManager or createLinearLayoutManager, which swap the
 * layout manager and manage the divider decorations. Progress-bar changes and error handling go
 * through taskQueue. onPause sets its paused flag, and onResume clears the flag and runs whatever
 * sits in its pending list. onStart sets the toolbar title and subtitle from the fragment
 * arguments.
 */
package app.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.logging.Level;

import app.bits.AttributeException;
import app.bits.FileSystem;
import app.decor.DividerDecoration;
import app.errors.ErrorHandler;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import app.report.CrashReporter;
import app.logging.Log2;
import app.util.PausableExecutor;

public abstract class BaseMediaFragment extends androidx.fragment.app.Fragment implements ErrorHandler {
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    /**
     * Shared by postVisibility and onError. onPause and onResume toggle its paused flag, and
     * onResume drains its pending list.
     */
    public final PausableExecutor taskQueue =
            new PausableExecutor();

    /**
     * Walks the decorations from the last index down, so removing one does not shift the indices
     * still to be visited. Every DividerDecoration is removed and other decorations stay.
     */
    public static void removeDividers(RecyclerView recyclerView) {
        for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
            if (recyclerView.getItemDecorationAt(i) instanceof DividerDecoration) {
                int count = recyclerView.getItemDecorationCount();
                if (i < 0 || i >= count) {
                    throw new IndexOutOfBoundsException(i + " is an invalid index for size " + count);
                }
                recyclerView.removeItemDecoration(recyclerView.getItemDecorationAt(i));
            }
        }
    }

    /**
     * Returns null when the fragment has no arguments or no subtitle key.
     */
    public String getSubtitle() {
        BaseBundle b = getArguments();
        return b != null ? b.getString("subtitle") : null;
    }

    public abstract void bindItem(ItemViewHolder2 holder, int position);

    /**
     * Subclasses with a detail pane override this. createLinearLayoutManager uses it to skip the
     * landscape two-column grid.
     */
    public boolean isTwoPane() {
        return false;
    }

    /**
     * Popping the back stack after state is saved throws IllegalStateException, so the pop is
     * skipped then, as it is when the fragment is not attached.
     */
    public void closeDetailPane() {
        if (isAdded()) {
            androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
            if (!fm.isStateSaved()) {
                fm.popBackStack();
            }
        }
    }

    public void postVisibility(boolean visible) {
        VisibilityRunnable r = new VisibilityRunnable(this, visible);
        // Runs through taskQueue, so while the fragment is paused the change is held until onResume.
        taskQueue.execute(r);
    }

    public int getLayoutResId() {
        return R.layout.file_grid;
    }

    /**
     * Columns are the screen width in dp divided by the item width, rounded down but never below
     * minRowItems. For example, 411 dp over 120 dp gives 3 columns, and with minRowItems 4 it
     * gives 4. An itemWidthDp of 0 throws ArithmeticException.
     */
    public GridLayoutManager createGridLayoutManager(int itemWidthDp, int minRowItems) {
        final int columns = Math.max(getScreenWidthDp(getContext().getResources().getConfiguration()) /
                itemWidthDp, minRowItems);
        RecyclerView recyclerView = this.recyclerView;
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
        recyclerView.setLayoutManager(layoutManager);
        removeDividers(recyclerView);
        return layoutManager;
    }

    public int getScreenWidthDp(Configuration configuration) {
        return configuration.screenWidthDp;
    }

    /**
     * Existing dividers are removed before one is added, so repeated calls never stack them.
     */
    public LinearLayoutManager createLinearLayoutManager() {
        RecyclerView recyclerView = this.recyclerView;
        Context context = getContext();
        removeDividers(recyclerView);

        recyclerView.addItemDecoration(new DividerDecoration(context));
        LinearLayoutManager layoutManager;
        // A single-pane fragment in landscape gets a two-column GridLayoutManager. That class
        // extends LinearLayoutManager, so it fits the return type.
        if (!isTwoPane() && context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(context, 2);
        } else {
            layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        }
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }

    public void setToolbarTitles(String title, String subtitle) {
        Toolbar toolbar;
        // A nested fragment takes the toolbar from its parent's view, so the parent must already
        // have a view here. Otherwise the toolbar comes from the activity.
        androidx.fragment.app.Fragment start = getParentFragment();
        if (start == null) {
            toolbar = requireActivity().findViewById(R.id.action_bar);
        } else {
            toolbar = start.getView().findViewById(R.id.action_bar);
        }
        if (toolbar != null) {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);

            applyToolbarIcons(toolbar);
        }
    }

    public void applyToolbarIcons(Toolbar toolbar) {
        VectorDrawableCompat icon =
                VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_back, null);

        // Each title update clears the logo and sets the back arrow as the navigation icon.
        toolbar.setLogo(null);
        toolbar.setNavigationIcon(icon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout comes from getLayoutResId, which subclasses override. Both fields stay null
        // if the layout lacks these ids.
        View v = inflater.inflate(getLayoutResId(), container, false);
        recyclerView = v.findViewById(R.id.item_list);
        progressBar = v.findViewById(R.id.loading_indicator);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RecyclerView v = recyclerView;
        if (v != null) {
            // The view is gone, so the adapter is detached. recyclerView keeps the old reference
            // until onCreateView assigns a new one.
            v.setAdapter(null);
        }
    }

    public void onClose(FileSystem fs) {
        closeDetailPane();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Posted tasks are held until the fragment resumes
        taskQueue.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        PausableExecutor taskQueue = this.taskQueue;
        taskQueue.paused = false;
        ArrayList<Runnable> taskList = taskQueue.pending;
        int i = 0;
        // n is fixed before the loop, so only tasks present at its start are run. clear then
        // empties the list.
        int n = taskList.size();
        while (i < n) {
            taskList.get(i++).run();
        }
        taskList.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Falls back to the app name when there is no title argument. The subtitle comes from
        // getSubtitle, which subclasses override.
        BaseBundle b = getArguments();
        String title = b != null && b.containsKey("title") ?
                b.getString("title") : getString(R.string.app_name);
        setToolbarTitles(title, getSubtitle());
    }

    @Override
    public void onError(String title, Throwable t) {
        // AttributeException errors also go to the crash reporter. Every error is logged under the
        // concrete class name and then handed to a BackgroundTask through taskQueue.
        if (t instanceof AttributeException) {
            CrashReporter.getInstance().report(t);
        }

        Log2.log(Level.WARNING, getClass().getSimpleName(), title, t);
        taskQueue.execute(new BackgroundTask(this, t, title));
    }

    public final int getFsIndex() {
        BaseBundle b = getArguments();
        // Yields 0 both when there are no arguments and when fsIndex is missing.
        return b == null ? 0 : b.getInt("fsIndex", 0);
    }
}
