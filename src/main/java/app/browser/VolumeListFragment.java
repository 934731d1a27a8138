package app.browser;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.O_2;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.filebrowser.ActionViewModel;
import app.filebrowser.ViewerPanel;
import app.filebrowser.VolumeModel;
import app.model.ModelProvider;

public class VolumeListFragment extends ViewerFragment<NavItem> {

    public StorageAdapter adapter;
    public ModelProvider viewModel;

    @Override
    public final void resetState() {
        postVisibility(false);
    }

    @Override
    public final String getSubtitle() {
        return N(R.string.title_storage);
    }

    @Override
    public final void onViewReady() {
    }

    @Override
    public final void bindItem(ItemViewHolder2 holder, int index) {
    }

    /**
     * Registers the list update listener when the view starts and removes it again in k0, so
     * updates only reach a live adapter.
     */
    @Override
    public final void j0() {
        super.j0();
        adapter = new StorageAdapter(new ItemAdapter2(2));
        recyclerView.setLayoutManager(new LinearLayoutManager(1));
        recyclerView.setAdapter(adapter);
        postVisibility(true);

        ModelProvider provider = viewModel;
        // viewModel stays null when l0 closed the pane for a missing volume, so nothing is
        // registered then.
        if (provider != null) {
            provider.get(ViewerPanel.class).setListener(
                    new ListUpdateHandler(adapter, this));
        }
    }

    @Override
    public final void k0() {
        super.k0();
        ModelProvider provider = viewModel;
        if (provider != null) {
            provider.get(ViewerPanel.class).setListener(null);
        }
    }

    @Override
    public final void l0(View view, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) H();
        VolumeModel model = activity.getVolumeModel(getFsIndex(), (byte) 0);
        // No volume model for this index means there is nothing to list, so the pane closes before
        // any model is built.
        if (model == null) {
            closeDetailPane();
            return;
        }

        O_2 owner = A();
        ModelProvider factory = new ModelProvider(
                activity.getApplication(),
                activity.viewModelProvider.get(ActionViewModel.class), model,
                5);
        viewModel = new ModelProvider(owner, factory);
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        // Clears the left, top and right margins but keeps the existing bottom margin.
        params.setMargins(0, 0, 0, params.bottomMargin);
        recyclerView.setLayoutParams(params);
    }
}
