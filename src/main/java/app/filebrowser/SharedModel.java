package app.filebrowser;

import androidx.lifecycle.ViewModel;

/**
 * The view model the media viewer's parts share while a viewer screen lives. The file kept in
 * SelectionModel (with its cached bytes) is let go when the viewer goes.
 */
public final class SharedModel extends ViewModel {
    @Override
    protected void onCleared() {
        SelectionModel.current = null;
    }
}
