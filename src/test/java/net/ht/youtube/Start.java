/*
 * Walks the app from its launcher intent the way a user launch would and prints what each screen
 * shows. Each pass builds any started activity that names a class and only prints intents that do
 * not. It then advances the main looper, prints new toasts, and prints the screen description
 * whenever it changes. The run ends when its deadline passes.
 */
package net.ht.youtube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not one of the tests: launches the manifest's launcher activity the way Android would,
 * follows each activity that is started and prints what each screen shows, until the banner has changed once.
 */
public class Start extends Host {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        String shown = "";
        int toasts = 0;
        // The first window is 5 seconds. Each activity built pushes the deadline to 12 seconds
        // from then, so the last screen gets time for its background loading.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Intents naming a class are built as the next screen. Others, such as views handled
            // by outside apps, can only be printed.
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                end = System.currentTimeMillis() + 12000;
            } else if (next != null) {
                System.out.println("opens: " + next);
            }
            // Advances looper time by 100 ms to keep pace with the real 100 ms sleep of each pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            String now = describe(screen);
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
            // Takes the next intent the current screen started, or null when it started none.
            next = shadowOf(screen).getNextStartedActivity();
        }
    }

    private static String describe(Activity screen) {
        String text = "screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : "")
                + " | title: " + screen.getTitle();
        if (screen instanceof IbWebViewer) {
            // The banner is the first child of ad_layout. A bitmap with a recorded source path is
            // a downloaded ad image, and one without a path is reported as the built-in logo.
            Drawable banner = ((ImageView) ((LinearLayout) screen.findViewById(R.id.ad_layout)).getChildAt(0)).getDrawable();
            String file = banner == null ? null : shadowOf(((BitmapDrawable) banner).getBitmap()).getCreatedFromPath();
            text += " | address: " + shadowOf(webView((IbWebViewer) screen)).getLastLoadedUrl()
                    + " | banner: " + (banner == null ? "none" : file == null ? "ic_logo" : "ad image " + new File(file).getName());
        }
        return text;
    }
}
