/*
 * Starts a local backend, points the app's backend and gateway settings at it, launches whichever
 * activity the manifest marks as launcher under Robolectric, and saves its first drawn screen as
 * target/screen.png. Native graphics mode and the fixed 360x640 dp xhdpi qualifiers make the drawn
 * bitmap real pixels of a known size. The backend is stopped once the picture is written.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: the backend stand-in on 127.0.0.1, then the manifest's launcher
 * activity under Robolectric, its screen saved as a PNG. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(0);
        // The URLs are built from the port the server reports, so the app reaches it whatever port
        // it took.
        System.setProperty("imok.backend.url", "http://127.0.0.1:" + backend.getPort() + "/api/");
        System.setProperty("imok.gateway.url", "http://127.0.0.1:" + backend.getPort() + "/gateway/");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity in this package that answers MAIN with the launcher category,
        // so the host follows the manifest instead of naming a class.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        // setup has already laid out the decor view, so its width and height give the bitmap's
        // size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored and the file holds the exact
            // pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activityClass.getName() + "; screen saved to " + png);
        backend.stop();
    }
}
