package com.tallelix.myvario;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the stand-ins on loopback, then NexhoApplication and the launcher
 * MainActivity under Robolectric; the start-up flow runs (connect, sync check, first installation,
 * clone) and what the screen shows is written to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        // This returns only once the clone has filled the Zone table and no dialog is showing, so
        // the picture shows the settled screen.
        MainActivity main = firstInstallation();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 is ignored. The target directory must already
            // exist, or FileOutputStream throws.
            screen(main).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The start-up flow ran; the screen is in target/start.png");
    }
}
