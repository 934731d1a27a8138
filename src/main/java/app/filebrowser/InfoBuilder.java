/*
 * Builds the rows of an info panel for one subject when run, choosing the content by mode: a
 * volume, a single entry, a summary of several entries, or full details of a media file with
 * preview, camera data, a colour histogram and location. Lines collect in the text buffer through
 * appendLine and addField, and addSection publishes the buffer as one row with an icon and empties
 * it, so lines must be added before their addSection call. addNameRow sets the panel's items to a
 * header row first, and later rows are published after it. Each branch ends by calling finish on
 * the owner panel.
 */
package app.filebrowser;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicHistogram;
import android.view.WindowManager;

import hotspot.HotSpot;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;


import app.bits.FileSystem;

import app.browser.IconDrawableCache;
import app.browser.NavItem;
import app.browser.PathsDrawable;

import app.font.compat.TypefaceCompatHelper;

import app.media.ImageSize;
import app.media.ImageUtils;
import app.media.ProxyElement;
import app.media.Rational;
import app.media.StandardReaderFactory;

import app.media2.AudioCoverFile;
import app.media2.BaseMediaFile;
import app.media2.BaseMetadataReader;
import app.media2.BitmapRequest;
import app.media2.MetadataParser;
import app.media2.FileTypeRegistry;
import app.media2.GeoLocated;
import app.media2.ImageMetadata;
import app.media2.MediaEntry;
import app.media2.MediaFile;

import app.storage.DataSource;
import app.storage.FileUtils;
import app.storage.ProviderSource;
import app.storage.VirtualFile;

import app.util.CommonUtils;

import app.logging.LogSettings;
import app.util.SparseArray2;

import app.util.ValueHolder;

import com.google.android.gms.internal.measurement.d2_2;

import com.lanmebex.nexususb.viewer.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class InfoBuilder implements Runnable {
    /**
     * Pending lines for the next row; addSection empties it.
     */
    public final StringBuilder text;
    public final DateFormat dateFormat;
    /**
     * A volume, one entry, a list of entries or a media file, cast in run according to mode.
     */
    public final Object subject;
    public final ViewerPanel output;
    public final ViewerPanel owner;
    /**
     * 0 builds volume info, 1 brief entry info, 2 a summary of a list, and any other value full
     * media details.
     */
    public final int mode;

    public InfoBuilder(ViewerPanel output, Object subject, int mode) {
        this.mode = mode;
        // owner and output are the same panel, and run uses both.
        this.owner = output;
        this.output = output;
        this.dateFormat = DateFormat.getDateTimeInstance();
        this.text = new StringBuilder();
        this.subject = subject;
    }

    public final void addNameRow(VectorDrawableCompat icon, String name) {
        icon.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP));
        // setItems gets a one-element list, so every mode calls this first; the default branch
        // later replaces index 0 with a preview.
        output.setItems(Collections.singletonList(new NavItem(0, name, icon)));
    }

    public final void addDates(MediaEntry item) {
        VirtualFile key = item.file;
        long modified = key.getModified();
        long timestamp = key.getTimestamp();
        // Long.MIN_VALUE marks a missing date, and each of the three rows below is added only when
        // its value differs from it.
        long creation = Long.MIN_VALUE;

        if (item instanceof BaseMetadataReader) {
            creation = ((BaseMetadataReader) item).dateTimeMillis;
        } else if (item instanceof MediaFile) {
            creation = ((MediaFile) item).creationTime;
        }

        // An inode time equal to the modified time is hidden, so the same date does not appear
        // twice.
        if (modified == timestamp) timestamp = Long.MIN_VALUE;

        DateFormat format = dateFormat;

        if (modified != Long.MIN_VALUE) addField(R.string.modified, format.format(new Date(modified)));
        if (timestamp != Long.MIN_VALUE) addField(R.string.info_file_type_inode, format.format(new Date(timestamp)));
        if (creation != Long.MIN_VALUE) addField(R.string.created_short, format.format(new Date(creation)));

        addSection(R.drawable.ic_action_time);
    }

    public final void appendLine(String value) {
        // Null values add nothing; lines are joined by newlines, with none before the first line.
        if (value == null) return;
        StringBuilder sb = text;
        if (sb.length() > 0) sb.append('\n');
        sb.append(value);
    }

    /**
     * Builds a "Label: value" line. A label without a trailing colon goes through
     * R.string.colon_param, and one with a colon gets a space; then its first letter is made title
     * case. For example, "size:" becomes "Size: " before the space and the value are appended. A
     * null value adds nothing, which callers use to drop missing fields.
     */
    public final void addField(int res, Object value) {
        if (value == null) return;

        Context ctx = output.getApplication();

        StringBuilder sb = new StringBuilder();
        Resources res2 = ctx.getResources();

        String label = ctx.getString(res);
        if (label.charAt(label.length() - 1) != ':') {
            label = res2.getString(R.string.colon_param, ctx.getString(res));
        }
        else {
            label += ' ';
        }

        if (!Character.isTitleCase(label.charAt(0))) {
            char[] s = label.toCharArray();
            s[0] = Character.toTitleCase(label.charAt(0));
            label = String.copyValueOf(s);
        }

        sb.append(label);

        sb.append(' ').append(value).toString();
        appendLine(sb.toString());

    }

    /**
     * Publishes all buffered lines as one row with the given icon and clears the buffer, so later
     * lines start a new row. An empty buffer still publishes a row.
     */
    public final void addSection(int res) {
        ViewerPanel output = this.output;
        VectorDrawableCompat ic = VectorDrawableCompat.create(output.getResources2(), res, null);
        output.publish(new NavItem(1, text.toString(), ic));
        text.setLength(0);
    }

    @Override
    public void run() {
        switch (mode) {
            case 1: {
                MediaEntry item = (MediaEntry) subject;
                VectorDrawableCompat ic = IconDrawableCache.createIcon(item.getTypeCode(), output.getResources2());
                addNameRow(ic, item.file.getName());
                appendLine(item.file.getCanonicalPath());
                addSection(R.drawable.ic_action_document);

                addDates(item);

                VirtualFile file = item.file;

                if (!file.isDirectory()) {
                    addField(R.string.colon_total_size, file.getSize());
                    // The size row is published directly, with the entry's own type icon, instead
                    // of going through addSection.
                    output.publish(new NavItem(1, text.toString(), ic));
                    text.setLength(0);
                }
                owner.finish();
                break;
            }
            case 2: {
                Object item = subject;
                // Mode 2 expects an ArrayList of MediaEntry.
                int total = ((ArrayList) item).size();
                ViewerPanel output = this.output;
                // A single entry gets its name and dates, while several entries get a header row
                // with no name.
                if (total == 1) {
                    ArrayList items = (ArrayList) item;
                    MediaEntry mediaEntry = (MediaEntry) (items.isEmpty() ? null : items.iterator().next());
                    String name = mediaEntry.file.getName();
                    addNameRow(VectorDrawableCompat.create(output.getResources2(), R.drawable.ic_action_document, null), name);
                    addDates(mediaEntry);
                }
                else {
                    addNameRow(VectorDrawableCompat.create(output.getResources2(), R.drawable.ic_action_document, null), null);
                }

                ArrayList<VirtualFile> fileList = new ArrayList<>();
                // One set is shared across all directory walks of this summary.
                HashSet<Object> paths = new HashSet<>();

                try {
                    for (MediaEntry o : (ArrayList<MediaEntry>) item) {
                        VirtualFile file = o.file;
                        // Directories are expanded into fileList by FileUtils.collectFiles, and
                        // plain files are added as they are.
                        if (file.isDirectory())
                            FileUtils.collectFiles(file, fileList, paths);
                        else
                            fileList.add(file);
                    }
                } catch (RuntimeException e) {
                    // A failed walk is reported, but the counts below still run on whatever was
                    // collected.
                    owner.error("Dir Failed", e);
                }

                // Eight counters, indexed as the switch below decides; slot 5 is also incremented
                // for directories.
                int[] countMap = new int[8];

                long total_size = 0;

                for (VirtualFile k : fileList) {
                    if (k.isDirectory()) {
                        ++countMap[5];
                    } else {
                        // Sizes are summed only for entries that are not directories.
                        total_size += k.getSize();

                        int i;

                        // map the type code bit to its counter slot
                        switch (FileTypeRegistry.typeCodeOf(ImageUtils.getExtension(k.getName()))) {
                            case 1:
                                i = 1;
                                break;
                            case 2:
                                i = 2;
                                break;
                            case 4:
                                i = 3;
                                break;
                            case 8:
                                i = 4;
                                break;
                            case 16:
                                i = 5;
                                break;
                            default:
                                i = 0;
                        }

                        ++countMap[i];
                    }
                }

                int dirCount = countMap[5];

                // The file count is shown unless every collected entry is a directory. With 3
                // files and 2 directories it reads 3, and an empty list shows 0.
                if (fileList.isEmpty() || dirCount != fileList.size())
                    addField(R.string.file_alt, fileList.size() - dirCount);

                if (dirCount > 0)
                    addField(R.string.directory, dirCount);

                addField(R.string.colon_total_size, d2_2.p(total_size));

                boolean gap = false;

                // For counter slots 0 to 3 that are nonzero, a field labelled by LABEL_IDS at the
                // same index is added. The first one is preceded by an extra newline, which leaves
                // a blank line after the totals.
                if (!fileList.isEmpty()) {
                    int[] labels = ViewerPanel.LABEL_IDS;
                    for (int i = 0; i < 4; i++) {
                        if (countMap[i] > 0) {

                            if (!gap) {
                                gap = true;
                                text.append('\n');
                            }

                            addField(labels[i], countMap[i]);
                        }
                    }
                }

                addSection(R.drawable.ic_action_file_folder);
                owner.finish();
                break;
            }
            case 0: {
                ViewerPanel output = owner;
                // Mode 0 describes a whole volume from its root directory.
                FileSystem reader = (FileSystem) subject;
                String fsName = reader.getLabel();
                VectorDrawableCompat root = VectorDrawableCompat.create(this.output.getResources2(), R.drawable.ic_action_usb, null);

                addNameRow(root, fsName);

                try {
                    VirtualFile rootFile = reader.getRootDirectory();

                    addField(R.string.colon_total_size, d2_2.p(rootFile.getTotalSpace()));
                    // Used space is total minus free: 64 total and 16 free give 48.
                    addField(R.string.filesize_short, d2_2.p(rootFile.getTotalSpace() - rootFile.getFreeSpace()));
                    addField(R.string.modified, dateFormat.format(new Date(rootFile.getModified())));
                } catch (RuntimeException e) {
                    // If querying the root fails, the rows not yet added are skipped, but serial
                    // and status are still shown.
                    output.error("Failed", e);
                }

                // The volume id is shown in hexadecimal, so 255 appears as ff.
                addField(R.string.colon_serial, Long.toHexString(reader.getVolumeId()));
                // The status row shows the enum constant's ordinal number.
                addField(R.string.colon_status, reader.getType().ordinal());

                addSection(R.drawable.ic_action_usb);

                output.finish();
                break;
            }
            default: {
                StringBuilder sb = text;

                ViewerPanel output = this.owner;

                Application app = output.getApplication();

                BaseMediaFile item = (BaseMediaFile) subject;
                VectorDrawableCompat icon = IconDrawableCache.createIcon(item.getTypeCode(), output.getResources2());
                addNameRow(icon, item.file.getName());
                appendLine(item.file.getCanonicalPath());
                addSection(R.drawable.ic_action_document);

                addDates(item);

                // The display's full pixel size is passed to HotSpot together with this builder
                // for the preview request.
                Point screenPoint = new Point();
                ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screenPoint);
                final HotSpot spot = new HotSpot(this, screenPoint, 8, false);
                ProxyElement proxy = item.getDescriptor();

                boolean reader = item instanceof BaseMetadataReader;

                // For metadata readers, a value held in SelectionModel.current for an entry equal
                // to this one takes priority, and its bytes become the preview source.
                if (reader) {
                    app.common.HotSpot help = SelectionModel.current;

                    ValueHolder track;

                    if (help != null) {
                        MediaEntry priorByHash = (MediaEntry) help.key;

                        if (priorByHash.equals(item)) {
                            track = (ValueHolder) help.value;
                        } else {
                            track = null;
                        }
                    } else {
                        track = null;
                    }

                    if (track != null) {
                        proxy = new ProxyElement(proxy.delegate, new ProviderSource(1,
                                (byte[]) track.value));
                    } else if (TypefaceCompatHelper.isFontCompatible(item)) {
                        MetadataParser embeddedItem = (MetadataParser) item;
                        StandardReaderFactory sf = embeddedItem.rawImage;
                        final DataSource source = embeddedItem.resolveInput(sf);

                        if (source == null) {
                            proxy = null;
                        } else {
                            proxy = new ProxyElement(sf, source);
                        }
                    }
                }

                Bitmap bitmap;

                try {
                    // The preview is requested in ARGB_8888 with the descriptor's rotation.
                    BitmapRequest request = new BitmapRequest(spot, proxy.delegate.getRotation(), 0);
                    request.config = Bitmap.Config.ARGB_8888;
                    Callable<Bitmap> task = TypefaceCompatHelper.createFontFamily(proxy, request);

                    // A null task means there is no preview.
                    if (task != null) {
                        try {
                            bitmap = task.call();
                        } catch (IOException e) {
                            throw e;
                        } catch (Throwable e) {
                            bitmap = null;
                        }
                    } else {
                        bitmap = null;
                    }

                    if (bitmap != null) {
                        float r1 = proxy.delegate.getRotation();
                        String name = item.file.getName();

                        ViewerPanel ui = this.output;

                        NavItem old;

                        // Index 0 is read under the items lock and then replaced by a row that
                        // carries the bitmap and rotation, so the header from addNameRow shows the
                        // preview.
                        synchronized (ui.items) {
                            old = (NavItem) ui.items.get(0);
                        }

                        ui.replace(old, 0, new NavItem(0, name,
                                new BitmapDrawable(bitmap), r1));
                    }
                } catch (Throwable e) {
                    owner.error("Create image failed.", e);
                    bitmap = null;
                }

                if (reader) {
                    BaseMetadataReader im = (BaseMetadataReader) item;
                    ImageSize size = im.getSize();
                    ImageMetadata mt = im.readMetadata(owner.getApplication(), true);

                    if (mt != null) {
                        appendLine(mt.make);
                        appendLine(mt.model);
                        appendLine(ImageMetadata.formatResolution(size, app));

                        String value = null;

                        if (mt.whiteBalance != null) {
                            String[] array = app.getResources().getStringArray(R.array.white_balance_modes);
                            int idx = mt.whiteBalance;
                            // The white balance index is used only when it is inside the array's
                            // bounds. An empty entry becomes null and adds no line.
                            if (idx < array.length && idx >= 0) {
                                value = array[idx];
                                if (value != null && value.isEmpty()) value = null;
                            }
                        }

                        appendLine(value);

                        Rational exposure = mt.rawData;
                        String focal = null;

                        // A zero numerator is skipped to avoid dividing by zero. Otherwise the
                        // value is shown as 1/(denominator ÷ numerator) in integer arithmetic, so
                        // 10/2500 gives 1/250.
                        if (exposure != null && exposure.getNumerator() != 0) {
                            focal = "1/" + exposure.getDenominator() / exposure.getNumerator();
                        }

                        addField(R.string.focal_length, focal);

                        // An orientation of 0 becomes null, so no row is added for it.
                        Byte orientation = mt.orientation == 0 ? null : mt.orientation;
                        addField(R.string.rotate, orientation);

                        exposure = mt.sensor;
                        String f_number = null;

                        // Only values whose integer part is positive are shown; 1/2 truncates to 0
                        // and is dropped.
                        if (exposure != null && (int) exposure.longValue() > 0) {
                            f_number = "f/" + ImageMetadata.EXPOSURE_FORMAT.format(exposure.floatValue());
                        }

                        addField(R.string.exposure, f_number);
                        addField(R.string.iso_speed, mt.dng);

                        // With no value there is no flash row; a nonzero value shows on_alt and
                        // zero shows auto.
                        Boolean flash = mt.cfa == null ? null : mt.cfa != 0;

                        if (flash != null)
                            addField(R.string.flash, app.getString(flash
                                    ? R.string.on_alt
                                    : R.string.auto));

                        // The altitude is truncated to whole meters and left out when it is 0.
                        Integer alt = mt.gpsAltitude != null && (int) mt.gpsAltitude.longValue() != 0
                                ? (int) mt.gpsAltitude.longValue()
                                : null;

                        if (alt != null) {
                            appendLine(alt + " " + app.getString(R.string.meters));
                        }

                        addSection(R.drawable.ic_action_camera);

                        addLocation(mt);
                    }

                    if (bitmap != null) {
                        PathsDrawable draw = new PathsDrawable(owner.getApplication());
                        RenderScript rs = RenderScript.create(draw.app);

                        // The buffer holds 256 bins of four 32-bit channels, so copyTo fills 1024
                        // ints laid out as R, G, B, A for each bin.
                        Allocation buffer = Allocation.createSized(rs,
                                Element.I32_4(rs), 256);
                        Allocation image = Allocation.createFromBitmap(rs, bitmap);
                        ScriptIntrinsicHistogram task = ScriptIntrinsicHistogram.create(rs, image.getElement());

                        task.setOutput(buffer);
                        task.forEach(image);

                        int[] reds = new int[256 * 4];
                        // The counts are copied out before the RenderScript objects are destroyed.
                        buffer.copyTo(reds);
                        task.destroy();
                        image.destroy();
                        buffer.destroy();
                        rs.destroy();

                        // There is one path each for red, green and blue, each starting at the
                        // origin; alpha is not drawn.
                        draw.sourcePaths = new Path[3];

                        for (int i = 0; i < 3; ++i) {
                            draw.sourcePaths[i] = new Path();
                            draw.sourcePaths[i].moveTo(0, 0);
                        }

                        int sizeScale = 0;

                        for (int i = 0; i < 256; ++i) {
                            for (int rgba_pos = 0; rgba_pos < 3; ++rgba_pos) {
                                int val = reds[i * 4 + rgba_pos];

                                // Bins 0 and 255 are left out of sizeScale, so the extreme bins do
                                // not set the peak.
                                if (i != 0 && i != 255 && val > sizeScale)
                                    sizeScale = val;

                                draw.sourcePaths[rgba_pos].lineTo(i, val);
                            }
                        }

                        draw.sizeScale = sizeScale;
                        draw.transformedPaths = new Path[draw.sourcePaths.length];

                        for (int rgba_pos = 0; rgba_pos < 3; ++rgba_pos) {
                            // Each curve returns to the baseline at x 256 and is closed into a
                            // shape, and transformedPaths start as copies of these paths.
                            draw.sourcePaths[rgba_pos].lineTo(256, 0);
                            draw.sourcePaths[rgba_pos].close();
                            draw.transformedPaths[rgba_pos] = new Path(draw.sourcePaths[rgba_pos]);
                        }

                        // The drawable is marked dirty before it is published as a row of kind 2.
                        draw.dirty = true;
                        owner.publish(new NavItem(2, null, draw));
                    }
                } else if (item instanceof MediaFile) {
                    MediaFile mt = (MediaFile) item;
                    String formatExposureTime = ImageMetadata.formatResolution(mt.getSize(),
                            app);

                    if (formatExposureTime != null) appendLine(formatExposureTime);

                    int duration = mt.durationMs;

                    // Negative durations are not shown.
                    if (duration >= 0) {
                        appendLine(CommonUtils.formatDuration(duration));
                    }

                    String mime = mt.mimeType;
                    // The mime type is left out when it equals the placeholder "unkn".
                    if (!"unkn".equals(mime))
                        appendLine(mime);

                    for (String s : mt.tags) {
                        appendLine(s);
                    }

                    // The section is added only when at least one line was written.
                    if (sb.length() > 0) {
                        addSection(R.drawable.ic_action_movie);
                    }

                    addLocation(mt);
                } else if (item instanceof AudioCoverFile) {
                    final AudioCoverFile mt = (AudioCoverFile) item;
                    // Tag 1, or the file name when that tag is missing, heads the audio lines.
                    String value = (String) mt.tags.get((short) 1);
                    if (value == null) value = mt.file.getName();
                    SparseArray2 tags = mt.tags;
                    appendLine(value);
                    appendLine((String) tags.get((short) (0x0300 | 0x0011)));
                    appendLine((String) tags.get((short) (0x0300 | 0x0010)));
                    Integer num = (Integer) tags.get((short) (0x0300 | 0x02));
                    if (num != null) appendLine(output.getResources2().getString(R.string.year, num));

                    num = (Integer) mt.tags.get((short) 2);
                    // A missing duration tag counts as 0 and prints a zero length; only negative
                    // values are skipped.
                    if ((num == null ? 0 : num) >= 0) {
                        Integer length = (Integer) mt.tags.get((short) 2);
                        appendLine(CommonUtils.formatDuration(length != null ? length : 0));
                    }

                    if (text.length() > 0) addSection(R.drawable.ic_action_music);
                }

                output.finish();
            }
        }
    }

    /**
     * Adds location rows from a cached address, or geocodes the coordinates to one result and
     * caches it with setAddress. When the geocoder throws IOException or finds nothing, the raw
     * "lat, lon" pair gets its own map section instead.
     */
    public void addLocation(GeoLocated media) {
        Address address = media.getAddress();

        if (address == null) {
            double[] coordinates = media.getCoordinates();
            if (coordinates != null) {
                try {
                    List<Address> addr;
                    try {
                        addr = new Geocoder(owner.getApplication()).getFromLocation(coordinates[0], coordinates[1], 1);
                    } catch (IOException e) {
                        addr = Collections.EMPTY_LIST;
                    }

                    if (!addr.isEmpty()) {
                        media.setAddress(address = addr.get(0));
                    } else {
                        appendLine(coordinates[0] + ", " + coordinates[1]);
                        addSection(R.drawable.ic_action_map);
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    int level = LogSettings.level;
                }
            }
        }

        if (address != null) {
            List<String> list = new ArrayList<>();
            String featureName = address.getFeatureName();
            String firstLine = address.getAddressLine(0);

            // The first line is the address line when there is no feature name or when the address
            // line starts with the feature name, and the feature name otherwise. With a feature
            // name but no address line, nothing is added.
            if (featureName == null) {
                if (firstLine != null) {
                    list.add(firstLine);
                }
            } else {
                if (firstLine != null) {
                    if (firstLine.startsWith(featureName))
                        list.add(firstLine);
                    else
                        list.add(featureName);
                }
            }

            String city = address.getLocality();
            String state = address.getAdminArea();
            StringBuilder buf = new StringBuilder();
            // The second line is "city, region", using the country code when there is no region:
            // city Springfield with no region and code US gives "Springfield, US".
            if (city != null) buf.append(city).append(',').append(' ');

            if (state != null) {
                buf.append(state);
            } else {
                String cc = address.getCountryCode();
                if (cc != null) buf.append(cc);
            }

            if (buf.length() > 0) list.add(buf.toString());

            // No section is added when neither line has content.
            if (!list.isEmpty()) {
                for (String l : list) {
                    appendLine(l);
                }

                addSection(R.drawable.ic_action_map);
            }
        }
    }
}
