/*
 * Shows the account menu, where two buttons open account pages in the in-app web view with the
 * stored device token appended to the URL, and a third signs the user out. onCreate reads the
 * token once from private shared preferences, and onClick uses that copy. Signing out deletes the
 * same preference key, shows a toast, opens the unregistered menu and finishes this screen.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class AcctMenu extends Activity implements View.OnClickListener
{
    /**
     * Filled by GetToken. If no token is stored it keeps its initial value, and that value is
     * appended to the account URLs.
     */
    String sDevToken = "";

    //account menu buttons
    Button btnStatus;
    Button btnHistory;
    Button btnBank;
    Button btnSignout;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_menu);

        btnStatus = (Button) findViewById(R.id.btnAcctStatus);
        btnHistory = (Button) findViewById(R.id.btnAcctHist);
        btnSignout = (Button) findViewById(R.id.btnAcctSignOut);
        btnStatus.setOnClickListener(this);
        btnHistory.setOnClickListener(this);
        btnSignout.setOnClickListener(this);

        // Must run before any click is handled, because both page buttons read sDevToken. It runs
        // once per creation, so a token stored later is not seen.
        GetToken();

        // initial focus
        btnStatus.requestFocus();
    }

    @Override
    public void onClick(View v)
    {
        Intent i = null;
        Bundle b = null;
        switch (v.getId())
        {
            case R.id.btnAcctStatus:
                i = new Intent("ie.valvovo.ftv01.MyWebView");
                b = new Bundle();
                // The URL root ends in a token query parameter, so the raw token is concatenated
                // straight after it. MyWebView receives the result under the key myURL.
                b.putString("myURL", Configuration.acctStatusUrlRoot + sDevToken);
                i.putExtras(b);
                startActivity(i);
                break;

            case R.id.btnAcctHist:
                i = new Intent("ie.valvovo.ftv01.MyWebView");
                b = new Bundle();
                b.putString("myURL", Configuration.acctHistUrlRoot + sDevToken);
                i.putExtras(b);
                startActivity(i);
                break;

            case R.id.btnAcctSignOut:
                // clear out token
                SharedPreferences sPerfs = getSharedPreferences("ie.valvovo.andtv.perfs", MODE_PRIVATE);
                // Uses the same preferences file and key that GetToken reads. commit() writes
                // synchronously, so the token is gone from storage before the next screen starts.
                sPerfs.edit().remove("TokenAC").commit();

                // create a Toast
                Toast.makeText(getApplicationContext(), "You have been logged out.", Toast.LENGTH_LONG).show();

                // goto unreg menu
                i = new Intent("ie.valvovo.ftv01.UnregMenu");
                startActivity(i);
                // finish() removes this menu from the back stack, so Back from the unregistered
                // menu cannot return to it.
                finish();
                break;
        }
    }

    // fetch token from preferences
    private boolean GetToken()
    {
        SharedPreferences sPerfs = getSharedPreferences("ie.valvovo.andtv.perfs", MODE_PRIVATE);

        // check if token exists
        if (!sPerfs.contains("TokenAC"))
            return false;

        // fetch it
        sDevToken = sPerfs.getString("TokenAC", "");
        if (sDevToken.length() >= 1)
            return true;
        else
            return false;
    }
}
