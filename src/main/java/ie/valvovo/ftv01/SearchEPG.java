/*
 * Searches the programme guide as the user types and lets them replay a programme it finds. Each
 * edit of the search box that leaves more than two characters starts an EpgSearchDownloader. Its
 * background request returns text delimited by carets and tildes, which onPostExecute turns into
 * ProgTime entries in mResults. The adapter, the selection listener and the menu handlers all read
 * that shared list. onDataComplete then binds or refreshes the list view. A click stores the
 * position in iLastProgClicked and opens the context menu, whose replay choice reads that same
 * entry to decide between starting playback, offering an upgrade or showing a toast.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class SearchEPG extends Activity implements TextWatcher {

    EditText mEditSearch;
    /**
     * Shared result list; onPostExecute clears and refills it in place rather than reassigning it,
     * and every other method indexes into it.
     */
    ArrayList<ProgTime> mResults = new ArrayList<ProgTime>();
    SearchAdapter mAdapt = null;
    /**
     * Position of the entry the context menu acts on; set both by a row click and in
     * onCreateContextMenu, and read by PlayVideo, SaveReminder and both CheckIfLiveTvReqd
     * overloads.
     */
    int iLastProgClicked;

    /**
     * Context-menu item ids matched in onContextItemSelected.
     */
    public static final int MENU_REMIND = 5;
    public static final int MENU_CANCEL = 4;     
    public static final int MENU_PLAYBACK = 6;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.search);
      mEditSearch = (EditText)findViewById(R.id.editSearch);
      // Registers this activity as the TextWatcher, so afterTextChanged runs on every edit and
      // drives the search.
      mEditSearch.addTextChangedListener(this);
    }

    /**
     * Runs on the UI thread after each search, called from onPostExecute, to show mResults or
     * report an empty result.
     */
    private void onDataComplete(){
        ListView lv = (ListView) findViewById(R.id.listSearch);
        // Registration is repeated on each result; it lets long presses and openContextMenu reach
        // onCreateContextMenu.
        registerForContextMenu(lv); 
        
    	if(mResults != null && mResults.size() != 0){ 
        	// The adapter is created once, on the first non-empty result; later results only
        	// notify it of the change and copy the first entry into the detail fields.
        	if(mAdapt == null){
        		SearchAdapter MyCustomAdapter = new SearchAdapter(this);
        		lv.setAdapter(MyCustomAdapter);
        		mAdapt = MyCustomAdapter;
        		lv.setVerticalScrollBarEnabled(false);
        	}
        	else{
        		mAdapt.notifyDataSetChanged();
        		// selectFirstItem reads index 0, which exists because this branch requires a
        		// non-empty list.
        		selectFirstItem();
        	}
        }
        else{
            
            // With no results, an existing adapter is refreshed so old rows disappear, the detail
            // fields are blanked and a short toast is shown.
            if(mAdapt != null){
                mAdapt.notifyDataSetChanged();
            }
            emptyDetailsFields();
            CharSequence oToastText = "Nothing Found!";
            int iDuration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), oToastText, iDuration); 
            toast.show();
        }
        
        
        // Both listeners are set again on each result; each call replaces the listener set before.
        lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                    View v, int position, long id) {
                   TextView oschText = (TextView) findViewById(R.id.txtSearchProgTimeChan);
                   // Time line layout: day name, two spaces, display time, six spaces, channel
                   // name.
                   oschText.setText(mResults.get(position).dayName + "  " + mResults.get(position).GetDisplayTime() + "      " + mResults.get(position).chanName);
                   TextView oProgText = (TextView) findViewById(R.id.txtSearchProgName);
                   oProgText.setText(mResults.get(position).progName); 
                   TextView oDescText = (TextView) findViewById(R.id.txtSearchProgDesc);
                   oDescText.setText(mResults.get(position).progDesc); 
                }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                    View v, int position, long id) {
            	// Remembers the clicked row before the menu opens, so the menu handlers act on it.
            	iLastProgClicked = position;
            	openContextMenu(v);
               }
        });     
    }
    
    /**
     * Copies entry 0 into the three detail fields in the same layout as the selection listener;
     * callers must ensure the list is not empty.
     */
    private void selectFirstItem(){
        TextView oschText = (TextView) findViewById(R.id.txtSearchProgTimeChan);
        oschText.setText(mResults.get(0).dayName + "  " + mResults.get(0).GetDisplayTime() + "      " + mResults.get(0).chanName);
        TextView oProgText = (TextView) findViewById(R.id.txtSearchProgName);
        oProgText.setText(mResults.get(0).progName); 
        TextView oDescText = (TextView) findViewById(R.id.txtSearchProgDesc);
        oDescText.setText(mResults.get(0).progDesc); 
    }
    
    private void emptyDetailsFields(){
        TextView oschText = (TextView) findViewById(R.id.txtSearchProgTimeChan);
        oschText.setText("");
        TextView oProgText = (TextView) findViewById(R.id.txtSearchProgName);
        oProgText.setText(""); 
        TextView oDescText = (TextView) findViewById(R.id.txtSearchProgDesc);
        oDescText.setText(""); 
    }
    
      public void beforeTextChanged(CharSequence s, int start, int count,
              int after) {

      }

      public void onTextChanged(CharSequence s, int start, int before,
              int count) {

      }

      /**
       * Fires after every edit. Three or more characters start a lookup, and a shorter text clears
       * the results and details without a request. Each edit starts its own task, so several
       * requests can be in flight, and whichever finishes last sets the list.
       */
      public void afterTextChanged(Editable s) {
            String sCriteria = mEditSearch.getText().toString();
            if(sCriteria!=null && sCriteria.length()>2){
                
                String sEsc = "";
                
                try {
                    // The query is URL-encoded as UTF-8 before it is appended to the request; the
                    // catch only shows a toast and returns without searching.
                    sEsc = URLEncoder.encode (sCriteria, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    CharSequence oToastText = "Error Prevented Search";
                    int iDuration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(getApplicationContext(), oToastText, iDuration); 
                    toast.show();
                    return;
                }
                
                EpgSearchDownloader task = new EpgSearchDownloader();
                // The second array element is null, so the downloader sends no cookie header.
                task.execute(new String[] { "http://www.streamco.example/rayon/GtvDoEpgLookupV02.aspx?q=" + sEsc, null});
            }
            else if(sCriteria!=null && sCriteria.length()<=2){
                mResults.clear();
                if(mAdapt != null){
                    mAdapt.notifyDataSetChanged();
                }
                emptyDetailsFields();
            }
      }
      
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Stores the long-pressed row so that the chosen item acts on it.
        iLastProgClicked = info.position;
        boolean bPlayReqd = !CheckIfLiveTvReqd();
        if(TokenExists() && bPlayReqd) {
        	menu.add(0, MENU_PLAYBACK, 0, "Replay This Programme");
        	menu.add(0, MENU_CANCEL, 0, "Cancel");	
        } else {        
            menu.setHeaderTitle("Unable to play programme, because you are not logged in.");
            menu.add(0, MENU_CANCEL, 0, "Cancel");	  	
        }
      	
        super.onCreateContextMenu(menu, v, menuInfo);
      }
      
      @Override
      public boolean onContextItemSelected(MenuItem item) {

    	// MENU_CANCEL has no case of its own and goes to the superclass handler.
    	switch (item.getItemId()) {
          case MENU_REMIND:
            SaveReminder();
            return true;
          case MENU_PLAYBACK:
          	PlayVideo();
          	return true;   	  
          default:
            return super.onContextItemSelected(item);
          }
      }
      
      /**
       * Checks in order: a stored token, a non-empty stored channel list, the entry's channel in
       * that list, and the programme not live. Only when all of these pass does it start playback.
       * A channel missing from the list, or an empty list, shows the upgrade dialog; a live
       * programme or a missing token shows a long toast.
       */
      private void PlayVideo(){
      	if(TokenExists()){
      		String sChanCode = mResults.get(iLastProgClicked).chanCode;
      		PrefStore oPrefStore = new PrefStore(getApplicationContext());
      		String sChanList = oPrefStore.GetString("ChansList");
      		if(!sChanList.isEmpty()){
      			if(Configuration.ChanInPackage(sChanList, sChanCode)){
        			StringBuilder bufTimestamp = new StringBuilder();
        			// Same live test as onCreateContextMenu, but this overload also fills
        			// bufTimestamp with the start time, which goes into the intent as timestamp.
        			boolean bRequiredLiveTv = CheckIfLiveTvReqd(bufTimestamp);
        			if(bRequiredLiveTv){
        				CharSequence oToastText = "Unable to play programme, please try again later.";
        		        int iDuration = Toast.LENGTH_LONG;
        		        Toast toast = Toast.makeText(getApplicationContext(), oToastText, iDuration); 
        				toast.show();
        			} else {
        				// Launches playback through an implicit intent action, passing the channel
        				// code, the timestamp and the display fields of the chosen entry.
        				Intent intent = new Intent("ie.valvovo.ftv01.IboxPlaybackAct");
        				Bundle bundle = new Bundle();
        			    bundle.putString("chancode", mResults.get(iLastProgClicked).chanCode);
        			    bundle.putString("timestamp", bufTimestamp.toString());
        			    bundle.putString("displaytime", mResults.get(iLastProgClicked).GetDisplayTime());
        			    bundle.putString("progname", mResults.get(iLastProgClicked).progName);
        			    bundle.putString("progdesc", mResults.get(iLastProgClicked).progDesc);
        			    bundle.putString("channame", mResults.get(iLastProgClicked).chanName);
        			    bundle.putString("dayname", mResults.get(iLastProgClicked).dayName);
        			    intent.putExtras(bundle);
        				startActivity(intent);        				
        			}	      			
      			} else {
      				// ask user if she wants to upgrade
      			    UpgradeOnPlayDialogFragment oUpgradeDialog = new UpgradeOnPlayDialogFragment();
    			    oUpgradeDialog.show(getFragmentManager(), "upgrade");		      				
      			}
      		} else {
      			// ask user if she wants to upgrade
      		    UpgradeOnPlayDialogFragment oUpgradeDialog = new UpgradeOnPlayDialogFragment();
			    oUpgradeDialog.show(getFragmentManager(), "upgrade");      			
      		}
      	} else {
    		CharSequence oToastText = "Unable to play programme, because you are not logged in.";
            int iDuration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getApplicationContext(), oToastText, iDuration); 
            toast.show();
      	}
      }
      
      /**
       * Returns true when the programme counts as live, meaning its parsed start is at or after
       * now minus 300000 ms (five minutes). Example: at 20:10, a start of 20:06 gives 20:05 <=
       * 20:06, so true; a start of 20:04 gives false. The start is parsed as day-monthname-year
       * hours:minutes with English month names. A parse failure leaves the result true and appends
       * nothing to bufTimestamp.
       */
      private boolean CheckIfLiveTvReqd(StringBuilder bufTimestamp){
    	  boolean bRet = true;
    	  String sEpgDate = mResults.get(iLastProgClicked).dateBegin;
    	  String sEpgTime = mResults.get(iLastProgClicked).beginTime;
    		SimpleDateFormat dateFormat;
    		Calendar oCal;
    		dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH); 
          	oCal=Calendar.getInstance();
    		try {
    			oCal.setTime(dateFormat.parse(sEpgDate + " " + sEpgTime));
    	    	Date dProgStartTime = oCal.getTime();
    	    	Date dNow = Calendar.getInstance().getTime();
    	    		// The appended form is day, month, year, hour and minute as digits with no
    	    		// separators, built from the parsed start.
    	    		dateFormat = new SimpleDateFormat("ddMMyyyyHHmm"); 
    	    		bufTimestamp.append(dateFormat.format(dProgStartTime));
    	    		if(dNow.getTime() - 300000L <= dProgStartTime.getTime()){
    	    			bRet = true; // live programme or about to start
    	    		} else {
    	    			bRet = false; // started more than 5 minutes ago, so not live
    	    		}    	    	  		
    		} catch (ParseException e) {
    			// unparsable start time - treat as live
    		}
    	  
    	  return bRet;
      }
      
      /**
       * Same five-minute test without building a timestamp; the context menu uses it to decide
       * which items to show.
       */
      private boolean CheckIfLiveTvReqd(){
    	  boolean bRet = true;
    	  String sEpgDate = mResults.get(iLastProgClicked).dateBegin;
    	  String sEpgTime = mResults.get(iLastProgClicked).beginTime;
    		SimpleDateFormat dateFormat;
    		Calendar oCal;
    		dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH); 
          	oCal=Calendar.getInstance();
    		try {
    			oCal.setTime(dateFormat.parse(sEpgDate + " " + sEpgTime));
    	    	Date dProgStartTime = oCal.getTime();
    	    	Date dNow = Calendar.getInstance().getTime();
    	    		if(dNow.getTime() - 300000L <= dProgStartTime.getTime()){
    	    			bRet = true; // live programme or about to start
    	    		} else {
    	    			bRet = false; // started more than 5 minutes ago, so not live
    	    		}    	    	  		
    		} catch (ParseException e) {
    			// unparsable start time - treat as live
    		}
    	  
    	  return bRet;
      }
      
      /**
       * Builds the reminder time from the entry's date and its hours:minutes start, with seconds
       * and milliseconds zeroed. It rejects times already past, then stores the reminder and asks
       * the wakeful library to schedule alarms. Any exception while storing or scheduling is
       * caught and reported with a toast.
       */
      private void SaveReminder(){
        DataLayer dbhelper = null;
          // beginTime is split on the colon: index 0 is the hour and index 1 the minute, so 21:30
          // sets HOUR_OF_DAY to 21 and MINUTE to 30.
          String[] sTimeSplit = mResults.get(iLastProgClicked).beginTime.split(":");
          Date dDate = StringToDate(mResults.get(iLastProgClicked).dateBegin);
          Calendar myCalendar = new GregorianCalendar();
          myCalendar.setTime(dDate);
          myCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sTimeSplit[0]));
          myCalendar.set(Calendar.MINUTE, Integer.parseInt(sTimeSplit[1]));
          myCalendar.set(Calendar.SECOND, 0);
          myCalendar.set(Calendar.MILLISECOND, 0);
          
          final long timeInMillis = myCalendar.getTimeInMillis();
          Date dNow = new Date();
          // The comparison is to the millisecond, so a start earlier in the current minute than
          // now is rejected.
          if(timeInMillis < dNow.getTime()){
        	  CharSequence oToastText = "You can only set reminders for programmes that did not started yet.";
              int iDuration = Toast.LENGTH_LONG;
              Toast toast = Toast.makeText(getApplicationContext(), oToastText, iDuration); 
              toast.show();
              return;
          }
          
          try{
              dbhelper = new DataLayer(this);
              dbhelper.dbOpen();
              dbhelper.CreateReminder(mResults.get(iLastProgClicked).chanCode, mResults.get(iLastProgClicked).chanName, mResults.get(iLastProgClicked).progName, timeInMillis);
              dbhelper.dbClose();
              
              // schedule reminder alarms
                // With force false, the library schedules only when no alarm is recorded or the
                // last one is older than the listener's maximum age.
                WakefulIntentService.scheduleAlarms(new RemindListener(), this, false);              
              
              CharSequence oToastText = "Reminder Created";
              int iDuration = Toast.LENGTH_SHORT;
              Toast toast = Toast.makeText(getApplicationContext(), oToastText, iDuration); 
              toast.show();              
          }
          catch(final Exception e)
          {
        	  CharSequence oToastText = "An error occured. Reminder was not created.";
              int iDuration = Toast.LENGTH_LONG;
              Toast toast = Toast.makeText(getApplicationContext(), oToastText, iDuration); 
              toast.show();
          }
    }
      
      /**
       * Parses only the date part, with English month abbreviations; returns null when parsing
       * fails.
       */
      private Date StringToDate(String sOSDate){
          Date dRet;
          DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH); 
          try {
              dRet = dateFormat.parse(sOSDate);
          } catch (ParseException e) {
              dRet = null;
          }
          return dRet;
          }
      
      /**
       * The user counts as logged in when the shared preferences hold a non-empty TokenAC, the key
       * SplashStart writes.
       */
      private boolean TokenExists() {
    		SharedPreferences settings = this.getSharedPreferences("ie.valvovo.andtv.perfs", MODE_PRIVATE);
    		if(settings.contains("TokenAC")){
    			String sTokenAC = settings.getString("TokenAC", "");
    			return(sTokenAC.length() >= 1);
    		} else {
    			return false;
    		}
      }

      /**
       * Fetches the search response off the UI thread, then rebuilds mResults and refreshes the
       * view on the UI thread.
       */
      private class EpgSearchDownloader extends AsyncTask<String, Void, String> {

          private String mUrl;

          @Override
          protected String doInBackground(String... params) {
              // params[0] is the URL and the optional params[1] is a cookie value; a URL that
              // HttpGet rejects returns null, which leads to an empty result.
              AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
              mUrl = params[0];

              final HttpGet oGet;
              try {
                  oGet = new HttpGet(mUrl);
              } catch (Exception ex) {
                  return null;
              }
           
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
               
                  // A status other than 200 returns null; the outer finally still closes the
                  // client.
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
                              
                          // Lines are joined without separators, so the parser receives a single
                          // string.
                          while (((readLine = streamReader.readLine()) != null)) {
                              responseData.append(readLine);
                           }
                      
                          reader.close();
                          client.close();
                          return responseData.toString();
                      } finally {
                          if (reader != null) {
                              reader.close();
                           }
                          entity.consumeContent();
                       }
                  }                  
              } catch (IOException e) {
                  // Any failure aborts the request and falls through to return null.
                  oGet.abort();
              } catch (IllegalStateException e) {
                  oGet.abort();
              } catch (Exception e) {
                  oGet.abort();				  
              } finally {
                  if (client != null) {
                     client.close();
                  }
              }
              return null;
          }

          @Override
          protected void onPostExecute(final String response) {
              // Only a body containing ^ is parsed; anything else, including null, empties the
              // list, so onDataComplete shows the nothing-found toast.
              if (response != null && response.contains("^")) {    //if it has the expected ^ sign
                  try {
                      if(mResults!=null && mResults.size()>0){
                          mResults.clear();
                      }
                      
                      // Records are separated by ~ and fields by ^. Fields 4, 5, 0, 1, 6, 7, 2 and
                      // 3 go to ProgTime in that order. A record with fewer than eight fields
                      // throws, the catch stops parsing, and the records already added stay in the
                      // list.
                      String[] sItems = response.split("~");
                      for (int i=0; i < sItems.length; i++) {
                          String[] sDetails = sItems[i].split("\\^");
                          ProgTime oProg = new ProgTime(sDetails[4], sDetails[5], sDetails[0], sDetails[1], sDetails[6], sDetails[7], sDetails[2], sDetails[3]);
                          mResults.add(oProg);
                      }
                  } catch (Exception e) {
                      
                  }     					 
              }
              else{
                  if(mResults != null){
                      mResults.clear();
                  }
              }
              // Runs whether parsing succeeded, stopped partway or was skipped.
              onDataComplete();
          }

      }
}
