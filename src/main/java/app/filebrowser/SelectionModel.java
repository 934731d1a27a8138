package app.filebrowser;

import app.common.HotSpot;

/**
 * The media file being viewed, shared by the viewer's parts: `current.key` is the entry and
 * `current.value` what is kept of it (its cached bytes).
 */
public final class SelectionModel {
    public static HotSpot current;
}
