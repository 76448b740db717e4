// Start command (stubs/): runs the program under Robolectric, the host. ActivityMain is launched as the launcher would launch
// it, every activity it starts is followed (licence agreement, start screen, map) and an image of each screen is saved in
// target/screens. Run with: mvn test -Dtest=StartProgram
package sollerix.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
        Host.bindServices();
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
        Activity activity = Host.follow(from);
        if (activity == null) {
            throw new IllegalStateException(from.getClass().getSimpleName() + " started no activity");
        }
        save(activity);
        return activity;
    }

    private static void idle() {
        Host.idle();
    }

    private void save(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out is drawn at 1080 by 1920, not at the size a device
        // screen would give it.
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
