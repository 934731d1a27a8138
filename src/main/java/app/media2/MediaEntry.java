/*
 * Base for an entry wrapping a VirtualFile, giving identity by file id and name and ordering by
 * name.
 */
package app.media2;

import app.storage.VirtualFile;

public abstract class MediaEntry implements Comparable, Cloneable
{
	public final VirtualFile file;

	public MediaEntry(VirtualFile file) {
		this.file=file;
	}

	public abstract byte getTypeCode();

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Object obj) {
		// Ordering uses the name only, so two entries with equal names but different ids compare
		// as 0 while equals returns false. A non-MediaEntry argument throws ClassCastException.
		return compareName((MediaEntry) obj);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj==this)
			return true;
		if (obj instanceof MediaEntry) {
			MediaEntry other=(MediaEntry) obj;
			return (file.getId()==other.file.getId() && file.getName().equals(other.file.getName()));
		}
		return false;
	}

	public int compareName(MediaEntry info) {
		return file.getName().compareTo(info.file.getName());
	}

	@Override
	public final MediaEntry clone() {
		try {
			// The copy is shallow and shares the same file. The class is Cloneable, so the catch
			// is not reached.
			return (MediaEntry) super.clone();
		} catch (CloneNotSupportedException ignored) {
			return null;
		}
	}

	@Override
	public final int hashCode() {
		// Uses only the id, cast to int, which stays consistent with equals because equal entries
		// share an id.
		return (int) file.getId();
	}

	public long getTimestamp() {
		long when=file.getTimestamp();
		// Long.MIN_VALUE marks a missing timestamp
		if (when==Long.MIN_VALUE) {
			// Falls back to the file's modified time when no timestamp is present.
			when=file.getModified();
		}
		return when;
	}

	/**
	 * The file's name
	 */
	@Override
	public String toString() {
		return file.getName();
	}
}
