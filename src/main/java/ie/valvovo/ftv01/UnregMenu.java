/*
 * Main menu for users who are not logged in: onCreate inflates the unreg_menu layout and wires ten
 * buttons to this activity as their one click listener, and onClick dispatches on the clicked
 * view's id. Most buttons start another screen through an action-string Intent, while sign-up
 * shows a dialog fragment instead. The help and lost-password buttons reuse one web-view screen,
 * passing the page address in a "myURL" extra. The favourites button calls GetFaveChans, which
 * reads saved preferences, to choose between two screens.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class UnregMenu extends Activity implements View.OnClickListener {

	/**
	 * Each button is looked up in onCreate; if an id is missing from the layout, findViewById
	 * gives null and the following setOnClickListener call throws.
	 */
	Button btnChanList, btnChanGuide, btnFavourites, btnHelp, btnFreeSample, 
		   btnLogin, btnSignup, btnLostPwd, btnSearch, btnCat;
	/**
	 * Holds the raw saved favourites string from the last GetFaveChans call.
	 */
	String sFaveChans;
	
     
  @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.unreg_menu);
        
        btnChanList = (Button) findViewById(R.id.btnChanListUR);
        btnChanGuide = (Button) findViewById(R.id.btnChanGuideUR);
        btnFavourites = (Button) findViewById(R.id.btnFavouritesUR);
        btnHelp = (Button) findViewById(R.id.btnHelpUR);
        btnFreeSample = (Button) findViewById(R.id.btnFreeSampleUR);
        btnLogin = (Button) findViewById(R.id.btnLoginUR);
        btnSignup = (Button) findViewById(R.id.btnSignUpUR);
        btnLostPwd = (Button) findViewById(R.id.btnLostPasswordUR);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnCat = (Button) findViewById(R.id.btnCat);
        
        btnChanList.setOnClickListener(this);
        btnChanGuide.setOnClickListener(this);
        btnFavourites.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        btnFreeSample.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnSignup.setOnClickListener(this);
        btnLostPwd.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnCat.setOnClickListener(this);
        
        // Gives the free sample button initial focus, so directional key navigation starts there.
        btnFreeSample.requestFocus();
    }
    
    @Override
    public void onClick(View v) {
    	// Free member View Code Starts Here
    	Intent i;
    	
		// An id with no matching case does nothing.
		switch (v.getId()) {
			
			case R.id.btnSearch:
				i  = new Intent("ie.valvovo.ftv01.SearchEPG");
				startActivity(i);
			break;
			case R.id.btnCat:
				i  = new Intent("ie.valvovo.ftv01.CategoriesActivity");
				startActivity(i);
			break;
			case R.id.btnLoginUR:
				i = new Intent ("ie.valvovo.ftv01.Login");
				startActivity(i);
			break;
			case R.id.btnSignUpUR:
				DialogFragment newFragment = new SignupDialogFragment();
				newFragment.show(getFragmentManager(), "signup");   
			break;
			case R.id.btnChanGuideUR:
	            // The long toast is shown before the grid activity starts, giving feedback while
	            // it loads.
	            i = new Intent ("ie.valvovo.ftv01.EpgGrid");
	            Toast.makeText(getApplicationContext(),
	            		 "LOADING ...", Toast.LENGTH_LONG).show();
	            startActivity(i);
			break;
			case R.id.btnLostPasswordUR:
		        i  = new Intent("ie.valvovo.ftv01.MyWebView");
		        Bundle bundle = new Bundle();
		        // The target screen reads the page address from the "myURL" key; the help case
		        // uses the same key with a different address.
		        bundle.putString("myURL", Configuration.lostPwdUrl);
		        i.putExtras(bundle);
		        startActivity(i);
			break;
			case R.id.btnChanListUR: 
				i = new Intent("ie.valvovo.ftv01.IboxChanList");
            	startActivity(i);
			break;
			case R.id.btnFavouritesUR:
	            // show the favourites if a list is saved, otherwise open the editor
				if (GetFaveChans() == true) {
	            i = new Intent ("ie.valvovo.ftv01.Favourites");
	            startActivity(i); }
	            else { i = new Intent ("ie.valvovo.ftv01.FavesEdit");
	            startActivity(i);   
	            } 
			break;
			case R.id.btnFreeSampleUR: 
		        i = new Intent("ie.valvovo.ftv01.FreeSample");
		        startActivity(i);
			break;
			case R.id.btnHelpUR :
		        i = new Intent("ie.valvovo.ftv01.MyWebView");
		        Bundle hBundle = new Bundle();
		        hBundle.putString("myURL", Configuration.unregHelpUrl);
		        i.putExtras(hBundle);
		        startActivity(i);
			break;
		
          }
	}
    
    /**
     * Returns true only when the preference file holds a non-empty FaveChanList, so a missing key
     * and a saved empty string both give false and send the user to the editor.
     */
    private boolean GetFaveChans() {
		
		SharedPreferences settings = getSharedPreferences("ie.valvovo.andtv.perfs", MODE_PRIVATE);

		// Read any existing favourite channel list
		if (settings.contains("FaveChanList") == false) { return false; }
		// The key was checked above, so the empty default only satisfies getString's signature.
		sFaveChans = settings.getString("FaveChanList", ""); 
		
		if (sFaveChans.length() < 1) return false;
		
		return true;
		
	}

    
}
