/*
 * Represents the virtual root directory of an MTP storage: it always exists, is not hidden, has
 * size zero and name "/", and its identity is the storage's identity string.
 */
package app.mtp;

import app.bits.FileNode;
import app.bits.VirtualNode;

public final class RootEntry extends FileNode implements VirtualNode
{
    public final ObjectInfo info;

	public RootEntry(ObjectInfo info, MtpFileSystem fs)
	{
	    super(fs, null, 0L);
        this.info = info;
    }

	@Override
	public final boolean exists()
	{
        return true;
    }

	@Override
	public final boolean isVirtual()
	{
        return true;
    }

	@Override
	public final String getName()
	{
        return "/";
    }

	@Override
	public final boolean isDirectory()
	{
        return true;
    }

	@Override
	public final long getId()
	{
        // readChildren narrows this to the int handle -1 when listing the root.
        return -1;
    }

	@Override
	public final long getSize()
	{
        return 0;
    }

	@Override
	public final boolean isHidden()
	{
        return false;
    }

	@Override
	public final Object getIdentity()
	{
        // Differs from the file system identity, which is built from the storage id.
        return info.identity;
    }
}
