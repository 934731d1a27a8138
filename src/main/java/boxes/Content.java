package boxes;

import com.lorsalor.iso.TagProvider;

/**
 * 'ispe': the image size of an item.
 */
public final class Content implements TagProvider {
    public final int width;
    public final int height;

    public Content(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getTag() {
        return 0x69737065; // ispe
    }
}
