/*
 * Presents one storage of an MTP session as a file system, with a virtual root and registration in
 * the session's list of file systems. Directory listings are fetched from the device by object
 * handle, each request run while the session is acquired, and each listed object becomes an
 * MtpFile under the parent. Nodes created locally are cached by parent and name as pending objects
 * whose dataset carries storage id, format and parent handle. Free space re-reads the storage
 * info, while total space reads the stored buffer; refresh removes the file system from the
 * session and calls closeAll.
 */
package app.mtp;

import app.bits.AbstractFileSystem;
import app.bits.FileNode;
import app.bits.NameKey;
import app.io.ChannelOutput;
import app.io.Refreshable;
import app.media.ImageUtils;
import app.storage.FileSystemType;
import app.storage.VirtualFile;

import util.ObjectCache;

import android.webkit.MimeTypeMap;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MtpFileSystem extends AbstractFileSystem implements Refreshable
{
    public static final Logger LOG = Logger.getLogger("MTP");
    public final MtpSession session;
    public ObjectInfo info;
    /**
     * Holds nodes made by createChild, keyed by parent and name, so repeated calls for one name
     * return the same node.
     */
    public final ObjectCache cache = new ObjectCache(2);
    public final RootEntry rootEntry;
    public final boolean readOnly;
    
    public MtpFileSystem(MtpSession session, ObjectInfo info, boolean readOnly)
	{
        this.session = session;
        this.info = info;
        this.timestamp = info.storageId;
		// The timestamp starts at the storage id and is XORed with each full eight-byte chunk of
		// the identity bytes; leftover bytes are ignored, so a 20-byte identity contributes two
		// longs and its last four bytes are skipped.
		var bb = ByteBuffer.wrap(info.identity.getBytes());
		while(bb.remaining() >= Long.BYTES)
        	this.timestamp ^= bb.getLong();
		this.volumeLabel = info.name;
        this.readOnly = readOnly;
        this.rootEntry = new RootEntry(info, this);
		var device = session.deviceInfo;
		// The binary search needs the operations array sorted ascending; with no device info the
		// log reports true.
		LOG.log(Level.INFO, "Fast Dir {0}", device == null || Arrays.binarySearch(device.operations, (short) -26619) >= 0);
		session.fileSystems.add(this);
	}

	@Override
	public final VirtualFile getRootDirectory()
	{
		return rootEntry;
	}

	@Override
	public final FileSystemType getType()
	{
		return FileSystemType.MTP;
	}

	@Override
	public final int getBytesPerCluster()
	{
		// A fixed cluster size, not read from the device.
		return 4096;
	}

	@Override
	public final Object getIdentity()
	{
		// For example storage id 65537 gives the identity "/:65537".
		return "/:" + info.storageId;
	}
    
    @Override
	public final boolean isWriteProtected()
	{
		return readOnly;
    }
    
    @Override
	public final boolean isCaseSensitive()
	{
        return false;
    }
    
    @Override
	public final FileNode createChild(final FileNode parent, String filename)
	{
		var key = new NameKey(parent, filename);
        var e = (MtpFile) cache.get(key);
        if(e == null)
		{
			// A 56-byte dataset is built locally with handle -1, to be filled before the object
			// exists on the device.
			var buffer = ByteBuffer.allocate(56);
	        MtpObject c = new PendingObject(-1, buffer);
            c.name = filename;
			c.date = new Date(System.currentTimeMillis());
			var date = MtpDataset.DATE_FORMAT.format(c.date);
            c.dateText = date.substring(0, date.length() - 2);
			// offsets in the object dataset: storage id, format, parent handle
			buffer.putInt(0, info.storageId);
			var ext = ImageUtils.getExtension(filename);
			var mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			// An exact MIME match from the format table wins; failing that the MIME prefix picks a
			// format, so an unmapped "audio/x-foo" gets 47360, and an unknown extension keeps the
			// default.
			int format = 12288;
			if(mime != null)
			{
				var mapped = (Integer) ObjectFormats.MIME_TYPES.get(mime);
				if(mapped != null)
					format = mapped;
				else if(mime.startsWith("audio/"))
					format = 47360;
				else if(mime.startsWith("video/"))
					format = 47488;
				else if(mime.startsWith("image/"))
					format = 14336;
			}
			buffer.putShort(4, (short) format);
            // The parent handle is 0 under the root and the parent object's handle otherwise; any
            // other parent type throws ClassCastException.
            buffer.putInt(38, parent instanceof RootEntry ? 0 : ((MtpFile) parent).object.handle);
			return (FileNode) cache.put(key, new MtpFile(c, this, parent));
		}
		return e;
	}

	@Override
	public final boolean isReadOnly()
	{
		return false;
	}

	@Override
	public final FileChannel openChannel(final FileNode parent, int mode)
	{
        super.openChannel(parent, mode);
        var h = ((MtpFile) parent).object;
		var out = new ChannelOutput(new ObjectStream(session, h), mode);
		// Only mode 2 registers the channel as a weak listener of this file system.
		if(mode == 2)
            addWeakListener(out);
        return out;
	}

    /**
     * Re-reads the storage info and returns its free space in bytes.
     * @return the free space in bytes, or 0 if the storage info can't be read.
     */
	@Override
	public final long getFreeSpace()
	{
		try
		{
			// Replacing info also refreshes the buffer that getTotalSpace reads.
			info = session.getStorageInfo(info.storageId);
			return info.buffer.getLong(14);
        }
        catch(final MtpException e)
		{
        }
        return 0;
	}

    /**
     * Returns the maximum capacity of the storage in bytes.
     * @return the maximum capacity in bytes.
     */
	@Override
	public final long getTotalSpace()
	{
        // Reads the stored buffer, so the value dates from the last storage info fetch.
        return info.buffer.getLong(6);
	}

	@Override
	public final FileNode[] readChildren(FileNode parent)
	{
		java.util.Objects.requireNonNull(parent);
		// For the root, getId is -1, which narrows to the int handle -1.
		int parentHandle = (int) parent.getId();
		int storageId = info.storageId;
		Semaphore lock = session.lock;
		var request = new MtpRequest(MtpSession.GET_OBJECT_HANDLES);
		request.setParam(1, storageId);
		request.setParam(2, 0);
		request.setParam(3, parentHandle);
		session.acquire();
		ByteBuffer bb;
		try
		{
			// The response is flipped before reading so parsing starts at the handle count.
			bb = session.execute(request, null);
			((Buffer) bb).flip();
		}
		finally
		{
			lock.release();
		}
		new MtpDataset(bb);
		int count = bb.getInt();
		// A count that is negative or exceeds the remaining ints is rejected; with 12 bytes left
		// at most 3 handles are accepted.
		if(count < 0 || count > bb.remaining() / Integer.BYTES)
			throw new BufferUnderflowException();
		int[] handles = new int[count];
		for(int i = 0; i < count; i++)
			handles[i] = bb.getInt();
		var files = new MtpFile[count];
		for(int i = 0; i < count; i++)
		{
			int handle = handles[i];
			Semaphore itemLock = session.lock;
			var infoRequest = session.objectInfoRequest;
			var propertyRequest = session.propertyRequest;
			// The session is acquired per handle, so other requests can run between objects.
			session.acquire();
			MtpObject object;
			try
			{
				infoRequest.setParam(1, handle);
				ByteBuffer data = session.execute(infoRequest, null);
				((Buffer) data).flip();
				object = new MtpObject(handle, data);
				// a 32-bit size of -1 means the real size has to be read as a 64-bit property
				if(object.buffer.getInt(8) == -1)
				{
					var device = session.deviceInfo;
					if(device == null || Arrays.binarySearch(device.operations, (short) -26621) >= 0)
					{
						propertyRequest.setParam(1, handle);
						propertyRequest.setParam(2, -9212);
						// Sent only when device info is missing or lists the property operation.
						ByteBuffer value = session.execute(propertyRequest, null);
						// The property value is read little-endian as a 64-bit size.
						value.order(ByteOrder.LITTLE_ENDIAN);
						((Buffer) value).flip();
						long size = value.getLong();
						object.size = size;
						// The full size goes into object.size; above 4294967295 the 32-bit field
						// keeps -1, and otherwise the low 32 bits are stored, so 3000000000 is
						// written as -1294967296.
						if(size > 4294967295L)
							data.putInt(8, -1);
						else
							data.putInt(8, (int) size);
					}
				}
			}
			finally
			{
				itemLock.release();
			}
			// Each MtpFile is built after the session is released.
			files[i] = new MtpFile(object, this, parent);
		}
		return files;
	}

	@Override
	public final void refresh()
	{
		// The device session closed (the device was detached): the storage goes with it.
		session.fileSystems.remove(this);
		closeAll();
	}
}
