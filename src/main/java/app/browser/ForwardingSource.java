/*
 * Adapts an object to FileSource according to kind. Kind 0 wraps a DeviceListFragment, reports an
 * empty set of items and returns that fragment's file system. Any other kind passes both calls to
 * a wrapped FileSource.
 */
package app.browser;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;

import app.bits.FileSystem;
import app.filebrowser.FileSource;

public final class ForwardingSource implements FileSource
{
	public final int kind;
	public final Object source;

	public ForwardingSource(int kind, Object source)
	{
		this.kind = kind;
		this.source = source;
	}

	@NonNull
	@Override
	public final Collection getItems()
	{
		switch (kind)
		{
			case 0:
				return Collections.emptySet();
			default:
				return ((FileSource) source).getItems();
		}
	}

	@Override
	public final FileSystem getFileSystem()
	{
		switch (kind)
		{
			case 0:
				return ((DeviceListFragment) source).getFileSystem();
			default:
				return ((FileSource) source).getFileSystem();
		}
	}
}
