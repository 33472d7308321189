// The host's start, not a test: starts MinoNor the way its Android host does here (Robolectric),
// against the server stand-in, and writes a PNG of the first screen to target/minonor-start.png.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.minonor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.minonor.app.MainActivity;
import com.minonor.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the device keystore stand-in, starts the server stand-in, launches {@link MainActivity}
 * (the manifest's {@code MinoNorApplication} is already running) and waits until the login panel
 * is ready, then draws the window into a bitmap. The real classes do all the work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final long STARTUP_LIMIT_MS = 20_000;

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        try (StandInServer server = StandInServer.start()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View loginPanel = activity.findViewById(R.id.login_panel);
            View signIn = activity.findViewById(R.id.sign_in_amz);
            // The update check runs in the background; the login panel is ready once the gate opens.
            long deadline = System.currentTimeMillis() + STARTUP_LIMIT_MS;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                if (loginPanel.getVisibility() == View.VISIBLE && signIn.isEnabled()) {
                    break;
                }
                Thread.sleep(50);
            } while (System.currentTimeMillis() < deadline);

            View window = activity.getWindow().getDecorView();
            DisplayMetrics display = activity.getResources().getDisplayMetrics();
            window.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, display.widthPixels, display.heightPixels);
            Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels,
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/minonor-start.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("MinoNor started; first screen written to " + png.getAbsolutePath());
        }
    }
}
