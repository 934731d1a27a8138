/*
 * A MediaEntry whose type code is fixed at construction and returned unchanged by getTypeCode.
 */
package app.media2;

import android.util.SparseArray;

import app.storage.VirtualFile;

public final class TypedEntry extends MediaEntry {
	public final byte type;

	static {
		new SparseArray<>();
	}

	public TypedEntry(VirtualFile file, byte type) {
		super(file);
		this.type=type;
	}

	@Override
	public final byte getTypeCode() {
		return type;
	}
}
