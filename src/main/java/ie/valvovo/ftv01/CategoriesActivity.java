/*
 * Browses programmes by genre through a chain of three downloads: the main-genre list fills one
 * spinner and starts the sub-genre download for the selected entry, and that download fills the
 * second spinner and starts the programme download shown in a grid RecyclerView. The views, genre
 * id arrays and task references are static so the static JSONDownloader can reach them and replace
 * the tasks as it chains. Spinners and popup-menu buttons offer the same choices, and any new pick
 * is ignored while one of the three tasks is running. undesiredListener stops the selection
 * callbacks raised by code from starting a duplicate download, and savedState carries spinner
 * positions across a configuration change.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesActivity extends Activity {

    /**
     * Runs exactly once per activity, from onCreate, to fetch the main-genre list.
     */
    private JSONDownloader mJsonDownloader;
    /**
     * Replaced by a new instance before every execute, because an AsyncTask can be executed only
     * once.
     */
    private static JSONDownloader mSubCatDownloader;
    private static JSONDownloader mProgramDownloader;
    public static Spinner mainGenre;
    public static Spinner subGenre;
    public static Button btMain;
    public static Button btSub;
    /**
     * Set true just before code calls setSelection, so the listener that call triggers starts no
     * download. Each listener resets it to false after every call, so only one callback is
     * skipped.
     */
    private static boolean undesiredListener;
    /**
     * Parallel to the main spinner's entries: index i holds the server id of entry i. Rebuilt on
     * every parse.
     */
    private static int[] mainGenreId;
    private static int[] subGenreId;
    public static ProgressBar pb;
    private MenuItem mediaRouteMenuItem;
    /**
     * Used by the static task to build adapters. It points at the newest activity because
     * initValues overwrites it.
     */
    private static Context mContext;
    private static RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Non-null only while restoring after a configuration change. It supplies the saved spMain and
     * spSub positions to the retrieve methods, and is cleared when the user picks a new main
     * genre.
     */
    private static Bundle savedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        // initValues resets savedState to null, so it must run before the restored bundle is
        // stored below.
        initValues();
        setUI();
        if(savedInstanceState != null) {
            savedState = savedInstanceState;
        }
        // onPostExecute is posted to the main thread, so it runs only after onCreate returns. By
        // then setOrientation has given the RecyclerView its layout manager.
        mJsonDownloader.execute(Configuration.MAIN_GENRES_URL);
        setOrientation();
        // Restore state
        if (savedInstanceState != null) {
            // The saved scroll state goes into the layout manager that setOrientation just
            // created, so this step must come after it.
            final Parcelable state = savedInstanceState.getParcelable("layoutState");
            if (state != null)
                mLayoutManager.onRestoreInstanceState(state);
        }
    }

    private void initValues() {
        mContext = this;
        mJsonDownloader = new JSONDownloader();
        mSubCatDownloader = new JSONDownloader();
        mProgramDownloader = new JSONDownloader();
        undesiredListener = false;
        savedState = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void setOrientation() {
        android.content.res.Configuration config = getResources().getConfiguration();
        // Portrait shows programmes in one column, and any other orientation in two.
        if (config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            mLayoutManager = new GridLayoutManager(this, 1);
            recyclerView.setLayoutManager(mLayoutManager);
        }
        else {
            mLayoutManager = new GridLayoutManager(this, 2);
            recyclerView.setLayoutManager(mLayoutManager);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is -1 when the main spinner has no selection yet, for example before the
        // main list arrives. Then no positions are saved and both retrieve methods fall back to 0.
        if(mainGenre.getSelectedItemPosition() != -1) {
            outState.putInt("spMain", mainGenre.getSelectedItemPosition());
            outState.putInt("spSub", subGenre.getSelectedItemPosition());
        }
        // mLayoutManager is always set, because setOrientation runs in every onCreate.
        Parcelable listState = mLayoutManager.onSaveInstanceState();
        outState.putParcelable("layoutState", listState);
    }

    private void setUI() {
        mainGenre = (Spinner) findViewById(R.id.spMainGenres);
        subGenre = (Spinner) findViewById(R.id.spSubGenres);
        pb = (ProgressBar) findViewById(R.id.progressBarCat);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        btMain = (Button) findViewById(R.id.btMainGen);
        btSub = (Button) findViewById(R.id.btSubGen);

        mainGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // Android also calls this for selections made by code, which is why the flag is
                // checked.
                if(!undesiredListener) {
                    // A pick made while any of the three tasks is running starts no download.
                    if(mJsonDownloader.getStatus() != AsyncTask.Status.RUNNING && mSubCatDownloader.getStatus() != AsyncTask.Status.RUNNING && mProgramDownloader.getStatus() != AsyncTask.Status.RUNNING) {
                        mSubCatDownloader = new JSONDownloader();
                        mProgramDownloader = new JSONDownloader();
                        savedState = null;  // a new main genre starts at its first sub-genre
                        // position indexes mainGenreId, because both were filled in the same order
                        // by retrieveMainCat.
                        mSubCatDownloader.execute(Configuration.SUB_GENRES_URL + mainGenreId[position]);
                    }
                }
                undesiredListener = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // Falls back to the first main genre when the selection is lost.
                mainGenre.setSelection(0);
            }

        });

        subGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {

                if(!undesiredListener) {
                    if(mJsonDownloader.getStatus() != AsyncTask.Status.RUNNING && mSubCatDownloader.getStatus() != AsyncTask.Status.RUNNING && mProgramDownloader.getStatus() != AsyncTask.Status.RUNNING) {
                        mProgramDownloader = new JSONDownloader();
                        mProgramDownloader.execute(Configuration.PROGS_URL + subGenreId[position]);
                    }
                }
                undesiredListener = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                subGenre.setSelection(0);
            }

        });

        btMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt from the spinner's current entries on every click. Each
                // item's id and order equal its spinner position, so getItemId() can index the id
                // arrays.
                PopupMenu popup = new PopupMenu(btMain.getContext(), btMain);
                popup.getMenu().clear();
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                for(int i = 0; i < mainGenre.getCount(); ++i) {
                    popup.getMenu().add(0, i, i, mainGenre.getItemAtPosition(i).toString());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(mJsonDownloader.getStatus() != AsyncTask.Status.RUNNING && mSubCatDownloader.getStatus() != AsyncTask.Status.RUNNING && mProgramDownloader.getStatus() != AsyncTask.Status.RUNNING) {
                            // The button label changes only when the download is actually started.
                            btMain.setText(String.format("%s%s", JSONDownloader.BTMAIN, menuItem.toString()));
                            mSubCatDownloader = new JSONDownloader();
                            mProgramDownloader = new JSONDownloader();
                            savedState = null;  // as in the spinner's listener
                            mSubCatDownloader.execute(Configuration.SUB_GENRES_URL + mainGenreId[menuItem.getItemId()]);
                            mainGenre.setSelection(menuItem.getItemId());
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        btSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(btSub.getContext(), btSub);
                popup.getMenu().clear();
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                for(int i = 0; i < subGenre.getCount(); ++i) {
                    popup.getMenu().add(0, i, i, subGenre.getItemAtPosition(i).toString());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(mJsonDownloader.getStatus() != AsyncTask.Status.RUNNING && mSubCatDownloader.getStatus() != AsyncTask.Status.RUNNING && mProgramDownloader.getStatus() != AsyncTask.Status.RUNNING) {
                            btSub.setText(String.format("%s%s", JSONDownloader.BTSUB, menuItem.toString()));
                            mProgramDownloader = new JSONDownloader();
                            mProgramDownloader.execute(Configuration.PROGS_URL + subGenreId[menuItem.getItemId()]);
                            subGenre.setSelection(menuItem.getItemId());
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * One task class serves all three requests. onPostExecute decides which kind of response
     * arrived by looking at the text of the result, not at which URL was requested.
     */
    private static class JSONDownloader extends AsyncTask<String, Void, String> {
        private String mUrl;
        private boolean isMainCatRequest = false;
        private static final String BTMAIN = "Main Genre: ";
        private static final String BTSUB = "Sub Genre: ";

        @Override
        protected String doInBackground(String... params) {
            // A new client per request, closed in the outer finally whatever the outcome.
            AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = params[0];
            HttpGet request = new HttpGet(mUrl);

            // An optional second parameter is sent as a cookie header. The calls in this class
            // pass only the URL.
            if(params.length > 1) {
                String value = params[1];
                if(value != null) {
                    request.setHeader("cookie", value);
                }
            }

            try {
                HttpResponse response = client.execute(request);

                // Any status other than 200 yields null, and onPostExecute then does nothing with
                // it.
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return null;
                }

                String result = null;
                HttpEntity entity = response.getEntity();

                if(entity != null) {
                    InputStream inputStream = null;

                    try {
                        inputStream = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        String line = "";

                        // readLine strips line breaks, so the body is joined without separators.
                        // JSON parsing does not depend on them.
                        while((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        inputStream.close();
                        result = sb.toString();
                    }
                    finally {
                        if(inputStream != null) {
                            inputStream.close();
                        }
                        // Releases the connection's remaining content after the stream is closed.
                        entity.consumeContent();
                    }
                }

                return result;

            } catch (IOException e2) {
                // Each caught failure aborts the request and falls through to the null return
                // below.
                request.abort();
            } catch (IllegalStateException e2) {
                request.abort();
            } catch (Exception e2) {
                request.abort();
            }
            finally {

                if(client != null) {
                    client.close();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread, so touching the static progress bar here is allowed.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null) {
                // The main-genre check comes first, so any body containing MainCat (MainCatID
                // included) is parsed as main genres. A body with neither key is treated as a
                // programme array.
                if(result.contains("MainCat")) {
                    retrieveMainCat(result);
                }
                else if(result.contains("SubCatID")) {
                    retrieveSubCat(result);
                }
                else {
                    retrieveProg(result);
                }
            }
        }

        private void retrieveProg(String result) {
            ArrayList<Programme> src = new ArrayList<>();

            try {
                JSONArray jArray = new JSONArray(result);

                for(int i = 0; i < jArray.length(); ++i) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    // A missing key throws JSONException and ends the loop. Programmes added
                    // before the failure stay in src and are still shown.
                    Programme m = new Programme(jObject.getString("Chan"), jObject.getString("Code"), jObject.getString("Title"), jObject.getString("Desc"), jObject.getString("StartDay"), new Date(jObject.getString("StartDate")), jObject.getString("StartTime"));
                    src.add(m);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty result leaves the previous adapter, and so the previous programme list, in
            // place.
            if(!src.isEmpty()) {
                // specify an adapter
                ProgrammeAdapter mProgrammeAdapter = new ProgrammeAdapter(src, mContext, true);
                recyclerView.setAdapter(mProgrammeAdapter);
            }
            pb.setVisibility(View.GONE);
        }

        private void retrieveMainCat(String result) {
            isMainCatRequest = true;
            String arMac[] = null;
            try {
                JSONArray jArray = new JSONArray(result);
                // Both arrays are sized before the loop. A failure part-way leaves null entries at
                // the end of the names array, which keepParsed trims.
                arMac = new String[jArray.length()];
                mainGenreId = new int[jArray.length()];
                for(int i = 0; i < jArray.length(); ++i) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    mainGenreId[i] = jObject.getInt("MainCatID");
                    arMac[i] = jObject.getString("MainCat");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                arMac = keepParsed(arMac);
            }
            if(arMac != null) {
                ArrayAdapter<String> aa = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, arMac);
                aa.setDropDownViewResource(R.layout.spinner_item);
                mainGenre.setAdapter(aa);
                // The progress bar stays visible because the sub-genre download follows straight
                // away.
                pb.setVisibility(View.VISIBLE);
                // After a configuration change with spMain 3, the fourth main genre is reselected
                // and its sub-genres are loaded. Otherwise the first entry is used.
                int savedPosition = (savedState != null ? savedState.getInt("spMain", 0) : 0);
                undesiredListener = true;
                mainGenre.setSelection(savedPosition);
                btMain.setText(String.format("%s%s", BTMAIN, mainGenre.getSelectedItem().toString()));
                // A fresh task each time: after a rotation the old and the new main task both get
                // here, and running the same task twice throws IllegalStateException.
                mSubCatDownloader = new JSONDownloader();
                mSubCatDownloader.execute(Configuration.SUB_GENRES_URL + mainGenreId[savedPosition]);
            }
        }

        /**
         * A bad entry ends a genre list: the names parsed before it are kept, and none gives no
         * list.
         */
        private static String[] keepParsed(String[] arMac) {
            // The first null entry equals the number of names parsed. With five entries and a
            // failure at index 2, indexOf gives 2 and the first two names are kept. A failure at
            // index 0, or an array that never existed, gives 0 and so null.
            int iGood = (arMac == null ? 0 : Arrays.asList(arMac).indexOf(null));
            return (iGood > 0 ? Arrays.copyOf(arMac, iGood) : null);
        }

        private void retrieveSubCat(String result) {
            String arSub[] = null;
            try {
                JSONArray jArray = new JSONArray(result);
                arSub = new String[jArray.length()];
                subGenreId = new int[jArray.length()];
                for(int i = 0; i < jArray.length(); ++i) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    subGenreId[i] = jObject.getInt("SubCatID");
                    arSub[i] = jObject.getString("SubCat");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                arSub = keepParsed(arSub);
            }
            if(arSub != null) {
                ArrayAdapter<String> aa = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, arSub);
                aa.setDropDownViewResource(R.layout.spinner_item);
                subGenre.setAdapter(aa);
                // A saved position beyond the new list is reset below. For example, position 5 in
                // a list of three sub-genres becomes 0.
                int savedPosition = (savedState != null ? savedState.getInt("spSub", 0) : 0);
                // if we move to a maincat with less subcat than the previous selected.
                undesiredListener = true;
                if(savedPosition >= arSub.length || savedPosition == -1) {
                    savedPosition = 0;
                }
                subGenre.setSelection(savedPosition);
                btSub.setText(String.format("%s%s", BTSUB, subGenre.getSelectedItem().toString()));
                // Ends the chain. The programme result fills the recycler view. A fresh task, as
                // above.
                mProgramDownloader = new JSONDownloader();
                mProgramDownloader.execute(Configuration.PROGS_URL + subGenreId[savedPosition]);
                isMainCatRequest = false;
            }
        }
    }
}
