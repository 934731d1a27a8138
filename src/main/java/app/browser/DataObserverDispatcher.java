package app.browser;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Kind 0 reacts to changes in a MediaPagerFragment's pager adapter, and kind 1 relays to an
 * ObservingAdapterWrapper. Kind 2, and in onItemRangeRemoved any kind other than 0 or 1, has a
 * RecyclerView show its adapter's new data.
 */
public final class DataObserverDispatcher extends RecyclerView.AdapterDataObserver
{
	public final int kind;
	public final Object target;

	public DataObserverDispatcher(int kind, Object target)
	{
		super();

		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onChanged()
	{
		switch (kind)
		{
			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				observingAdapterWrapper.notifyDataSetChanged();
				return;
			}

			case 2:
			{
				scheduleUpdate();
				return;
			}

			default:
				return;
		}
	}

	@Override
	public void onItemRangeChanged(int positionStart, int itemCount)
	{
		switch (kind)
		{
			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				// Change notifications without a payload are relayed with a null payload.
				observingAdapterWrapper.notifyItemRangeChanged(positionStart, itemCount, null);
				return;
			}

			default:
				return;
		}
	}

	@Override
	public void onItemRangeChanged(int positionStart, int itemCount, Object payload)
	{
		switch (kind)
		{
			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				observingAdapterWrapper.notifyItemRangeChanged(positionStart, itemCount, payload);
				return;
			}

			case 2:
			{
				// Empty ranges are dropped without an update.
				if (itemCount >= 1)
				{
					scheduleUpdate();
				}
				return;
			}

			default:
			{
				// Other kinds leave changes with a payload to the superclass.
				super.onItemRangeChanged(positionStart, itemCount, payload);
				return;
			}
		}
	}

	@Override
	public void onItemRangeInserted(int positionStart, int itemCount)
	{
		switch (kind)
		{
			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				observingAdapterWrapper.notifyItemRangeInserted(positionStart, itemCount);
				return;
			}

			case 2:
			{
				if (itemCount >= 1)
				{
					scheduleUpdate();
				}
				return;
			}

			default:
				return;
		}
	}

	@Override
	public final void onItemRangeRemoved(int positionStart, int itemCount)
	{
		switch (kind)
		{
			case 0:
			{
				MediaPagerFragment volume = (MediaPagerFragment) target;

				// When pages exist but nothing is selected, the current page's selection is
				// re-dispatched.
				if (volume.pagerAdapter.getItemCount() != 0 && volume.fileModel.current == null)  // select new file
				{
					volume.pageChangeListener.onPageSelected(volume.viewPager.getCurrentItem());
				}

				return;
			}

			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				observingAdapterWrapper.notifyItemRangeRemoved(positionStart, itemCount);
				return;
			}

			default:
			{
				if (itemCount >= 1)
				{
					scheduleUpdate();
				}
				return;
			}
		}
	}

	/**
	 * RecyclerView's queue of adapter ops is not public: the adapter is set again, which marks its
	 * whole data set changed and requests a layout.
	 */
	public void scheduleUpdate()
	{
		RecyclerView recyclerView = (RecyclerView) target;
		recyclerView.swapAdapter(recyclerView.getAdapter(), false);
	}
}
