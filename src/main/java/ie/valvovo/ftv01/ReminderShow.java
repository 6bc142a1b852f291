package ie.valvovo.ftv01;

import android.app.Activity;
import android.os.Bundle;

/**
 * Holder activity that exists only to show the reminder dialog. It finishes once the fragment
 * detaches.
 */
public class ReminderShow extends Activity implements ReminderDialogFragment.CallBack {

    String sProgName;
    String sChanName;
    String sProgTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ------- Retrieve the values sent via Intent ------
        Bundle b = getIntent().getExtras();
        // Keys match those RemindService puts. Without any extras, b is null and this throws.
        sProgName = b.getString("prog");
        sChanName = b.getString("chan");
        sProgTime = b.getString("time");
        //---------------------------------------------------

        // After a rotation the restored dialog gets the values again and is not shown twice.
        ReminderDialogFragment remFragment = (ReminderDialogFragment) getFragmentManager().findFragmentByTag("iBoxReminder");
        boolean bNew = (remFragment == null);
        if (bNew) remFragment = new ReminderDialogFragment();
        remFragment.sProgName = sProgName;
        remFragment.sChanName = sChanName;
        remFragment.sProgTime = sProgTime;
        // Tag "iBoxReminder" identifies the dialog in the fragment manager.
        if (bNew) remFragment.show(getFragmentManager(), "iBoxReminder");
    }

    //This should be called when your Dialog Fragment is closed,
    //so you are able to finish your activity.
    //If you don't you may just have a blank screen staring at you!
    @Override
    public void onMyDialogFragmentDetached() {
        this.finish();
    }
}
