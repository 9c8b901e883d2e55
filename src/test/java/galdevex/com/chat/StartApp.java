/*
 * Registers an account on the local server and logs in through the real login, splash and tabs
 * screens with Screens.loginToTabs. It waits two more seconds, then draws the tabs screen's decor
 * view into a PNG and writes its visible texts to a text file. The NATIVE graphics mode makes
 * drawing produce real pixels, and the qualifiers fix the screen size of the capture.
 */
package galdevex.com.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import galdevex.com.adi.MainActivities.TabActivity;

/**
 * The app's start (README: bash stubs/start-app.sh): logs in through the login screen against the local
 * server and writes what the tabs screen shows to target/screens/ (a PNG and its texts).
 * Not a test of its own: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("app.user", "demo");
        String password = System.getProperty("app.password", "demo-pass");
        // Registration is tried on every run, and any exception is taken as "account exists", so
        // both a fresh server and a rerun reach the login.
        try {
            LocalServer.register(user, password);
        } catch (Exception alreadyThere) {
            System.out.println("account " + user + " exists");
        }
        TabActivity tabs = Screens.loginToTabs(user, password);
        // two seconds for the vCard and lists to arrive
        LocalServer.waitFor("the screen to settle", 5000, StartApp::settle);
        write(tabs, "tabs");
    }

    private static long settledAt;

    private static boolean settle() {
        // The first call sets the deadline 2 s ahead, and later calls return true once it has
        // passed, which leaves 3 s of waitFor's 5 s limit as slack; settledAt is static and set
        // only once per JVM.
        if (settledAt == 0) {
            settledAt = System.currentTimeMillis() + 2000;
        }
        return System.currentTimeMillis() > settledAt;
    }

    static void write(Activity activity, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the w411dp-h820dp qualifier. PNG
        // is lossless, so the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            texts(root, out);
        }
        System.out.println("screen written: " + new File(dir, name + ".png").getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first in child order, printing each non-empty TextView text
     * (buttons and edit fields included) on its own line. A view that is not VISIBLE is skipped
     * together with its whole subtree.
     */
    private static void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
