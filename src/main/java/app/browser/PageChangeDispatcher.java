package app.browser;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import app.filebrowser.FileModel;
import app.filebrowser.SelectionModel;
import app.media2.MediaEntry;
import app.util.ValueHolder;

/**
 * Kind 1 relays every page callback to a list of callbacks, in list order. Kind 0 handles page
 * selection for a Volume and ignores scroll and state callbacks.
 */
public final class PageChangeDispatcher extends w0.i_2
{
	public final int kind;
	public final Object listeners;

	public PageChangeDispatcher()
	{
		this.kind = 1;
		this.listeners = new ArrayList(3);
	}

	public PageChangeDispatcher(Volume volume)
	{
		this.kind = 0;
		this.listeners = volume;
	}

	@Override
	public void a(int state)
	{
		switch (kind)
		{
			case 1:
			{
				try
				{
					ArrayList callbacks = (ArrayList) listeners;
					for (int index = 0, size = callbacks.size(); index < size; index++)
						((w0.i_2) callbacks.get(index)).a(state);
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
	public void b(int position, float positionOffset, int positionOffsetPixels)
	{
		switch (kind)
		{
			case 1:
			{
				try
				{
					ArrayList callbacks = (ArrayList) listeners;
					for (int index = 0, size = callbacks.size(); index < size; index++)
						((w0.i_2) callbacks.get(index)).b(position, positionOffset, positionOffsetPixels);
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
	public final void c(int position)
	{
		switch (kind)
		{
			case 0:
			{
				Volume volume = (Volume) listeners;

				ItemAdapter adapter = volume.pagerAdapter;
				// A valid position inside the pager's range updates the selection. Anything else
				// closes the detail pane.
				if (position != RecyclerView.NO_POSITION && position < volume.pagerAdapter.a())
				{
					BaseFragment pageFragment = volume.viewer;
					if (pageFragment != null && position != RecyclerView.NO_POSITION)
					{
						// Scroll the list to the selected item unless it is completely visible
						RecyclerView scroller = pageFragment.recyclerView;
						LinearLayoutManager fileManager = (LinearLayoutManager) scroller.getLayoutManager();

						View view = fileManager.R0(0, fileManager.v(), true, false);
						int firstIndex = view == null ? RecyclerView.NO_POSITION : o0.H_2.H(view);
						View lastChild = fileManager.R0(fileManager.v() - 1, RecyclerView.NO_POSITION, true, false);
						int lastPosition = lastChild != null ? o0.H_2.H(lastChild) : RecyclerView.NO_POSITION;

						// Scrolls only when the page is outside the fully visible rows. For
						// example, with rows 3 to 7 visible, position 9 scrolls.
						if (position < firstIndex || position > lastPosition)
						{
							scroller.m0(position);
						}
					}

					MediaEntry entry = (MediaEntry) adapter.getItem(position);
					volume.updateSelectIcon(entry);

					FileModel fileModel = volume.fileModel;
					// Assigned only when a different entry is selected.
					if (fileModel != null && entry != fileModel.selectedEntry)
					{
						fileModel.selectedEntry = entry;
					}

					volume.H().m().P(entry.file.getName());

					GalleryAdapter uiController = volume.uiController;
					View selectedHolder = ((Volume) uiController.host).viewPager.findViewWithTag(entry);
					uiController.getSelectionModel();
					ValueHolder selection = SelectionModel.current;
					// The global selection is replaced only when it holds a different entry.
					if (selection == null || !((MediaEntry) selection.value).equals(entry))
						SelectionModel.current = new ValueHolder(9, entry);

					// With no pager view tagged with this entry, the selected holder is cleared.
					// Otherwise it comes from that view's Integer.MAX_VALUE tag.
					if (selectedHolder == null)
						uiController.setSelectedHolder(null);
					else
						uiController.setSelectedHolder((Attribute) selectedHolder.getTag(Integer.MAX_VALUE));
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
						((w0.i_2) callbacks.get(index)).c(position);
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
