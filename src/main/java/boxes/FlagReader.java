package boxes;

import app.boxes.AudioSampleEntry;
import app.mp4.VisualSampleEntry;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.IsoUtils;

import reading.ReadContext;

import java.nio.ByteBuffer;

/**
 * A sample entry of a 'stsd': its fixed fields are handed on as the box's value, then its child
 * boxes are read. Kind 1: a visual entry (avc1, hvc1, ...), kind 0: an audio entry (mp4a, ...).
 */
public class FlagReader extends Runs {
    public final int kind;

    public FlagReader(int kind) {
        this.kind = kind;
    }

    @Override
    public Object readHeader(ReadContext context, BlockReader reader) {
        // reserved and data reference index
        reader.skip(8);
        if (kind == 1) {
            return readVisual(reader);
        }
        ByteBuffer fields = IsoUtils.readBuffer(20, reader);
        // QuickTime sound descriptions of version 1 and 2 carry more fields before the children.
        int version = fields.getShort() & 0xffff;
        fields.position(fields.position() + 6);
        short channelCount = fields.getShort();
        short sampleSize = fields.getShort();
        fields.position(fields.position() + 4);
        int sampleRate = fields.getInt();
        if (version == 1) {
            reader.skip(16);
        } else if (version == 2) {
            reader.skip(36);
        }
        return new AudioSampleEntry(sampleRate, sampleSize, channelCount);
    }

    /**
     * The fields of a visual sample entry after its 8-byte prefix; the reader ends past them.
     */
    public static VisualSampleEntry readVisual(BlockReader reader) {
        // pre-defined and reserved
        reader.skip(16);
        short width = reader.readShort();
        short height = reader.readShort();
        // resolutions, reserved, frame count, compressor name, depth, pre-defined
        reader.skip(50);
        return new VisualSampleEntry(width, height);
    }
}
