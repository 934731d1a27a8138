package app.browser;

/**
 * The activity that unmounts a volume chosen in VolumeListDialogFragment.
 */
public interface UnmountHandler {
    void unmountVolume(TrackInfo volume);
}
