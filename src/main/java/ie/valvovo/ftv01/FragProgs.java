/*
 * Lists EPG programmes passed in through populate and mirrors the selected programme into four
 * text views of the host activity. A row click starts the player, but only for a user with a
 * stored token. On creation the fragment downloads the channel code list in the background;
 * onDataComplete turns it into arChanCodes, which a click passes as the player's playlist, with
 * the programme's channel as the start position. If that code is not in the list, or the list has
 * not arrived, the player gets a one-entry playlist of just that channel. populate may be called
 * repeatedly: the adapter is made once and afterwards only notified.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FragProgs extends ListFragment {

	EpgProgAdapter myAdapter;
	/**
	 * Set by populate and indexed by row position in the selection listener, in populate and in
	 * onListItemClick.
	 */
	public ArrayList<EpgProg> mProgs;
	private final String LOG_TAG = "IboxFragProgs";
	
	/**
	 * Null until the code download finishes; onListItemClick handles a null array through
	 * GetArrayPos.
	 */
	String[] arChanCodes;
	
	private JSONDownloader mJSONDownloader;
	/**
	 * Filled on the main thread by onPostExecute, in the order the server sent the records.
	 */
	public ArrayList<String> mChanCodes = new ArrayList<String>();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final ListView listView = getListView(); 
		// Single-choice mode plus a selection listener makes the details follow the selected row
		// as it moves, not only on a click.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listView.setPadding( 0, 5, 30, 5 );
		listView.setVerticalScrollBarEnabled(false);
		listView.setActivated( false );
		
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> a, View v, int position,
					long id) {
				
				// The text views belong to the host activity's layout, not to this fragment's
				// list, so they are looked up through getActivity() on each event.
				Activity theActivity = getActivity();
				// Set selected programme data				
				TextView textSelChan = (TextView) theActivity.findViewById(R.id.textSelProgChan);
				textSelChan.setText(mProgs.get(position).chanName);
				
				TextView textSelTime = (TextView) theActivity.findViewById(R.id.textSelProgTime);
				textSelTime.setText(mProgs.get(position).times);
				
				TextView textSelName = (TextView) theActivity.findViewById(R.id.textSelProgName);
				textSelName.setText(mProgs.get(position).progName);
				
				TextView textSelDesc = (TextView) theActivity.findViewById(R.id.textSelProgDesc);
				textSelDesc.setText(mProgs.get(position).progDetails);				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		}); 
		
		mJSONDownloader = new JSONDownloader();        		
		// The null second argument means no cookie header is sent.
		mJSONDownloader.execute("http://www.valvovo.ie/rayon/GtvGetChanCodes.aspx", null);
	} 

	@Override 
	public void onListItemClick(ListView l, View v, int position, long id) { 
		// When no token is stored, the click does nothing.
		if (TokenExists()) {
			
    		// Case-insensitive lookup of the programme's channel; for example, codes A, B, C and a
    		// programme on "b" give 1, so the player opens the full list at B.
    		int intPlayChan = FragProgs.this.GetArrayPos(arChanCodes, mProgs.get(position).code);
    		
    		if (intPlayChan >=0) {
    			Intent ipack2 = new Intent("ie.valvovo.ftv01.IboxPlayerAct");
				Bundle b2 = new Bundle();
				
				b2.putInt("position", intPlayChan);
				b2.putStringArray("chans", arChanCodes);
				ipack2.putExtras(b2);
				startActivity(ipack2);    			    			    			
    		} else {
    			// Fallback: a one-entry playlist holding only this channel, started at position 0.
    			Intent ipack3 = new Intent("ie.valvovo.ftv01.IboxPlayerAct");
				Bundle b3 = new Bundle();
				
				b3.putInt("position", 0);
				b3.putStringArray("chans", new String[] { mProgs.get(position).code} );
				ipack3.putExtras(b3);
				startActivity(ipack3);
    		}
		}
	} 

	@Override
    public void onResume() {
    	super.onResume();        
    }

	/**
	 * The argument replaces the field by reference; it must hold at least one programme, because
	 * entry 0 fills the detail views without a check.
	 */
	public void populate(ArrayList<EpgProg> mProgs) {
		this.mProgs = mProgs;
		
		if (myAdapter == null) {
			myAdapter = new EpgProgAdapter(this);				
			this.setListAdapter(myAdapter);
        } else { 
            myAdapter.notifyDataSetChanged(); 
        } 				
					
		Activity theActivity = getActivity();
		// Set first programme data				
		TextView textSelChan = (TextView) theActivity.findViewById(R.id.textSelProgChan);
		textSelChan.setText(mProgs.get(0).chanName);
		
		TextView textSelTime = (TextView) theActivity.findViewById(R.id.textSelProgTime);
		textSelTime.setText(mProgs.get(0).times);
		
		TextView textSelName = (TextView) theActivity.findViewById(R.id.textSelProgName);
		textSelName.setText(mProgs.get(0).progName);
		
		TextView textSelDesc = (TextView) theActivity.findViewById(R.id.textSelProgDesc);
		textSelDesc.setText(mProgs.get(0).progDetails);
		
		ListView lv = getListView();
		// Selecting row 0 keeps the list in line with the details just shown.
		lv.setSelection(0);
	}
	
	/**
	 * Returns true only if "TokenAC" is stored with a non-empty value; the fragment must be
	 * attached, since the preferences are read through getActivity().
	 */
	private boolean TokenExists() {
		boolean bToken = false;
		SharedPreferences sp = getActivity().getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);											
		// Check for a stored access token						
		if (sp.contains("TokenAC")) {
			String s = sp.getString("TokenAC", "");
			if (s.length() >= 1) {
				bToken = true;							
			}
		}	
		return bToken;
	}
	
	private class JSONDownloader extends AsyncTask<String, Void, String> 
	{    	
    	private String mUrl;
    	
        @Override
        protected String doInBackground(String... params)
        {
            // A new client is made for each run; the finally block closes it on every exit path.
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = params[0];
            
            HttpGet request = new HttpGet(mUrl);
            // add cookie here, if required
            if (params.length > 1)  {
            	String sCookie = params[1];
            	if (sCookie != null) request.setHeader("cookie", sCookie);
            }
            
            // note that performing the following on the main thread blocks the UI, so we run it on a background thread.
            try {
                HttpResponse response = httpClient.execute(request);
                // Any status but 200 ends in null, and onPostExecute then leaves arChanCodes null.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                	return null;
                }

                final HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    InputStream stream = null;
                    try {
                        stream = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        // Lines are joined without separators; records are split on "~"
                        // afterwards, not on line breaks.
                        while((line = reader.readLine()) != null)
                            builder.append(line);
                        return builder.toString();
                    } finally {
                        if (stream != null) stream.close();
                        entity.consumeContent();
                    }
                }
            } catch(IOException e) {
                request.abort();
            } catch(IllegalStateException e) {
                request.abort();
            } catch(Exception e) {
                // Every failure aborts the request, and the method then returns null below.
                request.abort();
            } finally {
            	if (httpClient != null) httpClient.close();
            }
            return null;
            
        }

        // work with the result...
        // this will be executed in the main thread
        @Override
        protected void onPostExecute(String result)
        {
            // Returning here skips onDataComplete, so arChanCodes stays null.
            if (result == null) return;
            
            String arChan[];
                        
			try {		
				arChan = result.split("~");
			
				for (int i=0; i<arChan.length; i++) {
					String[] arChanDetails;
					
					// Only field 1, the code, is kept; a record without "^" throws, and the catch
					// below ends parsing with the codes read so far.
					arChanDetails = arChan[i].split("\\^");
					
					mChanCodes.add(arChanDetails[1]);				
				}
			} catch (Exception e) {}
			
			// Runs even after a parse failure, so arChanCodes holds whatever codes were read.
			onDataComplete();
        }
    }
    
	public void onDataComplete() {
		
		// Required for onListItemClick
		arChanCodes = new String[mChanCodes.size()];
		// The array is a snapshot; codes added to mChanCodes later would not appear in it.
		mChanCodes.toArray(arChanCodes);		
	}
	
	/**
	 * Linear case-insensitive search returning the first match or -1; a null array throws inside
	 * the try and also yields -1, which sends onListItemClick to its one-channel fallback.
	 */
	private int GetArrayPos(String[] a, String sVal) {
		try {
			for (int i=0; i<a.length; i++) {
				if (a[i].equalsIgnoreCase(sVal)) return i;							
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;					
	}
}
