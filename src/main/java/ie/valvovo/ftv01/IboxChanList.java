package ie.valvovo.ftv01;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

public class IboxChanList extends DataActivity{
    public static final String TAG = "IboxChanList";
    public static final int MENU_SEARCH=2;
    public static final int MENU_EXIT=3;
    public String[] mCategories = null;
    GridAdapter myAdapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.style1);
    }

    @Override
    protected void onResume() {
        sDataURL="https://www.tvhub.example/rayon/GtvGetChanListV02.aspx";
        super.onResume();
    }

    // when channel details are loaded, fill up chanlist (with icon)
    public void onDataComplete() {
        GridView mylist = (GridView) findViewById(R.id.gridView1);
        if(myAdapter==null) {
            myAdapter = new GridAdapter(this);
            mylist.setAdapter(myAdapter);
            mylist.setVerticalScrollBarEnabled(false);
            TextView txt = (TextView)findViewById(R.id.txtListProgName);
            txt.setText(mChans.get(0).nowInfo);
            txt = (TextView)findViewById(R.id.txtListProgDesc);
            txt.setText(mChans.get(0).nowDetails);

        } else{
            myAdapter.notifyDataSetChanged();
        }

        // attach onclick listener to launch player
        mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                if (TokenExists()) {
                    String skey = mChans.get(pos).code;
                    // first fetch our sharedPrefs object so we have places we can hold data in
                    PrefStore mShared = new PrefStore(getApplicationContext());
                    String sSubChans = mShared.GetString("ChansList");  // locally stored list of subscribed channels
                    if (!sSubChans.isEmpty()) {
                        if(Configuration.ChanInPackage(sSubChans, skey)) {
                            // build the playlist from the package's channels
                            // loop through packages channels
                            String[] arSubChans = new String[Configuration.getChanPackArray(sSubChans).size()];
                            int pointer = 0;
                            int ActChanIndex = 0;
                            for (int i = 0; i < mChans.size(); i++) {
                                Video tempVdo = mChans.get(i);
                                String sTest = tempVdo.code;
                                if (Configuration.ChanInPackage(sSubChans, sTest)) {
                                    arSubChans[pointer] = tempVdo.code;
                                    if (skey.equalsIgnoreCase(sTest)) {
                                        ActChanIndex = pointer;
                                    }
                                    pointer++;
                                }
                            }

                            Intent vidscr = new Intent("ie.valvovo.ftv01.IboxPlayerAct");
                            Bundle extras = new Bundle();
                            extras.putInt("position", ActChanIndex);
                            extras.putStringArray("chans", arSubChans);
                            vidscr.putExtras(extras);

                            // start player activity on the right channel
                            startActivity(vidscr);  // run this on selected channel
                        } else {  // if this channel does not exist in our saved list of channels, its off our package
                            // fire 'upgrade pkg' dialog
                            UpgradeOnPlayDialogFragment newFragment = new UpgradeOnPlayDialogFragment();
                            newFragment.show(getFragmentManager(), "upgrade");
                        }
                    } else { // this user has NO package, all channels locked
                        // fire 'upgrade pkg' dialog
                        UpgradeOnPlayDialogFragment newFragment = new UpgradeOnPlayDialogFragment();
                        newFragment.show(getFragmentManager(), "upgrade");
                    }
                } else {  // user is not logged in, impossible to find package details
                    Toast.makeText(getApplicationContext(), "You cannot play this channel, because you are not logged in.", Toast.LENGTH_LONG).show();
                }
            } // onItemClick
        });

        // when user drags focus around
        mylist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // when the selection changes (user swipes around) update info panel
                TextView txt = (TextView)findViewById(R.id.txtListProgName);
                txt.setText(mChans.get(pos).nowInfo);
                txt = (TextView)findViewById(R.id.txtListProgDesc);
                txt.setText(mChans.get(pos).nowDetails);
            }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
        });

    }//ondatacomplete

    public void selectCategory(String category) {
    }
    private boolean TokenExists(){
        SharedPreferences appprefs = this.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        if (appprefs.contains("TokenAC")) {
            return (appprefs.getString("TokenAC", "").length() >= 1);
        } else{   // if no token found, not logged in, therefore cannot have package to play anything
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu omenu) {
        omenu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Programme Search");
        omenu.add(Menu.NONE, MENU_EXIT, Menu.NONE, "Return To Menu");
        return super.onCreateOptionsMenu(omenu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        // Handle item selection
        switch (item.getItemId()) {
        case MENU_SEARCH:
            // search dialog, programme search
            i=new Intent("ie.valvovo.ftv01.SearchEPG");
            startActivity(i);
            return true;
        case MENU_EXIT:
            finish();  // back to main menu
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

}
