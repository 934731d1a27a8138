package app.browser;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.PreferenceManager;

import com.lorsalor.usb.mass.MassStorageInterface;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import app.bits.FileSystem;
import app.filebrowser.ScanListener;
import app.host.AppHost;
import app.io.AbstractSectorFileSystem;
import app.logging.Log2;
import app.tasks.FragmentObserver;
import app.tasks.StorageCallable;
import app.usb.command.Lun;
import app.usb.command.LunHandle;
import app.usb2.UsbPathBuilder;
import app.dispatch.DispatchRunnable;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

/**
 * Browser for the logical units of a mass storage device.
 */
public class MassStorageFragment extends UsbDeviceFragment implements ViewModelProvider.Factory
{
	// Fields
	public SortedItemList adapter;
	public ScanListener viewModel;

	/**
	 * A row click opens the logical unit at that index.
	 */
	@Override
	public final void bindItem(ItemViewHolder2 holder, int index)
	{
		openDevice((LunHandle) adapter.items.get(index));
	}

	// Implementation
	public final void openDevice(@NonNull LunHandle handle)
	{
		Lun lun = handle.lun;
		MassStorageInterface massStorageInterface = handle.storage;
		// Handles missing their unit or descriptor, such as error rows, are ignored on click.
		if (lun != null && handle.info != null)
		{
			// The scan is stopped before the unit is opened.
			viewModel.stop();

			NexusViewerApplication app = (NexusViewerApplication) requireContext().getApplicationContext();
			@NonNull AppHost host = app.appHost;

			UsbDevice usbDevice = massStorageInterface.context.device;

			// The key combines device, interface id, unit id and total bytes. An open file system
			// is reused only when its key equals this one.
			UsbPathBuilder usbPathBuilder = new UsbPathBuilder(usbDevice);
			usbPathBuilder.appendInt(massStorageInterface.usbInterface.getId());
			usbPathBuilder.appendByte(handle.lun.type);
			usbPathBuilder.appendLong(handle.info.getOffset());

			// Look for a file system that is already open on this logical unit
			FileSystem fileSystem = null;
			// Empty slots are skipped, and the first match wins.
			for (int fsIndex = 0; fsIndex < host.fileSystems.length; fsIndex++)
			{
				FileSystem candidate = host.fileSystems[fsIndex];
				if (candidate != null && usbPathBuilder.equals(candidate.getIdentity()))
				{
					fileSystem = candidate;
					break;
				}
			}

			// Reuse runs on the fragment's executor. A fresh open runs on the view model's
			// executor.
			if (fileSystem != null)
			{
				taskQueue.execute(new DispatchRunnable(this, 4, fileSystem));
				return;
			}

			viewModel.executor.execute(new BackgroundTask(this, handle, app, 1));
		}
	}

	/**
	 * On auto-connect, the partition whose volume was opened last on this drive opens without a
	 * tap: once partitions are listed, they are mounted in turn on the view model's executor until
	 * one's volume id equals "<serial>_lastVolume" (BackgroundTask stores it). Without a stored id or
	 * a match, the list waits for a tap.
	 */
	public final void reopenLastVolume(List rows)
	{
		if (!autoConnect || rows == null)
			return;
		for (Object row : rows)
			if (((LunHandle) row).info != null)
				autoConnect = false;
		long lastVolume = PreferenceManager.getDefaultSharedPreferences(requireContext())
				.getLong(usbDevice.getSerialNumber() + "_lastVolume", 0L);
		if (autoConnect || lastVolume == 0)
			return;
		// As for a tap, the scan is stopped before a unit is opened.
		viewModel.stop();
		NexusViewerApplication app = (NexusViewerApplication) requireContext().getApplicationContext();
		viewModel.executor.execute(() -> {
			for (Object row : rows)
			{
				try
				{
					AbstractSectorFileSystem fileSystem = ((LunHandle) row).info == null ? null
							: new StorageCallable((LunHandle) row, app).openFileSystem();
					if (fileSystem != null && fileSystem.timestamp == lastVolume)
					{
						taskQueue.execute(new DispatchRunnable(this, 5, fileSystem));
						return;
					}
					if (fileSystem != null)
						fileSystem.closeAll();
				}
				catch (IOException e)
				{
					Log2.log(Level.INFO, "Mass", "Reopen " + ((LunHandle) row).name, e);
				}
			}
		});
	}

	/**
	 * Both factory overloads build the same ScanListener from this fragment's device and
	 * interface. Extras are ignored.
	 */
	@Override
	public final ViewModel create(Class modelClass)
	{
		return new ScanListener(getContext().getApplicationContext(), usbDevice, usbInterface);
	}

	@Override
	public final ViewModel create(Class modelClass, CreationExtras extras)
	{
		return create(modelClass);
	}

	@Override
	public final String getProviderTag()
	{
		return "mass";
	}

	@Override
	public final void onStart()
	{
		super.onStart();

		// The list is cleared before the observer is attached, so rows come only from the view
		// model's data.
		adapter.clear();
		viewModel = new ViewModelProvider(this, this).get(ScanListener.class);
		viewModel.fileSystemData.removeObservers(this);
		viewModel.fileSystemData.observe(this, new FragmentObserver(6, this));
		viewModel.fileSystemData.observe(this, this::reopenLastVolume);
	}

	@Override
	public final void onViewCreated(View view, Bundle bundle)
	{
		createLinearLayoutManager();
		recyclerView.setAdapter(adapter = new SortedItemList(new TypedAdapter(this, 0)));
	}
}
