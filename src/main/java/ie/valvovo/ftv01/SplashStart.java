/*
 * Startup screen that chooses between the registered and unregistered menus. If a non-empty token
 * is stored, onCreate sends it in a background request. JSONDownloader splits the reply on ~ into
 * a status, a new token and a channel list, and passes them to onDataComplete. That method stores
 * the list and the token in shared preferences and starts the menu that matches the status. With
 * no stored token the unregistered menu starts at once. A missing or malformed reply goes to
 * onDataError, which shows an alert and finishes the activity after five seconds.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class SplashStart extends Activity {

    private JSONDownloader mJSONDownloader;
    /**
     * Token sent with the startup request; set only when GetToken finds the preference.
     */
    String sOldToken;
    String LOG_TAG = "SplashStart";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // check for existing token
        if(GetToken()){
        //try to log in and fetch another token
            mJSONDownloader = new JSONDownloader();
            // The stored token is appended to the query, and the null second element means no
            // cookie is sent.
            mJSONDownloader.execute(new String[] {"https://www.streamco.example/rayon/GtvInitToken14.aspx?token=" + sOldToken, null});
        }
        else{
        //display unregistered menu
            Intent i = new Intent("ie.valvovo.ftv01.UnregMenu");
            startActivity(i);
        }
        
    }

    /**
     * Called on the UI thread with the parsed reply. sToken is never null here because it defaults
     * to an empty string, while sChansList is null when the reply had fewer than three fields.
     */
    public void onDataComplete(final String sStatus, final String sToken, final String sChansList) {
        if(sChansList != null){
        	SharedPreferences settings = getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        	settings.edit().putString("ChansList", sChansList).commit();
        	String sChans[] = sChansList.split(",");
        	// A list of fewer than 25 comma-separated codes clears the static
        	// Configuration.bOnTopPackage flag, so a list of 10 channels clears it; nothing here
        	// sets the flag back to true.
        	if(sChans.length < 25){
        		// TODO this is very brittle, look for a better solution
        		Configuration.bOnTopPackage = false;
        	}
    	}
        
        // OK saves any new token and opens the main menu. BAD opens the unregistered menu without
        // touching the stored token. Any other status saves any new token, shows the status in an
        // alert and opens the unregistered menu.
        if(sStatus.equalsIgnoreCase("OK") == true){
            // enter registered menu
            // if token not empty, save it in sp
            if(sToken.length() > 0){
                    SaveToken(sToken);
            }
            
            // and load up main menu activity
            Intent i = new Intent("ie.valvovo.ftv01.MainMenu");
    		startActivity(i);
            
        }
        else if(sStatus.equalsIgnoreCase("BAD") == true){
            // enter unregistered menu
            Intent i = new Intent("ie.valvovo.ftv01.UnregMenu");
    		startActivity(i);
        }
        else{
            // enter unregistered menu
            // if token not empty, save it in sp
            if(sToken.length() > 0){
                SaveToken(sToken);
            }
            ShowAlert(sStatus + ": Please contact StreamCo Customer Service", "Contact Customer Service");
            Intent i = new Intent("ie.valvovo.ftv01.UnregMenu");
    		startActivity(i);
        }
    }
    /**
     * Shown for a null reply, a reply without ~, or a failure while splitting; the activity
     * finishes five seconds later through a Handler on this thread.
     */
    public void onDataError() {
        ShowAlert("Something is preventing this app from connecting to the StreamCo servers. " +
        		"Please check if your internet connection is working on this device.", 
        		"Internet Connection Problem");

    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    	public void run() {
    		// close the activity after a delay
    		finish();
    	     }
    	}, 5000);
    }

    /**
     * Writes the token under TokenAC, the key that GetToken and SearchEPG read.
     */
    public void SaveToken(String sNewToken) {
    SharedPreferences settings = getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
    settings.edit().putString("TokenAC", sNewToken).commit();
    }

    public void ShowAlert(String sMessage, String sTitle) {
    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setTitle(sTitle);
    alertDialog.setMessage(sMessage);
    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
     }
    });
    alertDialog.show();
    }
    
    /**
     * Returns true only when TokenAC is present and non-empty; as a side effect it stores the
     * value in sOldToken.
     */
    private boolean GetToken(){
        // try and get saved token
        boolean bRet;
        SharedPreferences settings = getSharedPreferences("ie.valvovo.andtv.perfs", MODE_PRIVATE);
        if(settings.contains("TokenAC")){
            sOldToken = settings.getString("TokenAC", "");
            bRet = sOldToken.length() >= 1;
            return bRet;
        }
        return false;
    }

    private class JSONDownloader extends AsyncTask<String, Void, String> {

        private String mUrl;

        @Override
        protected String doInBackground(String... params) {
            // Same request flow as the search downloader: params[0] is the URL and params[1] an
            // optional cookie. It returns null for a non-200 status or any exception, and
            // otherwise the body with line breaks removed.
            AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
        mUrl = params[0];
        HttpGet oGet = new HttpGet(mUrl);

        if(params.length > 1){
            // optional cookie header
            String sCookie = params[1];
            if(sCookie != null){
                oGet.setHeader("cookie", sCookie);
                }
        }
        
        try {
            HttpResponse oResp = client.execute(oGet);
            int iStatus = oResp.getStatusLine().getStatusCode();
        
            if (iStatus != HttpStatus.SC_OK) {
            return null;
                }
        
            final HttpEntity entity = oResp.getEntity();
            if (entity != null) {
            InputStream reader = null;
            try {
                reader = entity.getContent();
                final BufferedReader streamReader = new BufferedReader(new InputStreamReader(reader));
                final StringBuilder responseData = new StringBuilder();
                String readLine = null;
        
                while (((readLine = streamReader.readLine()) != null)) {
                    responseData.append(readLine);
                }
        
                reader.close();
                client.close();
                return responseData.toString();
                } 
                finally {
                    if (reader != null) {
                    reader.close();
                }
                    entity.consumeContent();
                }
            }
        } 
        catch (IOException e) {
            oGet.abort();
        } 
        catch (IllegalStateException e) {
            oGet.abort();
        } 
        catch (Exception e) {
            oGet.abort();				  
        } 
        finally {
            if (client != null) {
                client.close();
                }
            }
        return null;
        }

        @Override
        protected void onPostExecute(final String response) {
        // A null response means the request failed.
        if(response == null){
            onDataError();
            return;
        }
        if(response.contains("~")){    //if it has the expected ~ sign	
            String sStatus = "";
            String sNewToken = "";
            String sChans = null;
            try {
                    
                    // Field 0 is the status. Fields 1 and 2 are optional and keep their defaults,
                    // an empty token and a null list, when absent; for example, OK~abc gives
                    // status OK, token abc and no channel list.
                    String[] sDetails = response.split("~");
                    sStatus = sDetails[0];
                    // sStatus is "OK", "BAD" or another status message
                try{
                    sNewToken = sDetails[1];
                }
                catch(ArrayIndexOutOfBoundsException ex){
                    // no new token provided
                }
                try{
                    sChans = sDetails[2];
                }
                catch(ArrayIndexOutOfBoundsException ex){
                    // no channels list provided
                }
                } 
                catch (Exception e) {
                    onDataError();
                    return;
                }
            
                onDataComplete(sStatus, sNewToken, sChans);
            }
            else{
                onDataError();
                return;
            }
        }

        }

}
