/*
 * Reads a TIFF file's first two directories. If the first one carries an XMP packet, it is scanned
 * with a namespace-aware pull parser for Rating elements, whose text is parsed as an integer and
 * stored under the rating tag. When no source is set, the strip tags give the JPEG range, the
 * image tags give the size, and a stored rating becomes the priority that getOrientation returns.
 * Malformed XMP or a non-numeric rating is swallowed and adds no rating.
 */
package app.parsers;

import app.media.ImageFileDirectory;

import app.media2.ImageMetadata;
import app.media2.MetadataParser;

import app.storage.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import static app.media.TiffTags.imageLengthTag;
import static app.media.TiffTags.imageWidthTag;
import static app.media.TiffTags.mpfTag;
import static app.media.TiffTags.orientationTag;
import static app.media.TiffTags.stripByteCountsTag;
import static app.media.TiffTags.ratingTag;
import static app.media.TiffTags.sensorTag;
import static app.media.TiffTags.stripOffsetsTag;
import static app.media.TiffTags.xmpTag;
import static app.media2.BaseMetadataReader.sharedReader;

public final class XmpRatingParser extends MetadataParser {

    @Override
    public final byte getOrientation() {
        return priority;
    }

    public byte priority;

    @Override
    public final void setPriority(byte priority) {
        this.priority = priority;
    }

    public static final int DEFAULT_LEVEL = 0;

    public XmpRatingParser(VirtualFile source) {
        super(source);
    }

    @Override
    public final ImageMetadata parseMetadata(boolean requireMetadata) throws IOException {
        // Asks for two directories, because directories.get(1) below reads dimensions from the
        // second.
        ArrayList<ImageFileDirectory> directories = sharedReader.readTiffEntries(file, 2);
        ImageFileDirectory directory = directories.get(0);

        byte[] xmp = directory.getBytes(xmpTag);
        if (xmp != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(xmp);
            try {
                org.xmlpull.v1.XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                // A null encoding makes the pull parser detect the packet's encoding itself.
                parser.setInput(in, null);

                // The integer format parses only the leading whole number using the default
                // locale. For example, "4.0" gives 4, while text with no leading digits throws
                // ParseException.
                NumberFormat format = NumberFormat.getIntegerInstance();
                int type = parser.next();
                while (type != XmlPullParser.END_DOCUMENT) {
                    if (type == XmlPullParser.START_TAG) {
                        // Namespaces are on, so getName returns the local name and Rating matches
                        // under any prefix.
                        String tag = parser.getName();
                        try {
                            switch (tag) {
                                case "Rating": {
                                    // nextText consumes the element's text and its end tag. A
                                    // nested element makes it throw XmlPullParserException, which
                                    // ends the whole scan.
                                    Number rating = format.parse(parser.nextText());
                                    directory.putValue(ratingTag, rating);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } catch (ParseException e) {

                        }
                    }
                    type = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {

            }
        }

        if (!hasSource()) {
            setJpegRange(directory, stripOffsetsTag, stripByteCountsTag, DEFAULT_LEVEL);
            applyRationalTag(rotationInfo, directory, imageWidthTag, imageLengthTag);
            readDateTime(directory);

            readDimensions(directories.get(1));
            setOrientation(directory.getByte(orientationTag));

            Number rating = directory.getNumber(ratingTag);
            if (rating != null) {
                // byteValue keeps only the low 8 bits. For example, a rating of 300 becomes 44,
                // and -1 stays -1.
                setPriority(rating.byteValue());
            }
        }

        ImageMetadata metadata = null;
        if (requireMetadata) {
            metadata = new ImageMetadata();

            metadata.populate(directory);

            ImageMetadata.readIntPair(directory, sensorTag, mpfTag);
        }

        return metadata;
    }

}
