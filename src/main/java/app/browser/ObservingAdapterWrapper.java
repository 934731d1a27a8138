/*
 * Shows a SortedItemList through another ItemAdapter. Counts, ids, item reads, writes and the
 * comparator all go to the wrapped list. A DataObserverDispatcher of kind 1, registered on that
 * list, re-sends each of the list's change notifications from this wrapper, so observers of the
 * wrapper see the list change.
 */
package app.browser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Comparator;

/**
 * Adapter that forwards to another adapter and relays its change notifications.
 */
public final class ObservingAdapterWrapper extends ItemAdapter
{
	// Fields
	public final ItemAdapter delegate;

	// Constructors
	public ObservingAdapterWrapper(GalleryAdapter detailPane, SortedItemList adapter)
	{
		super(detailPane);

		// Relay the change notifications of the wrapped adapter
		DataObserverDispatcher observer = new DataObserverDispatcher(1, this);
		delegate = adapter;
		adapter.registerAdapterDataObserver(observer);

		// Stable ids are copied from the wrapped list once, at construction, and getItemId returns
		// the list's own ids.
		setHasStableIds(adapter.hasStableIds());
	}

	@Override
	public final int getItemCount()
	{
		return delegate.getItemCount();
	}

	@Override
	public final long getItemId(int position)
	{
		return delegate.getItemId(position);
	}

	@NonNull
	@Override
	public final Object getItem(int position)
	{
		return delegate.getItem(position);
	}

	@Override
	public final int indexOf(@NonNull Object item)
	{
		return delegate.indexOf(item);
	}

	@Override
	public final void set(int index, @NonNull Object item)
	{
		delegate.set(index, item);
	}

	// Methods
	@Override
	public final void setComparator(@Nullable Comparator comparator)
	{
		delegate.setComparator(comparator);
	}
}
