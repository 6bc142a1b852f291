/*
 * Drives CategoriesActivity, opened from the main menu, against the test server. It covers the
 * main and sub genre spinners, the programme list for the chosen pair, and each row's popup, which
 * offers replay of an aired programme and the programme dialog otherwise. pick and settle change a
 * genre through its button's popup, then wait for a new adapter and a hidden progress bar. row
 * lays the list out to find a row by its texts, startAt rewrites a programme's start, and popup
 * and choose read and fire a row's menu; popup or pick must run before choose.
 */
package ie.valvovo.ftv01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// job 12: genres
public class CategoriesTest extends ServerTest {

    /**
     * Reassigned by rotate, since a recreated screen is a new instance; every helper reads its
     * views through this field.
     */
    private CategoriesActivity cats;
    /**
     * Set by pick and popup; choose acts on whichever menu was stored last.
     */
    private PopupMenu popup;
    /**
     * Expected start of the replayed programme, set to yesterday in the first test and later by
     * startAt; the timestamp assertions format it with stamp.
     */
    private Calendar start;

    @Test
    public void genresLeadToProgrammesAndAnAiredOneReplays() throws Exception {
        logIn("viewer@example.com", "secret1");
        openCategories();
        assertEquals(List.of("Sport", "News and Factual", "Entertainment"), items(R.id.spMainGenres));
        // Sport comes first, so its sub genres are the ones listed before any pick.
        assertEquals(List.of("Football", "Tennis"), items(R.id.spSubGenres));
        assertEquals(42, programmes().getAdapter().getItemCount());     // 6 a day, 3 days back to 3 ahead
        pick(R.id.btMainGen, "News and Factual");
        assertEquals(List.of("News", "Nature"), items(R.id.spSubGenres));
        pick(R.id.btSubGen, "Nature");
        assertEquals("Sub Genre: Nature", ((Button) cats.findViewById(R.id.btSubGen)).getText().toString());
        assertEquals(21, programmes().getAdapter().getItemCount());
        assertEquals(List.of("Replay this programme"), popup(row("Wild Coasts", "Yesterday 09:00")));
        choose("Replay this programme");
        // The replay choice starts the playback action, carrying the channel, the start and the
        // title as extras.
        Intent play = Screens.nextIntent();
        assertEquals("ie.valvovo.ftv01.IboxPlaybackAct", play.getAction());
        assertEquals("NEWS1", play.getStringExtra("chancode"));
        start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        // stamp gives ddMMyyyyHHmm. Its first eight characters are yesterday's ddMMyyyy, and the
        // row's 09:00 is appended as 0900.
        assertEquals(stamp(start).substring(0, 8) + "0900", play.getStringExtra("timestamp"));
        assertEquals("Wild Coasts", play.getStringExtra("progname"));
    }

    @Test
    public void replayNeedsALoginTheChannelAndAStartMoreThanFiveMinutesAgo() throws Exception {
        // There is no logIn here, so the first replay attempt runs logged out.
        openCategories();
        pick(R.id.btMainGen, "News and Factual");
        pick(R.id.btSubGen, "Nature");
        popup(row("Wild Coasts", "Yesterday 09:00"));
        choose("Replay this programme");
        assertEquals("Unable to play channel, because you are not logged in.", ShadowToast.getTextOfLatestToast());
        // Logged out, the choice only shows the toast and starts nothing.
        assertNull(Screens.nextIntent());
        logIn("viewer@example.com", "secret1");
        popup(row("Animal Friends", "Yesterday 09:00"));               // Kids One: not in the package
        choose("Replay this programme");
        // Idling the main looper lets the dialog fragment be added before it is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cats.getFragmentManager().findFragmentByTag("upgrade") instanceof UpgradeOnPlayDialogFragment);
        assertNull(Screens.nextIntent());
        // A future programme offers only the programme dialog entry.
        assertEquals(List.of("Not aired yet"), popup(row("Wild Coasts", "Tomorrow 09:00")));
        View row = startAt(row("Wild Coasts", "Yesterday 09:00"), -3);  // 3 to 4 minutes ago: live
        assertEquals(List.of("Not aired yet"), popup(row));
        // Six minutes back is past the five-minute rule, so the same row now offers replay.
        // startAt returns the row it changed, so the row can be reused.
        assertEquals(List.of("Replay this programme"), popup(startAt(row, -6)));
        choose("Replay this programme");
        // stamp drops the seconds, so the extra must name the same minute that startAt chose.
        assertEquals(stamp(start), Screens.nextIntent().getStringExtra("timestamp"));
    }

    @Test
    public void notAiredYetOpensTheProgrammeDialog() {
        // Opening the programme dialog needs no login.
        openCategories();
        pick(R.id.btMainGen, "News and Factual");
        pick(R.id.btSubGen, "Nature");
        popup(row("Wild Coasts", "Tomorrow 09:00"));
        choose("Not aired yet");
        ProgrammeDialogActivity dialog = (ProgrammeDialogActivity) Screens.next();
        assertEquals("Wild Coasts", text(dialog.getWindow().getDecorView(), R.id.tvDialogProg));
        // A programme still to air shows the reminder button.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btRemind).getVisibility());
    }

    @Test
    public void aRotatedScreenKeepsItsGenresAndNoOtherScreenDoes() throws Exception {
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this waiting task holds back every
        // later task queued on it, including any started with plain execute(). As a result, the
        // screen's first download cannot finish before the recreate.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { hold.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
        Screens.start(new Intent("ie.valvovo.ftv01.MainMenu")).findViewById(R.id.btnCat).performClick();
        // The controller for the intent the button started lets the test recreate that exact
        // screen.
        ActivityController<? extends Activity> screen = Screens.controller(Screens.nextIntent());
        screen.recreate();                      // while the main genres load: both screens' chains run
        hold.countDown();
        // Each round lets finished downloads through and then runs their main-thread callbacks,
        // which move both the old and the recreated screen on a stage.
        for (int stage = 0; stage < 3; stage++) {   // both chains: main genres, sub-genres, programmes
            awaitDownloads();
            shadowOf(Looper.getMainLooper()).idle();
        }
        cats = (CategoriesActivity) screen.get();
        // With null as before, settle only needs some adapter and a hidden progress bar.
        settle(null);
        pick(R.id.btMainGen, "News and Factual");
        pick(R.id.btSubGen, "Nature");
        rotate(screen);
        // The recreated screen keeps the chosen sub genre.
        assertEquals("Sub Genre: Nature", text(cats.getWindow().getDecorView(), R.id.btSubGen));
        pick(R.id.btMainGen, "Sport");
        // Choosing another main genre resets the sub genre to that genre's first one.
        assertEquals("Sub Genre: Football", text(cats.getWindow().getDecorView(), R.id.btSubGen));
        pick(R.id.btMainGen, "News and Factual");
        pick(R.id.btSubGen, "Nature");
        rotate(screen);
        // A fresh screen opened from the menu starts at the first genres again, whatever the
        // rotated one held.
        openCategories();
        assertEquals("Main Genre: Sport", text(cats.getWindow().getDecorView(), R.id.btMainGen));
        assertEquals("Sub Genre: Football", text(cats.getWindow().getDecorView(), R.id.btSubGen));
    }

    @Test
    public void aBadGenreEntryEndsTheList() throws Exception {
        // The second entry has no MainCat, so parsing stops after Sport and the earlier entry
        // stays.
        replyTo("EpgMainCats.aspx", "[{\"MainCat\":\"Sport\",\"MainCatID\":1},{\"MainCatID\":2}]");
        openCategories();
        assertEquals(List.of("Sport"), items(R.id.spMainGenres));
        assertEquals(List.of("Football", "Tennis"), items(R.id.spSubGenres));
    }

    private void rotate(ActivityController<? extends Activity> screen) {
        screen.recreate();
        cats = (CategoriesActivity) screen.get();
        settle(null);
    }

    private void openCategories() {
        Screens.start(new Intent("ie.valvovo.ftv01.MainMenu")).findViewById(R.id.btnCat).performClick();
        // Screens.next gives the screen the click started, and settle then waits for its first
        // programmes.
        cats = (CategoriesActivity) Screens.next();
        settle(null);
    }

    private RecyclerView programmes() {
        return cats.findViewById(R.id.recyclerView);
    }

    /**
     * Returns the spinner's entries in order, as strings.
     */
    private List<String> items(int spinner) {
        Spinner s = cats.findViewById(spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) items.add(s.getItemAtPosition(i).toString());
        return items;
    }

    /** Re-chooses a genre through its button's popup menu and waits for the new programmes. */
    private void pick(int button, String genre) {
        // The old adapter is kept so settle can recognise the reloaded list by a different adapter
        // object.
        RecyclerView.Adapter<?> before = programmes().getAdapter();
        cats.findViewById(button).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        choose(genre);
        settle(before);
    }

    /** Waits for new programmes and a quiet screen (a spinner callback may start one more download). */
    private void settle(RecyclerView.Adapter<?> before) {
        // Once the first pass is satisfied, the second idles again and rechecks, so a load that a
        // callback starts at that point is waited for too.
        for (int pass = 0; pass < 2; pass++)
            Screens.waitFor(() -> {
                // Advances the main looper's clock by 100 ms, running whatever was posted for that
                // span.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return programmes().getAdapter() != before
                        && cats.findViewById(R.id.progressBarCat).getVisibility() == View.GONE;
            });
    }

    private View row(String title, String aired) {
        RecyclerView rv = programmes();
        // A fixed 1000 by 100000 pixel layout makes the RecyclerView create rows far down the list
        // as well. Otherwise those rows would not exist as children to search.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 100000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (text(row, R.id.tvProg).equals(title) && text(row, R.id.tvAired).equals(aired)) return row;
        }
        // No row matched both the title and the aired text.
        throw new AssertionError("no row " + title + " " + aired);
    }

    /** Gives the row's programme a start the given minutes from now (to the minute). */
    private View startAt(View row, int minutes) {
        // The change goes into the list the adapter holds, reached by reflection. The row's shown
        // texts are not rebound; only the programme behind the row changes.
        List<Programme> progs = ReflectionHelpers.getField(programmes().getAdapter(), "mProgrammes");
        int pos = programmes().getChildAdapterPosition(row);
        Programme p = progs.get(pos);
        start = Calendar.getInstance();
        start.add(Calendar.MINUTE, minutes);
        // Every other field is kept. The Date and its HH:mm come from the same instant, so at
        // 14:37 with -6 both say 14:31.
        progs.set(pos, new Programme(p.getChannel(), p.getCode(), p.getTitle(), p.getDesc(), p.getStartDay(),
                start.getTime(), new SimpleDateFormat("HH:mm").format(start.getTime())));
        return row;
    }

    private List<String> popup(View row) {
        // Clicking the row opens its popup, which is stored for choose; the titles come back in
        // menu order.
        row.performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> items = new ArrayList<>();
        for (int j = 0; j < popup.getMenu().size(); j++) items.add(popup.getMenu().getItem(j).getTitle().toString());
        return items;
    }

    private void choose(String title) {
        Menu menu = popup.getMenu();
        // The listener is called directly for each item with the given title; a title that is not
        // in the menu does nothing.
        for (int j = 0; j < menu.size(); j++)
            if (menu.getItem(j).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(j));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Formats as ddMMyyyyHHmm, the form of the timestamp extra the replay intent carries.
     */
    private static String stamp(Calendar c) {
        return new SimpleDateFormat("ddMMyyyyHHmm").format(c.getTime());
    }
}
