package app.filebrowser;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.usb.TaskRunnable;
import app.usb.command.DeviceScanner;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The view model behind MassStorageFragment: opens one mass-storage interface of a USB device
 * in the background, keeps its DeviceScanner running and hands each list of logical units and
 * partitions (LunHandle rows) to {@link #fileSystemData}; null there means the interface could
 * not be opened.
 */
public final class ScanListener extends ViewModel {
    /** Opens the interface and mounts chosen partitions. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Runs the DeviceScanner, which keeps its thread while it polls. */
    public final ExecutorService handler = Executors.newSingleThreadExecutor();
    public final MutableLiveData<List> fileSystemData = new MutableLiveData<>();
    public final Callback callback = new Callback();
    public volatile DeviceScanner scanner;

    public ScanListener(Context context, UsbDevice device, UsbInterface usbInterface) {
        executor.execute(new TaskRunnable(this, context, device, usbInterface, 1));
    }

    /**
     * Ends the scan loop; the units found so far stay open for mounting.
     */
    public void stop() {
        DeviceScanner scanner = this.scanner;
        if (scanner != null) {
            scanner.running = false;
            synchronized (scanner) {
                scanner.notifyAll();
            }
            Thread thread = scanner.thread;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    @Override
    protected void onCleared() {
        stop();
        handler.shutdown();
        executor.shutdown();
    }

    /**
     * What the scan reports, posted to the main thread through fileSystemData.
     */
    public final class Callback {
        public void onLunsChanged(List luns) {
            fileSystemData.postValue(luns);
        }

        public void onResult(Object result) {
            fileSystemData.postValue((List) result);
        }
    }
}
