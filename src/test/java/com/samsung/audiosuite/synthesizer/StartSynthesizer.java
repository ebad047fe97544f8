/*
 * Runs the app once from start to finish and produces output to look at rather than checks. It
 * creates one host instance, makes the engine answer a polyphony of 8, starts the activity,
 * renders its window into a bitmap and saves it as a PNG. It then prints the instance id and the
 * commands the engine received. Nothing is asserted, so a failure shows up only as an exception.
 */
package com.samsung.audiosuite.synthesizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.android.sdk.professionalaudio.app.SapaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its hosts would (README): Robolectric is the Android host and stubs/ the
 * audio host. Writes the screen to target/synthesizer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class StartSynthesizer {

    @Test
    public void start() throws Exception {
        final Hosted hosted = new Hosted();
        final SapaApp instance = hosted.createInstance();
        final SapaProcessor engine = hosted.engine(instance);
        // Set before the activity starts, so the answer is already in place whenever the polyphony
        // is queried.
        engine.setAnswer("get_max_polyphony", "8");
        final SynthesizerActivity activity = hosted.startActivity();

        final View screen = activity.getWindow().getDecorView();
        // The decor view has been laid out for the configured 1280 by 800 dp screen at mdpi, so
        // its size in pixels is 1280 by 800 and nonzero.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File png = new File("target/synthesizer.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Instance " + instance.getInstanceId() + " created and active");
        System.out.println("The host received " + engine.getCommands());
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
