/*
 * Shows the file categories for this fragment's file system and opens a category through bindItem,
 * which also reports a select_content analytics event. onCreate fills a SortedItemList with
 * MainActivity.fileTypes and, on a first creation, opens the category named by the "index"
 * argument. onStart gets a MediaScanner for the file system. onResume then runs refreshTask at
 * once if that scan is done, or calls postVisibility(true) and posts refreshTask on the shared
 * handler. onPause removes any such posted task.
 */
package app.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;
import com.lanmebex.nexususb.viewer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.bits.FileSystem;
import app.filebrowser.FileCategory;
import app.scroll.ScrollController;
import app.tasks.FragmentRunnable;

/**
 * Lists the file categories of the current file system.
 */
public class DeviceListFragment extends ViewerFragment<FileCategory>
{
	public SortedItemList adapter;
	public MediaScanner scanner;
	public final Handler handler = new Handler();
	public final FragmentRunnable refreshTask = new FragmentRunnable(1, this);

	// Implementation
	@Override
	public final String getSubtitle()
	{
		FileSystem fileSystem = this.getFileSystem();
		return fileSystem == null ? null : fileSystem.getLabel();
	}

	/**
	 * Runs for a chosen position and never reads the holder, which is why onCreate can pass null.
	 * It does nothing when there is no file system.
	 */
	@Override
	public final void bindItem(ItemViewHolder2 viewHolder, int i)
	{
		FileSystem fileSystem = getFileSystem();
		if (fileSystem == null)
			return;

		FileCategory storage = (FileCategory) adapter.items.get(i);
		// Choosing the category with id 0 clears the scan task's running flag before the category
		// opens.
		if (storage.id == 0 && scanner != null)
			scanner.scanTask.running = false;

		MainActivity hostActivity = (MainActivity) getActivity();
		hostActivity.openCategory(storage, getFsIndex());

		Bundle bundle = new Bundle(2);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Byte.toString(storage.id));

		// Report the item name in English
		Configuration configuration = new Configuration(getContext().getResources().getConfiguration());
		// The copied configuration leaves the fragment's own resources alone. Only the derived
		// context resolves titleRes in the en locale, so the reported name does not depend on the
		// device language.
		configuration.setLocale(new Locale("en"));
		Context context = getContext().createConfigurationContext(configuration);
		String name = context.getResources().getString(storage.titleRes);

		// The content type is the file system type's ordinal as a decimal string; for example,
		// ordinal 3 is sent as "3".
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Integer.toString(fileSystem.getType().ordinal()));
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);

		com.google.android.gms.internal.measurement.k0_2 analytics = FirebaseAnalytics.getInstance(getContext()).a_3;
		analytics.a(new com.google.android.gms.internal.measurement.e0_2(analytics, null, "select_content", bundle, false));
	}

	@Override
	public final void onCreate(Bundle state)
	{
		super.onCreate(state);

		// The adapter is built here and not in onViewCreated because bindItem, called a few lines
		// below, already reads adapter.items.
		adapter = new SortedItemList(new TypedAdapter(this, 1));
		adapter.keyProvider = new ScrollController(4);
		adapter.setHasStableIds(true);
		adapter.addAll(MainActivity.fileTypes);

		setHasOptionsMenu(true);

		// A restored state skips this step, so the "index" argument opens a category only on the
		// first creation. A missing or negative index opens nothing.
		if (state == null)
		{
			Bundle arguments = getArguments();
			if (arguments != null)
			{
				int index = arguments.getInt("index", -1);
				if (index >= 0)
					bindItem(null, index);
			}
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.master, menu);
		menu.findItem(R.id.settings).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.x_gear, null));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		MainActivity hostActivity = (MainActivity) getActivity();
		// Menu actions receive a ForwardingSource of kind 0, which reports no items and this
		// fragment's file system.
		return hostActivity.handleOptionsItem(item, new ForwardingSource(0, this));
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// Removes a refresh that onResume posted with a delay, so it cannot run while the fragment
		// is paused.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		if (scanner != null)
		{
			if (scanner.scanTask.done)
				refreshTask.run();
			else
			{
				postVisibility(true);
				// While the scan is still running, the refresh is posted to run 1000 ms later
				// instead of at once.
				handler.postDelayed(refreshTask, 1000);
			}
		}
	}

	@Override
	public final void onStart()
	{
		super.onStart();

		MainActivity hostActivity = (MainActivity) getActivity();
		@NonNull NexusViewerApplication app = (NexusViewerApplication) hostActivity.getApplication();
		app.deviceWatcher.start();

		try
		{
			FileSystem fileSystem = getFileSystem();
			// Without a file system, or when creation throws IOException, scanner keeps its
			// previous value. onResume skips all refresh work while it is null.
			if (fileSystem != null)
				scanner = MediaScanner.getInstance(fileSystem);
		}
		catch (IOException e)
		{
			onError("Failed to get DirScanner", e);
		}
	}

	@Override
	public final void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		createLinearLayoutManager();
		// The copied list holds the same FileCategory references, so setting each count to 0
		// resets the shared objects. Every subtitle on a fresh view then starts at 0, while a
		// restored view keeps the counts it has.
		if (savedInstanceState == null)
		{
			// Reset the item counts
			ArrayList list = new ArrayList<>(adapter.items);
			for (int index = 0, size = list.size(); index < size; index++)
				((FileCategory) list.get(index)).count = 0;
		}
		recyclerView.setAdapter(adapter);
	}
}
