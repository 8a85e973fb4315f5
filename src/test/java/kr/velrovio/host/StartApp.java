package kr.velrovio.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import kr.velrovio.iclooplayer.MainActivity;

/**
 * The app's start on this machine (tools/start.sh runs it; `mvn test` does not, by its name):
 * Robolectric is the device, HostApplication its system side. A video given by -Dstart.video is put
 * on the device's storage first; the screen MainActivity shows is written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // If this is empty or names no file, the app starts with no video copied.
        String video = System.getProperty("start.video", "");
        if (!video.isEmpty() && new File(video).isFile()) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
            dir.mkdirs();
            // Files.copy fails if a file of that name is already in Movies.
            Files.copy(new File(video).toPath(), new File(dir, new File(video).getName()).toPath());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 40 turns of 50 ms give the list thread about 2 s to post its result.
        for (int i = 0; i < 40; i++) { // the list loads on a thread; let it land
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = main.getWindow().getDecorView();
        // Uses the decor view's laid-out size. createBitmap throws if either is zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Relative to the working directory, and the target directory has to exist for the stream
        // to open.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start screen: " + png);
    }
}
