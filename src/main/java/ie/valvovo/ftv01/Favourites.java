/*
 * Shows the stored favourite channels in a grid and plays a tapped one when the user has a token
 * and a channel package that includes it. onResume reads the comma list each time the screen
 * returns; with no favourites it binds an empty grid and clears sDataURL, otherwise it puts the
 * list into the request URL. onDataComplete, an override of the base activity's hook, binds or
 * refreshes the grid and installs the tap handler. That handler builds a playlist of the listed
 * channels the package covers and starts the player at the tapped one.
 */
package ie.valvovo.ftv01;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

public class Favourites extends DataActivity implements View.OnClickListener
{
	public static final String TAG = "IboxChanList";

	/**
	 * Comma list of favourite codes as last read by GetFaveChans; it is sent unchanged as the
	 * "list" query value.
	 */
	String sFaveChans;
	public String[] mCategories = null;	
	
	/**
	 * Null until the first data load, and reset to null when the favourites become empty.
	 */
	GridAdapter myAdapter;
	Button btnEditFaves;

    // Called when the activity is first created. 
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourites);
        
       	btnEditFaves = (Button) findViewById(R.id.btnFavesEdit);
       	btnEditFaves.setOnClickListener(this);
	}
    
    @Override
    protected void onResume() {
    	// Checked on every resume, not only in onCreate, because the editor opened from this
    	// screen writes the same stored list.
    	if (! this.GetFaveChans()) {
    		GridView gridView = (GridView) findViewById(R.id.gridViewFaves);
    		gridView.setAdapter(new EmptyGridAdapter());
    		// Dropping the adapter makes the next onDataComplete attach a new GridAdapter instead
    		// of notifying one that is no longer on the grid.
    		myAdapter = null;
    		sDataURL = "";
    	} else {
    		sDataURL = "http://www.valvovo.ie/rayon/GtvGetFavesList.aspx?list=" + sFaveChans;
    	}
        
    	super.onResume();   	
    }
    
	@Override
	public void onClick(View v) {
		
		// Edit Favourites
		if (v.getId() == R.id.btnFavesEdit) {
			// Opens the editor by its action string; its changes are picked up in onResume on
			// return.
			startActivity(new Intent("ie.valvovo.ftv01.FavesEdit"));
		}
	}
		

	/**
	 * Returns true only for a stored, non-empty list, which it then holds in sFaveChans.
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
	
	@Override
	void onDataComplete() {

		GridView gridView = (GridView) findViewById(R.id.gridViewFaves);
		
		// The first load attaches an adapter; later loads only notify the existing one.
		if ( myAdapter == null ) {
			myAdapter = new GridAdapter( Favourites.this );			
            gridView.setAdapter( myAdapter );
            gridView.setVerticalScrollBarEnabled(false);	            
        } else { 
            myAdapter.notifyDataSetChanged(); 
        } 

		// Set again on every data load; the tap position is used as an index into mChans.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {										
				if (TokenExists()) {
					String sChanCode = mChans.get(position).code;					
					 	
					// Check user's package	    			    	
					String sChanPack = new PrefStore(getApplicationContext()).GetString("ChansList");					    			    	
			    	if (! sChanPack.isEmpty()) {				    		  
			    						    	
				    	if (Configuration.ChanInPackage(sChanPack, sChanCode)) {
				    							    		
				    		// Sized from the package's channel list; slots fill from index 0, and
				    		// thisArr counts how many are used.
				    		String[] arPlay = new String[Configuration.getChanPackArray(sChanPack).size()];
				    		int thisArr = 0;
				    		
				    		int iPlayChan = 0;									    		    
				    		
				    		// Filter channel array by package channels
				    		for(int i=0; i < mChans.size(); i++) {
				    			
					    		// Example: mChans codes A, B, C, D, a package holding A, C and D,
					    		// and C tapped give arPlay A, C, D, thisArr 3 and iPlayChan 1, so
					    		// the player starts on the second entry.
					    		Video vid = mChans.get(i);
					    		String channelId = vid.code;
					    		
					    		if (Configuration.ChanInPackage(sChanPack, channelId)) {
					    			// Filtered playlist
					    			arPlay[thisArr] = vid.code;
					    			
					    			// The position of the selected channel within the filtered playlist   
					    			if (sChanCode.equalsIgnoreCase(channelId)) {
					    				// An index within the filtered playlist, not within
					    				// mChans.
					    				iPlayChan = thisArr;    				
					    			}				    				
					    			
					    			thisArr++;
					    		}								    		
				    		}
				    		
				    		// Filter the unused array slots
				    		String[] arrayPlayList = new String[thisArr];
				    		// Copies just the used slots, so the player receives no null entries.
				    		for (int i=0; i<thisArr; i++) {
				    			arrayPlayList[i] = arPlay[i];				    			
				    		}				    		
				    		
							Intent ipack = new Intent("ie.valvovo.ftv01.IboxPlayerAct");
							Bundle b2 = new Bundle();
							
							b2.putInt("position", iPlayChan);
							b2.putStringArray("chans", arrayPlayList);
							ipack.putExtras(b2);
							startActivity(ipack);								    		
				    	} else {				    					    					    			
				    		// Dialog to upgrade
				    		UpgradeOnPlayDialogFragment newFragment = new UpgradeOnPlayDialogFragment();
				    	    newFragment.show(getFragmentManager(), "upgrade");
				    	}
			    	} else {
			    		// Dialog to upgrade
			    		UpgradeOnPlayDialogFragment newFragment = new UpgradeOnPlayDialogFragment();			    	    
			    		newFragment.show(getFragmentManager(), "upgrade");
			    	}
				} else {
					// Shown when no non-empty "TokenAC" value is stored.
					Toast.makeText(getApplicationContext(),
							"You cannot play this channel, because you are not logged in.",
							Toast.LENGTH_LONG).show();
				}
			}
		});		
	}
	
	/**
	 * True only when "TokenAC" is stored with a non-empty value; the token itself is not used
	 * further.
	 */
	private boolean TokenExists() {
		boolean bToken = false;
		SharedPreferences sp = getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);											
		// Check for a stored access token						
		if (sp.contains("TokenAC")) {
			String s = sp.getString("TokenAC", "");
			if (s.length() >= 1) {
				bToken = true;							
			}
		}	
		return bToken;
	}

	/**
	 * Item id for the search entry, matched in onOptionsItemSelected.
	 */
	public final static int MENU_SEARCH = Menu.FIRST + 1;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    menu.add(0, MENU_SEARCH, 0, "Programme Search");	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) {		    
		    case MENU_SEARCH:
		    	// Programme Search
		    	startActivity(new Intent("ie.valvovo.ftv01.SearchEPG"));		    	
	    		return true;
	    }
	    // Ids not handled here go to the base activity.
	    return super.onOptionsItemSelected(item);
	}		    		
}
