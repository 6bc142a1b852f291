package ie.valvovo.ftv01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

/**
 * The host sets these public fields before show(). They are not in arguments, so the host sets
 * them again on a fragment that the system recreates.
 */
public class ReminderDialogFragment extends DialogFragment {

    public String sProgName;
    public String sChanName;
    public String sProgTime;


    public interface CallBack {
        void onMyDialogFragmentDetached();
    }

    public CallBack mCallBack;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The leading "" makes null fields print as "null" instead of throwing.
        String sMsg = "" + this.sProgName + " on " + this.sChanName + " starts at " +this.sProgTime;

        // Auto-closes the reminder 90 seconds after the dialog is built.
        timerDelayRemoveDialog(90000); // 90 seconds

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(sMsg)
                .setTitle("iBox Reminder")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { dismiss(); }
                });

        return builder.create();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //This makes sure that the container activity has implemented
        //the callback interface. If not, it throws an exception.
        mCallBack = (CallBack)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //This will call method in the container activity.
        //Because the container activity implemented the callback interface.
        mCallBack.onMyDialogFragmentDetached();
    }

    public void timerDelayRemoveDialog(long time) {
        // The Handler uses the looper of the calling thread, here the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                            // the dialog may be gone already, or the app in the background
                            if (isAdded()) dismissAllowingStateLoss();
            }
        }, time);
    }

}
