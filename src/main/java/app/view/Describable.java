package app.view;

/**
 * A picture, or a task that makes one, that tells the rotation in degrees it is shown at.
 */
public interface Describable {
    int getRotation();
}
