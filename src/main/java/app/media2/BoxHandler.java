/*
 * Turns the ISO box parser's events into metadata on the owning MediaFile. onEntry receives each
 * decoded box. Track and media headers give size, duration and creation time, sample entries and
 * descriptors give codec MIME types and frame sizes, and a location box gives coordinates. A
 * track's audio MIME type waits in pendingMime until onFinish sees that track end, where it
 * becomes one tag. Per-track state is kept between calls, so one instance serves one parse.
 */
package app.media2;

import app.media.ImageElement;
import app.media.ImageSize;
import app.media.NullOffset;
import app.media.OrientedElement;
import app.boxes.AudioSampleEntry;
import app.boxes.EsDescriptor;
import app.boxes.MovieHeader;
import app.mp4.LocationBox;
import app.mp4.TrackHeader;
import app.mp4.VisualSampleEntry;

import com.lorsalor.iso.IsoUtils;
import com.lorsalor.iso.Listener;
import com.lorsalor.iso.TimeTables;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class BoxHandler implements Listener
{
    /**
     * Receives every value this handler extracts.
     */
    public final MediaFile owner;
    /**
     * Kept from a track's header until that track's handler box uses its width and height; cleared
     * after each handler box and at each track end.
     */
    public transient TrackHeader trackInfo;
    /**
     * Audio MIME type of the current track; later sample entries or descriptors overwrite it, and
     * only onFinish turns it into a tag.
     */
    public transient String pendingMime;
    /**
     * Set when the movie box finishes and read back through isCancelled; nothing here resets it.
     */
    public boolean cancelled;

    public BoxHandler(MediaFile imageFile) { this.owner = imageFile; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void onStart(int boxId) {}
    @Override
    public void onEntry(int boxId, Object box)
    {
        // Null entries are ignored.
        if(box==null) return;
        if(box instanceof TrackHeader) {
            trackInfo = (TrackHeader) box; return;
        }
        // Only a MovieHeader delivered under this box id updates duration and creation time.
        if (box instanceof MovieHeader && boxId == 1835296868) { // 'mdhd'
            MovieHeader header = (MovieHeader) box;
            owner.durationMs = (int) header.getDuration();
            // Seconds become milliseconds and are shifted by TimeTables.MAC_EPOCH_MILLIS, e.g. 60
            // gives 60,000 plus that offset.
            owner.creationTime = TimeUnit.SECONDS.toMillis(header.creationTime) + TimeTables.MAC_EPOCH_MILLIS;
            return;
        }

        // The handler box arrives as an Integer holding its type, and it is used only after a
        // TrackHeader was seen.
        if(boxId == 1751411826 && box instanceof Integer && trackInfo!=null) // 'hdlr'
        {
            if(((Integer)  box) == 1986618469) { // 'vide'
                // Header dimensions are floats rounded to whole pixels, e.g. 1919.6 becomes 1920.
                int w = Math.round(trackInfo.width);
                int h = Math.round(trackInfo.height);
                // Each video track replaces owner.source outright, so with several video tracks
                // the last handler box decides the size.
                OrientedElement trackSize = new NullOffset();
                trackSize.value = new ImageSize(w, h);
                owner.source = trackSize; // replace
            }

            // Cleared for every handler type, so a later handler box cannot reuse these
            // dimensions.
            trackInfo = null;
            return;
        }

        if(box instanceof AudioSampleEntry)
        {
            String audioMime;
            // Only the listed sample types set a MIME type; others leave pendingMime as it was.
            switch (boxId)
            {
                case 1633889587: audioMime = "audio/ac3"; break; // 'ac-3'
                case 1700998451: audioMime = "audio/eac3"; break; // 'ec-3'
                case 1836069985: audioMime = "audio/mp4a-latm"; break; // 'mp4a'
                case 1935764850: audioMime = "audio/3gpp"; break; // 'samr'
                case 1936684916: case 1953984371: audioMime = "audio/raw"; break; // 'sowt', 'twos'
                default: return;
            }
            pendingMime = audioMime;
            return;
        }
        if(box instanceof EsDescriptor) {
            // Overrides any sample-entry MIME type, and object types other than 0x6B and 0x40 set
            // pendingMime to null, so that track adds no tag.
            int oti = ((EsDescriptor)box).objectTypeIndication;
            String mimeType = null;
            if(oti==0x6B) mimeType = "audio/mpeg";
            else if (oti == 0x40) mimeType = "audio/mp4a-latm"; // AAC
            pendingMime = mimeType;
            return;
        }
        if(box instanceof VisualSampleEntry)
        {
            // A null source counts as the empty element so getSize can be called; the sample-entry
            // size is used only when no valid size is set yet.
            ImageElement sizeProvider = owner.source == null ? ImageElement.EMPTY : owner.source;
            if(!sizeProvider.getSize().isValid())
            {
                VisualSampleEntry e = (VisualSampleEntry) box;
                // Masking keeps the low 16 bits read as unsigned, so a stored -1 becomes 65535.
                int w = e.width & 0xFFFF;
                int h = e.height & 0xFFFF;
                OrientedElement orientedSize = new NullOffset();
                orientedSize.value = new ImageSize(w, h);
                owner.source = orientedSize;
            }
            String mimeType;
            // Unknown video sample types return before touching mimeType, but the size above has
            // already been applied.
            switch(boxId)
            {
                case 1635135537: // 'av01'
                    mimeType = "video/av01"; break;
                case 1635148593: mimeType = "video/avc"; break; // 'avc1'
                case 1751479857: // 'hev1'
                case 1752589105: mimeType = "video/hevc"; break; // 'hvc1'
                default: return;
            }
            // Unlike audio, the video MIME type goes straight to the owner.
            owner.mimeType = mimeType;
            return;
        }

        if(box instanceof LocationBox)
        {
            String value = ((LocationBox)box).location;
            // A malformed string throws IllegalArgumentException before owner.coordinates is
            // touched.
            ArrayList<String> coordinates = getStrings(value);

            String[] strings = coordinates.toArray(IsoUtils.EMPTY_STRINGS);
            double[] vals = new double[strings.length];
            for(int i = 0; i< strings.length; i++)
                vals[i] = Double.parseDouble(strings[i]);
            owner.coordinates = vals;
        }
    }

    // splits a "+lat+lon[+alt]/" location into its signed parts
    private static ArrayList<String> getStrings(String str)
    {
        // idx stays -1 until the first sign, so that sign only opens a part and no empty part is
        // added.
        int idx = -1;
        int len = str.length();
        char c;
        ArrayList<String> coordinates = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder(9);
        // e.g. "+12.5-045.3/" closes "+12.5" at the '-', closes "-045.3" at the '/', and returns
        // both.
        for(int i = 0; i < len; i++ )
        {
            boolean f = ((c = str.charAt(i)) == '+' || c == '-' || c == '/');
            if(f)
            {
                if(idx!=-1) { // not the first sign: close the previous part
                    coordinates.add(sb.toString());
                    sb = new StringBuilder(9);
                }
                // The '/' ends parsing: fewer than two parts throws, otherwise any text after it
                // is ignored.
                if(c=='/') {
                    if(coordinates.size()<2)
                        throw new IllegalArgumentException("Expected 2 coordinates");
                    return coordinates;
                }
                idx++;
            }
            sb.append(c);
        }
        // Reached when no '/' appears, even if signs did.
        throw new IllegalArgumentException("No terminator");
    }

    @Override
    public void onFinish(int boxId) {
        // At each track end the pending audio MIME type becomes one tag and both per-track fields
        // are reset, so nothing carries into the next track.
        if(boxId==1953653099) { // 'trak'
            if(pendingMime!=null){
                owner.addTag(pendingMime);
                pendingMime = null; }
            trackInfo = null;
        }
        else if(boxId==1836019574) // 'moov'
            cancelled = true;
    }
}
