/*
 * Drives the file list through its menus on a temporary primary storage: each test grants
 * all-files access, starts the activity, opens the storage and its Folders category, then acts as
 * a user would and checks the adapter's items, the selection, the files on disk or the intents
 * started. The helpers share the static activity, so a test must set it, through folder() or by
 * hand, before list(), names(), sortBy() or actionItem() run. Work that loads on the I/O thread is
 * awaited with waitFor rather than a single idle.
 */
package app.browser;

import android.Manifest;
import static com.lanmebex.nexususb.viewer.Launch.find;
import static app.browser.BrowseVolumeTest.longPress;
import static app.browser.BrowseVolumeTest.shows;
import static app.browser.BrowseVolumeTest.tap;
import static app.browser.BrowseVolumeTest.waitFor;
import static app.browser.BrowseVolumeTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;
import com.lanmebex.nexususb.viewer.R;
import com.lorsalor.widget.FilterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media2.MediaEntry;

/**
 * What the file list's menus do, from the start on a folder made for it: the sort orders, the
 * filter text, the selection, delete and share, the info panel and the second pane.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {

    /**
     * Static so the static helpers can reach it; each test overwrites it with the activity it
     * starts.
     */
    private static NexusUsbViewerActivity activity;

    /** alpha.txt 300 bytes, beta.log 100, gamma.txt 200, newest first: beta, alpha, gamma; a folder Zed. */
    private static File folder() throws IOException {
        File storage = Launch.addPrimaryStorage();
        write(new File(storage, "alpha.txt"), 300);
        write(new File(storage, "beta.log"), 100);
        write(new File(storage, "gamma.txt"), 200);
        new File(storage, "alpha.txt").setLastModified(2_000_000_000_000L);
        new File(storage, "beta.log").setLastModified(3_000_000_000_000L);
        new File(storage, "gamma.txt").setLastModified(1_000_000_000_000L);
        new File(storage, "Zed").mkdir();
        // The user gave the app access to all files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        activity = Launch.start().get();
        tap(activity, "Internal shared storage");
        // The categories show only after the storage opens, and the file list loads on the I/O
        // thread, so each step waits for its text instead of idling once.
        waitFor(() -> shows(activity, activity.getString(R.string.category_folders)));
        tap(activity, activity.getString(R.string.category_folders));
        waitFor(() -> shows(activity, "gamma.txt"));
        return storage;
    }

    private static DirectoryFragment list() {
        return (DirectoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Reads the adapter's items rather than the screen, so rows scrolled out of view still count
     * and the order is the list's own.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object item : list().adapter.items) names.add(((MediaEntry) item).file.getName());
        return names;
    }

    /** Picks the order in the sort dialog: the row's up or down button. */
    private static void sortBy(String label, String button) {
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        Launch.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The label's parent is the dialog row, so the up or down button found inside it belongs
        // to that sort option alone.
        View row = (View) find(dialog, label).getParent();
        find(row, button).performClick();
        Launch.idle();
    }

    private static void actionItem(int id) {
        DirectoryFragment list = list();
        // Calls the action-mode callback directly with the mode's own menu item; list().actionMode
        // is dereferenced, so a selection's action mode must be open.
        list.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(id));
        Launch.idle();
    }

    @Test
    public void sortsFiltersAndSelects() throws IOException {
        folder();
        assertEquals(Arrays.asList("Zed", "alpha.txt", "beta.log", "gamma.txt"), names());
        sortBy(activity.getString(R.string.sort_option_size), activity.getString(R.string.browse_down));
        // Largest first: alpha 300, gamma 200, beta 100. Only the three files' run starting at
        // alpha is checked, so where Zed falls in this order isn't asserted.
        assertEquals(Arrays.asList("alpha.txt", "gamma.txt", "beta.log"), names().subList(names().indexOf("alpha.txt"), names().indexOf("alpha.txt") + 3));
        sortBy(activity.getString(R.string.sort_option_name), activity.getString(R.string.browse_up));
        // In name order Zed comes after the files, unlike the starting order.
        assertEquals(Arrays.asList("alpha.txt", "beta.log", "gamma.txt", "Zed"), names());
        // The folder list's first order is its default: folders first, then names.
        sortBy(activity.getString(R.string.sort_option_date_modified), activity.getString(R.string.browse_up));
        assertEquals(Arrays.asList("Zed", "alpha.txt", "beta.log", "gamma.txt"), names());

        // The filter text: names holding it, then everything again once it is cleared.
        sortBy(activity.getString(R.string.sort_option_name), activity.getString(R.string.browse_up));
        Toolbar toolbar = activity.findViewById(R.id.action_bar);
        FilterView filter = (FilterView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Of the four names only beta.log contains "ta", so the upper-case query shows that
        // matching ignores case.
        filter.setQuery("TA", false);
        Launch.idle();
        assertEquals(Arrays.asList("beta.log"), names());
        filter.setQuery("", false);
        Launch.idle();
        assertEquals(Arrays.asList("alpha.txt", "beta.log", "gamma.txt", "Zed"), names());

        // A long press starts the selection; the range item selects what lies between the last two.
        assertTrue(longPress(activity, "alpha.txt"));
        tap(activity, "gamma.txt");
        // With alpha.txt (index 0) and gamma.txt (index 2) picked, the range item shows; it adds
        // beta.log between them for 3, while Zed at index 3 stays out.
        assertTrue(list().compareItem.isVisible());
        actionItem(R.id.action_compare);
        assertEquals(3, list().model.selection.size());
        assertFalse(list().model.selection.contains(list().adapter.items.get(3)));
        actionItem(R.id.action_select_all);
        assertEquals(4, list().model.selection.size());
        actionItem(R.id.action_unselect_all);
        assertTrue(list().model.selection.isEmpty());
        // Clearing the selection also ends the action mode, so actionItem can't be used again
        // until a new long press.
        assertEquals(null, list().actionMode);
    }

    @Test
    public void deletesAfterConfirmingAndShares() throws IOException {
        File storage = folder();
        assertTrue(longPress(activity, "alpha.txt"));
        // Selects alpha.txt and beta.log; the share leaves the selection in place, so the delete
        // that follows acts on the same two files.
        tap(activity, "beta.log");
        actionItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser whose EXTRA_INTENT carries the SEND_MULTIPLE, with one
        // stream per selected file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());

        actionItem(R.id.action_delete1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete runs after confirming and off the main thread, so the test waits for beta.log
        // to leave the list before checking the disk.
        waitFor(() -> !shows(activity, "beta.log"));
        assertFalse(new File(storage, "alpha.txt").exists());
        assertFalse(new File(storage, "beta.log").exists());
        assertTrue(new File(storage, "gamma.txt").exists());
        assertEquals(Arrays.asList("Zed", "gamma.txt"), names());
    }

    @Test
    public void infoPanelShowsTheVolumeAndAFile() throws IOException {
        write(new File(Launch.addPrimaryStorage(), "alpha.txt"), 300);
        // The user gave the app access to all files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        activity = Launch.start().get();
        tap(activity, "Internal shared storage");
        waitFor(() -> shows(activity, activity.getString(R.string.category_folders)));
        // The categories' info item: the volume.
        shadowOf(activity).clickMenuItem(R.id.action_info);
        // The volume info loads on the I/O thread; the serial label shows once it has.
        waitFor(() -> Launch.texts(activity).toString().contains(activity.getString(R.string.colon_serial)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof VolumeListFragment);
        activity.onBackPressed();
        waitFor(() -> shows(activity, activity.getString(R.string.category_folders)));

        // A row's info item: that file.
        tap(activity, activity.getString(R.string.category_folders));
        waitFor(() -> shows(activity, "alpha.txt"));
        // The text's parent is the row view, which the RecyclerView maps back to its
        // FileViewHolder.
        View row = (View) find(activity.getWindow().getDecorView(), "alpha.txt").getParent();
        FileViewHolder holder = (FileViewHolder) list().recyclerView.findContainingViewHolder(row);
        // A PopupMenu inflated from menu_file supplies a real MenuItem with the info id, so the
        // holder's handler runs as it would from the row's menu.
        PopupMenu menu = new PopupMenu(activity, row);
        menu.inflate(R.menu.menu_file);
        assertTrue(holder.onMenuItemClick(menu.getMenu().findItem(R.id.action_info)));
        // (?s) lets .* cross line breaks in the joined texts, and \b after 300 keeps a size such
        // as 3000 from matching.
        waitFor(() -> Launch.texts(activity).toString().matches("(?s).*" + activity.getString(R.string.colon_total_size) + " +300\\b.*"));
        assertTrue(shows(activity, "alpha.txt"));
    }

    @Test
    public void secondPaneOpensAnotherVolume() throws IOException {
        // The stick folder sits beside the primary storage and is registered as a removable,
        // mounted volume before folder() starts the activity, so it is listed with the volumes.
        File stick = new File(Launch.addPrimaryStorage().getParentFile(), "stick");
        stick.mkdirs();
        write(new File(stick, "on-the-stick.txt"), 5);
        StorageManager storageManager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("stick", stick, "USB stick",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        folder();
        shadowOf(activity).clickMenuItem(R.id.menu_side_by_side);
        waitFor(() -> shows(activity, "USB stick"));
        tap(activity, "USB stick");
        waitFor(() -> shows(activity, "on-the-stick.txt") && shows(activity, "alpha.txt"));
        ExplorerFragment explorer = (ExplorerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals(1, explorer.rightList.getFsIndex());
        // A touch on the second pane makes it the one the menus act on.
        explorer.onTouch(explorer.rightPane, null);
        assertEquals(explorer.rightList, explorer.activeList);
    }
}
