package app.browser;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Kind 0 reacts to changes in a Volume's pager adapter, and kind 1 relays to an
 * ObservingAdapterWrapper. Kind 2, and in e any kind other than 0 or 1, queues updates on a
 * RecyclerView.
 */
public final class DataObserverDispatcher extends o0.A_2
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
	public void a()
	{
		switch (kind)
		{
			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				observingAdapterWrapper.d();
				return;
			}

			case 2:
			{
				RecyclerView recyclerView = (RecyclerView) target;
				recyclerView.k(null);
				recyclerView.A0.f = true;
				recyclerView.a0(true);
				if (!recyclerView.x.w())
				{
					recyclerView.requestLayout();
				}
				return;
			}

			default:
				return;
		}
	}

	@Override
	public void b(int positionStart, int itemCount)
	{
		switch (kind)
		{
			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				// Change notifications without a payload are relayed with a null payload.
				observingAdapterWrapper.a.c(positionStart, itemCount, null);
				return;
			}

			default:
				return;
		}
	}

	@Override
	public void c(int positionStart, int itemCount, Object payload)
	{
		switch (kind)
		{
			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				observingAdapterWrapper.a.c(positionStart, itemCount, payload);
				return;
			}

			case 2:
			{
				RecyclerView recyclerView = (RecyclerView) target;
				recyclerView.k(null);
				Y3.j_2 adapterHelper = recyclerView.x;
				ArrayList pendingUpdates = (ArrayList) adapterHelper.c;
				// Empty ranges are dropped without queuing anything.
				if (itemCount >= 1)
				{
					pendingUpdates.add(adapterHelper.y(payload, 4, positionStart, itemCount));
					adapterHelper.a |= 4;
					// Only the first pending op schedules an update. Later ops are applied in the
					// same pass.
					if (pendingUpdates.size() == 1)
					{
						scheduleUpdate();
					}
				}
				return;
			}

			default:
			{
				// Other kinds leave changes with a payload to the superclass.
				super.c(positionStart, itemCount, payload);
				return;
			}
		}
	}

	@Override
	public void d(int positionStart, int itemCount)
	{
		switch (kind)
		{
			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				observingAdapterWrapper.e(positionStart, itemCount);
				return;
			}

			case 2:
			{
				RecyclerView recyclerView = (RecyclerView) target;
				recyclerView.k(null);
				Y3.j_2 adapterHelper = recyclerView.x;
				ArrayList pendingUpdates = (ArrayList) adapterHelper.c;
				if (itemCount >= 1)
				{
					pendingUpdates.add(adapterHelper.y(null, 1, positionStart, itemCount));
					adapterHelper.a |= 1;
					if (pendingUpdates.size() == 1)
					{
						scheduleUpdate();
					}
				}
				return;
			}

			default:
				return;
		}
	}

	@Override
	public final void e(int positionStart, int itemCount)
	{
		switch (kind)
		{
			case 0:
			{
				Volume volume = (Volume) target;

				// When pages exist but nothing is selected, the current page's selection is
				// re-dispatched.
				if (volume.pagerAdapter.a() != 0 && volume.fileModel.selectedEntry == null)  // select new file
				{
					volume.pageChangeListener.c(volume.viewPager.getCurrentItem());
				}

				return;
			}

			case 1:
			{
				ObservingAdapterWrapper observingAdapterWrapper = (ObservingAdapterWrapper) target;
				observingAdapterWrapper.f(positionStart, itemCount);
				return;
			}

			default:
			{
				RecyclerView recyclerView = (RecyclerView) target;
				recyclerView.k(null);
				Y3.j_2 adapterHelper = recyclerView.x;
				ArrayList pendingUpdates = (ArrayList) adapterHelper.c;
				if (itemCount >= 1)
				{
					pendingUpdates.add(adapterHelper.y(null, 2, positionStart, itemCount));
					adapterHelper.a |= 2;
					if (pendingUpdates.size() == 1)
					{
						scheduleUpdate();
					}
				}
				return;
			}
		}
	}

	/**
	 * Applies queued ops on the next animation frame when all three RecyclerView conditions hold.
	 * Otherwise it requests a layout.
	 */
	public void scheduleUpdate()
	{
		RecyclerView recyclerView = (RecyclerView) target;
		if (RecyclerView.Y0 && recyclerView.M && recyclerView.L)
		{
			o0.w_2 updateRunnable = recyclerView.B;
			recyclerView.postOnAnimation(updateRunnable);
			return;
		}
		recyclerView.T = true;
		recyclerView.requestLayout();
	}
}
