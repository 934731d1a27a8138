/*
 * SearchView used as a collapsible filter that keeps its query across collapse and expand.
 * Collapsing detaches the query listener, saves the current query in pendingQuery, clears the
 * field, iconifies and restores the IME options kept in v0. Expanding reattaches the listener
 * saved by setOnQueryTextListener, on first expansion keeps the IME options and adds the
 * no-fullscreen flag, then puts pendingQuery back in the field with the cursor at its end.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;

public class FilterView extends SearchView
{

    public CharSequence pendingQuery;
    public SearchView.OnQueryTextListener queryListener;
    /** The text field, whether the view is expanded and the field's IME options when collapsed. */
    public final SearchView.SearchAutoComplete I;
    public boolean u0;
    public int v0;
    public CharSequence t0;

    public FilterView(final Context context) {
        super(context);
        I = findViewById(androidx.appcompat.R.id.search_src_text);
    }

    @Override
    public final void onActionViewCollapsed() {
        // The listener is removed first so clearing the field sends it no query-change callback.
        super.setOnQueryTextListener(null);
        CharSequence query = getQuery();
        // setQueryText also sets pendingQuery to the empty string, so the query read above is
        // stored only afterwards.
        setQueryText("", false);
        clearFocus();
        setIconified(true);
        I.setImeOptions(v0);
        u0 = false;
        pendingQuery = query;
    }

    @Override
    public final void onActionViewExpanded() {
        super.setOnQueryTextListener(queryListener);
        // u0 stays true until collapse, so the options are saved once per expansion and v0 never
        // takes the flagged value.
        if (!u0) {

            // Expand the search view
            u0 = true;
            SearchView.SearchAutoComplete searchAutoComplete = I;
            int ime = searchAutoComplete.getImeOptions();
            v0 = ime;
            searchAutoComplete.setImeOptions(ime | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            searchAutoComplete.setText("");
            setIconified(false);
        }
        CharSequence query = pendingQuery;
        I.setText(query);
        if (query != null) {
            I.setSelection(I.length());
            t0 = query;
        }
    }

    @Override
    public void setOnQueryTextListener(final SearchView.OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener);
        queryListener = listener;
    }

    public final void setQueryText(final CharSequence query, boolean submit) {
        I.setText(query);
        if (query != null) {
            I.setSelection(I.length());
            t0 = query;
        }
        // Submit the query if requested and the query is not empty
        submit &= !TextUtils.isEmpty(query);
        if (submit) {
            setQuery(query, true);
        }
        // Kept even when not submitted, so the next expansion restores it.
        pendingQuery = query;
    }
}
