/*
 * Value that starts as the UNSET placeholder; callbacks added while it is unset are chained into
 * waiters, and get delegates to the current value's get.
 */
package app.registry;

import concurrent.WorkerPool;
import deferred.WaiterNode;
import providers.Callback;
import providers.Getter;

public final class LazyValue
implements Getter
{
   public static final WorkerPool sharedPool = new WorkerPool(9);
   public static final Placeholder UNSET = new Placeholder(1);
   public Callback waiters;
   public volatile Getter value;

   public LazyValue(WorkerPool waiters, Getter value)
   {
      this.waiters = waiters;
      this.value = value;
   }

   public final void addCallback(Callback action)
   {
      Getter value = this.value;
      Placeholder suspended = UNSET;
      // The fast path reads the volatile value without locking; the locked recheck keeps a
      // callback from being queued after the value was set, and delivery happens outside the lock.
      if ( value != suspended ) {
         action.deliver(value);
         return;
      }
      Getter current;
      Getter finalValue;
      synchronized (this) {
         current = this.value;
         if ( current != suspended ) {
            finalValue = current;
         }
         else {
            this.waiters = new WaiterNode(this.waiters, 5, action);
            finalValue = null;
         }
      }
      if ( finalValue != null ) {
         action.deliver(current);
      }
   }

   @Override
   public final Object get()
   {
      return value.get();
   }
}
