/*
 * Builds one file-backed store for the given name and keeps it in dataStore. The constructor first
 * builds a coroutine context from the shared pool plus a new job and wraps it in a scope. It gives
 * that scope and a migrations provider to a StoreDelegate, then, under the delegate's lock,
 * creates the storage, the migration task and the store, and wraps the store in
 * DelegatingSerializer layers. The static delegates array is filled at class initialization,
 * before any constructor reads it. collectData blocks the caller while a CollectDataAction runs.
 */
package app.datastore;

import android.content.Context;

import app.format.DelegatingSerializer;
import app.format.FormatRecord;

import collections.Lists;

import coroutinecontext.CombinedContext;
import coroutinecontext.EmptyContext;
import coroutinecontext.ExecContext;
import coroutinecontext.Interceptor;
import coroutinecontext.InterceptorKey;

import coroutines.DefaultContexts;
import coroutines.JobElement;
import coroutines.Scopes;

import delegation.StoreDelegate;

import filesystem.FileSystems;

import functions.UnaryFunction;

import handlers.StubHandler;

import java.util.List;

import producers.Command3;

import providers.MigrationsProvider;

import reflect.Property;

import app.util.Checks;
import runtime.PropertyRef;
import runtime.Receivers;
import runtime.Reflections;

import scheduling.PoolDispatcher;
import scheduling.SharedPool;

import scopes.ContextScope;

import storage.FileStorage;

import store.MigrationTask;
import store.Producer;
import store.StoreImpl;

public final class DataStoreHolder {
    public final String storeName;
    public final ThreadLocal scopeLocal;
    public final DelegatingSerializer dataStore;

    public DataStoreHolder(Context context, String name) {
        Checks.checkParameter(context, "context");
        Checks.checkParameter(name, "name");
        this.storeName = name;
        this.scopeLocal = new ThreadLocal();
        MigrationsProvider migrationsProvider = new MigrationsProvider(2, this);
        PoolDispatcher defaultDispatcher = DefaultContexts.base;
        ExecContext scopeContext = SharedPool.INSTANCE;
        JobElement job = new JobElement();
        // Adds the job to the pool context, keeping any interceptor as the outermost element
        if (job != EmptyContext.INSTANCE) {
            // Removing the job's key first means a job already in the pool context is replaced,
            // not kept beside the new one.
            ExecContext remaining = scopeContext.minusKey(job.getKey());
            EmptyContext empty = EmptyContext.INSTANCE;
            if (remaining == empty) {
                scopeContext = job;
            } else {
                InterceptorKey interceptorKey = InterceptorKey.KEY;
                Interceptor interceptor = (Interceptor) remaining.get(interceptorKey);
                if (interceptor == null) {
                    scopeContext = new CombinedContext(remaining, job);
                } else {
                    // With an interceptor present, it is taken out and added back last; for
                    // example, a context holding only an interceptor becomes CombinedContext(job,
                    // interceptor).
                    ExecContext rest = remaining.minusKey(interceptorKey);
                    if (rest == empty) {
                        scopeContext = new CombinedContext(job, interceptor);
                    } else {
                        CombinedContext combined = new CombinedContext(rest, job);
                        scopeContext = new CombinedContext(combined, interceptor);
                    }
                }
            }
        }

        ContextScope scope = Scopes.create(scopeContext);
        StoreDelegate delegate = new StoreDelegate(name, migrationsProvider, scope);
        // delegates is filled in the static initializer, which runs before any constructor.
        Checks.checkParameter(delegates[0], "property");
        DelegatingSerializer cache = delegate.instance;
        // Double-checked creation: the unlocked read skips locking when the delegate already holds
        // a store, and the second read under the lock keeps two threads from both building one.
        if (cache == null) {
            synchronized (delegate.lock) {
                if (delegate.instance == null) {
                    Context applicationContext = context.getApplicationContext();
                    Checks.checkValue(applicationContext, "applicationContext");
                    // Migrations come from the provider created above, applied to the application
                    // context rather than the caller's context.
                    final List migrations = (List) migrationsProvider.invoke(applicationContext);
                    Command3 fileProducer = new Command3(applicationContext, delegate, 1);
                    FileStorage storage = new FileStorage(FileSystems.DEFAULT, new Producer(2, fileProducer));
                    final StubHandler corruptionHandler = new StubHandler(9);
                    final List initTasks = Lists.of(new MigrationTask(migrations, null));
                    final StoreImpl store = new StoreImpl(
                            storage, initTasks, corruptionHandler, scope
                    );
                    // The store is wrapped twice: the inner DelegatingSerializer wraps the
                    // StoreImpl, and the outer one, saved in the delegate, wraps that inner
                    // wrapper.
                    cache = new DelegatingSerializer(store);
                    delegate.instance = new DelegatingSerializer(cache);
                }

                // Read again under the lock so dataStore gets the delegate's stored wrapper,
                // whether this thread built it or found it.
                cache = delegate.instance;
                Checks.checkNotNull(cache);
            }
        }

        this.dataStore = cache;
    }

    public static final Property[] delegates;

    public final void collectData(UnaryFunction collector) {
        // runBlocking holds the calling thread until the CollectDataAction, given this holder and
        // the collector, completes.
        FormatRecord data = (FormatRecord) Scopes.runBlocking(new CollectDataAction(this, collector, null));
    }

    static {
        // Describes the dataStore property for the delegate machinery; the constructor reads this
        // entry as delegates[0].
        PropertyRef property = new PropertyRef(Receivers.NONE, DataStoreHolder.class, "dataStore", "getDataStore(Landroid/content/Context;)Landroidx/datastore/core/DataStore;", 0);
        Reflections.factory.getClass();
        delegates = new Property[]{property};
    }
}
