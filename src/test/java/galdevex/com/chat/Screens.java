package galdevex.com.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import galdevex.com.adi.MainActivities.LoginActivity;
import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.adi.MainActivities.TabActivity;

/** Test helper: walks the app's own screens as a user does (login screen, splash, tabs). */
public final class Screens {
    private Screens() {
    }

    /** The next activity the app started, waiting for it up to the timeout. */
    public static Intent nextStarted(String what, long timeoutMs) throws Exception {
        final Intent[] next = new Intent[1];
        LocalServer.waitFor(what, timeoutMs, () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the credentials into the login screen and taps Login. */
    public static void typeAndLogin(LoginActivity login, String user, String password, boolean remember) {
        ((EditText) login.findViewById(R.id.UserEditText)).setText(user);
        ((EditText) login.findViewById(R.id.PassEditText)).setText(password);
        ((Switch) login.findViewById(R.id.RemSwitch)).setChecked(remember);
        login.findViewById(R.id.LoginButton).performClick();
    }

    /** From the launcher to the tabs: login screen, splash (XMPP login), TabActivity. */
    public static TabActivity loginToTabs(String user, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        typeAndLogin(login, user, password, true);
        Intent splash = nextStarted("splash", 5000);
        start(SplashActivity.class, splash);
        Intent tabs = nextStarted("tabs", 60000);
        if (!TabActivity.class.getName().equals(tabs.getComponent().getClassName())) {
            throw new AssertionError("expected TabActivity, got " + tabs);
        }
        return start(TabActivity.class, tabs);
    }
}
