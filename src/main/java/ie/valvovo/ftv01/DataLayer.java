/*
 * Stores programme reminders in the REMIND table of a SQLite database reached through HelperSQL,
 * with start times held as epoch milliseconds. dbOpen must run before any other method, since it
 * is the only place db is assigned; dbClose closes through the helper. Reminders are inserted,
 * purged once more than a day old, counted if they start later than fifteen minutes ago, and
 * fetched one at a time from a ten-minute window either side of now, each fetched row being marked
 * done so later calls skip it.
 */
package ie.valvovo.ftv01;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataLayer
{
	/**
	 * Stays null until dbOpen runs; every query method uses it.
	 */
	private SQLiteDatabase db;
	private HelperSQL helpSQL;
	
	public DataLayer(Context context)
	{
		helpSQL = new HelperSQL(context);
	}
	
	public void dbOpen() throws SQLException 
	{
        db = helpSQL.getWritableDatabase();
    }
	
	public void dbClose() 
	{
		helpSQL.close();
	}
	
	//	create reminder in database
	public void CreateReminder(String chanCode, String chanName, String progName, long startTime)
	{
		ContentValues vals = new ContentValues(4);
		vals.put("ChanCode", chanCode);
		vals.put("ChanName", chanName);
		vals.put("ProgName", progName);
		// Stored as a long so the other methods can compare it numerically against the current
		// time.
		vals.put("StartTime", startTime);
		
		db.insert("REMIND", "StartTime", vals);
	}
	
	//	tidy up old records
	public void DeleteOldRows()
	{
		Date timeNow = new Date();
		// 1000*60*60*24 is 86,400,000 ms, which still fits in int arithmetic before being
		// subtracted from the long time.
		long nowInLongsMinusADay = timeNow.getTime() - 1000*60*60*24;
		String strWhere = "delete from REMIND" +
				" where StartTime < " + Long.toString(nowInLongsMinusADay);
		db.execSQL(strWhere);
	}
	
	//	determines whether there is a future reminder
	public boolean HasFutureReminders()
	{
		Date timeNow = new Date();
		// 1000*60*15 is 900,000 ms, so a reminder that started up to fifteen minutes ago still
		// counts as future.
		long nowInLongsMinusFifteen = timeNow.getTime() - 1000*60*15;

		String strWhere = "select count(*) as TheCount from REMIND" +
				" where StartTime > " + Long.toString(nowInLongsMinusFifteen);
		Cursor cursor = db.rawQuery(strWhere, null);
		if (cursor != null)
		{
			// A count(*) query always returns exactly one row, so moveToFirst lands on it.
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0)
			{
				cursor.close();
				return true;
			}
			else
			{
				cursor.close();
				return false;
			}
		}
		else
			return false;
	}
	
	//	returns a Prog object representing the next prog to remind, or null
	public RemindProg GetNextReminder()
	{
		RemindProg prog = null;
		Date timeNow = new Date();
		// 600000 ms is ten minutes; both window bounds are strict comparisons.
		long tenMinutesBeforeInLongs = timeNow.getTime() - 600000;
		long tenMinutesAfterInLongs = timeNow.getTime() + 600000;

		String strWhere = "select RemID, ChanCode, ChanName, ProgName, StartTime from REMIND"
				+ " where DoneYN != 1"
				+ " and StartTime > " + Long.toString(tenMinutesBeforeInLongs)
				+ " and StartTime < " + Long.toString(tenMinutesAfterInLongs)
				+ " order by RemID limit 1";
		Cursor cursor = db.rawQuery(strWhere, null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				prog = new RemindProg(
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						MilliTimeToHHMM(cursor.getString(4)));
				// The id is read before closing the cursor, then used to set DoneYN to 1 so this
				// reminder is not returned again.
				Integer rowID = cursor.getInt(0);
				cursor.close();
				String updateStr = "update REMIND set DoneYN = 1 where RemID = " + Integer.toString(rowID);
				db.execSQL(updateStr);
			} else cursor.close();
		}
		return prog;
	}
	
	private String MilliTimeToHHMM(String millis)
	{
		// The integer column read as a string gives its decimal text, which is parsed back;
		// formatting uses the default time zone in 24-hour form, so 0 ms shows as "00:00" under
		// UTC.
		long mills = Long.parseLong(millis);
		SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm", Locale.UK);
		return outFormat.format(new Date(mills));
	}
}
