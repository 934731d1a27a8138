/*
 * Holds metadata for a media file: its size source, MIME type, audio tags, duration, creation time
 * and coordinates. createMetadata fills these fields by first looking for a companion file or a
 * MediaStore thumbnail, then sniffing the first 8 bytes. Depending on those bytes it passes the
 * open channel to the ISO box parser with a BoxHandler or to parseMatroska, runs the AVI parser
 * through applyMetadata, or falls back to the file extension. Every path writes the same fields,
 * so a later writer overrides an earlier one unless it checks first. getTimestamp and getSize read
 * them back with fallbacks for unset values.
 */
package app.media2;

import app.ebml.BinaryValue;
import app.ebml.BlobValue;
import app.ebml.EbmlNode;
import app.ebml.EbmlReader;
import app.ebml.EbmlValue;
import app.ebml.ElementSpec;
import app.ebml.MatroskaTime;
import app.io.ChannelCursor;
import app.media.AudioEntry;
import app.media.AviParser;
import app.media.BufferedChannelReader;
import app.media.EmptyElement;
import app.media.FileSourceEntry;
import app.media.ImageElement;
import app.media.ImageSize;
import app.media.ImageUtils;
import app.media.MetadataEntry;
import app.media.NullOffset;
import app.media.OffsetSource;
import app.media.SizeProvider;
import app.media.VideoEntry;
import app.report.CrashReporter;
import app.storage.HasFile;
import app.storage.ProviderSource;
import app.storage.VirtualFile;
import app.thumbnail.VideoThumbnail;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.net.Uri;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;

import com.google.android.gms.internal.measurement.d2_2;
import com.lorsalor.iso.BlockReader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaFile extends BaseMediaFile implements GeoLocated
{
    public static final String[] EMPTY_STRINGS = new String[0];
    public static final AviParser aviParser = new AviParser();
    public static final SourceDefaults SOURCE_DEFAULTS = SourceDefaults.INSTANCE;

    /**
     * At least two values when set from a location box; applyMetadata may set it to null.
     */
    public double[] coordinates;
    public transient Address address; // never serialized
    /**
     * "unkn" marks an unknown type; applyMetadata writes it back when a track has no type.
     */
    public String mimeType = "unkn";
    /**
     * Starts as the shared empty array; addTag replaces the array and never writes into it, so the
     * shared one stays empty.
     */
    public String[] tags = EMPTY_STRINGS;
    /**
     * Long.MIN_VALUE marks "not set", so getTimestamp falls back to the base class.
     */
    public long creationTime = Long.MIN_VALUE;

    /**
     * Milliseconds; 0 means unknown, which lets parseMatroska fill it only when nothing set it
     * earlier.
     */
    public int durationMs;

    public MediaFile(VirtualFile file) { super(file); }

    @Override
    public ImageSize getSize() {
        // Read once so the null check and the call see the same object.
        SizeProvider source = this.source;
        if(source == null)
            return ImageSize.UNKNOWN;
        return source.getSize();
    }

    @Override public double[] getCoordinates() { return coordinates; }
    @Override public void setAddress(Address address) { this.address = address; }
    @Override public Address getAddress() { return address; }

    @Override
    public long getTimestamp() {
        long creationTime = this.creationTime;
        return creationTime == Long.MIN_VALUE ? super.getTimestamp() : creationTime;
    }

    @Override public byte getTypeCode() { return 2; }

    @Override
    public MetadataResult createMetadata(Application app)
    {
        // The MediaStore lookup runs only while source is still this element, and a null source is
        // set to it at the end.
        EmptyElement unkSource = ImageElement.EMPTY;
        VirtualFile file = this.file;
        try {
            // A companion file found here becomes the source, and its name may carry a duration
            // read by parseQuoted.
            VirtualFile vf = CompanionFiles.find(file);
            if(vf != null) { // source is preferable over inputStream
                String name = vf.getName(); // filename
                this.source = new FileSourceEntry(vf);
                parseQuoted(name);
            }

            // query the MediaStore, only for local files
            if(this.source == unkSource && file instanceof HasFile) {
                File localFile = ((HasFile)file).getFile();
                Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // Only a positive id gives a thumbnail source.
                long mediaId = BaseMediaFile.queryMediaStoreId(localFile, app);
                if(mediaId > 0)
                    this.source = new VideoThumbnail(mediaId);
            }

            String fileName = file.getName();
            try(FileChannel ch = file.openChannel()) {
            // Direct buffer for local files, heap buffer otherwise; 8 bytes cover an ISO box
            // header (32-bit size, then 4-byte type) and the 4-byte signatures checked below.
            ByteBuffer bb = file.isLocal() ? ByteBuffer.allocateDirect(8) : ByteBuffer.allocate(8);

            int minSize = 8;
            // A file shorter than 8 bytes, or a short read, skips all content checks and keeps
            // only the companion or MediaStore result.
            if(ch.read(bb)==minSize)
            {
                // The first box's type sits at offset 4, after its size; absolute getInt calls
                // ignore the buffer position left by read.
                int fourcc = bb.getInt(4);
                if(fourcc == 1718909296) // 'ftyp'
                    BoxTreeSpec.BOX_TREE.parse(new BlockReader(ch), new BoxHandler(this));
                else if(bb.getInt(0) == 440786851) // EBML
                    parseMatroska(ch, file.isLocal());
                else if(bb.getInt(0) == 1380533830 && ".avi".equals(dotExtension(file.getName()))) // 'RIFF'
                    applyMetadata(aviParser.parseAvi(file));
                else {
                    // Extensions here are compared without a leading dot, unlike dotExtension.
                    String extension = ImageUtils.getExtension(fileName);
                    // Wrapping the extension in dots matches whole entries only: "mp2" finds
                    // ".mp2." but "mp" does not find ".mp.".
                    if(".mpg.vob.mp2.".contains("."+extension+"."))
                        mimeType = "video/mpeg2";
                    else if("gif".equals(extension) || "webp".equals(extension)) {
                        FileSourceEntry entry = new FileSourceEntry(file);
                        this.source = entry;
                        // inJustDecodeBounds makes BitmapFactory fill outWidth and outHeight
                        // without decoding pixels.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        FileDescriptor fd = ((ProviderSource)entry.open()).getFileDescriptor();
                        BitmapFactory.decodeFileDescriptor(fd, null, o);
                        try {
                            // Closed right after the bounds decode; a close error is ignored since
                            // the size is already in o.
                            Os.close(fd);
                        } catch(ErrnoException e) {
                        }
                        // The measured size goes onto the entry that is already the source.
                        entry.value = new ImageSize(o.outWidth, o.outHeight);
                    }
                }
            }
            }
        } catch(IOException e) {
        } catch(Exception e) {
            // Non-I/O failures from any path above, such as a Matroska date over 8 bytes, are
            // reported with the file's canonical path; I/O failures are dropped silently.
            HashMap<String,String> report = new HashMap<>();
            report.put("fileName", file.getCanonicalPath());
            // The reporter is created on first use.
            if(CrashReporter.instance == null)
                CrashReporter.instance = new CrashReporter(2);
            CrashReporter.report(e, report);
        }

        // Only a null source is changed here, to the empty element, whatever its orientation or
        // type.
        ImageElement current = this.source;
        if(current == null || current.getOrientation() == 0 || this.source instanceof VideoThumbnail) {
            if(this.source == null)
                this.source = unkSource;
        }
        // Always null; the results stay in this object's fields.
        return null;
    }

    // lower-cased extension including the dot, or null
    private static String dotExtension(String fileName) {
        // e.g. "Clip.AVI" gives ".avi"; with no dot the result is null, which never equals ".avi".
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot).toLowerCase() : null;
    }

    private void parseQuoted(String fileName) {
        // duration in seconds, base 36, between the last '^' and the extension
        int durationMs = 0;
        int quoteStart = fileName.lastIndexOf('^');
        // No '^', a '^' at index 0, no '.' after it, or a part that is not base 36 leaves the
        // duration at 0.
        if(quoteStart>0) {
            int ext = fileName.lastIndexOf('.');
            if(quoteStart<ext) try {
                String durationStr = fileName.substring(quoteStart+1,ext);
                // e.g. "clip^2s.mp4" takes "2s", which is 2*36+28 = 100 in base 36, so the
                // duration becomes 100,000 ms.
                durationMs = 1000 * Integer.parseInt(durationStr, 36);
            } catch(NumberFormatException ignored) {}
        }
        // Always written, so a companion name without a valid suffix resets durationMs to 0.
        this.durationMs = durationMs;
    }

    public void addTag(String tag)
    {
        // Appends by copying into an array one longer; duplicates are kept, e.g. two audio tracks
        // with the same type give two equal tags.
        if(tags.length==0) tags = new String[] {tag};
        else {
            int i = tags.length;
            tags = Arrays.copyOf(tags, i+1);
            tags[i] = tag;
        }
    }

    /**
     * Used only when there is no SeekHead, so that path never reads Attachments.
     */
    public static final List<ElementSpec> matroskaRoot; // Segment: Info, Tracks
    /**
     * Elements fetched through SeekHead positions, read in the listed order.
     */
    public static final List<ElementSpec> seekTargets;

    static {
        // Info: TimestampScale, Duration, DateUTC
        ElementSpec info = new ElementSpec(357149030, 0, ElementSpec.of(2807729, 17545, 17505));
        // Tracks: TrackEntry { Video { PixelWidth, PixelHeight }, CodecID, TrackType }
        ElementSpec tracks = new ElementSpec(374648427, 0,
                new ElementSpec[] {
                        new ElementSpec(174, 2,
                                new ElementSpec[] {
                                        new ElementSpec(224, 0, ElementSpec.of(21680, 21690)),
                                        new ElementSpec(134, 0, new ElementSpec[0]),
                                        new ElementSpec(131, 0, new ElementSpec[0])})});
        // Attachments: AttachedFile { FileName, FileMimeType, FileData }
        ElementSpec attachments = new ElementSpec(423732329, 0,
                new ElementSpec[] {new ElementSpec(24999, 2, ElementSpec.of(18030, 18016, 18012))});
        matroskaRoot = Collections.singletonList(new ElementSpec(408125543, 0, new ElementSpec[] {info, tracks}));
        // The order of this list is the order in which the seek path adds elements to chain: the
        // cover attachment first, so that the video size from Tracks is kept on it.
        seekTargets = Arrays.asList(attachments, info, tracks);
    }

    /**
     * Reads Matroska metadata one of two ways. If a SeekHead is the first element of the Segment,
     * it maps each SeekID to an absolute position and reads only the target elements there;
     * otherwise it reads the Segment from the start. The collected top-level elements are then
     * applied to this object's fields.
     */
    public void parseMatroska(FileChannel ch, boolean isLocal) throws IOException
    {
        List<EbmlNode> chain;
        EbmlReader parser = new EbmlReader();

        // phase 1: locate the SeekHead
        BlobValue seekHead = null;
        // Files under 5 bytes skip this phase, leaving seekHead null.
        if(ch.size()>=5L) {
            BufferedChannelReader reader = new BufferedChannelReader(ch, 4096, isLocal);
            ChannelCursor cursor = new ChannelCursor(5);
            cursor.source = reader;
            parser.cursor = cursor;
            parser.buffer = reader.buffer;
            cursor.seek(0L);

            if(parser.readId() != 440786851) // EBML
                throw new IOException("Not EMBL");
            // The EBML header's size is skipped so the next id read is the Segment.
            long ebmlEnd = parser.readSize();
            parser.cursor.skip(ebmlEnd);
            reader.position2();
            if(parser.readId() != 408125543) // Segment
                throw new IOException("Not Matroska");
            parser.readSize(); // skip size
            // Position right after the Segment size, where its data begins; SeekPosition values
            // are relative to it.
            long pos = reader.position2();
            if(parser.readId() == 290298740) // SeekHead
                seekHead = new BlobValue(290298740, pos, ebmlEnd);
        }
        if(seekHead!=null)
        {
            ChannelCursor cs = parser.cursor;
            // seekHead.offset holds the Segment data start recorded above.
            long segmentDataStart = seekHead.offset;
            cs.seek(segmentDataStart);
            if(parser.readId()!=290298740)
                throw new IOException("Invalid seekHeadPos");
            long seekHeadSize = parser.readSize();
            long seekHeadDataStart = cs.position();
            // Rejects a size that is negative, too big for an int, or reaching past the file end
            // from the Segment data start, before the int cast and prefetch below.
            if(seekHeadSize < 0L || seekHeadSize > Integer.MAX_VALUE || seekHeadSize > ch.size() - segmentDataStart)
                throw new IOException("Invalid SeekHead size");
            int firstStageEnd = (int) seekHeadSize;
            cs.prefetch(firstStageEnd);

            chain = new ArrayList<>();
            // Reads Seek entries up to the end of the SeekHead data.
            parser.readElements(Collections.singletonList(EbmlReader.SEEK_SPEC), chain, firstStageEnd + seekHeadDataStart);

            // SeekID -> absolute position
            Map<Integer,Long> positions2 = new HashMap<>(chain.size());
            for(EbmlNode seekEntry : chain)
            {
                EbmlNode idDs = EbmlNode.find(21419, seekEntry.children); // SeekID
                if(idDs == null) continue;
                EbmlValue idValue = idDs.value;
                // SeekID bytes are read unsigned and used as int keys.
                Integer idKey = idValue instanceof BinaryValue ? Integer.valueOf(((BinaryValue)idValue).unsignedValue().intValue()) : null;
                EbmlNode posDs = EbmlNode.find(21420, seekEntry.children); // SeekPosition
                if(posDs!=null) {
                    EbmlValue posValue = posDs.value;
                    // e.g. SeekPosition 4096 with Segment data at 48 gives 4144; a repeated SeekID
                    // keeps the last position.
                    positions2.put(idKey, (posValue instanceof BinaryValue ? posValue.number() : null).longValue() + segmentDataStart);
                }
            }
            // The list is reused to collect the target elements.
            chain.clear();

            // phase 2: read each target element at its position
            long fileSize = ((BufferedChannelReader)parser.cursor.source).size;
            for(ElementSpec node : seekTargets) {
                // Targets absent from the SeekHead are not read at all.
                Long targetPos = positions2.get(node.id);
                if(targetPos==null) continue; // not mentioned
                parser.cursor.seek(targetPos);
                // Elements are appended in seekTargets order, which the loop below follows.
                parser.readElements(Collections.singletonList(node),chain,fileSize);
            }
        }
        else { // no SeekHead: read the Segment sequentially
            long fileSize = ((BufferedChannelReader)parser.cursor.source).size;
            chain = new ArrayList<>();
            // Files under 5 bytes give an empty chain and return early.
            if(fileSize >= 5L) {
                parser.cursor.seek(0L);
                parser.readElements(matroskaRoot, chain, fileSize);
                parser.cursor.close();
            }
            // A single Segment result is replaced by its children so the loop below sees Info and
            // Tracks directly.
            if(chain.size()==1) {
                EbmlNode root = chain.get(0);
                if(root.value.id==408125543) // Segment
                    chain = root.children;
            }
        }

        // Nothing found: every field keeps its value.
        if(chain.isEmpty()) return;
        MimeTypeMap2 map = MimeTypeMap2.INSTANCE;
        for(EbmlNode node : chain) switch(node.value.id)
        {
            case 357149030: { // Info
                EbmlValue tsEl = node.childValue(2807729);
                EbmlValue durEl = node.childValue(BinaryValue.DURATION);
                if(tsEl!=null && durEl!=null) {
                    // TimestampScale is nanoseconds per tick, so dividing by 1e6 gives
                    // milliseconds per tick; e.g. 1,000,000 with Duration 5000.0 gives 5000 ms.
                    float timeScaleMillis = tsEl.number().floatValue()/1E06F;
                    int durationMs = (int) (durEl.number().floatValue()*timeScaleMillis);
                    // A duration already set, e.g. from a companion file name, is kept.
                    if(this.durationMs==0)
                        this.durationMs = durationMs;
                }
                BinaryValue date = (BinaryValue) node.childValue(17505);
                if(date!=null) {
                    byte[] bytes = date.bytes;
                    // More than 8 bytes throws NumberFormatException, which createMetadata
                    // reports.
                    if(bytes.length > 8)
                        throw new NumberFormatException("Greater than 8 bytes");
                    // The result is divided by 1,000,000 and shifted by MatroskaTime.EPOCH_MILLIS.
                    creationTime = d2_2.o(bytes) / 1000000L + MatroskaTime.EPOCH_MILLIS;
                }
            } break;
            case 374648427: // Tracks
                for(EbmlNode tracksDs : node.childArray())
                {
                    // Collected per TrackEntry; a track lacking CodecID or TrackType changes no
                    // MIME type or tag.
                    String codecId = null;
                    int codecType = Integer.MIN_VALUE;
                    for(EbmlNode child : tracksDs.childArray()) {
                        EbmlValue value = child.value;
                        switch(value.id)
                        {
                            case 224: // Video
                                EbmlValue widthDs = child.childValue(21680);
                                EbmlValue heightDs = child.childValue(21690);
                                if(widthDs!=null && heightDs!=null)
                                {
                                    // Dimensions go onto whatever source exists, such as a cover
                                    // attachment set earlier in this loop; a NullOffset is created
                                    // only when there is none.
                                    if(source==null) this.source = new NullOffset();
                                    source.setDimensions(new ImageSize(widthDs.number().intValue(), heightDs.number().intValue()));
                                } break;
                            case 134: // CodecID
                                codecId = value instanceof BinaryValue
                                        ? new String(((BinaryValue) value).bytes, BinaryValue.CHARSET)
                                        : null;
                                break;
                            case 131: // TrackType
                                codecType = (value instanceof BinaryValue ? value.number() : null).intValue();
                                break;
                        }
                    }
                    if(codecType!=Integer.MIN_VALUE && codecId!=null)
                        if(codecType == 1) { // video
                            String mimeType = map.getMimeType(codecId);
                            if(mimeType!=null) this.mimeType = mimeType;
                        }
                        else if(codecType == 2) // audio
                        {
                            String mimeType = map.getMimeType(codecId);
                            if(mimeType!=null) addTag(mimeType);
                        }
                }
                break;

            case 423732329: // Attachments
                // The first attachment is a fallback, and any later one whose name starts with
                // "cover" replaces it, e.g. poster.jpg, cover.jpg, cover_land.jpg ends on
                // cover_land.jpg.
                BlobValue candidate = null;
                for(EbmlNode af : node.childArray())
                {
                    EbmlValue nameEl = EbmlNode.find(18030, af.children).value; // FileName
                    String name = nameEl instanceof BinaryValue
                            ? new String(((BinaryValue)nameEl).bytes, BinaryValue.CHARSET)
                            : null;
                    if(candidate == null || name.startsWith("cover") || name.startsWith("cover_land"))
                    {
                        EbmlValue offsetEl = EbmlNode.find(EbmlReader.FILE_DATA, af.children).value;
                        candidate = offsetEl instanceof BlobValue ? (BlobValue) offsetEl : null;
                    }
                }
                if(candidate != null)
                    this.source = OffsetSource.withOffset((int) candidate.length, candidate.offset);
                break;
        }
    }

    /**
     * Copies values from a parsed metadata entry into the fields; each value found overrides what
     * earlier steps set.
     */
    public void applyMetadata(MetadataEntry meta) {
        // Width and height come from the entry itself, else from the first track in the list under
        // key 257.
        Integer width = (Integer)meta.get((short) 512);
        if(width==null) {
            List<VideoEntry> tracks = (List<VideoEntry>) meta.get((short) 257);
            if(tracks!=null && !tracks.isEmpty())
                width = (Integer)tracks.get(0).get((short) 512); }
        Integer height = (Integer)meta.get((short) 513);
        if(height==null) {
            List<VideoEntry> tracks = (List<VideoEntry>) meta.get((short) 257);
            if(tracks!=null && !tracks.isEmpty())
                height = (Integer)tracks.get(0).get((short) 513); }
        // The size is applied only when both values were found.
        if(width!=null && height!=null) {
            if(this.source==null)
                this.source = new NullOffset();
            this.source.setDimensions(new ImageSize(width, height));
        }

        Integer duration = (Integer)meta.get((short) 2);
        // A present duration replaces any earlier one, including one from a companion file name.
        if(duration!=null)
            this.durationMs = duration;

        List<VideoEntry> tracks = (List<VideoEntry>) meta.get((short) 257);
        if(tracks!=null && !tracks.isEmpty()) {
            VideoEntry videoTrack = tracks.get(0);
            String videoMime = (String)videoTrack.get((short) 1026);
            if(videoMime == null)
            {
                Object val = videoTrack.get((short) 1025);
                if(val instanceof String)
                    videoMime = (String) val;
            }
            // The first track decides the MIME type: key 1026, then key 1025 if it holds a String,
            // else "unkn".
            this.mimeType = videoMime!=null ? videoMime : "unkn";
        }

        List<AudioEntry> audioTracks = (List<AudioEntry>) meta.get((short) 256);
        if(audioTracks!=null)
            for(AudioEntry audioTrack : audioTracks)
            {
                String audioType = (String)audioTrack.get((short) 1026);
                if(audioType==null) {
                    Object val = audioTrack.get((short) 1025);
                    if(val instanceof String)
                        audioType = (String) val; }
                if(audioType==null)
                    audioType =  "unkn";
                // Audio tracks without a type add no tag; every other type is added, duplicates
                // included.
                if(!"unkn".equals(audioType))
                    addTag(audioType);
            }

        // Overwritten even when the key is absent, which sets coordinates to null.
        this.coordinates = (double[])meta.get((short) 261);
        Long millis = (Long)meta.get((short) 3);
        if(millis!=null)
            if(millis > 0 && millis < System.currentTimeMillis())
                this.creationTime = millis;
    }

}
