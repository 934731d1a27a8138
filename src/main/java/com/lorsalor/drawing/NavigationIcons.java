package com.lorsalor.drawing;

import android.graphics.Path;

/**
 * The shapes of the navigation help, in a 64-unit box.
 */
public final class NavigationIcons {
    /**
     * Puts an arrow into the path: a shaft along the box's middle ending in a head at the right.
     */
    public static void build(Path path) {
        path.reset();
        path.moveTo(8f, 28f);
        path.lineTo(40f, 28f);
        path.lineTo(40f, 16f);
        path.lineTo(58f, 32f);
        path.lineTo(40f, 48f);
        path.lineTo(40f, 36f);
        path.lineTo(8f, 36f);
        path.close();
    }
}
