package app.browser;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import app.activity.BaseActivity;
import app.bits.FileSystem;
import app.extras.MutableExtras;
import app.filebrowser.MediaViewModel;
import app.thumbnail.ImageTarget;

/**
 * fileSystem holds a Point, the display's real size, when built from an activity, and a FileSystem
 * when built from the application. getWidth and getHeight work only on the first kind and b only
 * on the second; the wrong pairing throws ClassCastException.
 */
public final class ViewerContextProvider implements ImageTarget, androidx.lifecycle.N_2 {
    public final byte mode;
    public final Context context;
    public final Object fileSystem;

    public ViewerContextProvider(BaseActivity a) {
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
    public androidx.lifecycle.K_2 b(Class modelClass) {
        return new MediaViewModel(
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
    public androidx.lifecycle.K_2 e(Class modelClass, MutableExtras extras) {
        return b(modelClass);
    }
}
