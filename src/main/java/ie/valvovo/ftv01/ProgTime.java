/*
 * Holds one programme's times and labels and works out how many minutes wide its bar should be.
 * The first constructor carries begin and end dates, padding and a first-of-day flag for grid
 * bars. The second carries a day name, leaving padding at zero and dateEnd empty. GetBarLengthMins
 * uses only the HH:mm times, while its overload parses full dates and clips the length to a
 * three-hour window.
 */
package ie.valvovo.ftv01;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// Programme Time class
public class ProgTime {

    public String beginTime, endTime, chanCode, chanName, progName, progDesc;
    public String dateBegin, dateEnd, dayName;
    public int minsPadding;
    public boolean firstProg;

    public ProgTime(String beginDt, String endDt, String bT, String eT, String cC,
                    String cN, String p, String pD, int minsPad, boolean firstp) {
        dateBegin = beginDt;
        dateEnd = endDt;
        beginTime = bT;
        endTime = eT;
        chanCode = cC;
        chanName = cN;
        progName = p;
        progDesc = pD;
        minsPadding = minsPad;
        firstProg = firstp;
        dayName = "";
    }

    public ProgTime(String bT, String eT, String cC, String cN,
                    String p, String pD, String dayNm, String dateBt) {
        beginTime = bT;
        endTime = eT;
        chanCode = cC;
        chanName = cN;
        progName = p;
        progDesc = pD;
        minsPadding = 0;
        firstProg = false;
        dayName = dayNm;
        dateBegin = dateBt;
        dateEnd = "";
    }

    public String GetDisplayTime() {
        return beginTime + "-" + endTime;
    }

    /**
     * For the first programme of the day the bar runs from midnight to the end: end 06:30 with
     * padding 5 gives 390 + 5 = 395. A programme from 23:00 to 01:00 ends before it begins, so
     * only 1440 - 1380 = 60 minutes up to midnight count, plus padding.
     */
    public int GetBarLengthMins() {

        int barLength = 0;
        if (firstProg) {
            // if first prog of the day then barLength
            // equals the endTime
            barLength = MinsFromMidnight(endTime)
                    + minsPadding;
        } else {
            int beginMins = MinsFromMidnight(beginTime);
            int endMins = MinsFromMidnight(endTime);
            if (endMins >= beginMins) {
                barLength = minsPadding + (endMins - beginMins);
            } else {
                // prog spans midnight
                barLength = (24 * 60) - beginMins + minsPadding;
            }
        }
        return barLength;
    }

    // overload: bar length clipped to the 3 hours from the given date
    public int GetBarLengthMins(Date firstLeftDate) {

        // calc barlength
        Date beginDt = StringToDate(dateBegin + " " + beginTime);
        Date endDt = StringToDate(dateEnd + " " + endTime);

        // The window runs from firstLeftDate to three hours later. With an 18:00 to 21:00 window,
        // a 17:30 to 19:00 programme starts at 90 minutes, loses 30 before the window and returns
        // 60 plus padding.
        int progLengthMins = minutesDiff(beginDt, endDt);

        // get the right-hand date
        Date rightDt = AddHoursToDate(firstLeftDate, 3);

        // now need to discount any stuff less than leftmost date
        if (beginDt.before(firstLeftDate)) {
            progLengthMins -= minutesDiff(beginDt, firstLeftDate);
        }

        // do same for any minutes more than rightmost date
        boolean beyondRightDate = endDt.after(rightDt);
        if (beyondRightDate == true) {
            progLengthMins -= minutesDiff(rightDt, endDt);
        }

        return progLengthMins + minsPadding;
    }

    private Date AddHoursToDate(Date leftDt, int hoursToAdd) {
        Calendar c = Calendar.getInstance();
        c.setTime(leftDt);
        c.add(Calendar.HOUR_OF_DAY, hoursToAdd);
        return c.getTime();
    }

    // mins between two dates
    private int minutesDiff(Date earlierDate, Date laterDate) {
        if (earlierDate == null || laterDate == null) return 0;
        // Each time is cut to whole minutes before subtracting, and a null date from a failed
        // parse gives 0.
        long diff = laterDate.getTime() / 60000 - earlierDate.getTime() / 60000;
        return (int) diff;
    }

    // convert String to Date
    private Date StringToDate(String dt) {
        // Expects text like dd-MMM-yyyy HH:mm with English month abbreviations, whatever the
        // device locale; a parse error returns null.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
        Date newDate;
        try {
            newDate = formatter.parse(dt);
        } catch (ParseException e) {
            return null;
        }
        return newDate;
    }


    /**
     * Expects H:mm or HH:mm: 07:45 gives 7 * 60 + 45 = 465.
     */
    private int MinsFromMidnight(String bcast) {
        String[] time = bcast.split(":");
        int hours = Integer.parseInt(time[0]);
        int minutes = Integer.parseInt(time[1]);
        return (hours * 60) + minutes;
    }
}
