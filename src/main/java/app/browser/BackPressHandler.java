package app.browser;

/**
 * Lets a fragment consume back presses before its host does.
 */
public interface BackPressHandler {
    /*** @return true if the event was handled */
    boolean onBackPressed();
}
