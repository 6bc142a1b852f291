/*
 * Tests EpgByTime, whose FragTimes list decides what FragProgs shows. In clock mode, FragTimes
 * holds 96 hourly slots and FragProgs one programme per channel for the chosen slot. The heart
 * button filters that to favourites, or opens the favourites editor when none are saved. The
 * antenna button switches FragTimes to channel names and FragProgs to one channel's programmes.
 * open starts the screen and waits for the five channel rows, and checkSlots compares slot labels
 * and parameters with times worked out from the first slot.
 */
package ie.valvovo.ftv01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

// job 10: guide by time
public class EpgByTimeTest extends ServerTest {

    /**
     * Every channel code, in the order the guide lists them.
     */
    static final String[] ALL = {"NEWS1", "SPORT1", "MOVIE1", "KIDS1", "MUSIC1"};

    EpgByTime epg;
    FragTimes times;
    FragProgs progs;

    @Test
    public void slotsThenProgrammesByTimeFavouriteOrChannelAndAClickPlays() throws Exception {
        logIn("viewer@example.com", "secret1");
        open();
        assertEquals(96, times.getListAdapter().getCount());
        assertTrue(times.arTimeSlots[0].startsWith("Today "));
        assertArrayEquals(ALL, codes());
        // The selected programme's name is that of the first row.
        assertEquals(epg.mProgs.get(0).progName, ((TextView) epg.findViewById(R.id.textSelProgName)).getText().toString());

        // Clicking the third row plays with all five codes, not only package ones, at position 2.
        shadowOf(progs.getListView()).performItemClick(2);
        Intent play = Screens.nextIntent();
        assertEquals("ie.valvovo.ftv01.IboxPlayerAct", play.getAction());
        assertArrayEquals(ALL, play.getStringArrayExtra("chans"));
        assertEquals(2, play.getIntExtra("position", -1));

        epg.findViewById(R.id.btnEpgHeart).performClick();
        // No favourites are saved yet, so the heart opens the editor.
        assertEquals("ie.valvovo.ftv01.FavesEdit", Screens.nextIntent().getAction());
        prefs().PutString("FaveChanList", "KIDS1,NEWS1");
        epg.findViewById(R.id.btnEpgHeart).performClick();
        Screens.waitFor(() -> progs.getListView().getCount() == 2);
        // Favourites follow the guide's order, not the saved string's order: KIDS1,NEWS1 lists
        // NEWS1 first.
        assertArrayEquals(new String[] {"NEWS1", "KIDS1"}, codes());

        epg.findViewById(R.id.btnEpgAntenna).performClick();
        // In channel mode, FragTimes shows channel names and FragProgs the first channel's eight
        // programmes.
        Screens.waitFor(() -> progs.getListView().getCount() == 8);
        assertArrayEquals(new String[] {"News One", "Sport One", "Movie One", "Kids One", "Music One"}, times.arTimeSlots);
        assertEquals("00:00-06:00", epg.mProgs.get(0).times);
        assertEquals("Overnight News", epg.mProgs.get(0).progName);
        assertEquals("World Tonight", epg.mProgs.get(7).progName);
    }

    @Test
    public void slotsAreTheNext96HoursAndClockModeRestoresThemForAllChannels() throws Exception {
        long before = hourStart();
        open();
        checkSlots(before);
        // Slot 0 is the current hour, so the search starts at 1 and stops at the first slot at
        // 00:00.
        int midnight = 1;
        while (!times.arTimeSlotParams[midnight].endsWith(" 00:00")) midnight++;
        shadowOf(times.getListView()).performItemClick(midnight);
        // Picking midnight shows what airs then, including a 23:00-01:00 programme that began the
        // day before.
        Screens.waitFor(() -> "00:00-06:00".equals(epg.mProgs.get(0).times) && "23:00-01:00".equals(epg.mProgs.get(2).times));
        assertEquals("Overnight News", epg.mProgs.get(0).progName);
        assertEquals("Late Night Feature", epg.mProgs.get(2).progName);

        prefs().PutString("FaveChanList", "MUSIC1");
        epg.findViewById(R.id.btnEpgHeart).performClick();
        Screens.waitFor(() -> progs.getListView().getCount() == 1);
        epg.findViewById(R.id.btnEpgAntenna).performClick();
        Screens.waitFor(() -> progs.getListView().getCount() == 8);
        // Clock mode rebuilds the slots from the hour at the press, so before is taken just ahead
        // of it.
        before = hourStart();
        epg.findViewById(R.id.btnEpgClock).performClick();
        Screens.waitFor(() -> progs.getListView().getCount() == 5);
        checkSlots(before);
        assertArrayEquals(ALL, codes());
    }

    @Test
    public void leavingWhileTheChannelsLoadIsSafe() throws Exception {
        // The channel download is started and the screen destroyed; letting that download finish
        // and its callback run must not throw.
        ActivityController<? extends Activity> screen = Screens.controller(new Intent("ie.valvovo.ftv01.EpgByTime"));
        screen.get().findViewById(R.id.btnEpgAntenna).performClick();
        screen.pause().stop().destroy();
        awaitDownloads();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        epg = (EpgByTime) Screens.start(new Intent("ie.valvovo.ftv01.EpgByTime"));
        times = (FragTimes) epg.getFragmentManager().findFragmentById(R.id.fragTimes);
        progs = (FragProgs) epg.getFragmentManager().findFragmentById(R.id.fragProgs);
        // Waits for both the five rows and the channel codes array to be set.
        Screens.waitFor(() -> progs.getListView().getCount() == 5 && progs.arChanCodes != null);
    }

    /** 96 hourly slots from this hour (as it was before, or is now): "Today HH:mm", or the weekday on later days. */
    private void checkSlots(long before) throws Exception {
        SimpleDateFormat param = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.UK);
        long first = param.parse(times.arTimeSlotParams[0]).getTime();
        // The hour may turn between taking before and building the slots, so either start is
        // accepted.
        assertTrue(first == before || first == hourStart());
        assertEquals(96, times.arTimeSlots.length);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        for (int i = 0; i < 96; i++) {
            Date slot = new Date(first + i * 3600000L);
            assertEquals(param.format(slot), times.arTimeSlotParams[i]);
            // Only slots on the first slot's calendar day say Today. Starting from 22:00, the slot
            // two hours on is 00:00 and is named by its weekday.
            String name = day.format(slot).equals(day.format(new Date(first)))
                    ? "Today" : new SimpleDateFormat("EEEE", Locale.UK).format(slot);
            assertEquals(name + new SimpleDateFormat(" HH:mm").format(slot), times.arTimeSlots[i]);
        }
    }

    private String[] codes() {
        return epg.mProgs.stream().map(p -> p.code).toArray(String[]::new);
    }

    /**
     * Returns the start of this hour, with minutes, seconds and milliseconds zeroed.
     */
    private static long hourStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
