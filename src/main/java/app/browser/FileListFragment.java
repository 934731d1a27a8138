/*
 * Shows a model's media entries in a RecyclerView and lets the user switch the row presenter,
 * sort, filter by search text and select entries in an action mode. The shared model from
 * snapshot() holds the selection, the filter and the current entry; the adapter holds the
 * displayed items in sorted order. onStart registers a ListUpdateHandler as the model's listener
 * and reopens the action mode when a selection survived; onStop removes it. Taps reach bindItem,
 * which toggles selection while the action mode is open; long clicks start that mode. searchItem
 * and searchView come from onCreateOptionsMenu or useSearchItem and must be set before the search
 * methods use them.
 */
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

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.colors.DragHelper;
import app.common.ItemFilter;
import app.filebrowser.ResultBase;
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

public abstract class FileListFragment<T extends MediaEntry>
        extends ViewerFragment<T>
        implements View.OnLongClickListener, StateSource, Sortable, ActionMode.Callback, SearchView.OnQueryTextListener, BackPressHandler, FileSource {
    public static final int[] DEFAULT_TYPES = {1, 2, 3, 4};

    /**
     * The holder factory for the rows, built by createPresenter from a stored or chosen type and
     * given to the adapter as its holderFactory.
     */
    public MediaAdapterBase presenter;
    public MenuItem compareItem;
    /**
     * The most recently selected entries in order; bindItem keeps at most two, and when exactly
     * two are held the compare item selects the range between them.
     */
    public final LinkedList selectedItems = new LinkedList<>();
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; bindItem and onLongClick
     * branch on it.
     */
    public ActionMode actionMode;
    public MenuItem presenterItem;
    public MenuItem searchItem;
    public FilterView searchView;
    /**
     * Created in onStart as the model's listener and dropped in onStop.
     */
    public ListUpdateHandler updateHandler;
    /**
     * The providers are tried in order when the query changes, and their labels build the search
     * hint.
     */
    public ProviderSet filters = new ProviderSet(ProviderSet.DEFAULTS);
    public SortedItemList adapter;
    /** The order used until one is chosen, and the settings the second pane copies. */
    public int sortOrder = 1;
    /**
     * Multiplied with sortOrder in getSortOrder, so a direction of -1 gives a negative order, e.g.
     * 3 * -1 = -3.
     */
    public int sortDirection = 1;
    public byte displayMode;

    /**
     * The filter item is only made visible here; with no model or no items it is left as it was.
     */
    public static void updateFilterMenu(Menu menu, ResultBase fileModel) {
        if (fileModel == null || fileModel.items.isEmpty())
            return;

        MenuItem searchItem = menu.findItem(R.id.action_filter);
        searchItem.setVisible( true );
        Drawable icon = VectorDrawableCompat.create(fileModel.getApplication().getResources(), R.drawable.action_filter, null);
        searchItem.setIcon(icon);
    }

    /**
     * Filtering already follows every text change in onQueryTextChange, so submitting only
     * collapses the search view, and returning true marks the event as handled.
     */
    @Override
    public final boolean onQueryTextSubmit(String result) {
        searchItem.collapseActionView();
        return true;
    }

    /**
     * Returns a copy taken while holding the selection's lock, so callers can iterate it while the
     * selection keeps changing; models that are not file sources give an empty set.
     */
    @Override
    public Collection getItems() {
        ResultBase model = snapshot();
        if (!(TextFormatter.isFileSource(model)))
            return Collections.EMPTY_SET;
        synchronized (model.selection) {
            return new HashSet<>(model.selection);
        }
    }

    public abstract byte getDefaultPresenterType();

    public abstract void selectItem(int position, MediaEntry item);

    /**
     * Handles a tap on a row: outside the action mode it opens the entry through selectItem,
     * inside it toggles the entry's place in the selection.
     */
    @Override
    public final void bindItem(ItemViewHolder2 holder, int position) {
        final MediaEntry item = (MediaEntry) adapter.items.get(position);
        if (actionMode == null) {
            selectItem(position, item);
        } else {
            boolean selected = true;
            ResultBase model = snapshot();
            Set<MediaEntry> selection = model.selection;
            // A successful remove means the entry was selected, so the tap deselects it; otherwise
            // it is added.
            if (selection.remove(item))
                selected = false;
            else
                selection.add(item);
            holder.itemView.setSelected(selected);

            // This will exit mode when the last item is de-selected
            if (model.selection.isEmpty())
                actionMode.finish();

            // Maintain the last two selected items for selecting the range between them
            selectedItems.remove(item);
            // Selecting A, B and then C leaves [B, C]; deselecting an entry removes it from the
            // list, which hides the compare item.
            if (selected) {
                if (selectedItems.size() == 2)
                    selectedItems.removeFirst();
                selectedItems.addLast(item);
            }
            compareItem.setVisible(selectedItems.size() == 2);
        }
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the action menu was not changed.
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        // Select all goes through the model's invalidate and then rebinds every row; unlike
        // unselect all it keeps the mode open.
        if (itemId == R.id.action_select_all) {
            snapshot().invalidate();
            adapter.notifyDataSetChanged();
            return true;
        }
        // Clearing before finish leaves the tag unset, so onDestroyActionMode also refreshes the
        // rows.
        if (itemId == R.id.action_unselect_all) {
            snapshot().selection.clear();
            mode.finish();
            return true;
        }
        // With anything other than two tracked entries, or when the first sorted index is
        // negative, nothing is selected and the click still counts as handled.
        if (itemId == R.id.action_compare) {
            if (selectedItems.size() == 2) {
                ResultBase model = snapshot();
                // Either index is negative if the item is no longer listed. Sorting moves it to
                // the front, so the range is used only when both items were found. For example,
                // indices 7 and 3 sort to [3, 7], and five items, 3 to 7 inclusive, are added.
                int[] range = {adapter.indexOf((MediaEntry) selectedItems.getFirst()),
                        adapter.indexOf((MediaEntry) selectedItems.getLast())};
                Arrays.sort(range);
                int position = range[0];
                if (position >= 0) {
                    // Select every item between the two last selected items
                    for (; position <= range[1]; position++) {
                        model.selection.add(adapter.items.get(position));
                    }
                    // After a range is selected the tracked pair is cleared, so the compare item
                    // is hidden until two more entries are picked.
                    adapter.notifyDataSetChanged();
                    selectedItems.clear();
                    compareItem.setVisible(selectedItems.size() == 2);
                    return true;
                }
            }
        } else {
            // For every other action the model itself is passed as the file source, or null when
            // it is not one.
            FileSource files = getSelectableFiles();
            if (itemId == R.id.action_share && files != null) {
                // Keep the selected files in the order of the list
                Collection collection = files.getItems();
                // For example, list [a, b, c] and selection {c, a} give [a, c].
                ArrayList list = new ArrayList<>(adapter.items);
                list.retainAll(collection);
                files = new SourceList(list, files.getFileSystem());
            }
            // Without an activity the click is reported as handled and nothing happens.
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                boolean handled = activity.onFileAction(item, files);
                if (handled && itemId == R.id.action_delete1) {
                    // FALSE tells onDestroyActionMode to keep the selection and skip the list refresh when this
                    // mode ends after a handled delete.
                    mode.setTag(Boolean.FALSE);
                    mode.finish();
                }
                return handled;
            }
        }
        return true;
    }

    /**
     * Overridable so that a pane can look up its items in another menu; useSearchItem reaches the
     * search item through getSearchItem.
     */
    public MenuItem getPresenterItem() {
        return presenterItem;
    }

    public MenuItem getSearchItem() {
        return searchItem;
    }

    /**
     * A pane that made no menu of its own (the explorer's second pane) uses the search item that
     * getSearchItem finds.
     */
    public final void useSearchItem() {
        // Runs only once per fragment, in two-pane mode, and only while no menu of this fragment
        // has set searchView.
        if (searchView == null && isTwoPane()) {
            searchItem = getSearchItem();
            searchView = (FilterView) searchItem.getActionView();
        }
    }

    /**
     * A non-empty filter keeps the search icon always on the bar and tints it yellow; an empty or
     * null filter shows it only if there is room and removes the tint.
     */
    public final void updateSearchIcon(String filter) {
        final Drawable searchIcon = searchItem.getIcon();

        int visibility = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        ColorFilter colorFilter = null;

        if (!TextUtils.isEmpty( filter )) {
            visibility = MenuItem.SHOW_AS_ACTION_ALWAYS;
            colorFilter = new PorterDuffColorFilter( getResources().getColor( R.color.yellow_700 ), PorterDuff.Mode.SRC_ATOP );
        }

        // mutate gives this icon its own drawable state, so the tint does not spread to other
        // drawables loaded from the same resource.
        searchIcon.mutate().setColorFilter( colorFilter );
        searchItem.setIcon( searchIcon );
        searchItem.setShowAsActionFlags( visibility | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW );
    }

    /**
     * Reads the menu items this fragment uses and gives them vector icons; the sort, select-all
     * and search items must exist in the menu, while the presenter items are optional.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Resources r = getResources();

        // The presenter icon follows the current presenter: DetailAdapter shows the headline icon,
        // VolumeAdapter2 the detail icon, and anything else the grid icon.
        presenterItem = menu.findItem( R.id.action_presenter );
        if (presenterItem != null) {
            presenterItem.setIcon( VectorDrawableCompat.create( r, presenter instanceof DetailAdapter ? R.drawable.ic_attr_view_headline : presenter instanceof VolumeAdapter2 ? R.drawable.ic_attr_view_detail : R.drawable.ic_attr_view_grid, null ) );

            MenuItem presenterGrid = menu.findItem( R.id.presenter_grid );
            if (presenterGrid != null) {
               presenterGrid.setIcon( VectorDrawableCompat.create( r, R.drawable.ic_attr_view_grid, null ) );
            }
            // When the presenter item exists, the detail and list items are expected too; only the
            // grid item is checked for null.
            menu.findItem( R.id.presenter_detail ).setIcon( VectorDrawableCompat.create( r, R.drawable.ic_attr_view_detail, null ) );
            menu.findItem( R.id.presenter_list ).setIcon( VectorDrawableCompat.create( r, R.drawable.ic_attr_view_headline, null ) );
        }

        MenuItem item = menu.findItem( R.id.action_sort );
        item.setIcon( VectorDrawableCompat.create( getResources(), R.drawable.action_sort, null ) );

        item = menu.findItem( R.id.action_select_all );
        item.setIcon( VectorDrawableCompat.create( getResources(), R.drawable.action_select_all, null ) );

        searchItem = menu.findItem( R.id.action_search );
        searchItem.setIcon(VectorDrawableCompat.create( getResources(), R.drawable.action_search, null ));
        searchView = (FilterView) searchItem.getActionView();
    }

    /**
     * Wraps the single entry at the position with this fragment's file system.
     */
    public FileSource createItemAt(int itemPosition) {
        return new SourceList((MediaEntry) adapter.items.get(itemPosition), getFileSystem());
    }

    /**
     * Subclasses can return another listener; onPrepareOptionsMenu installs whatever this returns.
     */
    public SearchView.OnQueryTextListener getQueryListener() {
        return this;
    }

    /**
     * Gives the model itself when it can act as a file source, otherwise null; onActionItemClicked
     * passes the result on to the activity.
     */
    public FileSource getSelectableFiles() {
        ResultBase model = snapshot();
        return TextFormatter.isFileSource(model) ? (FileSource) model : null;
    }

    /**
     * Besides building the presenter, each known type installs its layout manager on the list
     * right away; type 2 also clears the options' size. Unknown types return null and change
     * nothing.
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
     * Reads the type saved under the presenter key plus "_presenter", falling back to the subclass
     * default; a stored value with no matching type gives null.
     */
    public final MediaAdapterBase restorePresenter() {
        final byte presenterType = (byte) PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(
                getPresenterKey() + "_presenter", getDefaultPresenterType() );
        return createPresenter(presenterType);
    }

    /**
     * Defaults to getKey, which is also the prefix onOptionsItemSelected saves the presenter
     * choice under.
     */
    public String getPresenterKey() {
        return getKey();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Opens the sort dialog with the current sort order and the types this list shows.
        if (R.id.action_sort == itemId) {
            final Bundle args = new Bundle( 2 );
            args.putInt("currentSort", DragHelper.readSortOrder(this));
            args.putIntArray("types", getTypes());
            SortDialogFragment sortDialog = new SortDialogFragment();
            sortDialog.setArguments(args);
            sortDialog.show(getParentFragmentManager(), "sort");
            return true;
        } else if (R.id.action_select_all == itemId) {
            snapshot().invalidate();
            ((MainActivity)getActivity()).getActionModeHost().startActionMode(this);
            return true;
        } else if (R.id.action_filter == itemId) {
            final String text = item.getTitle().toString();
            searchView.setQueryText( text, true );
            return true;
        } else if (item.getGroupId() == R.id.menu_presenters) {

            // Menu items map to presenter types as grid 0, detail 2, list 1; any other item in the
            // group uses the subclass default.
            byte presenterType;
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
                // Holders in the recycled pool were built by the previous presenter, so the pool
                // is cleared before the adapter starts asking the new one for holders.
                recyclerView.getRecycledViewPool().clear();
                adapter.holderFactory = presenter;
                adapter.notifyDataSetChanged();
                getPresenterItem().setIcon( item.getIcon() );

                // Saved only after the switch succeeded, so restorePresenter picks the same type
                // next time.
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putInt(getKey() + "_presenter", presenterType)
                        .apply();

                return true;
            }
        }

        // Items not handled here, or a presenter type that could not be built, return false so
        // other handlers can act on them.
        return false;
    }

    /**
     * The adapter receives the comparator and re-sorts its items with it.
     */
    @Override
    public final void sort(Comparator comparator) {
        adapter.setComparator(comparator);
    }

    @Override
    public int getSortOrder() {
        return sortOrder * sortDirection;
    }

    /**
     * useSearchItem comes first because a second pane made no menu of its own and has no
     * searchView until then.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        useSearchItem();
        String query = getQuery();

        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE );

        final ProviderSet filters = this.filters;
        Context context = getContext();
        StringBuilder hint = new StringBuilder();
        // Labels are joined by commas in provider order, e.g. "Name" and "Type" give "Name,Type";
        // providers whose label is null are skipped.
        for (PredicateProvider provider : filters.providers) {
            String label = provider.getLabel(context);
            if (label != null) {
                if (hint.length() != 0)
                    hint.append(',');
                hint.append(label);
            }
        }

        searchView.setQueryHint(hint.toString());
        // Puts the current filter's label back into the search field, or clears it when the filter
        // is unnamed.
        searchView.setQueryText(query, false);

        searchView.setOnQueryTextListener( getQueryListener() );

        updateSearchIcon( query );
    }

    /**
     * Inflates the selection menu, gives its items icons, and keeps the compare item so bindItem
     * can show or hide it.
     */
    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_file_select, menu);
        Resources resources = getResources();

        MenuItem item = menu.findItem(R.id.action_delete1);
        item.setIcon(VectorDrawableCompat.create(resources, R.drawable.ic_action_delete, null));

        item = menu.findItem(R.id.action_unselect_all);
        item.setIcon(VectorDrawableCompat.create(resources, R.drawable.action_unselect, null));

        item = menu.findItem( R.id.action_select_all );
        item.setIcon( VectorDrawableCompat.create( resources, R.drawable.action_select_all, null ) );

        compareItem = menu.findItem(R.id.action_compare);
        compareItem.setIcon(VectorDrawableCompat.create(resources, R.drawable.ic_attr_compare, null));

        // Rebinds every row so the rows show the mode's selection state.
        adapter.notifyDataSetChanged();
        actionMode = mode;
        return true;
    }

    /**
     * Reconnects to the model: registers the update handler, reopens the action mode if entries
     * are still selected, and scrolls to the current entry.
     */
    @Override
    public void onStart() {
        super.onStart();

        ResultBase model = snapshot();
        // Without a model there is nothing to listen to, and the visibility, listener and scroll
        // steps are skipped.
        if (model == null)
            return;

        postVisibility(true);
        model.setListener(updateHandler = new ListUpdateHandler(adapter, this));

        if (actionMode == null && !model.selection.isEmpty())
            ((MainActivity) getActivity()).getActionModeHost().startActionMode(this);

        // The scroll happens only when the current entry is still in the adapter; indexOf gives a
        // negative position otherwise.
        MediaEntry current = model.current;
        if (current != null) {
            int position = adapter.indexOf(current);
            if (position >= 0)
                recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        ResultBase model = snapshot();

        // Undoes the listener registered in onStart and drops any update messages still pending, so
        // none reach the adapter after this point.
        if (model != null && updateHandler != null) {
            model.setListener(null);
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler.callback = null;
            updateHandler = null;
        }
    }

    /**
     * Only a NamedPredicate filter has text to show; any other filter, or none, gives null.
     */
    public final String getQuery() {
        ResultBase model = snapshot();
        if (model != null && model.filter instanceof NamedPredicate)
            return ((NamedPredicate) model.filter).label;

        return null;
    }

    /**
     * Returns false when the search view is already closed, so a back press can go on to other
     * handlers.
     */
    public final boolean closeSearchView() {
        useSearchItem();
        if (searchView.isIconified())
            return false;

        Toolbar toolbar;

        // The toolbar is in the parent fragment's view when there is a parent fragment
        androidx.fragment.app.Fragment host = getParentFragment();
        // A top-level fragment finds the toolbar in its activity; a nested one looks in the parent
        // fragment's view, which must exist.
        if (host == null) {
            toolbar = requireActivity().findViewById( R.id.toolbar );
        } else {
            toolbar = host.getView().findViewById(R.id.toolbar);
        }

        // Without a toolbar the menu item's action view is collapsed directly.
        if (toolbar == null) {
            searchItem.collapseActionView();
        } else {

            // Collapse the action view through the toolbar
            toolbar.collapseActionView();
        }

        return true;
    }

    /**
     * Returning true consumes the back press because the search view was open and has just been
     * closed.
     */
    @Override
    public boolean onBackPressed() {
        return closeSearchView();
    }

    /**
     * Applies the stored sort order once the view exists.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        DragHelper.applySort( this );
    }

    /**
     * A long click selects the pressed entry and starts the action mode; while the mode is open it
     * is consumed without changing anything.
     */
    @Override
    public final boolean onLongClick(View v) {
        // Do nothing if we are in action mode
        if (actionMode != null)
            return true;

        // A view outside any holder, or a holder without an adapter position, ends up as
        // NO_POSITION here.
        RecyclerView.ViewHolder viewHolder = recyclerView.findContainingViewHolder(v);
        int position;
        if (viewHolder != null) {
            position = viewHolder.getBindingAdapterPosition();
        } else {
            position = RecyclerView.NO_POSITION;
        }
        MediaEntry item;

        // Without a position the entry is taken from the holder's bound item instead of the
        // adapter's list.
        if (position == RecyclerView.NO_POSITION) {
            RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
            if (!(holder instanceof MediaViewHolder))
                return true; // Consume event on non-view holder
            item = ((MediaViewHolder) holder).boundItem;
            if (item == null)
                return true; // Consume event when no item is bound
        } else {
            item = (MediaEntry) adapter.items.get(position);
        }

        // The entry is added to the selection before the mode starts, so the rows redrawn by
        // onCreateActionMode already show it.
        ResultBase model = snapshot();
        // Add the item to the selection.
        model.selection.add(item);

        // Store the item in queue for the range selection
        selectedItems.add(item);

        // Start the action mode
        if (((MainActivity) getActivity()).getActionModeHost().startActionMode(this) == null) {

            // No action mode was started, so undo the selection
            model.selection.remove(item);
            selectedItems.remove(item);
        }
        return true;
    }

    /**
     * Ends selection: the tracked pair is always cleared, and the selection and rows are reset
     * unless a handled delete tagged the mode with Boolean.FALSE.
     */
    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        selectedItems.clear();
        // The check compares against the Boolean.FALSE object itself, the one onActionItemClicked
        // sets; modes without a tag reach the reset branch.
        if (mode.getTag() != Boolean.FALSE) {
            // Clear the current selection unless the mode was finished after a handled action.
            snapshot().selection.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a filter from the text with the first provider that returns one; when none does, the
     * filter becomes null and the list is no longer filtered.
     */
    @Override
    public final boolean onQueryTextChange(String newText) {
        final ProviderSet filters = this.filters;
        ItemFilter filter = null;
        String oldFilter = getQuery();

        for (PredicateProvider provider : filters.providers) {
            if ((filter = provider.createFilter(newText)) != null)
                break;
        }

        ResultBase model = snapshot();
        // Filters are compared by reference, so a new filter object counts as a change even if it
        // matches the same entries.
        if (filter != model.filter) {
            model.filter = filter;
            // This will remove non-matching elements from the selection
            Collection selection = model.selection;
            // Selected entries the new filter rejects are dropped; clearing the filter keeps the
            // whole selection.
            if (filter != null) {
                for (Iterator it = selection.iterator(); it.hasNext(); ) {
                    if (!filter.test(it.next()))
                        it.remove();
                }
            }

            // The listener is registered again with the model's target, unwrapped from a
            // FilteredSink to its inner sink when it is one.
            ResultSink sink = model.target;
            model.setListener(sink instanceof FilteredSink ? ((FilteredSink) sink).sink : sink);
        }

        String query = getQuery();
        // The icon is updated only when the query goes from empty to non-empty or back, e.g. "" to
        // "a" updates it, while "a" to "ab" does not.
        if (TextUtils.isEmpty(oldFilter) != TextUtils.isEmpty(query)) {
            updateSearchIcon( query );
        }
        return true;
    }
}
