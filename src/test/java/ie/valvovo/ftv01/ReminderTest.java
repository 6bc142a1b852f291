/*
 * Tests the programme dialog's Remind and Play buttons and the reminder alarm that later shows a
 * due programme, against the server and app set up by ServerTest. programme builds a Programme a
 * given number of minutes from now, and open starts the dialog for it through the manifest.
 * reminderStored reads the reminders database directly. alarm fires the next scheduled alarm and
 * runs the RemindService it starts, so a reminder must be stored and the alarms scheduled before
 * it is called.
 */
package ie.valvovo.ftv01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

// jobs 13 and 14: the programme dialog and its reminders
public class ReminderTest extends ServerTest {

    /** A programme of the genre lists starting minutesFromNow from now. */
    private static Programme programme(int minutesFromNow) {
        // start is now plus the offset, and day is start's own date at midnight, so both fields
        // agree across midnight: programme(60) at 23:30 gives time "00:30" and day the next date.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, minutesFromNow);
        String time = new SimpleDateFormat("HH:mm", Locale.UK).format(start.getTime());
        Calendar day = (Calendar) start.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        return new Programme("Sport One", "SPORT1", "Live Tennis", "Centre court.", "Today", day.getTime(), time);
    }

    /**
     * The action is resolved through the manifest by Screens.start, and the cast holds only if it
     * resolves to ProgrammeDialogActivity.
     */
    private static ProgrammeDialogActivity open(Programme programme) {
        Intent intent = new Intent("ie.valvovo.ftv01.ProgrammeDialogActivity");
        intent.putExtra("Programme", programme);
        return (ProgrammeDialogActivity) Screens.start(intent);
    }

    /**
     * A fresh DataLayer on the application context is opened and closed around the single query,
     * so each call sees what the dialog has written.
     */
    private static boolean reminderStored() {
        DataLayer data = new DataLayer(app());
        data.dbOpen();
        boolean stored = data.HasFutureReminders();
        data.dbClose();
        return stored;
    }

    @Test
    public void remindStoresUpcomingProgrammesOnly() {
        // Started two minutes ago: the Remind button is still shown, but the click is refused with
        // a toast and nothing is stored.
        ProgrammeDialogActivity dialog = open(programme(-2));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btRemind).getVisibility());
        dialog.findViewById(R.id.btRemind).performClick();
        assertEquals("You can only set reminders for programmes that did not started yet.", ShadowToast.getTextOfLatestToast());
        assertFalse(reminderStored());

        // An hour ahead the programme has not aired, so Play is hidden while Remind stores a
        // reminder.
        dialog = open(programme(60));
        assertEquals(View.GONE, dialog.findViewById(R.id.btPlay).getVisibility());
        dialog.findViewById(R.id.btRemind).performClick();
        assertEquals("Reminder Created", ShadowToast.getTextOfLatestToast());
        assertTrue(reminderStored());
    }

    @Test
    public void playOpensTheCatchUpPlayer() throws Exception {
        logIn("viewer@example.com", "secret1");
        Programme aired = programme(-60);
        ProgrammeDialogActivity dialog = open(aired);
        dialog.findViewById(R.id.btPlay).performClick();
        Intent play = Screens.nextIntent();
        assertEquals("ie.valvovo.ftv01.IboxPlaybackAct", play.getAction());
        assertEquals("SPORT1", play.getStringExtra("chancode"));
        // The expected timestamp is the start date as eight digits ddMMyyyy followed by the start
        // time without its colon, so a 19:15 start ends in "1915".
        assertEquals(new SimpleDateFormat("ddMMyyyy", Locale.UK).format(aired.getStartDate())
                + aired.getStartTime().replace(":", ""), play.getStringExtra("timestamp"));
        assertTrue(dialog.isFinishing());
        assertTrue(Screens.start(play) instanceof IboxPlaybackAct);
    }

    @Test
    public void alarmShowsADueReminderOnce() {
        // Five minutes ahead is upcoming, so the click stores a reminder that the alarm can find
        // due.
        Programme soon = programme(5);
        open(soon).findViewById(R.id.btRemind).performClick();
        // Registers the repeating alarm that alarm() fires; without it peekNextScheduledAlarm
        // finds nothing.
        WakefulIntentService.scheduleAlarms(new RemindListener(), app(), false);

        alarm();
        Intent show = waitForNext();
        assertEquals("ie.valvovo.ftv01.ReminderShow", show.getAction());
        ReminderShow screen = (ReminderShow) Screens.start(show);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Live Tennis on Sport One starts at " + soon.getStartTime(), shadowOf(dialog).getMessage().toString());
        // The positive button closes the ReminderShow screen; waitFor runs the main looper until
        // it is finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(screen::isFinishing);

        // A second alarm for the same reminder must start no screen; waitFor(() -> true) runs the
        // looper once before the check.
        alarm();
        Screens.waitFor(() -> true);
        assertNull(Screens.nextIntent());
    }

    @Test
    public void theReminderOutlivesARotationAndClosesItselfInTheBackground() {
        Intent intent = new Intent("ie.valvovo.ftv01.ReminderShow");
        intent.putExtra("prog", "Live Tennis").putExtra("chan", "Sport One").putExtra("time", "20:00");
        ActivityController<? extends Activity> screen = Screens.controller(intent);
        // recreate stands for a rotation; the dialog must then show exactly once.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // distinct and isShowing drop the dialogs recorded before the rotation that are no longer
        // on screen.
        List<String> shown = ShadowDialog.getShownDialogs().stream().distinct().filter(Dialog::isShowing)
                .map(dialog -> shadowOf((AlertDialog) dialog).getMessage().toString()).collect(Collectors.toList());
        assertEquals(List.of("Live Tennis on Sport One starts at 20:00"), shown);
        screen.pause().stop().saveInstanceState(new Bundle());     // the user has left the app
        // Advances the main looper's clock 90 seconds with the activity stopped, after which it
        // must have finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(screen.get().isFinishing());
    }

    // the repeating alarm goes off: its receiver wakes RemindService, which does its work
    private static void alarm() {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // assertNotNull fails the test if nothing scheduled an alarm beforehand.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        try {
            // The PendingIntent's checked exceptions become an AssertionError so the helper needs
            // no throws clause.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] service = new Intent[1];
        Screens.waitFor(() -> (service[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(RemindService.class.getName(), service[0].getComponent().getClassName());
        // Robolectric only records started services, so the service is built and given one start
        // command here.
        Robolectric.buildService(RemindService.class, service[0]).create().startCommand(0, 1);
    }

    private static Intent waitForNext() {
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = Screens.nextIntent()) != null);
        return next[0];
    }
}
