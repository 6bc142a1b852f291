package ie.valvovo.ftv01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// jobs 3, 4, 5, 18 and 19: sign up, web pages, sign out, upgrade and the free sample
public class MenusTest extends ServerTest {

    private static Activity menu(String name) {
        return Screens.start(new Intent("ie.valvovo.ftv01." + name));
    }

    /** Clicks the button and returns the page address of the MyWebView it opens. */
    private static String page(Activity screen, int button) {
        screen.findViewById(button).performClick();
        return pageOpened();
    }

    private static String pageOpened() {
        Intent intent = Screens.nextIntent();
        assertEquals("ie.valvovo.ftv01.MyWebView", intent.getAction());
        MyWebView web = (MyWebView) Screens.start(intent);
        ViewGroup content = web.findViewById(android.R.id.content);
        String url = shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
        assertEquals(intent.getStringExtra("myURL"), url);
        return url;
    }

    /** Clicks the button, checks the offer it shows and accepts it. */
    private static void accept(Activity screen, int button, String tag, Class<?> offer) {
        screen.findViewById(button).performClick();
        Screens.waitFor(() -> screen.getFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment fragment = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        assertEquals(offer, fragment.getClass());
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signUpOffersTheSignUpPage() {
        accept(menu("UnregMenu"), R.id.btnSignUpUR, "signup", SignupDialogFragment.class);
        assertEquals(Configuration.signupUrl, pageOpened());
    }

    @Test
    public void helpAndAccountPagesOpenTheirAddresses() throws Exception {
        Activity unreg = menu("UnregMenu");
        assertEquals(Configuration.unregHelpUrl, page(unreg, R.id.btnHelpUR));
        assertEquals(Configuration.lostPwdUrl, page(unreg, R.id.btnLostPasswordUR));
        assertEquals("http://www.tvhelp.example/mock/GtvHelpMainV03.htm", page(menu("MainMenu"), R.id.btnHelp));
        String token = logIn("viewer@example.com", "secret1");
        Activity account = menu("AcctMenu");
        assertEquals(Configuration.acctStatusUrlRoot + token, page(account, R.id.btnAcctStatus));
        assertEquals(Configuration.acctHistUrlRoot + token, page(account, R.id.btnAcctHist));
    }

    @Test
    public void signOutForgetsTheToken() throws Exception {
        logIn("viewer@example.com", "secret1");
        menu("MainMenu").findViewById(R.id.btnMyAccount).performClick();
        Activity account = Screens.next();
        account.findViewById(R.id.btnAcctSignOut).performClick();
        assertFalse(prefs().KeyExists("TokenAC"));
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
        assertTrue(account.isFinishing());
        assertTrue(Screens.next() instanceof UnregMenu);
    }

    @Test
    public void upgradeIsOfferedBelowTheTopPackage() {
        assertEquals(View.GONE, menu("MainMenu").findViewById(R.id.btnUpgrade).getVisibility());
        Configuration.bOnTopPackage = false;
        Activity main = menu("MainMenu");
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnUpgrade).getVisibility());
        accept(main, R.id.btnUpgrade, "upgrade", UpgradeDialogFragment.class);
        assertEquals(Configuration.upgradeUrl, pageOpened());
    }

    @Test
    public void freeSamplePlaysWithoutToken() {
        menu("UnregMenu").findViewById(R.id.btnFreeSampleUR).performClick();
        FreeSample sample = (FreeSample) Screens.next();
        Object source = ReflectionHelpers.getField(ReflectionHelpers.getField(sample, "player"), "mediaSource");
        assertEquals(Configuration.freeSampleUrl, ReflectionHelpers.getField(source, "uri").toString());
    }
}
