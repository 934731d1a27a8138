/*
 * Error snack bar that inflates its layout into itself, sets the error background colour and
 * exposes its message text through getMessage and setMessage. The dismiss view gets a Callback
 * that receives this view.
 */
package com.lorsalor.widget;

import app.actions.Callback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SnackError extends FrameLayout
{
    public static final int DEFAULT_FLAGS = 0;

    public final TextView messageView;

    public SnackError(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.snack_error, this);
        // These lookups succeed only after inflate has attached the layout above.
        messageView = findViewById(R.id.snack_message);
        setBackgroundColor(getResources().getColor(R.color.snack_error_background));
        final View view = findViewById(R.id.snack_dismiss);
        view.setOnClickListener(new Callback(7, this));
    }

    public CharSequence getMessage() {
        return messageView.getText();
    }

    public void setMessage(final CharSequence message) {
        messageView.setText(message);
    }
}
