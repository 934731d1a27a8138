/*
 * Drives PausableExecutor on Robolectric's main looper. A task given while the executor is running
 * runs once the looper is idled. Tasks given while paused is true stay in pending, and the test
 * then replays and clears them itself in their order.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** Tasks run on the main thread, and are held while the executor is paused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PausableExecutorTest {

    @Test
    public void pausedTasksAreHeldInOrder() {
        PausableExecutor executor = new PausableExecutor();
        List<String> ran = new ArrayList<>();

        executor.execute(() -> ran.add("first"));
        // Idling the main looper runs what the executor has handed to the main thread; before
        // that, "first" is not in the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), ran);

        executor.paused = true;
        executor.execute(() -> ran.add("second"));
        executor.execute(() -> ran.add("third"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), ran);
        // Both held tasks sit in pending, and they run in the order they were given once replayed.
        assertEquals(2, executor.pending.size());

        // what the fragment does on resume
        executor.paused = false;
        for (Runnable task : executor.pending) {
            task.run();
        }
        executor.pending.clear();
        assertEquals(List.of("first", "second", "third"), ran);
    }
}
