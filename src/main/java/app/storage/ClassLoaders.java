/*
 * Builds a DelegateLastClassLoader for a dex path, so classes found there are chosen before the
 * parent loader's.
 */
package app.storage;

import dalvik.system.DelegateLastClassLoader;

public abstract class ClassLoaders {

    public static DelegateLastClassLoader createLoader(ClassLoader loader, String dexPath) {
        return new DelegateLastClassLoader(dexPath, loader);
    }

    public static void prepare() {
    }
}
