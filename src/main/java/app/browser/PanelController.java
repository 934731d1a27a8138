package app.browser;

import app.panels.PanelCallback;

/**
 * Controls panel expansion and sidebar visibility. EMPTY_PANEL is a single shared instance.
 */
public interface PanelController {
    PanelCallback EMPTY_PANEL = new PanelCallback(3);

    boolean isExpanded();
    /** Alters the panel expansion state */
    void setExpanded(boolean expanded);
    /** Shows or hides the sidebar panel */
    void setSidebarVisible(boolean visible);
}
