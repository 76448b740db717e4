// Start command (stubs/): runs the program under Robolectric, the host. ActivityMain is launched as the launcher would launch
// it, every activity it starts is followed (licence agreement, start screen, map) and an image of each screen is saved in
// target/screens. Run with: mvn test -Dtest=StartProgram
package sollerix.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sollerix.lib.R;
import sollerix.topoguide.greece.ActivityMain;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    private int screen;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
        save(main);

        Activity license = follow(main);
        license.findViewById(R.id.btnLicense).performClick();
        idle();
        // the licence screen was opened for a result: the host hands it back to ActivityMain
        shadowOf(main).receiveResult(license.getIntent(), shadowOf(license).getResultCode(),
                shadowOf(license).getResultIntent());

        Activity start = follow(main);
        View maps = start.findViewById(R.id.action_maps);
        if (maps != null) {
            maps.performClick();
        } else {
            ((sollerix.lib.controls.IStartMenu.StartMenuOnClickListener) start).onStartMenuClick(R.id.action_maps);
        }
        idle();

        Activity map = follow(start);
        idle();
        save(map);
    }

    /** Starts the activity that the given one asked for, as the host would, and saves what it shows. */
    private Activity follow(Activity from) throws Exception {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException(from.getClass().getSimpleName() + " started no activity");
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        save(activity);
        return activity;
    }

    /** Lets the main thread run what is due within the next second (the app posts some starts with a delay). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void save(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }
}
