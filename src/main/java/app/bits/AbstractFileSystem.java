package app.bits;

import app.colors.DragHelper;
import app.common.HotSpot;
import app.io.ChannelOutput;
import app.storage.FileUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a count of cached child entries next to the node cache and evicts from the head when the
 * count passes MAXCHILDREN.
 */
public abstract class AbstractFileSystem implements FileSystem {

	// Upper limit for the number of cached child entries

	private final static int MAXCHILDREN = 2048;

	public long timestamp;

	public boolean closed;

	// Reference counted lock objects, one per node key

	public final HashMap lockCounts = new HashMap();
	public final ConcurrentSkipListMap nodeCache = new ConcurrentSkipListMap();
	public final AtomicInteger cacheCount = new AtomicInteger();

	public final ArrayList closeListeners = new ArrayList(2);
	public final ArrayList weakListeners = new ArrayList();

	public final HotSpot lruCache = new HotSpot(12, false);

	// File system volume label

	public String volumeLabel;

	// Notify the close listeners and clear the node cache

	@Override
	public IOException closeAll() {

		ArrayList closeList;

		// Copy the list of close listeners

		closeList = new ArrayList(closeListeners);
		// Clear the active listener list
		closeListeners.clear();

		//  Clear the node cache

		nodeCache.clear();
		cacheCount.set(0);

		//  Notify the listeners
		for (Object aCloseList : closeList) {
			CloseListener closeable = (CloseListener) aCloseList;
			closeable.onClose(this);
		}
		return null;
	}

	/**
	 * Return the filesytem volume label.
	 *
	 * @return String
	 */
	@Override
	public final String getLabel() {
		return volumeLabel;
	}

	/**
	 * Check if this file system object is equal to another file system.
	 *
	 * @param obj Object
	 * @return boolean
	 */
	@Override
	public final boolean equals(Object obj) {

		if (super.equals(obj)) {
			return true;
		}

		if (obj instanceof FileSystem) {

			// Check if the file systems have the same identity

			FileSystem fs = (FileSystem) obj;
			return this.getIdentity().equals(fs.getIdentity());
		}

		// Must be different file systems

		return false;
	}

	@Override
	public final long getVolumeId() {
		return timestamp;
	}

	/**
	 * Set the lock handler to use for opening/closing files.
	 *
	 * @param lh LockHandler
	 */
	@Override
	public final void setLockHandler(LockHandler lh) {

		// Set the lock handler

		lruCache.handler = lh;

		// If there is a valid lock handle then register with the lock handler

		LockHandle handle = (LockHandle) lruCache.handle;
		if (lh != null && handle != null) {
			lh.register(handle);
		}
	}

	/**
	 * Remove the specified close listener
	 *
	 * @param clsList CloseListener
	 */
	@Override
	public final void removeListener(final CloseListener clsList) {
		closeListeners.remove(clsList);
	}

	/**
	 * Add the specified close listener
	 *
	 * @param clsList CloseListener
	 */
	@Override
	public final void addListener(final CloseListener clsList) {

		// Check if the entry is already in the list

		if (closeListeners.contains(clsList) == false) {
			closeListeners.add(clsList);
		}
	}

	public void refresh() {
		closeAll();
	}

	/**
	 * Acquire a lock on a file/directory
	 *
	 * @param ccIdKey CacheOwner
	 * @return Object
	 */
	public Object acquireLock(CacheOwner ccIdKey) {

		// Look up or create the reference counted lock for the node
		Object acquired;
		Object k = ccIdKey.getKey();
		synchronized (lockCounts) {
			var aKey = (AtomicInteger) lockCounts.get(k);
			if (aKey == null) {
				acquired = new AtomicInteger(1); //refCount 1
				lockCounts.put(k, acquired);
			}
			else {
				aKey.incrementAndGet();
				acquired = aKey;
			}
		}

		return acquired;
	}

	/**
	 * Child lists of MAXCHILDREN or more entries are never cached. Replacing an entry counts only
	 * the difference, so replacing 10 children with 15 adds 5.
	 */
	public final void putCachedChildren(FileNode entry, FileNode[] value) {

		if (value.length >= MAXCHILDREN) {
			return;
		}

		CacheKey cKey = new CacheKey(entry.getKey());
		FileNode[] removed = (FileNode[]) nodeCache.put(cKey, value);

		int delta;
		if (removed == null) {
			delta = cacheCount.addAndGet(value.length);
		}

		else {
			delta = cacheCount.addAndGet(value.length-removed.length);
		}

		// Evicts from the head, which holds the lowest key hash, until the count is within the
		// limit or the cache is empty.
		while (delta > MAXCHILDREN) {

			// Remove the entry at the head of the cache

			var removedEntry = nodeCache.pollFirstEntry();
			if (removedEntry != null) {
				delta = cacheCount.addAndGet(-((FileNode[]) removedEntry.getValue()).length);
			}
			else
				return;
		}
	}

	/**
	 * Does nothing if the parent's children are not cached. A duplicate name drops the whole
	 * entry, so the next listing rereads the folder.
	 */
	public final void addCachedChild(CacheOwner parent, FileNode child) {
		// Update the cache for the parent entry, add the new entry

		CacheKey index = new CacheKey(parent.getKey());
		FileNode[] cur = (FileNode[]) nodeCache.get(index);

		if (cur != null) {

			final int idx = FileUtils.indexOfName(cur, child.getName(), isCaseSensitive());

			if (idx == -1) {

				// Copy-on-write: readers of the old array never see a partly grown list.
				cur = Arrays.copyOf(cur, cur.length + 1);
				cur[cur.length - 1] = child;

				// So the other thread will not see the directory state part-way through the update
				nodeCache.put(index, cur);
				cacheCount.incrementAndGet();
			}

			else {

				// Log a warning, should not be trying to add the same file twice

				Logger.getLogger(DragHelper.serverName).log(Level.WARNING,
						"AbsFileSystem.addCacheChild() Child Exists: " + child.getCanonicalPath());

				// Invalidate the directory cache

				cur = (FileNode[]) nodeCache.remove(new CacheKey(parent.getKey()));
				if (cur != null) {
					cacheCount.getAndAdd(-cur.length);
				}
			}
		}
	}

	public final void addWeakListener(ChannelOutput listener) {

		/*
		 * Reuse an expired entry in the weak listeners list if there is one
		 */

		synchronized (weakListeners) {

			for (int i = 0; i < weakListeners.size(); i++) {

				WeakReference weakRef = (WeakReference) weakListeners.get(i);
				if (weakRef.get() == null) {
					// Reuse the reference entry
					weakListeners.set(i, new WeakReference(listener));
					return;
				}
			}

			// Add a new weak reference

			weakListeners.add(new WeakReference(listener));
		}
	}

	/**
	 * Open a channel to a file node.
	 *
	 * @param node File node
	 * @param migeOp  I/O mode
	 * @return FileChannel
	 */
	public FileChannel openChannel(FileNode node, final int migeOp) {

		// If this is a read-only file system check for a write access
		if (migeOp != 1 && isWriteProtected()) {
			throw sneakyThrow(new IOException("Read Only"));
		}

		// Check if the filename is valid

		if (node.getName().length() > 255) {
			throw sneakyThrow(new IOException("File Name too long"));
		}

		return null;
	}

	/**
	 * Release a lock on a file/directory
	 *
	 * @param dirInfo CacheOwner
	 */
	public final void releaseLock(CacheOwner dirInfo) {

		final Object lock = dirInfo.getKey();
		synchronized (lockCounts) {

			// The entry is removed first and put back only while holders remain, so a count
			// reaching zero leaves no entry behind.
			final var lockCount = (AtomicInteger)lockCounts.remove(lock);

			// Decrement the lock count, remove the lock count entry if the lock count goes to zero
			if (lockCount != null) {
				if (lockCount.decrementAndGet() != 0) {
					lockCounts.put(lock, lockCount);
				}
			}
			else {
				Logger.getLogger(DragHelper.serverName).log(Level.SEVERE,
								"AbsFatFileSystem.releaseLock() called with no lock: " + lock.getClass().getName());
			}
		}
	}

	public abstract FileNode createChild(
			FileNode folder, String name);

	public abstract boolean isReadOnly();

	public abstract boolean isCaseSensitive();

	public abstract int getBytesPerCluster();

	public abstract FileNode[] readChildren(FileNode node);
	public abstract long getTotalSpace();
	public abstract long getFreeSpace();

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
