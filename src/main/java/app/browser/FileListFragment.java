package app.browser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.colors.DragHelper;
import app.common.ItemFilter;
import app.filebrowser.FileBrowserSession;
import app.filebrowser.FileBrowserState;
import app.filebrowser.FileSource;
import app.filebrowser.FilteredSink;
import app.filebrowser.NamedPredicate;
import app.filebrowser.PredicateProvider;
import app.filebrowser.ProviderSet;
import app.filebrowser.ResultSink;
import app.filebrowser.SourceList;
import app.filebrowser.StateSource;
import app.media2.MediaEntry;
import app.text.TextFormatter;

import com.lorsalor.widget.FilterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import l.X0_2;

/**
 * Base list fragment for media entries, holding the selection UI, the search filter, sorting and
 * the choice of presenter. Selection state lives in the model returned by snapshot(), not in this
 * fragment.
 */
public abstract class FileListFragment<T extends MediaEntry>
        extends ViewerFragment<T>
        implements View.OnLongClickListener, StateSource, Sortable, j.a_2, X0_2, BackPressHandler, FileSource {
    public static final int[] DEFAULT_TYPES = {1, 2, 3, 4};

    public MediaAdapterBase presenter;
    public MenuItem compareItem;
    /**
     * Holds at most the two most recently selected items, oldest first. The compare action selects
     * the range between them.
     */
    public final LinkedList selectedItems = new LinkedList<>();
    public j.b_2 actionMode;
    public MenuItem presenterItem;
    public MenuItem searchItem;
    public FilterView searchView;
    public ListUpdateHandler updateHandler;
    public ProviderSet filters = new ProviderSet(ProviderSet.DEFAULTS);
    public SortedItemList adapter;

    /**
     * Leaves the menu untouched when there is no session or it has no results.
     */
    public static void updateFilterMenu(Menu menu, FileBrowserSession fileModel) {
        if (fileModel == null || fileModel.results.isEmpty())
            return;

        MenuItem searchItem = menu.findItem(R.id.action_filter);
        searchItem.setVisible( true );
        Drawable icon = t0.q_2.a(fileModel.getContext().getResources(), R.drawable.action_filter, null);
        searchItem.setIcon(icon);
    }

    @Override
    public final void B(String result) {
        searchItem.collapseActionView();
    }

    /**
     * Returns a copy made while holding the selection's lock, so callers can iterate it without
     * that lock. Returns an empty set when the model is not a file source.
     */
    @Override
    public Collection getItems() {
        FileBrowserState model = snapshot();
        if (!(TextFormatter.isFileSource(model)))
            return Collections.EMPTY_SET;
        synchronized (model.selection) {
            return new HashSet<>(model.selection);
        }
    }

    public abstract byte getDefaultPresenterType();

    public abstract void selectItem(int position, MediaEntry item);

    @Override
    public final void bindItem(ItemViewHolder2 holder, int position) {
        final MediaEntry item = (MediaEntry) adapter.items.get(position);
        if (actionMode == null) {
            selectItem(position, item);
        } else {
            boolean selected = true;
            FileBrowserState model = snapshot();
            Set<MediaEntry> selection = model.selection;
            // Tapping toggles membership: an item already in the selection is removed, otherwise
            // it is added.
            if (selection.remove(item))
                selected = false;
            else
                selection.add(item);
            holder.c_2.setSelected(selected);

            // This will exit mode when the last item is de-selected
            if (model.selection.isEmpty())
                actionMode.a();

            // Maintain the last two selected items for selecting the range between them
            selectedItems.remove(item);
            if (selected) {
                if (selectedItems.size() == 2)
                    selectedItems.removeFirst();
                selectedItems.addLast(item);
            }
            compareItem.setVisible(selectedItems.size() == 2);
        }
    }

    @Override
    public final boolean E(j.b_2 mode, Menu menu) {
        return false;
    }

    @Override
    public final boolean c(j.b_2 mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_select_all) {
            snapshot().invalidate();
            adapter.notifyChanged();
            return true;
        }
        if (itemId == R.id.action_unselect_all) {
            snapshot().selection.clear();
            mode.a();
            return true;
        }
        if (itemId == R.id.action_compare) {
            if (selectedItems.size() == 2) {
                FileBrowserState model = snapshot();
                // Either index may be -1 if the item is no longer listed. Sorting moves a -1 to
                // the front, so the range is used only when both items were found. For example,
                // indices 7 and 3 sort to [3, 7], and five items, 3 to 7 inclusive, are added.
                int[] range = {adapter.indexOf((MediaEntry) selectedItems.getFirst()),
                        adapter.indexOf((MediaEntry) selectedItems.getLast())};
                Arrays.sort(range);
                int position = range[0];
                if (position != -1) {
                    // Select every item between the two last selected items
                    for (; position <= range[1]; position++) {
                        model.selection.add(adapter.items.get(position));
                    }
                    adapter.notifyChanged();
                    selectedItems.clear();
                    compareItem.setVisible(selectedItems.size() == 2);
                    return true;
                }
            }
        } else {
            // Any other action is forwarded to the activity with the current selection, or with
            // null when the model is not a file source.
            FileSource files = getSelectableFiles();
            if (itemId == R.id.action_share && files != null) {
                // Keep the selected files in the order of the list
                Collection collection = files.getItems();
                // retainAll keeps the adapter's order, not the selection's order.
                ArrayList list = new ArrayList<>(adapter.items);
                list.retainAll(collection);
                files = new SourceList(list, files.getFileSystem());
            }
            MainActivity activity = (MainActivity) H();
            if (activity != null) {
                boolean handled = activity.onFileAction(item, files);
                if (handled && itemId == R.id.action_delete1) {
                    // FALSE tells u() to keep the selection and skip the list refresh when this
                    // mode ends after a handled delete.
                    mode.c = Boolean.FALSE;
                    mode.a();
                }
                return handled;
            }
        }
        // Also reached when compare is chosen without two selected items, or with one of them
        // missing from the list.
        return true;
    }

    public MenuItem getPresenterItem() {
        return presenterItem;
    }

    public final void updateSearchIcon(String filter) {
        final Drawable searchIcon = searchItem.getIcon();

        // An empty or null filter shows the icon only if there is room and clears its tint. An
        // active filter always shows it, tinted yellow.
        int visibility = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        ColorFilter colorFilter = null;

        if (!TextUtils.isEmpty( filter )) {
            visibility = MenuItem.SHOW_AS_ACTION_ALWAYS;
            colorFilter = new PorterDuffColorFilter( M().getColor( R.color.yellow_700 ), PorterDuff.Mode.SRC_ATOP );
        }

        // Without mutate() the tint would also show on other drawables that share this icon's
        // state.
        searchIcon.mutate().setColorFilter( colorFilter );
        searchItem.setIcon( searchIcon );
        searchItem.setShowAsActionFlags( visibility | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW );
    }

    @Override
    public void Y(Menu menu, MenuInflater menuInflater) {
        Resources r = M();

        presenterItem = menu.findItem( R.id.action_presenter );
        if (presenterItem != null) {
            presenterItem.setIcon( t0.q_2.a( r, presenter instanceof DetailAdapter ? R.drawable.ic_attr_view_headline : presenter instanceof VolumeAdapter2 ? R.drawable.ic_attr_view_detail : R.drawable.ic_attr_view_grid, null ) );

            MenuItem presenterGrid = menu.findItem( R.id.presenter_grid );
            if (presenterGrid != null) {
               presenterGrid.setIcon( t0.q_2.a( r, R.drawable.ic_attr_view_grid, null ) );
            }
            menu.findItem( R.id.presenter_detail ).setIcon( t0.q_2.a( r, R.drawable.ic_attr_view_detail, null ) );
            menu.findItem( R.id.presenter_list ).setIcon( t0.q_2.a( r, R.drawable.ic_attr_view_headline, null ) );
        }

        MenuItem item = menu.findItem( R.id.action_sort );
        item.setIcon( t0.q_2.a( M(), R.drawable.action_sort, null ) );

        item = menu.findItem( R.id.action_select_all );
        item.setIcon( t0.q_2.a( M(), R.drawable.action_select_all, null ) );

        searchItem = menu.findItem( R.id.action_search );
        searchItem.setIcon(t0.q_2.a( M(), R.drawable.action_search, null ));
        searchView = (FilterView) searchItem.getActionView();
    }

    public FileSource createItemAt(int itemPosition) {
        return new SourceList((MediaEntry) adapter.items.get(itemPosition), getFileSystem());
    }

    public X0_2 getQueryListener() {
        return this;
    }

    public FileSource getSelectableFiles() {
        FileBrowserState model = snapshot();
        return TextFormatter.isFileSource(model) ? (FileSource) model : null;
    }

    /**
     * Type codes are 0 for VolumeAdapter (grid), 1 for DetailAdapter (list) and 2 for
     * VolumeAdapter2 (detail). These codes are persisted, so they must stay stable. Any other code
     * returns null.
     */
    public final MediaAdapterBase createPresenter(byte type) {
        MediaAdapterBase presenter;
        switch (type) {
            case 1:
                presenter = new DetailAdapter(this);
                createGridLayoutManager( 160, 2);
                break;

            case 0:
                presenter = new VolumeAdapter(this);
                createGridLayoutManager(120, 3);
                break;

            case 2:
                presenter = new VolumeAdapter2(this);
                createLinearLayoutManager();
                presenter.options.size = null;
                break;

            default:
                return null;
        }
        return presenter;
    }

    /**
     * A stored code that is no longer valid makes this return null.
     */
    public final MediaAdapterBase restorePresenter() {
        final byte presenterType = (byte) h0.w_2.a(J()).getInt(
                getPresenterKey() + "_presenter", getDefaultPresenterType() );
        return createPresenter(presenterType);
    }

    public String getPresenterKey() {
        return getKey();
    }

    @Override
    public boolean d0(MenuItem item) {
        int itemId = item.getItemId();

        if (R.id.action_sort == itemId) {
            // Sized for the two arguments the sort dialog reads.
            final Bundle args = new Bundle( 2 );
            args.putInt("currentSort", DragHelper.readSortOrder(this));
            args.putIntArray("types", getTypes());
            SortDialogFragment sortDialog = new SortDialogFragment();
            sortDialog.t0(args);
            sortDialog.z0(K_3, "sort");
            return true;
        } else if (R.id.action_select_all == itemId) {
            snapshot().invalidate();
            ((MainActivity)H()).getActionModeHost().startActionMode(this);
            return true;
        } else if (R.id.action_filter == itemId) {
            final String text = item.getTitle().toString();
            searchView.setQueryText( text, true );
            return true;
        } else if (item.getGroupId() == R.id.menu_presenters) {

            byte presenterType;
            // Menu ids map to the stored type codes used by createPresenter: grid is 0, detail is
            // 2 and list is 1.
            if (R.id.presenter_grid == itemId)
                presenterType = 0;
            else if (R.id.presenter_detail == itemId)
                presenterType = 2;
            else if (R.id.presenter_list == itemId)
                presenterType = 1;
            else
                presenterType = getDefaultPresenterType();

            MediaAdapterBase newPresenter = createPresenter( presenterType );
            if (newPresenter != null) {
                presenter = newPresenter;
                recyclerView.getRecycledViewPool().a();
                adapter.presenter = presenter;
                adapter.notifyChanged();
                getPresenterItem().setIcon( item.getIcon() );

                // Saved under getKey(). restorePresenter reads getPresenterKey(), which returns
                // getKey() unless a subclass overrides it.
                h0.w_2.a(J())
                        .edit()
                        .putInt(getKey() + "_presenter", presenterType)
                        .apply();

                return true;
            }
        }

        return false;
    }

    @Override
    public final void sort(Comparator comparator) {
        adapter.setComparator(comparator);
    }

    @Override
    public void f0(Menu menu) {
        String query = getQuery();

        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE );

        final ProviderSet filters = this.filters;
        Context context = J();
        // Joins the non-null provider labels with commas. For example, "Name" and "Type" become
        // "Name,Type".
        StringBuilder hint = new StringBuilder();
        for (PredicateProvider provider : filters.providers) {
            String label = provider.getLabel(context);
            if (label != null) {
                if (hint.length() != 0)
                    hint.append(',');
                hint.append(label);
            }
        }

        searchView.setQueryHint(hint.toString());
        searchView.setQueryText(query, false);

        searchView.setOnQueryTextListener( getQueryListener() );

        updateSearchIcon( query );
    }

    @Override
    public final boolean i(j.b_2 mode, Menu menu) {
        MenuInflater inflater = new j.i_2(J());
        inflater.inflate(R.menu.menu_file_select, menu);
        Resources resources = M();

        MenuItem item = menu.findItem(R.id.action_delete1);
        item.setIcon(t0.q_2.a(resources, R.drawable.ic_action_delete, null));

        item = menu.findItem(R.id.action_unselect_all);
        item.setIcon(t0.q_2.a(resources, R.drawable.action_unselect, null));

        item = menu.findItem( R.id.action_select_all );
        item.setIcon( t0.q_2.a( resources, R.drawable.action_select_all, null ) );

        compareItem = menu.findItem(R.id.action_compare);
        compareItem.setIcon(t0.q_2.a(resources, R.drawable.ic_attr_compare, null));

        adapter.notifyChanged();
        actionMode = mode;
        return true;
    }

    @Override
    public void j0() {
        super.j0();

        // Without a model there is nothing to listen to, show or restore.
        FileBrowserState model = snapshot();
        if (model == null)
            return;

        postVisibility(true);
        model.setListener(updateHandler = new ListUpdateHandler(adapter, this));

        // A selection that is still in the model restarts action mode.
        if (actionMode == null && !model.selection.isEmpty())
            ((MainActivity) H()).getActionModeHost().startActionMode(this);

        // Scrolls to the current entry only when it is still in the list.
        MediaEntry current = ((FileBrowserSession) model).current;
        if (current != null) {
            int position = adapter.indexOf(current);
            if (position >= 0)
                recyclerView.j0(position);
        }
    }

    @Override
    public final void k0() {
        super.k0();

        FileBrowserState model = snapshot();

        // Undoes the listener registered in j0 and drops any update messages still pending, so
        // none reach the adapter after this point.
        if (model != null && updateHandler != null) {
            model.setListener(null);
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler.callback = null;
            updateHandler = null;
        }
    }

    /**
     * Only a NamedPredicate filter has a text form. Any other filter, or none, gives null.
     */
    public final String getQuery() {
        FileBrowserState model = snapshot();
        if (model != null && model.filter instanceof NamedPredicate)
            return ((NamedPredicate) model.filter).label;

        return null;
    }

    /**
     * Returns false when the search view is already iconified, so the back press is not consumed.
     */
    public final boolean closeSearchView() {
        if (searchView.iconified)
            return false;

        Toolbar toolbar;

        // The toolbar is in the parent fragment's view when there is a parent fragment
        androidx.fragment.app.q_2 host = N;
        if (host == null) {
            toolbar = o0().findViewById( R.id.toolbar );
        } else {
            toolbar = host.Y.findViewById(R.id.toolbar);
        }

        if (toolbar == null) {
            searchItem.collapseActionView();
        } else {

            // Collapse the action view through the toolbar
            toolbar.c();
        }

        return true;
    }

    @Override
    public boolean onBackPressed() {
        return closeSearchView();
    }

    @Override
    public final void l0(View view, Bundle savedInstanceState) {
        DragHelper.applySort( this );
    }

    @Override
    public final boolean onLongClick(View v) {
        // Do nothing if we are in action mode
        if (actionMode != null)
            return true;

        o0.Y_2 viewHolder = RecyclerView.M(v);
        RecyclerView owner;
        int position;
        if (viewHolder != null && (owner = viewHolder.K_3) != null) {
            position = owner.J(viewHolder);
        } else {
            position = RecyclerView.NO_POSITION;
        }
        MediaEntry item;

        // When the view has no adapter position, the item bound to its holder is used instead.
        if (position == RecyclerView.NO_POSITION) {
            o0.Y_2 holder = recyclerView.L(v);
            if (!(holder instanceof MediaViewHolder))
                return true; // Consume event on non-view holder
            item = ((MediaViewHolder) holder).boundItem;
            if (item == null)
                return true; // Consume event when no item is bound
        } else {
            item = (MediaEntry) adapter.items.get(position);
        }

        FileBrowserState model = snapshot();
        // Add the item to the selection.
        model.selection.add(item);

        // Store the item in queue for the range selection
        selectedItems.add(item);

        // Start the action mode
        if (((MainActivity) H()).getActionModeHost().startActionMode(this) == null) {

            // No action mode was started, so undo the selection
            model.selection.remove(item);
        }
        return true;
    }

    @Override
    public final void u(j.b_2 mode) {
        actionMode = null;
        selectedItems.clear();
        if (mode.c != Boolean.FALSE) {
            // Clear the current selection unless the mode was finished after a handled action.
            snapshot().selection.clear();
            adapter.notifyChanged();
        }
    }

    @Override
    public final void v(String newText) {
        final ProviderSet filters = this.filters;
        ItemFilter filter = null;
        String oldFilter = getQuery();

        // Providers are tried in order, and the first non-null filter wins. An empty match from
        // every provider clears the filter.
        for (PredicateProvider provider : filters.providers) {
            if ((filter = provider.createFilter(newText)) != null)
                break;
        }

        FileBrowserState model = snapshot();
        if (filter != model.filter) {
            model.filter = filter;
            // This will remove non-matching elements from the selection
            Collection selection = model.selection;
            if (filter != null) {
                for (Iterator it = selection.iterator(); it.hasNext(); ) {
                    if (!filter.test(it.next()))
                        it.remove();
                }
            }

            ResultSink sink = model.sink;
            model.setListener(sink instanceof FilteredSink ? ((FilteredSink) sink).sink : sink);
        }

        String query = getQuery();
        // The icon only changes when the query switches between empty and non-empty.
        if (TextUtils.isEmpty(oldFilter) != TextUtils.isEmpty(query)) {
            updateSearchIcon( query );
        }
    }
}
