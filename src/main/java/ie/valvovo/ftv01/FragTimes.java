package ie.valvovo.ftv01;

import android.app.Activity;
import android.app.ListFragment;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class FragTimes extends ListFragment  {
    // variables to track state
    public int ActiveItemIndex;  // index of the last clicked slot
    public String[] arTimeSlots;
    public String[] arTimeSlotParams;
    ArrayAdapter myAdapter;
    private JSONDownloader mJSONDownloader;
    public static final String TAG="IboxFragTimes";
    // allow us to communicate to activity to signal slot load
    OnSlotSelectedListner mListner;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // check that we can communicate OK
        try {
            mListner = (OnSlotSelectedListner) activity;
        } catch (ClassCastException E) {
            throw new ClassCastException(activity.toString() + " must implement onSlotSelectedListner");
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // load 96 time slots into the arrays
        genTimes();
        // adapter binding the slot labels to the list row layout
        myAdapter= new ArrayAdapter<>(getActivity(), R.layout.list_epg_times, R.id.text1, arTimeSlots);
        // associate the array adapter with the ListView of this fragment.
        setListAdapter(myAdapter);
        ListView slotlist=getListView();
        slotlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        slotlist.setPadding(2, 5, 0, 5);
        slotlist.setVerticalScrollBarEnabled(false);
        getListView().performItemClick(null, 0, 0);
    }

    public void ModeToChan(){
        mJSONDownloader = new JSONDownloader();  // load channel codes from the site
        mJSONDownloader.execute("https://www.tvhub.example/rayon/GtvGetChanCodes.aspx", null);
    } // ModeToChan

    public void ModeToTimes() {
        // load 96 time slots into the arrays
        genTimes();
        // adapter binding the slot labels to the list row layout
        myAdapter= new ArrayAdapter<>(getActivity(), R.layout.list_epg_times, R.id.text1, arTimeSlots);
        // associate the array adapter with the ListView of this fragment.
        setListAdapter(myAdapter);
        getListView().performItemClick(null, 0, 0);
    } // ModeToTimes
    public void ReinitList(){
        getListView().performItemClick(null, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        ActiveItemIndex=pos;  // remember current selection
        mListner.onSlotSelected(arTimeSlotParams[pos]);
    }
    public interface OnSlotSelectedListner {
        public void onSlotSelected(String SlotIndex);
    } // onSlotSelectedListener

    private void onDataComplete() {
        myAdapter= new ArrayAdapter<>(getActivity(), R.layout.list_epg_times, R.id.text1, arTimeSlots);
        // associate the array adapter with the ListView of this fragment.
        setListAdapter(myAdapter);
        getListView().performItemClick(null, 0, 0);
    }

    private void genTimes() {  // generate 96 hourly slots from the start of the current hour
        int i;
        arTimeSlots=new String[96];
        arTimeSlotParams=new String[96];  // format the site expects
        Date dtNow=new Date();
        Calendar calTime=GregorianCalendar.getInstance();
        calTime.setTime(dtNow);
        // need to eliminate mins and secs
        calTime.add(Calendar.MINUTE, calTime.get(Calendar.MINUTE) * -1); // back to start of current hour
        calTime.add(Calendar.SECOND, calTime.get(Calendar.SECOND) * -1);
        dtNow = calTime.getTime();
        calTime=GregorianCalendar.getInstance();
        calTime.setTime(dtNow);
        SimpleDateFormat dtFormat = new SimpleDateFormat("EEEE", Locale.UK);
        String sDayName = dtFormat.format(dtNow);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);
        SimpleDateFormat detailFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.UK);
        for (i=0; i < 96; i++) {
            String sSlotDay;
            String sSlotTime;
            // change "Friday" to "Today" if today is Friday
            dtNow = calTime.getTime();
            sSlotDay=dtFormat.format(dtNow);
            if (sDayName.equals(sSlotDay)) {
                sSlotDay="Today";
            } else {
                sSlotDay = dtFormat.format(dtNow);
            }
            sSlotTime=timeFormat.format(dtNow);
            arTimeSlots[i] = sSlotDay +" " + sSlotTime;
            arTimeSlotParams[i] = detailFormat.format(dtNow);
            calTime.add(Calendar.HOUR, 1);
        }
    }
    // downloads text from a URL in the background
    private class JSONDownloader extends AsyncTask<String, Void, String> {
        private String mUrl;  // url being fetched
        @Override
        protected String doInBackground(String... params) {
            AndroidHttpClient mClient = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = params[0];
            HttpGet get = new HttpGet(mUrl);
            // optional cookie header sent along with the request
            if (params.length>1) {
                String sCookie=params[1];
                if (sCookie!=null) get.setHeader("cookie", sCookie);
            }
            try {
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
        // parses the downloaded list, called in main thread
        @Override
        protected void onPostExecute(String sData) {
            if (sData==null || getActivity()==null)  return;  // none once the screen is left
            String[] arPairs;
            String[] arCodePairs;
            try {
                // rows are split by ~, label and parameter by ^
                arPairs = sData.split("~");
                String[] arLabels = new String[arPairs.length];
                String[] arParams = new String[arPairs.length];
                for (int i = 0; i < arPairs.length; i++) {
                    arCodePairs = arPairs[i].split("\\^");
                    arLabels[i] = arCodePairs[0];
                    arParams[i] = arCodePairs[1];
                }
                arTimeSlots = arLabels;
                arTimeSlotParams = arParams;
            } catch (Exception e){  // malformed data keeps the previous slots
            }
            onDataComplete();
        }
    } // JSONDownloader

} // Fragtimes
