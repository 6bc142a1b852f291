/*
 * Shows an EPG with a FragTimes list beside a FragProgs list, and three buttons that switch
 * between time-slot, favourites and channel modes. When FragTimes reports a selection through
 * onSlotSelected, populateProgArray builds a URL for the current mode and starts a JSONDownloader.
 * Its onPostExecute parses the text into mProgs, and onDataComplete passes that list to FragProgs.
 * bFavesMode, bChanMode and sFaveChans are shared between the click handler and URL building.
 * D-pad left and right move focus between the buttons and the two lists.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class EpgByTime extends Activity implements FragTimes.OnSlotSelectedListner, Button.OnClickListener
{
	private final String LOG_TAG = "IboxEpgByTime";
	/**
	 * Each slot selection replaces this with a new task.
	 */
	private JSONDownloader mJSONDownloader;
	/**
	 * One list reused by every download; it is cleared before being refilled.
	 */
	public ArrayList<EpgProg> mProgs;
	Button btnClock, btnHeart, btnAntenna;
	/**
	 * populateProgArray tests bChanMode first, so it takes precedence over bFavesMode.
	 */
	private boolean bFavesMode, bChanMode;
	/**
	 * Filled by GetFaveChans and appended to the slot URL in favourites mode.
	 */
	private String sFaveChans;
	
	public EpgByTime()
	{
		mProgs = new ArrayList<EpgProg>();
	}

	//	harvest the button handles
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epg_by_time);
		btnClock = (Button)findViewById(R.id.btnEpgClock);
		btnHeart = (Button)findViewById(R.id.btnEpgHeart);
		btnAntenna = (Button)findViewById(R.id.btnEpgAntenna);
		// Clock mode starts active, matching both mode flags being false.
		btnClock.setActivated(true);
		btnClock.requestFocus();
		btnClock.setOnClickListener(this);
		btnHeart.setOnClickListener(this);
		btnAntenna.setOnClickListener(this);
		bFavesMode = false;
		bChanMode = false;
	}
	
	//	once the JSON string has been downloaded, get the fragment that will display
	//	the records and pass the list of records into it
	private void onDataComplete()
	{
		FragmentManager fm = getFragmentManager();
		FragProgs progs = (FragProgs)fm.findFragmentById(R.id.fragProgs);
		progs.populate(mProgs);
	}
	
	//	handler to accomodate for scrolling between fragments
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bEventHandled = false;
		// The fragments and their lists are looked up on every key press.
		FragTimes fwTimes = (FragTimes)getFragmentManager().findFragmentById(R.id.fragTimes);
		FragProgs fwProgs = (FragProgs)getFragmentManager().findFragmentById(R.id.fragProgs);
		ListView lvSlots = fwTimes.getListView();
		ListView lvProgs = fwProgs.getListView();
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
		{
			if (lvSlots != null && lvProgs != null)
			{
				if (btnAntenna.isFocused() || btnClock.isFocused() || btnHeart.isFocused())
				{
					// Focus returns to the slot FragTimes marks as active, not to wherever the
					// list last stood.
					lvSlots.setSelection(fwTimes.ActiveItemIndex);
					lvSlots.requestFocus();
					bEventHandled = true;
				}
				else if (lvSlots.isFocused())
				{
					// The selection is set again to the current position before the list takes
					// focus.
					lvProgs.setSelection(lvProgs.getSelectedItemPosition());
					lvProgs.requestFocus();
					bEventHandled = true;
				}
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			if (lvSlots != null && lvProgs != null)
			{
				if (lvProgs.isFocused())
				{
					lvSlots.setSelection(fwTimes.ActiveItemIndex);
					lvSlots.requestFocus();
					bEventHandled = true;
				}
			}
		}
		// Keys not used for moving between panes fall through to the default handling.
		if (!bEventHandled)
			bEventHandled = super.onKeyDown(keyCode, event);
		return bEventHandled;
	}
	
	//	handler for Clock, Heart and Antenna buttons
	@Override
	public void onClick(View v) 
	{
		FragTimes fwTimes;
		switch (v.getId())
		{
		case R.id.btnEpgAntenna:
			btnAntenna.setActivated(true);
			btnHeart.setActivated(false);
			btnClock.setActivated(false);
			bChanMode = true;
			fwTimes = (FragTimes)getFragmentManager().findFragmentById(R.id.fragTimes);
			fwTimes.ModeToChan();
			break;
		
		case R.id.btnEpgClock:
			btnAntenna.setActivated(false);
			btnHeart.setActivated(false);
			btnClock.setActivated(true);
			fwTimes = (FragTimes)getFragmentManager().findFragmentById(R.id.fragTimes);
			// Leaving channel mode switches FragTimes back with ModeToTimes; staying in time mode
			// only reinitialises its list.
			if (bChanMode)
			{
				bFavesMode = false;
				bChanMode = false;
				fwTimes.ModeToTimes();
			}
			else
			{
				bFavesMode = false;
				bChanMode = false;
				fwTimes.ReinitList();
			}
			break;
		
		case R.id.btnEpgHeart:
			// Favourites mode is entered only when a non-empty list is stored; otherwise the
			// FavesEdit screen is opened by its action string.
			if (GetFaveChans())
			{
				btnAntenna.setActivated(false);
				btnHeart.setActivated(true);
				btnClock.setActivated(false);
				fwTimes = (FragTimes)getFragmentManager().findFragmentById(R.id.fragTimes);
				if (bChanMode)
				{
					bFavesMode = true;
					bChanMode = false;
					fwTimes.ModeToTimes();
				}
				else
				{
					bFavesMode = true;
					bChanMode = false;
					fwTimes.ReinitList();
				}
			}
			else
			{	//	show the Faves management screen
				Intent ieIntent = new Intent("ie.valvovo.ftv01.FavesEdit");
				startActivity(ieIntent);
			}
			break;
		}
	}

	//	on selection of a time slot in the other fragment
	//	send the selected slot in for the list of progs to be displayed
	//	this occurs when the object holding fragment FragTimes gets notified 
	public void onSlotSelected(String slot) 
	{
		populateProgArray(slot);
	}
	
	//	look for stored faves
	private boolean GetFaveChans()
	{
		SharedPreferences mainPerfs = getSharedPreferences("ie.valvovo.andtv.perfs", MODE_PRIVATE);
		if (mainPerfs.contains("FaveChanList"))
		{
			//	faves exist so load them a class level holder
			sFaveChans = mainPerfs.getString("FaveChanList", "");
			// An empty stored string counts as having no favourites.
			if (sFaveChans.length() < 1)
				return false;
			else
				return true;
		}
		else
			return false;
	}	
	
	//	makes JSON call to the EPG API to request records for a time slot
	//	then calls processing for display
	private void populateProgArray(String time)
	{
		// In channel mode the same argument is sent as a channel code on a different endpoint, and
		// the favourites list is not added.
		String thisJson = "http://www.epgsource.example/rayon/GtvGetEpgSlot.aspx?slot=" + URLEncoder.encode(time);
		if (bChanMode)
			thisJson = "http://www.epgsource.example/rayon/GtvGetEpgChanV02.aspx?chan=" + URLEncoder.encode(time);
		else if (bFavesMode)
			thisJson += "&chans=" + URLEncoder.encode(sFaveChans);
		mJSONDownloader = new JSONDownloader();
		// A null second parameter means no cookie header is set.
		mJSONDownloader.execute(thisJson, null);
	}

	//	runs in background to connect to the API and fetch the JSON string
	//	returns the string, or null on failure, to the completion handler
	private class JSONDownloader extends AsyncTask<String, Void, String> 
	{
		private String mUrl;
		
		@Override
		protected String doInBackground(String... params) 
		{
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			mUrl = params[0];
			HttpGet get = new HttpGet(mUrl);
			// The optional second parameter is sent as a cookie header when present.
			if (params.length > 1)
			{
				String cookie = params[1];
				if (cookie != null)
					get.setHeader("cookie", cookie);
			}
			try
			{
				HttpResponse response = client.execute(get);
				// Any status other than 200 yields null, so onPostExecute leaves the display
				// unchanged.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					return null;
				}
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					InputStream instream = null;
					try
					{
						instream = entity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
						StringBuilder builder = new StringBuilder();
						String line;
						// readLine drops line terminators, so lines are joined with no separator.
						while((line = reader.readLine()) != null)
							builder.append(line);
						return builder.toString();
					}
					finally
					{
						// The stream is closed and the entity consumed whether reading succeeds or
						// throws.
						if (instream != null)
							instream.close();
						entity.consumeContent();
					}
				}
				else
					return null;
			}
			catch (IOException ie)
			{
				// Every caught exception aborts the request and falls through to return null.
				get.abort();
			}
			catch (IllegalStateException e)
			{
				get.abort();
			}
			catch (Exception e)
			{
				get.abort();
			}
			finally
			{
				// The client is closed on every path, including the early returns.
				if (client != null)
				{
					client.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if (result == null)
				return;
			// Text with no caret skips parsing, so the previous contents of mProgs are shown
			// again.
			if (result.contains("^"))
			{
				try
				{
					if (mProgs.size() > 0)
						mProgs.clear();
					// Records are split on "~" and fields on "^", five per record in the order
					// code, channel, times, name, details; for example
					// "A^C1^20:00^News^Info~B^C2^21:00^Film^Info" gives two programmes.
					String[] arrTimes = result.split("~");
					int numTimes = arrTimes.length;
					for (int iTlp1 = 0; iTlp1 < numTimes; iTlp1++)
					{
						String curTime = arrTimes[iTlp1];
						String[] s = curTime.split("\\^");
						// A record with fewer than five fields throws here, and the empty catch
						// keeps the records already added.
						EpgProg progDetails = new EpgProg(s[0], s[1], s[2], s[3], s[4]);
						mProgs.add(progDetails);
					}
				}
				catch (Exception e)
				{
				}
			}
			onDataComplete();
		}
	}
}
