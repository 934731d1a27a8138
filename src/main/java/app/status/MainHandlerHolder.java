/*
 * Holds a single shared instance, built when the class loads from a TaskExecutor created with 8
 * and the main thread's Looper.
 */
package app.status;

import android.os.Looper;

import exec.TaskExecutor;

public final class MainHandlerHolder {
   public static final MainHandlerHolder INSTANCE;

   public final TaskExecutor executor;
   static {
      TaskExecutor mainExecutor = new TaskExecutor(8);
      Looper mainLooper = Looper.getMainLooper();
      INSTANCE = new MainHandlerHolder(mainExecutor, mainLooper);
   }

   public MainHandlerHolder(TaskExecutor executor, Looper looper) {
      this.executor = executor;
   }
}
