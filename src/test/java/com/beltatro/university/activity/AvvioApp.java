/*
 * Starts the activity that the manifest marks as launcher against the local test server, runs the
 * pending main-thread work, then draws the window into a bitmap and writes it as a PNG. Screen
 * size and density come from the Config qualifiers, and native graphics mode makes the drawing
 * produce real pixels.
 */
package com.beltatro.university.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the stand-in server, then the launcher activity of the manifest; saves the first
 * screen as target/screenshot.png. Run with: mvn test -Dtest=AvvioApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AvvioApp extends ConServer {

    @Test
    public void avvia() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent avvio = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so the test follows the manifest instead of
        // naming ActivityHome.
        Class<? extends Activity> classe = Class.forName(avvio.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(classe, avvio).setup().get();
        // Idling runs the fragment transaction and any other queued main-thread work before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View schermo = activity.getWindow().getDecorView();
        // For a window that fills the 360dp by 640dp screen at xhdpi, scale 2, this gives 720 by
        // 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
        schermo.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
