/*
 * Declares a single callback that prepares an implementer using an Android Context.
 */
package app.media2;

import android.content.Context;

public interface ContextInitializer {
    void initialize(Context ctx);
}
