/*
 * Launches the app's MAIN/LAUNCHER activity inside a Robolectric test run from a plain main
 * method, and follows up to five activities that each screen starts. It prints the visible texts
 * and the described clickable views of the last screen, then saves a 1080x1920 PNG of it. The
 * process exits with code 0 when the run passes and 1 when it fails.
 */
package com.garnelin.cirrusinsight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the manifest's MAIN/LAUNCHER activity with the Application
 * class, follows the screens it opens, prints the visible texts and controls of the screen it
 * reaches and saves a PNG of it (target/start-screen.png).
 */
public class StartApp {

    public static void main(String[] args) {
        // Running the nested class through JUnitCore lets Robolectric's runner set up the Android
        // environment that a plain main would lack.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code lets a script tell a failed start from a successful one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public static class Run {
        @Test
        public void start() throws Exception {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0);
            // Takes the first activity that resolves. The call throws if the manifest declares
            // none. Setting the class name makes the intent explicit for start.
            launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);

            Activity activity = start(launch);
            for (int i = 0; i < 5; i++) {
                // Only the activity just started is asked, so the chain follows each screen's
                // first launch until a screen starts nothing.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                activity = start(next);
            }
            System.out.println("Screen: " + activity.getClass().getName());
            View decor = activity.getWindow().getDecorView();
            print(decor);

            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            // Measured and laid out at the bitmap size so the whole window fits into the picture.
            decor.layout(0, 0, 1080, 1920);
            decor.draw(new Canvas(bitmap));
            // A relative path, so it resolves against the working directory. The target directory
            // must exist or the stream cannot be opened.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        }

        private static Activity start(Intent intent) throws ClassNotFoundException {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idle so work the activity posted while starting runs before it is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                // Returning here also skips the children of a hidden or gone view.
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
                }
            } else if (view.isClickable() && view.getContentDescription() != null) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] "
                        + view.getContentDescription());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    // Children are visited depth-first in child order, which matches the printed
                    // order.
                    print(group.getChildAt(i));
                }
            }
        }
    }
}
