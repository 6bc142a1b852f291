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
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class Login extends Activity implements View.OnClickListener {
	String sEmail;
	String sPwd;
	EditText editEmail;
	EditText editPwd;
	LinearLayout linProgressBar;
	private JSONDownloader mJSONDownloader;
	Button btnOK;
	Button btnCancel;
	String LOG_TAG="Login";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		btnOK=(Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	} // oncreate
	
	@SuppressWarnings("deprecation")
	@Override 
	public void onClick(View v) { 
	// for every click on the buttons, you get a call back to here!

		switch (v.getId()) { 
			case R.id.btnOK:  // OK btn clicked on screens
				editEmail = (EditText) findViewById(R.id.editEmail);
				editPwd = (EditText) findViewById(R.id.editPwd);
				sEmail=editEmail.getText().toString();
				sPwd=editPwd.getText().toString();
				if (sEmail.length()<5) {
					editEmail.setError(getString(R.string.email_reqd));
				} else if (sPwd.length()<1) {
					editPwd.setError(getString(R.string.pwd_reqd));
				} else if (!isValidEmail(sEmail)) {
					editEmail.setError(getString(R.string.email_invalid));
				}else {   // test against site
					linProgressBar=(LinearLayout) findViewById(R.id.linProgressSpinner);
					linProgressBar.setVisibility(View.VISIBLE);
					mJSONDownloader = new JSONDownloader();
					// the email and password go in the form body of a POST, out of the URL
					mJSONDownloader.execute("https://www.tvhub.example/rayon/GtvLoginTry14.aspx", null, "email="+ URLEncoder.encode(sEmail)  +"&pwd="+URLEncoder.encode(sPwd));
				}
				break;
			case R.id.btnCancel: // Cancel btn clicked on screens
				finish();
				break;
		}
	}

	// called back into activity when data downloaded from site
	public void onDataComplete(String Result, String Token, String PkgChans ) {
		linProgressBar.setVisibility(View.GONE);
		if (Result.equalsIgnoreCase("OK")) {  // passed
			if(PkgChans!=null) {
				SharedPreferences chanprefs = this.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
				chanprefs.edit().putString("ChansList", PkgChans).commit(); // comma separated list of chans watchable by user
				String[] ListChans = PkgChans.split(",");
				if (ListChans.length<25) Configuration.bOnTopPackage=false;
			}
			if (Token.length() > 0) {
				SaveToken(Token);
				// start the main menu activity
				Intent vidscr = new Intent("ie.valvovo.ftv01.MainMenu");
				startActivity(vidscr);    // create and start
			} else {  // no token found to save
				ShowAlert("Your login was successful, but a technical problem occurred.", "Login Problem");
			}
		} else {  // fail message
			if (Result.equals("BAD")) {  // bad login
				ShowAlert("Your login attempt has failed. Check if you have the correct email address and password.", "Login Problem");
			} else {
				ShowAlert(Result + ": Unable to Login", "Login Failure");
			}
		}
	} // data complete

	public void onDataError(){  // cannot connect to server
		linProgressBar.setVisibility(View.GONE); // hide spinner
		ShowAlert("Something is preventing this app from connecting to the TvHub servers. Please check if your internet connection is working on this device.", "Internet Connection Problem");
	}

	public void SaveToken(String sToken){
		SharedPreferences appprefs= this.getSharedPreferences("ie.valvovo.andtv.perfs",Context.MODE_PRIVATE);
		appprefs.edit().putString("TokenAC",sToken).commit();   // holds the login token for this session
	}

	public void ShowAlert(String sMsg, String sTitle){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// Setting Dialog Title
		alertDialog.setTitle(sTitle);
		// Setting Dialog Message
		alertDialog.setMessage(sMsg);
		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			// close the dialog and leave the login screen
				dialog.dismiss();
				finish();
			} // onclick
		});
		alertDialog.show(); // Showing Alert Message
	}
    // tool to validate email
    private static final boolean isValidEmail(CharSequence target) {
        try {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        } catch (NullPointerException exception) {
            return false;
        }
    }
	// downloads text from a URL in the background
	private class JSONDownloader extends AsyncTask<String, Void, String> {
		private String mUrl;  // url being fetched
		@Override
		protected String doInBackground(String... params) {
			AndroidHttpClient mClient = AndroidHttpClient.newInstance("Android Google-TV");
			mUrl = params[0];
			// an optional third parameter is sent as a form body by POST
			HttpRequestBase get = (params.length > 2 ? new HttpPost(mUrl) : new HttpGet(mUrl));
			// optional cookie header sent along with the request
			if (params.length > 1) {
				String sCookie = params[1];
				if (sCookie != null) get.setHeader("cookie", sCookie);
			}
			try {
				if (params.length > 2) {
					StringEntity body = new StringEntity(params[2]);
					body.setContentType("application/x-www-form-urlencoded");
					((HttpPost) get).setEntity(body);
				}
				HttpResponse getResponse = mClient.execute(get);
				int HTTPstatusCode = getResponse.getStatusLine().getStatusCode();
				if (HTTPstatusCode == HttpStatus.SC_OK) {
					HttpEntity getResponseEntity = getResponse.getEntity();
					if (getResponseEntity != null) {
						InputStream userStream = null;
						try {
							userStream = getResponseEntity.getContent();
							BufferedReader br = new BufferedReader(new InputStreamReader(userStream));
							StringBuilder sb = new StringBuilder();
							String strCurrentLine;
							while ((strCurrentLine = br.readLine()) != null) {
								sb.append(strCurrentLine);
							} // read whole file
							userStream.close();
							mClient.close();
							// return so we get to onPostExecute
							return sb.toString();
						} finally {
							if (userStream != null) {
								userStream.close();
							}
							getResponseEntity.consumeContent();
						}
					}
				}
			} catch (IOException e) {  // for our attempt to connect to server
				get.abort();
			} catch (IllegalStateException e) {
				get.abort();
			} catch (Exception e) {
				get.abort();
			} finally {
				if (mClient != null) {
					mClient.close();
				}
			}
			return null;
		} // do in background

			// parses the login reply from the site, called in main thread
		@Override
		protected void onPostExecute(String sData) {
			if (isFinishing()) return;  // the user left before the reply came
			String sResult;
			String sToken = "";
			String sChans = null;
			if (sData == null) {
                onDataError();
                return;
            } else {
                if (!sData.contains("~")) {
                    onDataError();
                    return;
                }
            }
			try {
				String[] Pairs =sData.split("~");
				sResult = Pairs[0];
				try {sToken = Pairs[1];} catch(ArrayIndexOutOfBoundsException eA){sToken=""; }  // OK
				// on success the channel list follows the token
				if (sResult.equalsIgnoreCase("OK"))  {
					try {
						sChans = Pairs[2];
					} catch (ArrayIndexOutOfBoundsException eChans) {
						sChans= null;
					}

				}
			} catch (Exception E){
				onDataError();
				return;  // quit on error
			}
			onDataComplete(sResult, sToken, sChans);
		} // POstExecute
	} // JSONDownloader
}
