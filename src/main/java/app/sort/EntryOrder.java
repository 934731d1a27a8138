package app.sort;

import android.content.Context;
import android.text.TextUtils;

import app.common.ItemFilter;
import app.filebrowser.DateRangeFilter;
import app.filebrowser.PredicateProvider;

import com.lanmebex.nexususb.viewer.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Filter providers by kind. Kind 4 reads a date range: one date in the short date format of the
 * locale keeps that day, "date - date" the days between, both included. Other text gives no
 * filter.
 */
public final class EntryOrder implements PredicateProvider {
    public final int kind;

    public EntryOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public ItemFilter createFilter(String text) {
        if (TextUtils.isEmpty(text)) return null;
        String[] parts = text.split(" - ", -1);
        if (parts.length > 2) return null;
        try {
            Date from = DateRangeFilter.DATE_FORMAT.parse(parts[0].trim());
            Date to = parts.length == 1 ? from : DateRangeFilter.DATE_FORMAT.parse(parts[1].trim());
            Calendar end = Calendar.getInstance();
            end.setTime(to);
            end.add(Calendar.DAY_OF_MONTH, 1);
            return new DateRangeFilter(from.getTime(), end.getTimeInMillis() - 1, text);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.filter_date);
    }
}
