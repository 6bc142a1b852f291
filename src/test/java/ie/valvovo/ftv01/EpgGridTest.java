/*
 * Tests EpgGrid, a guide that shows a three-hour window from dtSlotStart with one row of programme
 * buttons per channel. Button ids are 5000 plus the programme's index in mProgs; 1001 holds the
 * day label, 1002 and 1003 move a day forward or back, and 2001 to 2003 describe the focused
 * programme. Right or left on a row's end button moves three hours, and the window stays between
 * seven days back and five ahead. move drives one move and waits until button 5000 exists and
 * neither moving flag is set, so each load finishes before the next check.
 */
package ie.valvovo.ftv01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// job 9: programme guide
public class EpgGridTest extends ServerTest {

    /**
     * Channel codes in guide order; rows and arChanCodes follow this order.
     */
    static final String[] ALL = {"NEWS1", "SPORT1", "MOVIE1", "KIDS1", "MUSIC1"};
    /**
     * One hour in milliseconds.
     */
    static final long HOUR = 3600000;
    static final String NO_LATER = "Unable to move forward. Further days are not available.";
    static final String NO_EARLIER = "Unable to move backward. Previous days are not available.";

    /** The guide counts days from the day it opened, so a test must not straddle midnight. */
    @Before
    public void notAcrossMidnight() throws InterruptedException {
        // Time left until tomorrow's midnight. Within two minutes of it, the test sleeps past
        // midnight: with 60,000 ms left it sleeps 61 s.
        long left = day(new Date(), 1).getTime() - System.currentTimeMillis();
        if (left < 120000) Thread.sleep(left + 1000);
    }

    @Test
    public void guideShowsThreeHoursMovesAndPlaysLiveCatchUpOrUpgrade() throws Exception {
        logIn("viewer@example.com", "secret1");
        Screens.start(new Intent("ie.valvovo.ftv01.MainMenu")).findViewById(R.id.btnChanGuide).performClick();
        EpgGrid grid = (EpgGrid) Screens.next();
        loaded(grid);
        long start = grid.dtSlotStart.getTime();
        // The window opens on the latest :00 or :30, less than half an hour back.
        assertTrue(minutes(grid.dtSlotStart) % 30 == 0 && System.currentTimeMillis() - start < HOUR / 2);
        List<String> icons = ReflectionHelpers.getField(grid, "mIcons");
        for (int i = 0; i < ALL.length; i++) assertTrue(icons.get(i).endsWith("/icons/" + ALL[i] + ".png"));
        assertArrayEquals(ALL, grid.arChanCodes);
        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
        HashSet<Object> rows = new HashSet<>();
        List<ProgTime> progs = progs(grid);
        for (int i = 0; i < progs.size(); i++) {
            ProgTime p = progs.get(i);
            assertEquals(" " + p.progName, button(grid, i).getText().toString());
            // Each shown programme overlaps the window: it begins before the window's end, three
            // hours on, and ends after its start.
            assertTrue(f.parse(p.dateBegin + " " + p.beginTime).getTime() < start + 3 * HOUR);
            assertTrue(f.parse(p.dateEnd + " " + p.endTime).getTime() > start);
            // Buttons are grouped by their parent row; five parents means one row per channel.
            rows.add(button(grid, i).getParent());
        }
        assertEquals(5, rows.size());

        assertTrue(button(grid, 0).isFocused());
        // htChanFirstBtn and htChanLastBtn map a code to the index of its row's first and last
        // buttons.
        int sport = grid.htChanFirstBtn.get("SPORT1");
        button(grid, sport).requestFocus();
        assertEquals(progs.get(sport).progName, text(grid, 2001));
        // The second text is the time span followed by the channel name.
        assertTrue(text(grid, 2002).matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d +Sport One"));
        assertEquals(progs.get(sport).progDesc, text(grid, 2003));

        // The next-day button moves the window by exactly 24 hours.
        move(grid, 1002, 24);
        assertEquals("Tomorrow", text(grid, 1001));
        assertEquals("Play This Channel", pickFromMenu(grid, 0));
        Intent live = Screens.nextIntent();
        assertEquals("ie.valvovo.ftv01.IboxPlayerAct", live.getAction());
        // The live intent's position indexes NEWS1 in its chans array.
        assertEquals("NEWS1", live.getStringArrayExtra("chans")[live.getIntExtra("position", -1)]);
        pickFromMenu(grid, grid.htChanFirstBtn.get("KIDS1"));
        // KIDS1 is outside this package, so its menu item offers the upgrade instead of playing.
        assertTrue(grid.getFragmentManager().findFragmentByTag("upgrade") instanceof UpgradeOnPlayDialogFragment);
        assertNull(Screens.nextIntent());

        move(grid, 1003, -24);
        // Two days back from tomorrow is yesterday, where a past programme offers replay.
        move(grid, 1003, -24);
        assertEquals("Yesterday", text(grid, 1001));
        assertEquals("Replay This Programme", pickFromMenu(grid, 0));
        Intent replay = Screens.nextIntent();
        ProgTime news = progs(grid).get(0);
        assertEquals("ie.valvovo.ftv01.IboxPlaybackAct", replay.getAction());
        assertEquals("NEWS1", replay.getStringExtra("chancode"));
        assertEquals(news.progName, replay.getStringExtra("progname"));
        // timestamp is the window's ddMMyyyy followed by the begin time without its colon, such as
        // 0930 for 09:30.
        assertEquals(new SimpleDateFormat("ddMMyyyy").format(grid.dtSlotStart) + news.beginTime.replace(":", ""),
                replay.getStringExtra("timestamp"));

        // Focus stays on the MUSIC1 row afterwards, on its first button, and a loading toast
        // shows.
        move(grid, "MUSIC1", KeyEvent.KEYCODE_DPAD_RIGHT, 3);     // the last row's end moves too
        assertEquals("LOADING ...", ShadowToast.getTextOfLatestToast());
        assertTrue(button(grid, grid.htChanFirstBtn.get("MUSIC1")).isFocused());
        assertArrayEquals(ALL, grid.arChanCodes);
        // Menu handling is called with fake items that carry the menu ids.
        grid.onOptionsItemSelected(new RoboMenuItem(EpgGrid.MENU_SEARCH));
        assertEquals("ie.valvovo.ftv01.SearchEPG", Screens.nextIntent().getAction());
        grid.onOptionsItemSelected(new RoboMenuItem(EpgGrid.MENU_EXIT));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void windowKeepsItsDayAndStaysFromSevenDaysBackToFiveAhead() throws Exception {
        logIn("family@example.com", "secret2");
        EpgGrid grid = (EpgGrid) Screens.start(new Intent("ie.valvovo.ftv01.EpgGrid"));
        loaded(grid);
        // The loop makes three-hour moves until the window's start falls on the next day.
        Date today = day(grid.dtSlotStart, 0);
        while (day(grid.dtSlotStart, 0).equals(today)) move(grid, KeyEvent.KEYCODE_DPAD_RIGHT, 3);
        assertEquals("Tomorrow", text(grid, 1001));
        // Four more days from tomorrow is the fifth day ahead, the last one allowed, labelled Next
        // with its weekday.
        for (int i = 0; i < 4; i++) move(grid, 1002, 24);
        assertEquals("Next " + weekday(grid.dtSlotStart), text(grid, 1001));
        // A sixth day is refused with a toast; hours 0 only checks that the window did not move
        // later.
        move(grid, 1002, 0);
        assertEquals(NO_LATER, ShadowToast.getTextOfLatestToast());
        while (minutes(grid.dtSlotStart) < 21 * 60) move(grid, KeyEvent.KEYCODE_DPAD_RIGHT, 3);
        // The loop above stops at a 21:00 start, whose window ends at the fifth day's end, so this
        // right move is refused too.
        move(grid, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertEquals(NO_LATER, ShadowToast.getTextOfLatestToast());
        assertEquals(day(today, 5), day(grid.dtSlotStart, 0));

        // Eleven days back from day five is day six back.
        for (int i = 0; i < 11; i++) move(grid, 1003, -24);
        // Left moves continue while at least three hours remain above midnight seven days back. A
        // window at 02:00 stops the loop, since one more three-hour move would cross that
        // midnight.
        Date limit = day(today, -7);
        while (grid.dtSlotStart.getTime() - limit.getTime() >= 3 * HOUR) move(grid, KeyEvent.KEYCODE_DPAD_LEFT, -3);
        assertEquals("Last " + weekday(limit), text(grid, 1001));
        // From 02:00, a left move lands on the limit itself, clamped, not on 23:00 the day before.
        if (!grid.dtSlotStart.equals(limit)) move(grid, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals(limit, grid.dtSlotStart);
        move(grid, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals(NO_EARLIER, ShadowToast.getTextOfLatestToast());
        // Clearing toasts makes the next assertion prove that the back-day button showed its own
        // toast.
        ShadowToast.reset();
        move(grid, 1003, 0);
        assertEquals(NO_EARLIER, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void halfHourlyRefreshKeepsToThePackage() throws Exception {
        logIn("viewer@example.com", "secret1");
        // With bOnTopPackage false, only this account's three package channels appear, and the
        // refresh must keep it that way.
        Configuration.bOnTopPackage = false;
        EpgGrid grid = (EpgGrid) Screens.start(new Intent("ie.valvovo.ftv01.EpgGrid"));
        loaded(grid);
        String[] viewer = {"NEWS1", "SPORT1", "MOVIE1"};
        assertArrayEquals(viewer, grid.arChanCodes);
        // half an hour on, the first key press after a minute's rest reloads the current slot
        grid.dtSlotStart = new Date(grid.dtSlotStart.getTime() - HOUR / 2);
        grid.lKeyPressTimeStamp = System.currentTimeMillis() - 61000;
        grid.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // Waits for buttons and for no move in progress before checking the codes again.
        Screens.waitFor(() -> grid.findViewById(5000) != null && !grid.bSlotMovingToNext);
        assertArrayEquals(viewer, grid.arChanCodes);
    }

    @Test
    public void optionsMenuPlaysTheFirstProgrammeOnceClicked() throws Exception {
        logIn("viewer@example.com", "secret1");
        EpgGrid grid = (EpgGrid) Screens.start(new Intent("ie.valvovo.ftv01.EpgGrid"));
        loaded(grid);
        button(grid, 0).performClick();
        // The programme click opens a dialog; it is closed so that the menu item is what starts
        // playback.
        ShadowDialog.getLatestDialog().dismiss();
        grid.onOptionsItemSelected(new RoboMenuItem(EpgGrid.MENU_MAINPLAY));
        assertNotNull(Screens.nextIntent());
    }

    @Test
    public void aProgrammeAfterMidnightIsDatedTomorrow() throws Exception {
        logIn("viewer@example.com", "secret1");
        EpgGrid grid = (EpgGrid) Screens.start(new Intent("ie.valvovo.ftv01.EpgGrid"));
        loaded(grid);
        Calendar evening = Calendar.getInstance();
        evening.setTime(day(new Date(), 0));
        evening.set(Calendar.HOUR_OF_DAY, 19);
        evening.set(Calendar.MINUTE, 30);
        grid.dtSlotStart = evening.getTime();
        move(grid, KeyEvent.KEYCODE_DPAD_RIGHT, 3);     // today 22:30 to 01:30
        // The NEWS1 row's last button is the programme starting at midnight.
        int overnight = grid.htChanLastBtn.get("NEWS1");
        assertEquals("00:00", progs(grid).get(overnight).beginTime);
        // Dated today, a 00:00 start would already have passed and offer replay; the play entry
        // shows it is taken as tomorrow's.
        assertEquals("Play This Channel", pickFromMenu(grid, overnight));
        assertEquals("ie.valvovo.ftv01.IboxPlayerAct", Screens.nextIntent().getAction());
    }

    @Test
    public void aRestoredGuideLoadsItsDayAgain() throws Exception {
        logIn("viewer@example.com", "secret1");
        ActivityController<? extends Activity> screen = Screens.controller(new Intent("ie.valvovo.ftv01.EpgGrid"));
        loaded((EpgGrid) screen.get());
        move((EpgGrid) screen.get(), 1002, 24);
        // Recreating the screen must load the day it was showing, tomorrow, again.
        screen.recreate();
        EpgGrid grid = (EpgGrid) screen.get();
        loaded(grid);
        assertEquals("Tomorrow", text(grid, 1001));
        assertEquals(day(new Date(), 1), day(grid.dtSlotStart, 0));
    }

    @Test
    public void quickDayMovesShowTheLastDayOnce() throws Exception {
        logIn("viewer@example.com", "secret1");
        EpgGrid grid = (EpgGrid) Screens.start(new Intent("ie.valvovo.ftv01.EpgGrid"));
        loaded(grid);
        // The rows are the children of a button's grandparent.
        int rows = ((ViewGroup) button(grid, 0).getParent().getParent()).getChildCount();
        // Two next-day clicks before the first load ends must still leave a single set of rows.
        grid.findViewById(1002).performClick();
        grid.findViewById(1002).performClick();
        awaitDownloads();
        Screens.waitFor(() -> grid.findViewById(5000) != null && !grid.bSlotMovingToNext);
        assertEquals(rows, ((ViewGroup) button(grid, 0).getParent().getParent()).getChildCount());
    }

    @Test
    public void aFailedOrEmptySlotLeavesLaterMovesWorking() throws Exception {
        logIn("viewer@example.com", "secret1");
        EpgGrid grid = (EpgGrid) Screens.start(new Intent("ie.valvovo.ftv01.EpgGrid"));
        loaded(grid);
        Date start = grid.dtSlotStart;
        button(grid, grid.htChanLastBtn.get("NEWS1")).requestFocus();
        // With the server stopped, the first move's download fails; the empty reply then makes the
        // second move's slot empty.
        server.stop();
        right(grid);
        replyTo("GtvGetEpgThree.aspx", "");
        right(grid);
        // Both moves still advance three hours each, six in all, and leave no buttons and no
        // channel codes.
        assertEquals(start.getTime() + 6 * HOUR, grid.dtSlotStart.getTime());
        assertNull(grid.findViewById(5000));
        assertEquals(0, grid.arChanCodes.length);
    }

    @Test
    public void anEmptyFirstSlotShowsAnEmptyGuide() throws Exception {
        replyTo("GtvGetEpgThree.aspx", "");
        EpgGrid grid = (EpgGrid) Screens.start(new Intent("ie.valvovo.ftv01.EpgGrid"));
        // An empty first slot still sets arChanCodes, and no button is created.
        Screens.waitFor(() -> grid.arChanCodes != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(grid.findViewById(5000));
    }

    @Test
    public void aSingleIconWithoutSeparatorStillLoadsTheGuide() throws Exception {
        // An icon list holding a single URL with no separator must still load the guide.
        replyTo("GtvGetIconList.aspx", server.url() + "/rayon/icons/NEWS1.png");
        loaded((EpgGrid) Screens.start(new Intent("ie.valvovo.ftv01.EpgGrid")));
    }

    private static void right(EpgGrid grid) throws Exception {
        // Sends a right key press, then lets finished downloads through and runs their main-thread
        // callbacks.
        grid.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        awaitDownloads();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void move(EpgGrid grid, int how, int hours) {
        move(grid, "NEWS1", how, hours);
    }

    /** Right/left at the row's end, or day button 1002/1003; the window moves by hours (0: clamped or refused). */
    private static void move(EpgGrid grid, String chan, int how, int hours) {
        Date before = grid.dtSlotStart;
        // Ids above 1000 are the day buttons; key codes such as DPAD_RIGHT are far below that.
        if (how > 1000) {
            grid.findViewById(how).performClick();
        } else {
            boolean right = how == KeyEvent.KEYCODE_DPAD_RIGHT;
            // Row moves happen from the end buttons, so right focuses the row's last button and
            // left its first.
            button(grid, (right ? grid.htChanLastBtn : grid.htChanFirstBtn).get(chan)).requestFocus();
            grid.onKeyDown(how, new KeyEvent(KeyEvent.ACTION_DOWN, how));
        }
        Screens.waitFor(() -> grid.findViewById(5000) != null && !grid.bSlotMovingToNext && !grid.bSlotMovingToPrev);
        // A nonzero hours value must be the exact shift; zero accepts a refused or clamped move,
        // which never ends later.
        if (hours != 0) assertEquals(before.getTime() + hours * HOUR, grid.dtSlotStart.getTime());
        else assertTrue(!grid.dtSlotStart.after(before));
    }

    private static void loaded(EpgGrid grid) {
        Screens.waitFor(() -> grid.findViewById(5000) != null);
    }

    /** Clicks a programme, picks the first item of its context menu and returns that item's title. */
    private static String pickFromMenu(EpgGrid grid, int prog) {
        button(grid, prog).performClick();
        // The programme's menu is the list of the latest alert dialog; its first item is clicked,
        // and then posted work runs.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = items.getAdapter().getItem(0).toString();
        shadowOf(items).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    private static List<ProgTime> progs(EpgGrid grid) {
        // mProgs is read by reflection; its order matches the button ids.
        return ReflectionHelpers.getField(grid, "mProgs");
    }

    private static TextView button(EpgGrid grid, int prog) {
        // Programme n's button has id 5000 + n.
        return grid.findViewById(5000 + prog);
    }

    private static String text(EpgGrid grid, int id) {
        return ((TextView) grid.findViewById(id)).getText().toString();
    }

    private static Date day(Date date, int plusDays) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Gives midnight plusDays from date. Calendar rolls over, so day 31 plus 1 becomes the
        // next month's 1st.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + plusDays, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static int minutes(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Minutes since midnight; for example, 21:30 gives 1290.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private static String weekday(Date date) {
        // The English weekday name, as used in the day label.
        return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(date);
    }
}
