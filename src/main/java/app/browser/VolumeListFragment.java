/*
 * Lists storage navigation items in a vertical RecyclerView. onViewCreated looks up the activity's
 * volume model for this fragment's fs index and builds a ViewModelProvider over it, or closes the
 * pane when there is none; onStart then builds a fresh adapter and subscribes a ListUpdateHandler
 * to the ViewerPanel, and onStop unsubscribes it. onStart relies on onViewCreated having run
 * first, which the fragment lifecycle ensures.
 */
package app.browser;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.filebrowser.ActionViewModel;
import app.filebrowser.ViewerPanel;
import app.filebrowser.VolumeModel;
import app.model.ModelProvider;

public class VolumeListFragment extends ViewerFragment<NavItem> {

    /**
     * Replaced on every onStart, so a restarted fragment never reuses the adapter from an earlier
     * start.
     */
    public SortedItemList adapter;
    /**
     * Scoped to this fragment's own ViewModelStore, so the ViewerPanel it returns lives as long as
     * the fragment.
     */
    public ViewModelProvider viewModel;

    /**
     * Only hides the list; no other state is cleared.
     */
    @Override
    public final void resetState() {
        postVisibility(false);
    }

    @Override
    public final String getSubtitle() {
        return getString(R.string.title_storage);
    }

    @Override
    public final void onViewReady() {
    }

    @Override
    public final void bindItem(ItemViewHolder2 holder, int index) {
    }

    /**
     * Registers the list update listener when the view starts and removes it again in onStop, so
     * updates only reach a live adapter.
     */
    @Override
    public final void onStart() {
        super.onStart();
        // ItemAdapter2 kind 2 backs the sorted list; creating it here rather than in onViewCreated
        // pairs each adapter with the listener registered below.
        adapter = new SortedItemList(new ItemAdapter2(2));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        postVisibility(true);

        ViewModelProvider provider = viewModel;
        // viewModel stays null when onViewCreated closed the pane for a missing volume, so nothing is
        // registered then.
        if (provider != null) {
            provider.get(ViewerPanel.class).setListener(
                    new ListUpdateHandler(adapter, this));
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        ViewModelProvider provider = viewModel;
        if (provider != null) {
            provider.get(ViewerPanel.class).setListener(null);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        VolumeModel model = activity.getVolumeModel(getFsIndex(), (byte) 0);
        if (model == null) {
            closeDetailPane();
            return;
        }

        ViewModelStore owner = getViewModelStore();
        ModelProvider factory = new ModelProvider(
                activity.getApplication(),
                activity.viewModelProvider.get(ActionViewModel.class), model,
                5);
        viewModel = new ViewModelProvider(owner, factory);
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        // Zeroes the left, top and right margins while keeping the bottom margin from the layout.
        params.setMargins(0, 0, 0, params.bottomMargin);
        recyclerView.setLayoutParams(params);
    }
}
