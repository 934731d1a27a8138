/*
 * Fills a detail row with a name line and up to three secondary lines, chosen by the kind of
 * entry. Type code 16 shows only the file name. An AudioCoverFile shows tag values for name, size
 * text and duration. Any other entry shows file name, formatted size and short date, plus an
 * orientation value when a metadata reader reports one above zero. Visibilities are collected in
 * two masks and applied at the end.
 */
package app.browser;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.internal.measurement.d2_2;
import com.lanmebex.nexususb.viewer.R;

import java.text.DateFormat;
import java.util.Date;

import app.media2.AudioCoverFile;
import app.media2.BaseMetadataReader;
import app.media2.MediaEntry;
import app.util.CommonUtils;

public final class DetailViewHolder extends MediaViewHolder {
    public final TextView nameView;
    public final TextView sizeView;
    public final TextView detailView;
    public final TextView dateView;
    /**
     * Short date style for the default locale, created once per holder and reused on every bind.
     */
    public final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public DetailViewHolder(View view, DetailAdapter adapter) {
        super(view, view.findViewById(R.id.icon_thumbnail), adapter);
        nameView = view.findViewById(R.id.filename);
        sizeView = view.findViewById(R.id.file_size);
        dateView = view.findViewById(R.id.file_date);
        detailView = view.findViewById(R.id.file_detail);
    }

    @Override
    public void bindItem(MediaEntry entry) {
        super.bindItem(entry);
        String name;
        // Visibility of the size and date views
        int mask = View.GONE;
        // Visibility of the detail view
        int detailMask;
        // Type code 16 leaves mask at GONE and sets detailMask to GONE, so only the name shows;
        // every other code branches on the entry's class.
        switch (entry.getTypeCode()) {
            case 16:
                name = entry.file.getName();
                detailMask = View.GONE;
                break;
            default:
                if (entry instanceof AudioCoverFile) {
                    AudioCoverFile album = (AudioCoverFile) entry;
                    // Tag 1 supplies the display name, and the file name is used when that tag is
                    // absent.
                    name = (String) album.tags.get((short) 1);
                    if (name == null) {
                        name = album.file.getName();
                    }

                    sizeView.setText((String) album.tags.get((short) 784));
                    // A missing duration tag becomes 0, which clears the date line instead of
                    // showing a zero length.
                    Integer duration = (Integer) album.tags.get((short) 2);
                    if (duration == null) {
                        duration = 0;
                    }

                    if (duration > 0) {
                        dateView.setText(CommonUtils.formatDuration(duration));
                    } else {
                        dateView.setText(null);
                    }

                    mask = View.VISIBLE;
                    detailMask = View.GONE;
                } else {
                    name = entry.file.getName();
                    sizeView.setText(d2_2.p(entry.file.getSize()));

                    Date date = new Date(entry.getTimestamp());
                    dateView.setText(dateFormat.format(date));
                    mask = View.VISIBLE;
                    detailMask = View.VISIBLE;
                    if (entry instanceof BaseMetadataReader) {
                        byte orientation = ((BaseMetadataReader) entry).getOrientation();
                        // Only positive values are shown, e.g. 6 prints as "6"; zero or a negative
                        // value hides the detail line.
                        if (orientation > 0) {
                            detailView.setText(Byte.toString(orientation));
                        } else {
                            detailMask = View.GONE;
                        }
                    } else {
                        detailMask = View.GONE;
                    }
                }
                break;
        }

        // Visibility is written only when it differs, so rebinding a row does not repeat
        // setVisibility calls.
        if (sizeView.getVisibility() != mask) {
            sizeView.setVisibility(mask);
        }

        if (dateView.getVisibility() != mask) {
            dateView.setVisibility(mask);
        }

        if (detailView.getVisibility() != detailMask) {
            detailView.setVisibility(detailMask);
        }

        nameView.setText(name);
    }
}
