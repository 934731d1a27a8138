/*
 * Looks for a rotation value in a block list at offset. The outer record's id must match, and its
 * size plus 22 must fit within length. The 22-byte records inside are then walked until the
 * rotation record or the end of the block.
 */
package app.media;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class NikonCaptureReader extends ByteRange
{
	public Short rotation;

	public NikonCaptureReader(int offset, int length)
	{
		super(offset, length);
	}

	public final boolean readNikonCapture(ByteSource source) throws IOException
	{
		int off = offset;
		source.seek(off);
		source.ensureAvailable(22);
		ByteBuffer buffer = source.buffer();
		int id = buffer.getInt();
		if(id == 0x7A86A940)
		{
			source.skip(14);
			int len = buffer.getInt() + 22;
			if(len > length)
				return false;
			long end = off + len;
			while(source.position2() < end)
			{
				source.ensureAvailable(22);
				id = buffer.getInt();
				source.skip(14);
				int dataSize = buffer.getInt();
				// Stops on a size under 4 or one that runs past the outer block.
				if(dataSize < 4 || dataSize - 4L > end - source.position2())
					break;
				source.ensureAvailable(dataSize - 4);
				if(id == 0x76A43207)
				{ // rotation
					rotation = buffer.getShort();
					break;
				}
				source.skip(dataSize - 4);
			}
			return true;
		}
		return false;
	}

	@Override public String toString()
	{
		return "NikonCapture: rotation=" + rotation;
	}
}
