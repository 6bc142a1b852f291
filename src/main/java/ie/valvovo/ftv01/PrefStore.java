package ie.valvovo.ftv01;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

// class to store small info items

public class PrefStore {

    /**
     * Held for the object's lifetime; MainMenu passes the application context.
     */
    Context contextApp;

    public PrefStore(Context context) {
        contextApp = context;
    }

    // put string method
    public void PutString(String key, String value) {
        // Every method uses the file "ie.valvovo.andtv.perfs", which MainMenu and ProgrammeAdapter
        // also open directly. Renaming it here splits the data.
        SharedPreferences prefs = contextApp.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread; its success result is ignored.
        prefs.edit().putString(key, value).commit();
    }


    // put Calendar method for EPG dates
    public void PutCalendar(String key, Calendar value) {
        // Stored as epoch milliseconds. GetCalendar rebuilds it in the device's default time zone.
        Long tsLong = value.getTimeInMillis();
        SharedPreferences prefs = contextApp.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        prefs.edit().putLong(key, tsLong).commit();
    }

    // store boolean value
    public void PutBoolean(String key, boolean value) {
        SharedPreferences prefs = contextApp.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).commit();
    }

    //get string method
    public String GetString(String key) {
        SharedPreferences prefs = contextApp.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        if (!prefs.contains(key)) {
            // A missing key and a stored empty string both return "", so callers cannot tell them
            // apart.
            return "";
        }
        return prefs.getString(key, "");
    }

    //get Calendar method
    public Calendar GetCalendar(String key) {
        SharedPreferences prefs = contextApp.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        if (!prefs.contains(key)) {
            // Callers must handle null for a missing key.
            return null;
        }
        long timeSt = prefs.getLong(key, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeSt);
        return calendar;
    }

    // check for key
    public boolean KeyExists(String key) {
        SharedPreferences prefs = contextApp.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    //get boolean method
    public boolean GetBoolean(String key) {
        SharedPreferences prefs = contextApp.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        if (!prefs.contains(key)) {
            return false;   // default valued returned if key doesnt exist
        }
        return prefs.getBoolean(key, false);
    }
}
