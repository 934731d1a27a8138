/*
 * The no-argument constructor makes kind 1 with an empty callback list, and the MediaPagerFragment
 * constructor makes kind 0. For kind 0, a selected page syncs several things with the pager
 * position: the fragment's file list scroll, the current entry, the action bar title, the shared
 * selection and the selected thumbnail holder. When the position is out of range, it closes the
 * detail pane instead.
 */
package app.browser;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import app.common.HotSpot;
import app.filebrowser.VolumeModel;
import app.filebrowser.SelectionModel;
import app.media2.MediaEntry;

/**
 * Kind 1 relays every page callback to a list of callbacks, in list order. Kind 0 handles page
 * selection for a MediaPagerFragment and ignores scroll and state callbacks.
 */
public final class PageChangeDispatcher extends ViewPager2.OnPageChangeCallback
{
	public final int kind;
	/**
	 * Holds an ArrayList of OnPageChangeCallback for kind 1 and the MediaPagerFragment for kind 0.
	 * Each method casts it according to kind.
	 */
	public final Object listeners;

	public PageChangeDispatcher()
	{
		this.kind = 1;
		this.listeners = new ArrayList(3);
	}

	public PageChangeDispatcher(MediaPagerFragment volume)
	{
		this.kind = 0;
		this.listeners = volume;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		switch (kind)
		{
			case 1:
			{
				try
				{
					ArrayList callbacks = (ArrayList) listeners;
					// size is read once before the loop, so a callback added during dispatch is
					// not called in this pass.
					for (int index = 0, size = callbacks.size(); index < size; index++)
						((ViewPager2.OnPageChangeCallback) callbacks.get(index)).onPageScrollStateChanged(state);
					return;
				}
				catch (ConcurrentModificationException e)
				{
					// A ConcurrentModificationException from the loop is rethrown as
					// IllegalStateException with the original kept as the cause.
					throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
				}
			}

			default:
				return;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		switch (kind)
		{
			case 1:
			{
				try
				{
					ArrayList callbacks = (ArrayList) listeners;
					for (int index = 0, size = callbacks.size(); index < size; index++)
						((ViewPager2.OnPageChangeCallback) callbacks.get(index)).onPageScrolled(position, positionOffset, positionOffsetPixels);
					return;
				}
				catch (ConcurrentModificationException e)
				{
					throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
				}
			}

			default:
				return;
		}
	}

	@Override
	public final void onPageSelected(int position)
	{
		switch (kind)
		{
			case 0:
			{
				MediaPagerFragment volume = (MediaPagerFragment) listeners;

				ItemAdapter adapter = volume.pagerAdapter;
				// NO_POSITION (-1), or a position at or past the item count (for example 5 when 5
				// pages remain), goes to the else branch and closes the detail pane.
				if (position != RecyclerView.NO_POSITION && position < volume.pagerAdapter.getItemCount())
				{
					BaseMediaFragment pageFragment = volume.viewer;
					if (pageFragment != null && position != RecyclerView.NO_POSITION)
					{
						// Scroll the list to the selected item unless it is completely visible
						RecyclerView scroller = pageFragment.recyclerView;
						LinearLayoutManager fileManager = (LinearLayoutManager) scroller.getLayoutManager();

						// The list scrolls only when the position is outside the completely
						// visible range. With 3..7 visible, position 9 scrolls and position 5 does
						// not.
						int firstIndex = fileManager.findFirstCompletelyVisibleItemPosition();
						int lastPosition = fileManager.findLastCompletelyVisibleItemPosition();

						if (position < firstIndex || position > lastPosition)
						{
							scroller.scrollToPosition(position);
						}
					}

					MediaEntry entry = (MediaEntry) adapter.getItem(position);
					volume.updateSelectIcon(entry);

					VolumeModel fileModel = volume.fileModel;
					// current is written only when it differs by identity, and a null fileModel is
					// skipped.
					if (fileModel != null && entry != fileModel.current)
					{
						fileModel.current = entry;
					}

					((AppCompatActivity) volume.getActivity()).getSupportActionBar().setTitle(entry.file.getName());

					GalleryAdapter uiController = volume.uiController;
					// The page view is found by its tag, which is the entry itself, and its
					// ThumbnailViewHolder is stored under the tag key Integer.MAX_VALUE.
					View selectedHolder = ((MediaPagerFragment) uiController.host).viewPager.findViewWithTag(entry);
					uiController.obtainSharedModel();
					// A new HotSpot of kind 9 replaces the shared selection only when there is
					// none or its key does not equal this entry. Selecting the same entry again
					// keeps the existing object.
					HotSpot selection = SelectionModel.current;
					if (selection == null || !((MediaEntry) selection.key).equals(entry))
						SelectionModel.current = new HotSpot(9, entry);

					// When no view carries the entry, the selected holder is cleared instead of
					// keeping the previous one.
					if (selectedHolder == null)
						uiController.setSelectedHolder(null);
					else
						uiController.setSelectedHolder((ThumbnailViewHolder) selectedHolder.getTag(Integer.MAX_VALUE));
				}
				else  // the selected page no longer exists
					volume.closeDetailPane();

				return;
			}

			default:
			{
				try
				{
					ArrayList callbacks = (ArrayList) listeners;
					for (int index = 0, size = callbacks.size(); index < size; index++)
						((ViewPager2.OnPageChangeCallback) callbacks.get(index)).onPageSelected(position);
					return;
				}
				catch (ConcurrentModificationException e)
				{
					throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
				}
			}
		}
	}
}
