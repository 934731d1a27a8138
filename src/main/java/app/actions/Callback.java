package app.actions;

import android.view.View;

import app.browser.ActionDialogFragment;
import app.browser.GalleryAdapter;
import app.browser.MediaPagerFragment;
import app.browser.PanelController;

/**
 * The click listeners of the app's views, by kind: 4 a page of the media viewer (GalleryAdapter:
 * the tap switches the viewer between full screen and showing the bars), 5 the back arrow of
 * ActionDialogFragment's toolbar (back within the dialog, else close it), 7 the dismiss button of
 * a SnackError (the snack goes away).
 */
public final class Callback implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public Callback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 4: {
                GalleryAdapter gallery = (GalleryAdapter) target;
                PanelController panel = ((MediaPagerFragment) gallery.host).getViewerController();
                panel.setExpanded(!panel.isExpanded());
                panel.setSidebarVisible(!panel.isExpanded());
                return;
            }
            case 5: {
                ActionDialogFragment dialog = (ActionDialogFragment) target;
                if (!dialog.onBackPressed()) {
                    dialog.requireDialog().cancel();
                }
                return;
            }
            case 7: {
                View snack = (View) target;
                View container = (View) snack.getParent();
                if (container != null) container.setVisibility(View.GONE);
                return;
            }
            default:
        }
    }
}
