package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Runs tasks on the main thread, or holds them in {@link #pending} while {@link #paused} is set
 * (a paused fragment); the owner runs the held ones when it resumes. On the main thread a task
 * runs (or is held) at once; from other threads it is posted there first, so the pending list is
 * only touched on the main thread.
 */
public final class PausableExecutor implements Executor {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<Runnable> pending = new ArrayList<>();
    public volatile boolean paused;

    @Override
    public void execute(final Runnable task) {
        if (Looper.myLooper() == handler.getLooper()) {
            if (paused) {
                pending.add(task);
            } else {
                task.run();
            }
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    pending.add(task);
                } else {
                    task.run();
                }
            }
        });
    }
}
