package app.model;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.browser.IoExecutor;
import app.filebrowser.ActionViewModel;
import app.filebrowser.InfoBuilder;
import app.filebrowser.ViewerPanel;
import app.filebrowser.VolumeModel;
import app.media2.BaseMediaFile;
import app.media2.MediaEntry;

import java.util.ArrayList;

/**
 * Makes the view models of a screen, by kind. Kind 5 makes the info panel of a volume: its rows
 * are built in the background from what the pending action holds (nothing: the volume; one entry:
 * that file; more: the selection), and the pending action ends.
 */
public final class ModelProvider implements ViewModelProvider.Factory {
    public final int kind;
    public final Application app;
    public final ActionViewModel actions;
    public final VolumeModel model;

    public ModelProvider(Application app, ActionViewModel actions, VolumeModel model, int kind) {
        this.kind = kind;
        this.app = app;
        this.actions = actions;
        this.model = model;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        ViewerPanel panel = new ViewerPanel(app);
        ArrayList items = new ArrayList(actions.items);
        InfoBuilder builder;
        if (items.isEmpty()) {
            builder = new InfoBuilder(panel, model.fileSystem, 0);
        } else if (items.size() > 1) {
            builder = new InfoBuilder(panel, items, 2);
        } else {
            MediaEntry entry = (MediaEntry) items.get(0);
            builder = new InfoBuilder(panel, entry, entry instanceof BaseMediaFile ? 3 : 1);
        }
        actions.reset();
        panel.finished = false;
        panel.job = IoExecutor.getInstance().submit(builder, (byte) 32);
        return modelClass.cast(panel);
    }
}
