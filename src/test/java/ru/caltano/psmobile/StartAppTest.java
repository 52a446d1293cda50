/*
 * Starts the app through its launcher entry on a landscape 800x480 mdpi screen and checks the main
 * screen's views. Native graphics mode makes the final drawing produce real pixels for the PNG.
 */
package ru.caltano.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.caltano.curves.CurveViewer;

/**
 * Starts the app as a launcher would and checks its main screen; also the README's start command,
 * which keeps the screenshot it writes to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherActivityShowsTheMainScreen() throws Exception {
        // Resolves the launcher activity from the manifest rather than naming a class, so the test
        // follows whatever the manifest declares.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one launcher activity must resolve for this package.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // setup() runs the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertNotNull(activity.findViewById(R.id.ecgCurveViewer));
        // The ECG viewer starts with 12 curves and the tab host with two tabs.
        assertEquals(12, ((CurveViewer) activity.findViewById(R.id.ecgCurveViewer)).getCurves().getCount());
        assertEquals(2, ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getTabCount());
        assertTrue(activity.findViewById(R.id.btnMonitoring).isEnabled());
        // Recording is off until monitoring runs, while monitoring can be started at once.
        assertTrue(!activity.findViewById(R.id.btnRecord).isEnabled());
        assertNotNull(((ImageView) activity.findViewById(R.id.btnScaleX)).getDrawable());

        // Idling runs pending layout, so the decor view has a size; a width or height of zero
        // would make createBitmap throw IllegalArgumentException.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory of the test run.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows the PNG was written.
        assertTrue(png.length() > 0);
    }
}
