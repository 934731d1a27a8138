/*
 * Runs one of six small jobs, picked by taskType, against the three objects it is given, so that
 * each job can be posted to a thread or queue as a plain Runnable. Each case casts target, payload
 * and extra to the types that job expects. The jobs show a holder's error text, open a USB storage
 * file system and remember its timestamp, show an error snackbar for a fragment, start a
 * storage-access volume, open a USB device from a broadcast, and load emoji metadata on a given
 * executor.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.net.Uri;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.bits.AbstractFileSystem;
import app.dispatch.DispatchRunnable;
import app.tasks.StorageCallable;
import app.usb.command.LunHandle;

import com.lorsalor.android.fs.LorsalorStorageVolume;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

public final class BackgroundTask implements Runnable
{
    public final Object target;
    public final Object extra;
    public final Object payload;
    public final int taskType;

    /**
     * Callers must pass objects whose types match the case chosen by taskType; a mismatch fails
     * with a ClassCastException inside run.
     */
    public BackgroundTask(Object base, Object payload, Object extra, int taskType)
    {
        this.taskType = taskType;
        this.target = base;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Shortcut for the error snackbar job (type 2): the fragment is the target, the error goes in
     * extra and the message in payload.
     */
    public BackgroundTask(BaseMediaFragment fragment, Throwable error, String message) {
        this.taskType = 2;
        this.target = fragment;
        this.extra = error;
        this.payload = message;
    }


    @Override
    public final void run() {
        switch (taskType) {
            // Type 0: ThumbnailViewHolder posts this to its label view when showError is called
            // off the main thread, so the label is updated on the main thread.
            case 0: {
                ((ThumbnailViewHolder) target).showError( (String) payload, (Throwable) extra);
                return;
            }
            // Type 1 opens the file system on the given LUN handle; when none is found (null),
            // nothing is saved or dispatched.
            case 1: {
                MassStorageFragment fragment = (MassStorageFragment) target;
                LunHandle handle = (LunHandle) payload;
                NexusViewerApplication application = (NexusViewerApplication) extra;
                try {
                    StorageCallable callable = new StorageCallable(handle, application);
                    AbstractFileSystem fs = callable.openFileSystem();
                    if (fs != null) {
                        // The preference key is per device, e.g. serial "ABC123" gives
                        // "ABC123_lastVolume", and it stores the opened file system's timestamp.
                        String key = handle.storage.context.device.getSerialNumber() + "_lastVolume";
                        Context mContext = fragment.requireContext();
                        PreferenceManager.getDefaultSharedPreferences(mContext)
                                .edit()
                                .putLong(key, fs.timestamp).apply();
                        // Hands the opened file system back to the fragment through its task queue
                        // as a DispatchRunnable of code 5.
                        fragment.taskQueue.execute(new DispatchRunnable(fragment, 5, fs));
                    }
                } catch (IOException e) {
                    fragment.onError("Create FileSystem Failed.", e);
                }
                return;
            }
            // Type 2 does nothing unless the fragment is still attached to a MainActivity.
            case 2: {
                BaseMediaFragment fragment = (BaseMediaFragment) target;
                Throwable exception = (Throwable) extra;
                String message = (String) payload;
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof MainActivity) {
                    fragment.postVisibility(false);
                    // The exception's message is appended after a space, e.g. "Load failed." with
                    // "Timeout" becomes "Load failed. Timeout"; a null exception or message leaves
                    // the text alone.
                    if (exception != null && exception.getMessage() != null) {
                        message = message + " " + exception.getMessage();
                    }
                    ((MainActivity) activity).showSnackMessage(message);
                }
                return;
            }
            case 3: {
                StorageFragment storageFragment = (StorageFragment) target;
                Uri uri = (Uri) payload;
                LorsalorStorageVolume hsVolume = (LorsalorStorageVolume) extra;
                HashSet badStates = StorageFragment.badStates;

                storageFragment.initSafVolume(uri, hsVolume);
                return;
            }
            // Type 4 reads the "usbInterface" parcelable from the broadcast intent and passes it
            // with the device to the receiver's fragment.
            case 4: {
                StorageReceiver receiver = (StorageReceiver) target;
                UsbDevice device = (UsbDevice) payload;
                Intent intent = (Intent) extra;
                UsbInterface usbIface = (UsbInterface) intent.getParcelableExtra("usbInterface");
                receiver.fragment.openUsbDevice(device, usbIface);
                return;
            }
            // Any other type loads emoji metadata: target is a Context, payload the caller's
            // loader callback, extra the executor the font load runs on.
            default: {
                Context initializer = (Context) target;
                EmojiCompat.MetadataRepoLoaderCallback callback = (EmojiCompat.MetadataRepoLoaderCallback) payload;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) extra;
                try {
                    FontRequestEmojiCompatConfig mEmojiFontProvider = DefaultEmojiCompatConfig.create(initializer);
                    // A null config means no font provider was found; throwing sends the case to
                    // the catch block, which reports the failure.
                    if (mEmojiFontProvider == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    mEmojiFontProvider.setLoadingExecutor(executor);
                    // The config's metadata loader is fetched by reflection and run with a
                    // wrapping callback, so the caller's callback is always followed by shutting
                    // down the executor, whether loading succeeds or fails.
                    java.lang.reflect.Method loader = EmojiCompat.Config.class.getDeclaredMethod("getMetadataRepoLoader");
                    loader.setAccessible(true);
                    ((EmojiCompat.MetadataRepoLoader) loader.invoke(mEmojiFontProvider)).load(new EmojiCompat.MetadataRepoLoaderCallback() {
                        @Override
                        public void onLoaded(MetadataRepo metadataRepo) {
                            try {
                                callback.onLoaded(metadataRepo);
                            } finally {
                                executor.shutdown();
                            }
                        }

                        @Override
                        public void onFailed(Throwable throwable) {
                            try {
                                callback.onFailed(throwable);
                            } finally {
                                executor.shutdown();
                            }
                        }
                    });
                } catch (Throwable t) {
                    // Any failure before loading starts, including reflection errors, reaches the
                    // caller's onFailed, and the executor is shut down here because no wrapper
                    // callback will run.
                    callback.onFailed(t);
                    executor.shutdown();
                }
                return;
            }
        }
    }
}
