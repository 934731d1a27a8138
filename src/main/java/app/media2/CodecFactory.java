/*
 * Builds a metadata parser for a file, picking the parser class from a numeric mode. The mode is
 * fixed in the constructor, so one factory instance always produces the same kind of parser, one
 * new instance per create call.
 */
package app.media2;

import app.parsers.ChunkedImageParser;
import app.parsers.ChainedSeekReader;
import app.parsers.DirectoryParser;
import app.parsers.ExifBlockParser;
import app.parsers.IsoMetadataParser;
import app.parsers.IsoStructureReader;
import app.parsers.SimpleSeekReader;
import app.parsers.SingleSeekReader;
import app.parsers.TwoPhaseSeekReader;
import app.parsers.XmpRatingParser;
import app.storage.VirtualFile;

public final class CodecFactory implements ParserFactory
{
    @Override public BaseMediaFile create(VirtualFile file) {
        MetadataParser reader;
        // Modes 0 to 8 each select a parser; any other value, including negatives, falls through
        // to ExifBlockParser.
        switch(kind)
        {
            case 0: reader=new DirectoryParser(file); break;
            case 1: reader=new SimpleSeekReader(file); break;
            case 2: reader=new ChainedSeekReader(file); break;
            case 3: reader=new IsoStructureReader(file); break;
            case 4: reader=new SingleSeekReader(file);break;
            case 5: reader=new ChunkedImageParser(file); break;
            case 6: reader=new XmpRatingParser(file); break;
            case 7: reader=new IsoMetadataParser(file); break;
            case 8: reader=new TwoPhaseSeekReader(file); break;
            default: reader = new ExifBlockParser(file); break;
        }
        return reader;
    }

    /**
     * Set once at construction and read on every create call.
     */
    public final int kind;

    public CodecFactory(int mode) { kind = mode; }
}
