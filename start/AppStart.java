import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import hu.lantevio.android.sundayopen.view.AMainHolderFragment;
import hu.lantevio.android.sundayopen.view.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import restserver.RestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: Robolectric creates TheApp from the manifest and the launcher
 * activity, the main looper runs until the first download has landed and the map page shows,
 * then a screenshot of the window is written to target/app-start.png. Not a test: run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final int PORT = RestServer.DEFAULT_PORT;

    @Test
    public void start() throws Exception {
        RestServer server = answers() ? null : RestServer.start(PORT);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            long deadline = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < deadline && !mainScreenShown(activity)) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            }
            // lets the map page draw its markers
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/app-start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static boolean mainScreenShown(MainActivity activity) {
        AMainHolderFragment holder = (AMainHolderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AMainHolderFragment.class.getName());
        return holder != null && holder.isResumed() && holder.getView() != null
                && holder.getView().findViewById(hu.lantevio.android.sundayopen.R.id.map) != null;
    }

    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
