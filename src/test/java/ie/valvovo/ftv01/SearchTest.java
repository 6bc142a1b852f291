/*
 * Tests the search screen: typing into its field fills a list of matching programmes, and clicking
 * a row opens a context menu that may offer a replay. openSearch reaches SearchEPG through the
 * main menu and stores it in search, which every other helper reads, so it must run first. type
 * waits for the server's reply, row scrolls to the first match of a day name, startAt rewrites
 * that match's start, and menu clicks the row and records the dialog and titles that choose then
 * uses. Replay is checked for login, channel package, start time and device language.
 */
package ie.valvovo.ftv01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// job 11: search
public class SearchTest extends ServerTest {

    /**
     * Set by openSearch; null until then.
     */
    private SearchEPG search;

    @Test
    public void typingListsMatchesAndReplaysAnAiredOne() throws Exception {
        logIn("viewer@example.com", "secret1");
        openSearch();
        type("Breakfast");
        assertEquals(14, list().getAdapter().getCount());          // 7 days back to 6 ahead
        View row = row("Yesterday");
        assertEquals("News One", text(row, 1));
        assertEquals("Breakfast News", text(row, 2));
        assertEquals(List.of("Replay This Programme", "Cancel"), menu(row));
        choose("Replay This Programme");
        Intent play = Screens.nextIntent();
        assertEquals("ie.valvovo.ftv01.IboxPlaybackAct", play.getAction());
        assertEquals("NEWS1", play.getStringExtra("chancode"));
        // Yesterday's date as ddMMyyyy followed by "0600", the 06:00 start without its colon.
        assertEquals(day(-1) + "0600", play.getStringExtra("timestamp"));
        assertEquals("Breakfast News", play.getStringExtra("progname"));
    }

    @Test
    public void replayIsOfferedWhateverTheDeviceLanguage() throws Exception {
        // The default locale is changed for this test only and restored in finally, so later tests
        // keep the device language.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);      // the guide's dates keep English month names
        try {
            logIn("viewer@example.com", "secret1");
            openSearch();
            type("Breakfast");
            assertEquals(List.of("Replay This Programme", "Cancel"), menu(row("Yesterday")));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void fewerThanThreeLettersClearAndNoMatchSaysNothingFound() throws Exception {
        openSearch();
        type("Breakfast");
        // Two letters make type return at once: the list must empty with no request and no toast.
        type("Br");
        assertEquals(0, list().getAdapter().getCount());
        assertNull(ShadowToast.getLatestToast());
        // Three letters wait for the reply, which is empty and raises the toast.
        type("zzz");
        assertEquals("Nothing Found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void replayNeedsALoginAndAStartMoreThanFiveMinutesAgo() throws Exception {
        // Not logged in: the menu offers only Cancel and its title gives the reason.
        openSearch();
        type("Breakfast");
        assertEquals(List.of("Cancel"), menu(row("Yesterday")));
        assertEquals("Unable to play programme, because you are not logged in.",
                shadowOf(menuDialog).getTitle().toString());
        logIn("viewer@example.com", "secret1");
        // Tomorrow's programme has not aired, so it cannot be replayed even when logged in.
        assertEquals(List.of("Cancel"), menu(row("Tomorrow")));
        Calendar start = Calendar.getInstance();
        // startAt keeps only hours and minutes, so the seconds are dropped and the real age lies
        // between three and four minutes.
        start.add(Calendar.MINUTE, -3);         // started 3 to 4 minutes ago: still live
        // startAt changes the result in place before the click, so the menu is built from the new
        // start.
        View row = startAt(row("Yesterday"), start);
        assertEquals(List.of("Cancel"), menu(row));
        start.add(Calendar.MINUTE, -3);         // 6 to 7 minutes ago: replayable
        assertEquals(List.of("Replay This Programme", "Cancel"), menu(startAt(row, start)));
        choose("Replay This Programme");
        // The timestamp is the changed start written as ddMMyyyyHHmm.
        assertEquals(new SimpleDateFormat("ddMMyyyyHHmm", Locale.ENGLISH).format(start.getTime()),
                Screens.nextIntent().getStringExtra("timestamp"));
    }

    @Test
    public void channelOutsideThePackageOrNoPackageOffersTheUpgrade() throws Exception {
        logIn("viewer@example.com", "secret1");
        openSearch();
        type("Sing Along");                     // Kids One, not in the viewer's package
        menu(row("Yesterday"));
        choose("Replay This Programme");
        assertUpgradeOffered();
        // An empty channel list means no package, which must also lead to the upgrade dialog.
        prefs().PutString("ChansList", "");
        type("Breakfast");
        menu(row("Yesterday"));
        choose("Replay This Programme");
        assertUpgradeOffered();
    }

    private void openSearch() {
        // MainMenu is started directly and its search button opens the next activity, taken here
        // as SearchEPG.
        Screens.start(new Intent("ie.valvovo.ftv01.MainMenu")).findViewById(R.id.btnSearch).performClick();
        search = (SearchEPG) Screens.next();
    }

    private ListView list() {
        return search.findViewById(R.id.listSearch);
    }

    /** Types the text; from 3 letters on, waits for the reply (each one renews the click listener). */
    private void type(String text) {
        // Each reply installs a new item click listener, so a listener different from this one
        // marks the reply's arrival.
        Object before = list().getOnItemClickListener();
        ((EditText) search.findViewById(R.id.editSearch)).setText(text);
        if (text.length() > 2) Screens.waitFor(() -> list().getOnItemClickListener() != before);
    }

    /** The list row of the first match aired on the given day ("Yesterday", "Tomorrow"). */
    private View row(String dayName) {
        int pos = 0;
        while (!search.mResults.get(pos).dayName.equals(dayName)) pos++;
        // Scrolling the row into view and idling the looper lays it out, and the child index is
        // taken relative to the first visible position.
        list().setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return list().getChildAt(pos - list().getFirstVisiblePosition());
    }

    /** Gives the row's programme the start time (to the minute). */
    private View startAt(View row, Calendar start) {
        // The row's position gives its ProgTime, whose date is written with English month names as
        // the guide's dates are.
        ProgTime prog = search.mResults.get(list().getPositionForView(row));
        prog.dateBegin = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(start.getTime());
        prog.beginTime = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(start.getTime());
        return row;
    }

    private void assertUpgradeOffered() {
        // Idling lets the fragment transaction commit before the lookup by its "upgrade" tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment upgrade = (DialogFragment) search.getFragmentManager().findFragmentByTag("upgrade");
        assertTrue(upgrade instanceof UpgradeOnPlayDialogFragment);
        assertNull(Screens.nextIntent());
        // Dismissing and idling again clears the dialog so a later choose starts from the search
        // screen.
        upgrade.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int child) {
        return ((TextView) ((ViewGroup) row).getChildAt(child)).getText().toString();
    }

    private AlertDialog menuDialog;
    private List<String> menuTitles;

    /** Clicks the row, which opens its context menu, and gives its items. */
    private List<String> menu(View row) {
        int pos = list().getPositionForView(row);
        // The position doubles as the item id.
        list().performItemClick(row, pos, pos);
        // The latest alert dialog is taken to be the row's context menu, and choose works on it.
        menuDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = menuTitles = new ArrayList<>();
        for (int i = 0; i < menuDialog.getListView().getAdapter().getCount(); i++)
            titles.add(((MenuItem) menuDialog.getListView().getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    private void choose(String title) {
        shadowOf(menuDialog).clickOnItem(menuTitles.indexOf(title));
    }

    private static String day(int offset) {
        // Today shifted by offset days, as ddMMyyyy.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH).format(c.getTime());
    }
}
