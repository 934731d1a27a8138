/*
 * A final ViewBase subclass that declares nothing of its own; all of its behaviour comes from
 * ViewBase.
 */
package app.views;

import app.widget.ViewBase;

public final class ViewAdapter extends ViewBase {
}
