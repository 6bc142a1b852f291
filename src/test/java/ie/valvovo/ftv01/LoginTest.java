package ie.valvovo.ftv01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// job 2: log in
public class LoginTest extends ServerTest {

    private Login login;

    private void logInAs(String email, String pwd) {
        if (login == null) {
            Screens.start(new Intent("ie.valvovo.ftv01.UnregMenu")).findViewById(R.id.btnLoginUR).performClick();
            login = (Login) Screens.next();
        }
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPwd)).setText(pwd);
        login.findViewById(R.id.btnOK).performClick();
    }

    private String alertTitle() {
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void goodAccountSavesTokenAndPackageAndOpensMainMenu() {
        logInAs("viewer@example.com", "secret1");
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null);
        assertEquals("ie.valvovo.ftv01.MainMenu", next[0].getAction());
        assertEquals(20, prefs().GetString("TokenAC").length());
        assertEquals("NEWS1,SPORT1,MOVIE1", prefs().GetString("ChansList"));
        assertFalse(Configuration.bOnTopPackage);
        assertTrue(Screens.start(next[0]) instanceof MainMenu);
    }

    @Test
    public void badPasswordIsALoginProblem() {
        logInAs("viewer@example.com", "wrong");
        assertEquals("Login Problem", alertTitle());
        assertFalse(prefs().KeyExists("TokenAC"));
    }

    @Test
    public void eachFieldIsCheckedBeforeAnyRequest() {
        logInAs("a@b", "secret1");
        EditText email = login.findViewById(R.id.editEmail);
        assertEquals(login.getString(R.string.email_reqd), email.getError().toString());
        logInAs("viewer@example.com", "");
        assertEquals(login.getString(R.string.pwd_reqd), ((EditText) login.findViewById(R.id.editPwd)).getError().toString());
        logInAs("viewer.example.com", "secret1");
        assertEquals(login.getString(R.string.email_invalid), email.getError().toString());
        Screens.waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(Screens.nextIntent());
    }

    @Test
    public void thePasswordGoesInTheBodyNotTheUrl() throws Exception {
        List<String> requests = replyTo("GtvLoginTry14.aspx", "BAD~");
        logInAs("viewer@example.com", "secret1");
        assertEquals("Login Problem", alertTitle());
        assertEquals(List.of("/rayon/GtvLoginTry14.aspx email=viewer%40example.com&pwd=secret1"), requests);
    }

    @Test
    public void aReplyAfterCancelIsIgnored() throws Exception {
        logInAs("viewer@example.com", "secret1");
        login.findViewById(R.id.btnCancel).performClick();
        awaitDownloads();
        Screens.waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(Screens.nextIntent());
    }

    @Test
    public void noAnswerIsAConnectionProblem() {
        server.stop();
        logInAs("viewer@example.com", "secret1");
        assertEquals("Internet Connection Problem", alertTitle());
    }
}
