package app.browser;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import androidx.fragment.app.FragmentActivity;
import app.bits.FileSystem;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import app.filebrowser.MediaViewModel;
import app.thumbnail.ImageTarget;

/**
 * fileSystem holds a Point, the display's real size, when built from an activity, and a FileSystem
 * when built from the application. getWidth and getHeight work only on the first kind and create
 * only on the second; the wrong pairing throws ClassCastException.
 */
public final class ViewerContextProvider implements ImageTarget, ViewModelProvider.Factory {
    public final byte mode;
    public final Context context;
    public final Object fileSystem;

    public ViewerContextProvider(FragmentActivity a) {
        fileSystem = new Point();
        context = a.getApplicationContext();
        // Also the value returned by getOrientation.
        mode = 1;
        WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize((Point) fileSystem);
    }

    public ViewerContextProvider(NexusViewerApplication context, FileSystem fileSystem, byte mode) {
        this.context = context;
        this.fileSystem = fileSystem;
        this.mode = mode;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new MediaViewModel(
                (NexusViewerApplication) context, (FileSystem) fileSystem,
                mode);
    }

    @Override
    public int getWidth() {
        return ((Point) fileSystem).x;
    }

    @Override
    public int getHeight() {
        return ((Point) fileSystem).y;
    }

    @Override
    public byte getOrientation() {
        return mode;
    }

    @Override
    public Context getContext2() {
        return context;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
        return create(modelClass);
    }
}
