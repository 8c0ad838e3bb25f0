package org.prirerel.mapyourtown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.geo.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import sample.SampleTown;

/**
 * The start command, not a test: lays the sample town into the map folder, starts the launcher
 * activity named by the manifest as Android would, waits until the map tiles are drawn and writes
 * the window as a PNG to the path given by -Dscreenshot (default start.png).
 * Run: mvn -B -q test -Dtest=StartApp -Dscreenshot=start.png
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SampleTown.install(new File(HistoryManager.load(app).path));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // mapsforge renders tiles on its own threads and posts redraws to the main thread, and its
        // frame buffer swaps only after the view has been drawn: run the main thread's clock
        // along and draw the window as the display would, until no other thread has posted to
        // the main thread for two seconds, at most 30 seconds in all.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        long end = System.currentTimeMillis() + 30_000, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2_000) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            bitmap.eraseColor(0);
            decor.draw(new Canvas(bitmap));
            Thread.sleep(100);
        }
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
