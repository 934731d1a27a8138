package app.panels;

import app.browser.PanelController;

/**
 * A panel controller with no panel (kind 3, PanelController.EMPTY_PANEL): never expanded, and
 * the calls change nothing.
 */
public final class PanelCallback implements PanelController {
    public final int kind;

    public PanelCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public void setExpanded(boolean expanded) {
    }

    @Override
    public void setSidebarVisible(boolean visible) {
    }
}
