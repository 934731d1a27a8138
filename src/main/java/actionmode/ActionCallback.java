package actionmode;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

/**
 * Callback for the menu and lifecycle events of an action mode.
 */
public interface ActionCallback
{
    /**
     * Called when the action mode is created.
     *
     * @param mode ActionMode being created
     * @param menu Menu used to populate action buttons
     */
    boolean onCreate(ActionMode mode, Menu menu);

    /**
     * Called to refresh an action mode's action menu whenever it is invalidated.
     *
     * @param mode ActionMode being prepared
     * @param menu Menu used to populate action buttons
     */
	boolean onPrepare(ActionMode mode, Menu menu);

    /**
     * Called to report a user click on an action button.
     *
     * @param mode The current ActionMode
     * @param item The item that was clicked
     */
    boolean onItemClicked(ActionMode mode, MenuItem item);

    /**
     * Called when an action mode is finished.
     *
     * @param mode The current ActionMode being finished
     */
    void onDestroy(ActionMode mode);
}
