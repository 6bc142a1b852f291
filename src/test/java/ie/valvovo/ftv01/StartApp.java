package ie.valvovo.ftv01;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The start (README): runs the stand-in server on a free port, points the app at it and opens the
 * app as a launcher does, then each screen the app opens, printing the texts each one shows. With
 * -Demail=... -Dpwd=... it logs in from the unregistered menu. Not a test; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("ftv.server", server.url());
        try {
            Activity screen = Screens.launch();
            while (screen != null) {
                print(screen);
                if (screen instanceof UnregMenu && System.getProperty("email") != null) {
                    screen.findViewById(R.id.btnLoginUR).performClick();
                    screen = Screens.next();
                    print(screen);
                    ((EditText) screen.findViewById(R.id.editEmail)).setText(System.getProperty("email"));
                    ((EditText) screen.findViewById(R.id.editPwd)).setText(System.getProperty("pwd", ""));
                    screen.findViewById(R.id.btnOK).performClick();
                }
                screen = nextScreen();
            }
        } finally {
            server.stop();
        }
    }

    // the next screen the app opens within 5 s, or null
    private static Activity nextScreen() {
        long end = System.currentTimeMillis() + 5000;
        Intent[] next = new Intent[1];
        try {
            Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null || System.currentTimeMillis() > end);
        } catch (AssertionError e) {
            return null;
        }
        return next[0] == null ? null : Screens.start(next[0]);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
