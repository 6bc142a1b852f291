/*
 * Opens the reminders database at version 1, creating its single REMIND table the first time the
 * file is made.
 */
package ie.valvovo.ftv01;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HelperSQL extends SQLiteOpenHelper {
    private static final String DB_NAME = "reminders.db";
    private static final int DB_VERSION = 1;
    public HelperSQL(Context oContext) {
        super(oContext, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row is one reminder, with its channel, programme heading and start time. DoneYN
        // starts at 0 unless an insert sets it.
        String SQL = "create table REMIND ("+
            "RemID integer primary key autoincrement," +  // reminder id
            "ChanCode text, " +  // channel id, to play
        	"ChanName text, " +  // display purposes
            "ProgName text, " + // heading for program
        	"StartTime integer, " +  // start time
            "DoneYN integer default 0" + // added for event or not
        		");";
        db.execSQL(SQL);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
