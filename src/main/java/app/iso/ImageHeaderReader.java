/*
 * Parses an image header into an ImageHeaderEntry, always with type 3. The variant picks both the
 * tag that getTag reports and which of two byte layouts readBody expects.
 */
package app.iso;

import reading.ReadContext;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.CountedReader;
import com.lorsalor.iso.Element;
import com.lorsalor.iso.IsoUtils;
import com.lorsalor.iso.TagProvider;

import java.nio.ByteBuffer;

public final class ImageHeaderReader extends CountedReader implements Element, TagProvider {
    public final int variant;

    public ImageHeaderReader(int variant) {
        super();
        this.variant = variant;
    }

    @Override
    public final int getTag() {
    	switch (this.variant) {
    	case 0:
    		return 1347573335;
    	default:
    		return 1414024514;
    	}
    }

    @Override // com.lorsalor.iso.CountedReader
    public final Object readBody(ReadContext readContext, BlockReader blockReader, int header) {
    	switch (this.variant) {
    	case 0:
			// skip padding
			blockReader.skip(2L);
			{
				ByteBuffer info = IsoUtils.readBuffer(12, blockReader);
	
				short width = info.getShort();
				short height = info.getShort();
				// The third short is read and dropped only to move on to the int that follows it.
				info.getShort();
				// The offset is four bytes past the reader position once the 12-byte buffer is
				// read, and the count comes from the buffer rather than the stream.
				long offset = blockReader.position() + 4;
				int count = info.getInt();
	
				return new ImageHeaderEntry((short) 3, width, height, offset, count);
			}
		default:
			short width = blockReader.readShort();
			short height = blockReader.readShort();
			// (header >> 24) == 1 adds 4 and anything else adds 8: header 0x01000000 gives
			// position + 4, and 0x00000000 gives position + 8. The position is taken before
			// readInt, so it is where the byte count starts.
			long offset = (header >> 24==1 ? 4 : 8) + blockReader.position();
			int byteCount = blockReader.readInt();
			return new ImageHeaderEntry((short) 3, width, height, offset, byteCount);
    	}
    }
}
