package com.lanmebex.nexususb.viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see the README): launches the app in Robolectric, prints the texts on the
 * screen and saves a PNG of the window (-Dstart.png, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<NexusUsbViewerActivity> controller = Launch.start();
        File png = new File(System.getProperty("start.png", "target/start.png"));
        System.out.println("== texts on the screen:");
        for (String text : Launch.texts(controller.get())) System.out.println(text);
        Launch.savePng(controller.get(), png);
        System.out.println("== window saved as " + png.getAbsolutePath());
    }
}
