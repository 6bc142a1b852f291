/*
 * Downloads the channel list once on creation, shows it as a multiple-choice list, and toggles a
 * channel's favourite state on each tap. JSONDownloader fetches a "~"-separated text of
 * "^"-separated records off the main thread. Its onPostExecute then fills three parallel lists
 * (names, codes, tick flags) that share row positions, and calls onDataComplete, which binds the
 * names and ticks the rows already in the stored list. onListItemClick rereads the stored list
 * through GetFaveChans on every tap, edits it, writes it back at once, and keeps mFaves in step
 * with the row's tick.
 */
package ie.valvovo.ftv01;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Lets the user tick favourite channels. The ticks are saved as a comma-separated code list under
 * "FaveChanList" in the "ie.valvovo.andtv.perfs" preferences, the same key that Favourites reads.
 */
public class FavesEdit extends ListActivity
{
	/**
	 * Started in onCreate; its result reaches the three lists below on the main thread.
	 */
	private JSONDownloader mJSONDownloader;
	
	/**
	 * Entry i of mChanNames, mChanCodes and mFaves all describe row i, so the three lists must
	 * grow together.
	 */
	public ArrayList<String> mChanNames = new ArrayList<String>();
	public ArrayList<String> mChanCodes = new ArrayList<String>();
	/**
	 * Mirrors the tick on each row; onListItemClick reads it to choose between adding and
	 * removing.
	 */
	public ArrayList<Boolean> mFaves = new ArrayList<Boolean>();	
	/**
	 * Copy of the stored comma list, reloaded by GetFaveChans and rewritten by onListItemClick; it
	 * is only current right after a GetFaveChans call.
	 */
	private String sFaveChans;
	
	
	private static final String LOG_TAG = "FavesEdit";	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		mJSONDownloader = new JSONDownloader();		
		// The second argument arrives as a null params[1], so no cookie header is sent.
		mJSONDownloader.execute("http://www.valvovo.ie/rayon/GtvGetChanCodes.aspx", null);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{	
		// The row position indexes mChanCodes directly, which holds because the rows are built
		// from mChanNames in the same order.
		String sChanCode = mChanCodes.get(position);
		
		SharedPreferences sp = getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
		
		// GetFaveChans also reloads sFaveChans, so the edits below start from what is stored
		// rather than from an older copy.
		if (GetFaveChans()) {
			if (mFaves.get(position) == true) {
				// Remove from Faves
				if (sFaveChans.contains(",")) {
					// With more than one entry, the list is rebuilt without the tapped code, and
					// every entry equal to it (case-sensitive) is dropped; for example "A,B,C"
					// with B tapped gives "A,C", and bFirst keeps a comma from leading the string.
					String[] arrFaves = this.GetFavesArray();				
					boolean bFirst = true;
					StringBuilder sb = new StringBuilder(); 
					for(int i=0; i<arrFaves.length; i++) {
						if (! sChanCode.equals(arrFaves[i])) {																				
							if (! bFirst) sb.append(",");							
							sb.append(arrFaves[i]);
							bFirst = false;
						}
					}
					this.sFaveChans = sb.toString();
					sp.edit().putString("FaveChanList", sFaveChans).commit();
					mFaves.set(position, false);
				} else {
					// Remove SINGLE Fave, so leaves an empty string 
					sFaveChans = "";
					// The key is removed rather than set empty; GetFaveChans treats a missing key
					// and an empty value alike as no favourites.
					sp.edit().remove("FaveChanList").commit();
					mFaves.set(position, false);
				}
			} else {
				// Add to Faves						
				sFaveChans += "," + sChanCode;
						
				// Appending keeps the earlier order: stored "A" plus a tap on B gives "A,B".
				sp.edit().putString("FaveChanList", sFaveChans).commit();
				mFaves.set(position, true);
			}			
		} else {
			// No Fave chans, so add the first one						
			// Add to Faves						
			sFaveChans = sChanCode;				
			// sFaveChans may still hold a value from an earlier call here, so it is overwritten
			// rather than appended to.
			sp.edit().putString("FaveChanList", sFaveChans).commit();
			mFaves.set(position, true);
		}		
		
		super.onListItemClick(l, v, position, id);
	}
			
	private class JSONDownloader extends AsyncTask<String, Void, String> 
	{    	
    	private String mUrl;
    	
        @Override
        protected String doInBackground(String... params)
        {
            // A new client is made for each run; the finally block closes it on every path,
            // including the early returns.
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
                // A status other than 200 gives null, which onPostExecute treats as nothing to
                // show.
                HttpResponse response = httpClient.execute(request);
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
                        // Lines are joined with no separator, so a body of "A^One" and "B^Two" on
                        // two lines becomes "A^OneB^Two"; records are split on "~" afterwards, not
                        // on line breaks.
                        while((line = reader.readLine()) != null)
                            builder.append(line);
                        return builder.toString();
                    } finally {
                        // Runs before the return value leaves the method, releasing the stream and
                        // the entity content.
                        if (stream != null) stream.close();
                        entity.consumeContent();
                    }
                }
            } catch(IOException e) {
                // Any failure aborts the request and falls through to the final return of null.
                request.abort();
            } catch(IllegalStateException e) {
                request.abort();
            } catch(Exception e) {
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
            // A failed download leaves the lists empty and skips onDataComplete, so no adapter is
            // set.
            if (result == null) return;
            
            String arChan[];
                        
			try {		
				// String.split drops trailing empty pieces, so "A^One~B^Two~" gives two records.
				arChan = result.split("~");
			
				for (int i=0; i<arChan.length; i++) {
					String[] arChanDetails;
					
					// "^" is a regex metacharacter, hence the escape; field 0 is the name and
					// field 1 the code.
					arChanDetails = arChan[i].split("\\^");
					
					// The code first, so a record with no "^" adds nothing and the lists stay in step.
					mChanCodes.add(arChanDetails[1]);
					mChanNames.add(arChanDetails[0]);
					mFaves.add(false);
				}
			} catch (Exception e) {}
			
			// Called even when parsing stopped early, binding whatever records were read.
			onDataComplete();
        }
    }
    
	public void onDataComplete() {

		String[] nameArray = new String[mChanNames.size()];
		mChanNames.toArray(nameArray);

		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, nameArray);
		
		ListView lv = getListView();
		// Multiple-choice mode lets several rows be ticked at once; the ticks below are set after
		// the adapter so that they apply to its rows.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(adapter);
		
		// Set the check marks
		if (GetFaveChans()) {
			String[] arFaves = this.GetFavesArray();
			String[] arChans = new String[mChanCodes.size()];
			mChanCodes.toArray(arChans);
			
			// Stored codes absent from the downloaded list give -1 and are skipped; matching here
			// ignores case.
			for (int i=0; i<arFaves.length; i++) {
				int index = this.GetArrayPos(arChans, arFaves[i]);
				if (index >= 0) {
					lv.setItemChecked(index, true);
					mFaves.set(index, true);					
				}
			}
		}			 
	}
	
	/**
	 * Linear search returning the first index whose string equals sVal ignoring case, or -1 when
	 * none does.
	 */
	private int GetArrayPos(String[] a, String sVal) {
		for (int i=0; i<a.length; i++) {
			if (a[i].equalsIgnoreCase(sVal)) return i;							
		}
		return -1;					
	}
	
	/**
	 * Splits sFaveChans into codes: "A,B" gives two, "A" gives one and "" gives none; each caller
	 * runs it only after GetFaveChans has returned true and loaded the field.
	 */
	private String[] GetFavesArray() {
		String[] arFaves;
		
		if (this.sFaveChans.contains(",")) {
			arFaves = this.sFaveChans.split(",");
		} else {
			if (this.sFaveChans.length()>0) {
				arFaves = new String[1];
				arFaves[0] = this.sFaveChans;
			} else {
				// Empty
				arFaves = new String[0];
			}
		}
		return arFaves;
	}
	
	/**
	 * Returns true only when the key exists with a non-empty value, which it loads into
	 * sFaveChans; for a missing key sFaveChans keeps its previous value.
	 */
	private boolean GetFaveChans() {
		boolean bHaveFaves = false;
		SharedPreferences sp = getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);											
		// Check for a stored Faves list						
		if (sp.contains("FaveChanList")) {
			this.sFaveChans = sp.getString("FaveChanList", "");
			if (this.sFaveChans.length() >= 1) {
				bHaveFaves = true;							
			}
		}		
		
		return bHaveFaves;
	}
}
