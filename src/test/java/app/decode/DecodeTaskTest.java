/*
 * Runs DecodeTask synchronously on the test thread, with a lambda as the decode step and a
 * DecodeCallback that records in order what it is told. Each test reads the task's state, result
 * and error fields right after run(). It then idles the main looper to see which callbacks were
 * posted there.
 */
package app.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * A decode's states (1 cancelled, 2 running, 4 done) and what its holder is told: the finished
 * task on the main thread, and a failure's message.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeTaskTest {
    private final List<Object> told = new ArrayList<>();
    private final DecodeCallback holder = new DecodeCallback() {
        @Override public void showDecoded(DecodeTask task) { told.add(task); }
        @Override public void showError(String message, Throwable error) { told.add(message); }
    };

    @Test
    public void finishedDecodeReachesTheHolderOnTheMainThread() {
        DecodeTask task = new DecodeTask(7L, () -> "picture", holder);
        task.run();
        assertEquals(4, task.state);
        assertEquals("picture", task.result);
        // Nothing reaches the holder until the main looper runs, so the result is posted rather
        // than delivered on the calling thread.
        assertTrue(told.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(task), told);
    }

    @Test
    public void failedDecodeKeepsItsErrorAndTellsTheHolder() {
        DecodeTask task = new DecodeTask(7L, () -> { throw new IOException("LibRaw.open() failed"); }, holder);
        task.run();
        assertEquals(4, task.state);
        assertNull(task.result);
        // The thrown IOException is kept wrapped in an ExecutionException, so its message is read
        // from the cause.
        assertTrue(task.error instanceof ExecutionException);
        assertEquals("LibRaw.open() failed", task.error.getCause().getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        // The holder hears the error message first and the finished task second.
        assertEquals(List.of("LibRaw.open() failed", task), told);
    }

    @Test
    public void cancelledDecodeNeverRuns() {
        DecodeTask task = new DecodeTask(7L, () -> { throw new AssertionError("ran"); }, holder);
        // Setting state 1 before run() marks the task cancelled, so the decode lambda, which would
        // throw AssertionError, must never be called.
        task.state = 1;
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, task.state);
        assertTrue(told.isEmpty());
        assertNull(task.error);
    }
}
