/*
 * A size provider whose dimensions can also be set from outside.
 */
package app.media;

public interface SizedTarget extends SizeProvider {

    void setDimensions(ImageSize dimensions);

}
