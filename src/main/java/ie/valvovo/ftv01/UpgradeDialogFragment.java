/*
 * Builds an OK/Cancel alert from sTitle, sMessage and sURL. OK starts the MyWebView action with
 * sURL in the myURL extra, and Cancel only closes the dialog.
 */
package ie.valvovo.ftv01;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Offers the upgrade page. Accepting opens MyWebView on sURL. The sign-up and on-play offers
 * change only the texts and the page.
 */
public class UpgradeDialogFragment extends DialogFragment {

    /**
     * These fields are package-private so subclass constructors can replace them. The initializers
     * run before a subclass constructor body, so whatever a subclass sets wins, and whatever it
     * leaves keeps these defaults.
     */
    String sTitle = "Upgrade";
    String sMessage = "Upgrade your package to watch more channels.";
    String sURL = Configuration.upgradeUrl;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(sTitle)
                .setMessage(sMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent("ie.valvovo.ftv01.MyWebView");
                        Bundle b = new Bundle();
                        b.putString("myURL", sURL);
                        i.putExtras(b);
                        startActivity(i);
                    }
                })
                .setNegativeButton("Cancel", null);
        return builder.create();
    }
}
