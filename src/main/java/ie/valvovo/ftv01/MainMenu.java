/*
 * Shows the app's main menu, sends each button press to a screen started by an intent action
 * string, and offers a resume button for the last stored playback. setUI finds and wires the
 * buttons, and both it and onResume read the stored timestamp through PrefStore.
 * isResumingPossible accepts that timestamp only when it is between five minutes and seven days
 * old, and on that path calculateDayOfWeek stores a day label under DayName. playVideo then
 * forwards that label and the other stored playback strings to the playback screen, but only when
 * a login token is present. The resume button pulses by two animators that restart each other.
 */
package ie.valvovo.ftv01;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// Main Menu activity class

public class MainMenu extends Activity implements View.OnClickListener {

    /**
     * Every button reports to this activity's onClick, which tells them apart by view id;
     * btnResume is made visible in code only when a stored timestamp qualifies.
     */
    Button btnChanGuide, btnChanList, btnSearch, btnHelp,
            btnCat, btnFavourites, btnMyAccount, btnUpgrade, btnResume;
    /**
     * Stays true until onResume first starts the pulse, so returning to the menu later does not
     * start a second chain of animators on the same button.
     */
    private boolean firstAnimation = true;
    /**
     * Filled by GetFaveChans as a side effect; onClick only uses that method's boolean result.
     */
    String sFaveChans;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);

        this.setUI();
    }

    // associate UI with local vars
    private void setUI() {

        btnChanList = (Button) findViewById(R.id.btnChanList);
        btnChanGuide = (Button) findViewById(R.id.btnChanGuide);
        btnFavourites = (Button) findViewById(R.id.btnFavourites);
        btnMyAccount = (Button) findViewById(R.id.btnMyAccount);
        btnHelp = (Button) findViewById(R.id.btnHelp);
        btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnCat = (Button) findViewById(R.id.btnCat);
        btnResume = (Button) findViewById(R.id.btnResume);

        btnChanList.setOnClickListener(this);
        btnChanGuide.setOnClickListener(this);
        btnFavourites.setOnClickListener(this);
        btnMyAccount.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        btnUpgrade.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnCat.setOnClickListener(this);
        btnResume.setOnClickListener(this);

        // When Configuration.bOnTopPackage is set the upgrade button is removed from the layout
        // entirely (GONE), so key navigation skips it.
        if (Configuration.bOnTopPackage) {
            btnUpgrade.setVisibility(View.GONE);
        }

        // Gives the channel list initial focus so key navigation starts there.
        btnChanList.requestFocus();

        // check if resume button is relevant
        PrefStore p = new PrefStore(getApplicationContext());
        // GetString returns an empty string for a missing key, so this guard skips the parse when
        // nothing is stored; onResume repeats the same check, and it also runs right after
        // onCreate.
        if (!p.GetString("TimeStamp").isEmpty()) {
            if (isResumingPossible(p.GetString("TimeStamp"))) {
                btnResume.setVisibility(View.VISIBLE);
                btnResume.setOnClickListener(this);
            }
        }
    }

    // check if (a) recent (under 7 days) (b) at least 5 mins old,
    // then calc the nice day name
    private boolean isResumingPossible(String timeStamp) {

        // The substrings assume a twelve-character ddMMyyyyHHmm layout, the same layout
        // ProgrammeAdapter.playVideo builds for its timestamp extra; a shorter string throws here.
        String dd = timeStamp.substring(0, 2);
        String mon = timeStamp.substring(2, 4);
        String yyyy = timeStamp.substring(4, 8);
        String hrs = timeStamp.substring(8, 10);
        String min = timeStamp.substring(10, 12);

        Calendar selectedCal = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one; seconds and milliseconds keep their
        // values from getInstance.
        selectedCal.set(Integer.parseInt(yyyy),
                Integer.parseInt(mon) - 1,
                Integer.parseInt(dd),
                Integer.parseInt(hrs),
                Integer.parseInt(min));

        Date selectedDt = selectedCal.getTime();
        Date todayDt = new Date();

        // Milliseconds from the stored start to now; a start in the future makes this negative, so
        // days is zero or below but diff fails the five-minute test and the result is false.
        long diff = todayDt.getTime() - selectedDt.getTime();

        // Integer division truncates to whole days: 6 days 23 hours gives 6 and passes, exactly 7
        // days gives 7 and fails. A start 3 minutes ago (180000 ms) is then rejected by the 300000
        // ms test.
        long days = diff / (24 * 60 * 60 * 1000);
        if (days < 7L) {
            if (diff > 1000 * 60 * 5) {
                // Called only on the accepted path, so DayName is refreshed only when the resume
                // button will be shown.
                calculateDayOfWeek(selectedDt, todayDt, selectedCal);
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }


    /**
     * Stores a label under DayName for the resume screen: Today, Yesterday, or Last plus the
     * start's weekday name. Equal weekday names go to the day-of-month test for Today; different
     * names are tested against the day before today. Example: on a Wednesday, a start on the
     * previous day gives Yesterday, a start on Sunday gives Last Sunday.
     */
    private void calculateDayOfWeek(Date selectedDt, Date todayDt, Calendar selectedCal) {

        PrefStore p = new PrefStore(getApplicationContext());

        // EEEE gives the full weekday name in the default locale, so the weekday part of the label
        // follows the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        String selectedDay = sdf.format(selectedDt);
        String todayDay = sdf.format(todayDt);

        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(todayDt);

        boolean sameWeek = (selectedDay.equals(todayDay));

        if (sameWeek) {
            if (selectedCal.get(Calendar.DAY_OF_MONTH) == todayCal.get(Calendar.DAY_OF_MONTH))
                p.PutString("DayName", "Today");
            else
                p.PutString("DayName", "Last " + selectedDay);
        } else {
            // Compares day-of-month with the day before today, which may be in the last month.
            todayCal.add(Calendar.DAY_OF_MONTH, -1);
            if (selectedCal.get(Calendar.DAY_OF_MONTH) == todayCal.get(Calendar.DAY_OF_MONTH))
                p.PutString("DayName", "Yesterday");
            else
                p.PutString("DayName", "Last " + selectedDay);
        }

    }


    // fade in/out of replay button
    private void fadeIn() {

        // Alpha swings between 0.7 and 1 over one second each way; each animator's end listener
        // starts the other, so the pulse repeats with no set end.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(btnResume, "alpha", .7f, 1f);
        fadeIn.setDuration(1000);
        fadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeOut();
            }
        });
        fadeIn.start();
    }

    private void fadeOut() {

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(btnResume, "alpha", 1f, .7f);
        fadeOut.setDuration(1000);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeIn();
            }
        });
        fadeOut.start();
    }


    // back to the menu: recheck the resume button
    @Override
    protected void onResume(){
        super.onResume();
        // Focus returns to the channel list every time the menu comes back to the front.
        btnChanList.requestFocus();

        // check if resume button is relevant
        PrefStore p = new PrefStore(getApplicationContext());
        if(!p.GetString("TimeStamp").isEmpty()) {
            if (isResumingPossible(p.GetString("TimeStamp"))) {
                btnResume.setVisibility(View.VISIBLE);
                btnResume.setOnClickListener(this);
                // once only
                if (firstAnimation) {
                    fadeIn();
                    firstAnimation = false;
                }
            }
        }

    }

    //  UI handler
    public void onClick(View v) {

        Intent intent;

        // Screens are reached by action strings rather than classes, so each target needs a
        // matching intent filter or startActivity throws.
        switch (v.getId()) {

            case R.id.btnChanGuide:
                intent = new Intent("ie.valvovo.ftv01.EpgGrid");
                // The toast is shown only for the guide, just before its activity starts.
                Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_SHORT).show();
                startActivity(intent);
                break;

            case R.id.btnChanList:
                intent = new Intent("ie.valvovo.ftv01.IboxChanList");
                startActivity(intent);
                break;

            case R.id.btnCat:
                intent = new Intent("ie.valvovo.ftv01.CategoriesActivity");
                startActivity(intent);
                break;

            case R.id.btnFavourites:
                // With a non-empty stored favourites list the favourites screen opens; otherwise
                // the user goes straight to the editor to build one.
                if (GetFaveChans())
                    intent = new Intent("ie.valvovo.ftv01.Favourites");
                else
                    intent = new Intent("ie.valvovo.ftv01.FavesEdit");
                startActivity(intent);
                break;

            case R.id.btnHelp:
                // call webview here
                intent = new Intent("ie.valvovo.ftv01.MyWebView");
                // The help page address is passed in the myURL extra.
                Bundle b = new Bundle();
                b.putString("myURL", "http://www.tvhelp.example/mock/GtvHelpMainV03.htm");
                intent.putExtras(b);
                startActivity(intent);
                break;

            case R.id.btnMyAccount:
                intent = new Intent("ie.valvovo.ftv01.AcctMenu");
                startActivity(intent);
                break;

            case R.id.btnSearch:
                intent = new Intent("ie.valvovo.ftv01.SearchEPG");
                startActivity(intent);
                break;

            case R.id.btnUpgrade:
                // set up the dialog box
                DialogFragment fragment = new UpgradeDialogFragment();
                fragment.show(getFragmentManager(), "upgrade");
                break;

            case R.id.btnResume:
                playVideo();
                break;
        }

    }

    // go to video playback activity
    public void playVideo(){

        // Without a login token nothing is launched and a toast explains why.
        boolean tokenExists = TokenExists();
        if (tokenExists) {
            PrefStore prefStore = new PrefStore(this);
            Intent intentPlay = new Intent("ie.valvovo.ftv01.IboxPlaybackAct");
            Bundle b = new Bundle();
            // Every extra comes from PrefStore, so a missing key becomes an empty string; dayname
            // is the label calculateDayOfWeek stored when the resume button was checked.
            b.putString("chancode", prefStore.GetString("ChanCode"));
            b.putString("timestamp", prefStore.GetString("TimeStamp"));
            b.putString("displaytime", prefStore.GetString("DisplayTime"));
            b.putString("progname", prefStore.GetString("ProgName"));
            b.putString("progdesc", prefStore.GetString("ProgDesc"));
            b.putString("channame", prefStore.GetString("ChanName"));
            b.putString("dayname", prefStore.GetString("DayName"));
            intentPlay.putExtras(b);
            intentPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentPlay);
        } else {
            Toast.makeText(this,
                    "Unable to play channel, because you are not logged in.",
                    Toast.LENGTH_LONG).show();
        }

    }

    // if not logged in then user cant watch any channels
    private boolean TokenExists() {
        // Reads the same preference file PrefStore uses; true only when TokenAC exists and holds
        // at least one character.
        SharedPreferences prefs = this.getSharedPreferences(
                "ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        if (!prefs.contains("TokenAC")) return false;
        if (prefs.getString("TokenAC", "").length() < 1)
            return false;
        else {
            return true;
        }
    }

    /**
     * Same rule as TokenExists applied to FaveChanList: true only for a present, non-empty value,
     * which is also kept in sFaveChans.
     */
    private boolean GetFaveChans() {
        SharedPreferences prefs = getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        if (!prefs.contains("FaveChanList")) return false;
        sFaveChans = prefs.getString("FaveChanList", "");
        if (sFaveChans.length() < 1)
            return false;
        else {
            return true;
        }
    }

}
