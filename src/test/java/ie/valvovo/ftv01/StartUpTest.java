/*
 * Tests what the launch screen does with the saved token: none, a valid one, an unknown one, a
 * suspended account's, and one the server never answers. Each test prepares the token through
 * logIn or prefs, launches the app, and then checks the activity the app asks for next, the saved
 * preferences and any alert shown.
 */
package ie.valvovo.ftv01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// job 1: start-up
public class StartUpTest extends ServerTest {

    @Test
    public void withoutTokenOpensUnregisteredMenu() {
        // With no saved token the splash screen goes straight to the unregistered menu.
        assertTrue(Screens.launch() instanceof SplashStart);
        assertTrue(Screens.next() instanceof UnregMenu);
    }

    @Test
    public void goodTokenIsRenewedAndOpensMainMenu() throws Exception {
        // ChansList is cleared after login so the later check proves the renewal stores the
        // package again.
        String token = logIn("viewer@example.com", "secret1");
        prefs().PutString("ChansList", "");
        Screens.launch();
        Intent next = waitForNext();
        assertEquals("ie.valvovo.ftv01.MainMenu", next.getAction());
        // A renewed token differs from the one saved at login.
        assertNotEquals(token, prefs().GetString("TokenAC"));
        assertEquals("NEWS1,SPORT1,MOVIE1", prefs().GetString("ChansList"));
        assertTrue(Screens.start(next) instanceof MainMenu);
    }

    @Test
    public void unknownTokenOpensUnregisteredMenuAndKeepsIt() {
        // An unknown token leads to the unregistered menu without an alert and stays saved.
        prefs().PutString("TokenAC", "not-a-token");
        Screens.launch();
        assertEquals("ie.valvovo.ftv01.UnregMenu", waitForNext().getAction());
        assertEquals("not-a-token", prefs().GetString("TokenAC"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void suspendedAccountIsToldAndOpensUnregisteredMenu() throws Exception {
        logIn("lapsed@example.com", "secret3");
        Screens.launch();
        assertEquals("ie.valvovo.ftv01.UnregMenu", waitForNext().getAction());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contact Customer Service", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("SUSPENDED:"));
    }

    @Test
    public void noAnswerAlertsThenClosesAfterFiveSeconds() {
        // Stopping the server before launch leaves the token check with no answer.
        prefs().PutString("TokenAC", "abc");
        server.stop();
        Activity splash = Screens.launch();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Internet Connection Problem",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(!splash.isFinishing());
        // Five seconds of looper time after the alert must finish the splash screen with no next
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(splash.isFinishing());
        assertNull(Screens.nextIntent());
    }

    private static Intent waitForNext() {
        // A one-element array lets the lambda return the intent it found.
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null);
        return next[0];
    }
}
