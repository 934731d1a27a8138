/*
 * Panel that receives the rows InfoBuilder builds and, when disposed, withdraws its queued job
 * from the I/O executor. LABEL_IDS supplies the per-type count labels that InfoBuilder looks up by
 * counter index.
 */
package app.filebrowser;

import android.app.Application;
import android.content.res.Resources;

import app.browser.IoExecutor;

import com.lanmebex.nexususb.viewer.R;

import app.concurrent.QueuedTask;

public final class ViewerPanel extends ResultBase {
    public static final int[] LABEL_IDS = {R.string.colon_images, R.string.video, R.string.audio, R.string.archives};
    /**
     * Queued job; dispose removes it from whichever executor queue its tag selects.
     */
    public QueuedTask job;

    public ViewerPanel(Application application) {
        super(application);
    }

    /**
     * Resources are looked up through the application on each call.
     */
    public final Resources getResources2() {
        return getApplication().getResources();
    }

    @Override
    public final void dispose() {
        // The target is dropped before the queued job is withdrawn.
        target = null;

        if (job != null) {
            IoExecutor executor = IoExecutor.getInstance();
            QueuedTask pendingJob = this.job;

            // the tag in the job's high bits picks the queue it sits in
            if ((byte) (int) (pendingJob.order >> 55) == 53) {
                executor.slowIoExecutor.remove(pendingJob);
            } else {
                executor.mainIoExecutor.remove(pendingJob);
            }
            job = null;
        }
    }

}
