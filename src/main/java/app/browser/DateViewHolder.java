/*
 * Grid holder that writes a caption under the thumbnail: a formatted date for entries that read
 * metadata, a duration for media files with a positive length, and the file name otherwise.
 */
package app.browser;

import android.view.View;
import android.widget.TextView;

import com.lorsalor.widget.BitmapView;

import java.text.DateFormat;
import java.util.Date;

import app.media2.BaseMetadataReader;
import app.media2.MediaEntry;
import app.media2.MediaFile;
import app.util.CommonUtils;

public final class DateViewHolder extends MediaViewHolder {

    public TextView dateView;
    /**
     * Never assigned in this class; it must be set before a BaseMetadataReader entry is bound.
     */
    public DateFormat dateFormat;

    public DateViewHolder(View view, BitmapView imageView, MediaAdapterBase adapter) {
        super(view, imageView, adapter);
    }

    @Override
    public void bindItem(MediaEntry element) {
        TextView dateView = this.dateView;
        // Base binding runs first, so thumbnail loading starts before the caption is set.
        super.bindItem(element);
        if (element instanceof BaseMetadataReader) {
            long time = element.getTimestamp();
            dateView.setText(dateFormat.format(new Date(time)));
        } else if (element instanceof MediaFile) {
            long duration = ((MediaFile) element).durationMs;
            // A zero or negative duration falls back to the file name.
            if (duration <= 0) {
                dateView.setText(element.file.getName());
            } else {
                dateView.setText(CommonUtils.formatDuration(duration));
            }

        } else {
            dateView.setText(element.file.getName());
        }
    }
}
