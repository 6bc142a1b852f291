package ie.valvovo.ftv01;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Programme guide grid. It shows a header with the focused programme's details, a ruler of six
 * half-hour cells, channel icons on the left and one row of programme buttons per channel. The
 * window covers three hours from dtSlotStart and is downloaded again on each move.
 */
public class EpgGrid extends Activity implements
													View.OnFocusChangeListener,
													View.OnClickListener,
													HScrollViewListener {
	
	String TAG = "EpgGrid";
	private float miMinuteMultiplier;		//Multiplier
	private int miLineHeight;
	private int miRulerHeight;
	private int miRulerFontSize = 14;
	private int miProgBarFontSize = 16;
	
	private LinearLayout mLLroot;			//Root linear layout
	private LinearLayout mLLoneRuler;		//Inside hsv for ruler
	private LinearLayout mLLchanIcons;		//Left hand layout for channel icons
	private LinearLayout mLLchanRows;		//Main layout for programme timebars
	private LinearLayout mLLchanDiv;		//Linear layout for vert scrollview containing icons and timebars
	
	private ScrollView svVert;							//The whole body of the grid is vertical scrollable
	private ObservableHScrollView msvHorizRule = null;	//The top row of the grid is horizontally scrollable
	private ObservableHScrollView msvHoriz = null;		//Inside the vertically scrollable area is another horizontally scrollable area
	private final ImageDownloader mDownload;
	
	Date dtSlotStart;
	boolean mbFirstFocus = false;
	boolean mbDoingFirstLoad = true;
	int iLastProgClicked = -1;
	int iLastProgFocused = 0;
	String sLastChanFocused = null;
	/**
	 * These map a channel code to the mProgs index of its first (or, below, last) programme in the
	 * shown slot. Both are rebuilt on every load.
	 */
	Hashtable<String, Integer> htChanFirstBtn = new Hashtable<String, Integer>();
	Hashtable<String, Integer> htChanLastBtn = new Hashtable<String, Integer>();
	Boolean bSlotMovingToNext = false;
	Boolean bSlotMovingToPrev = false;
	/**
	 * The shown slot's offset in days from today.
	 */
	private int mCurrentDay = 0;
	private TextView txtDayName;
	long lKeyPressTimeStamp = 0;
	private Toast toast;
	
	/**
	 * Programmes of the shown slot, in reply order. The index in this list is the button tag and
	 * the id offset.
	 */
	private ArrayList<ProgTime> mProgs = new ArrayList<ProgTime>();
	private ArrayList<String> mIcons = new ArrayList<String>();
	ArrayList<String> mChanCodes = new ArrayList<String>();
	/**
	 * mRightMargin and mLeftMargin hold the mProgs indices of the last and first programme of each
	 * row. They decide when left or right moves the slot.
	 */
	private ArrayList<Integer> mRightMargin = new ArrayList<Integer>();
	private ArrayList<Integer> mLeftMargin = new ArrayList<Integer>();
	
	/**
	 * A copy of mChanCodes made at each load and passed to the live player.
	 */
	String[] arChanCodes;
	
	//Public constructor
	public EpgGrid() {
		super();
		mDownload = new ImageDownloader();
	}
	
	//Called when activity is first created or re-created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Pixels per minute of programme time: 4.94 dip, which is 4.94 px at density 1.0.
		miMinuteMultiplier = DipToPxF(4.94f);
		miLineHeight = DipToPx(45);
		miRulerHeight = DipToPx(33);
		
		if (savedInstanceState != null) {
			//We are being restored, e.g. after other apps were opened and closed and we returned to the EPG.
			//Only the mCurrentDay variable is restored, and the grid is loaded again for that day.
			mCurrentDay = savedInstanceState.getInt("mCurrentDay");
		}
		//Work out the next half hour slot to download, on the shown day
		dtSlotStart = AddMinsToDate(GetSlotStart(), 60 * 24 * mCurrentDay);
		
		MakeLayoutPreChanIcons();
		String sURL = "";
		if (!Configuration.bOnTopPackage) {
			PrefStore pref = new PrefStore(this.getApplicationContext());
			String sCix = pref.GetString("ChansList");
			if (!sCix.isEmpty()) {
				sURL = "?chans=" + sCix;
			}
		}
		new EpgIconDownloader().execute("http://tvguide.example/rayon/GtvGetIconList.aspx" + sURL, null);
	}

	
	//Save instance state
    @Override  
    protected void onSaveInstanceState(Bundle savedState) {  
    	super.onSaveInstanceState(savedState);  
        //---save whatever you need to persist---  
        savedState.putInt("mCurrentDay", mCurrentDay);
    }

    //Called every time the menu is moved back to from another program
	@Override
	protected void onResume() {
		super.onResume();
		// After the first load, today's view jumps to the current half-hour slot if that is later
		// than the one shown. Example: returning at 16:05 to a grid starting at 15:30 reloads it
		// from 16:00.
		if (!mbDoingFirstLoad) {
			//Check if 30 mins has passed
			if (mCurrentDay == 0) {
				Date dtNow = GetSlotStart();
				if (dtNow.after(dtSlotStart)) {
					MoveToNextTimeSlot(dtNow);
				}
			}
		}
	}

	private void MoveToNextTimeSlot(Date dtNow) {
		dtSlotStart = dtNow;
		
		bSlotMovingToNext = true;
		
		mLLoneRuler.removeAllViews();
		MakeRuler();
		
		mLLchanRows.removeAllViews();
		
		txtDayName = (TextView)findViewById(1001);
		String sDayName = GetDayName();
		// Here mCurrentDay is 0, so GetDayName gives "Today". The counter advances only if the
		// label shows something else.
		if (!txtDayName.getText().toString().equals(sDayName)) {
			mCurrentDay = mCurrentDay + 1;
		}
		
		txtDayName.setText(sDayName);
		
		ClearHeader();
		
		//Show loading toast
		Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_SHORT).show();

		DownloadSlot();
	}
	
	/**
	 * The content view is set after every load, not only the first. Turning mbDoingFirstLoad false
	 * enables the slot check in onResume.
	 */
	private void onDataComplete() {
		//Turn the arraylist into a fixed array.
		arChanCodes = new String[mChanCodes.size()];
		mChanCodes.toArray(arChanCodes);
		
		MakeLayoutProgBars();
		
		//Do this last
		mbDoingFirstLoad = false;
		
		//Display.
		setContentView(mLLroot);
	}
	
	/**
	 * The day download starts before mLLchanRows exists. Its onPostExecute runs on the UI thread
	 * only after this method has returned, and by then the rows container has been built.
	 */
	private void OnIconDataComplete() {
		//Now we download a day's worth of data.
		DownloadSlot();
		
		MakeLayoutChanIcons();
		
		MakeLayoutPostChanIcons();
	}
	
	//Downloads the three hours from dtSlotStart, for the user's package unless it holds every channel.
	private void DownloadSlot() {
		String sTmp = "";
		if (!Configuration.bOnTopPackage) {
			PrefStore pref = new PrefStore(this.getApplicationContext());
			String sCix = pref.GetString("ChansList");
			if (!sCix.isEmpty()) {
				sTmp = "&chans=" + sCix;
			}
		}
		String sLoadUrl = "http://tvguide.example/rayon/GtvGetEpgThree.aspx" + "?start=" + DateToString(dtSlotStart).replace(" ", "%20") + sTmp;
		new EpgDayDownloader().execute(sLoadUrl, null);
	}
	
	private void MakeLayoutPreChanIcons() {
		mLLroot = new LinearLayout(this);				//Create the first ViewGroup
		mLLroot.setOrientation(LinearLayout.VERTICAL);
		
		// This runs on every layout pass of the tree. A moving flag is cleared only after the
		// saved channel's button has been found and focused. If the lookup throws (the channel is
		// not in the table, or there is no such button yet), the flag stays set and the next
		// layout pass tries again.
		OnGlobalLayoutListener ogll = new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Button btn;
				if (!mbFirstFocus && findViewById(5000) != null) {	//none when the slot has no programmes
					btn = (Button)findViewById(5000);
					btn.requestFocus();
					btn.setSelected(true);
					mbFirstFocus = true;
				}
				//If the slot moved, refocus the last focused channel
				if (bSlotMovingToNext) {
					int iProg = 0;
					try {
						iProg = htChanFirstBtn.get(sLastChanFocused);
						btn = (Button)findViewById(5000 + iProg);
						btn.requestFocus();
						btn.setSelected(true);
						bSlotMovingToNext = false;
					} catch (Exception e) {
						// Ignore
					}
				} else if (bSlotMovingToPrev) {
					int iProg = 0;
					try {
						iProg = htChanLastBtn.get(sLastChanFocused);
						btn = (Button)findViewById(5000 + iProg);
						btn.requestFocus();
						btn.setSelected(true);
						bSlotMovingToPrev = false;
					} catch (Exception e) {
						// Ignore
					}
				}
			}
		};
		ViewTreeObserver vto = mLLroot.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(ogll);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLLroot.setLayoutParams(param);
		
		
		LinearLayout topll = new LinearLayout(this);	//Set up the top row (today, prev day, next day)
		topll.setOrientation(LinearLayout.HORIZONTAL);
		topll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLLroot.addView(topll);
		
		LinearLayout ll = new LinearLayout(this);		//Set up the calendar box
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		topll.addView(ll);
		
		TextView txt;
		txt = new TextView(this);
		txt.setId(1001);
		txt.setText(GetDayName());	//"Today", unless a restored grid shows another day
		txt.setSingleLine(true);
		txt.setTextSize(18);
		txt.setPadding(0, 20, 0, DipToPx(32));
		txt.setTextColor(Color.parseColor("#e8d282"));
		txt.setGravity(Gravity.CENTER);
		txt.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		txt.setSingleLine(false);
		txt.setLines(2);
		txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.addView(txt);
		
		Button btn;
		btn = new Button(this);
		btn.setFocusable(false);
		btn.setTextColor(Color.parseColor("#e8a882"));
		btn.setText("<< Prev Day");
		btn.setOnClickListener(this);
		btn.setTag(1003);
		btn.setId(1003);
		ll.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		//Display zone
		RelativeLayout rl = new RelativeLayout(this);
		topll.addView(rl, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DipToPx(155)));
		
		ll = new LinearLayout(this);		//Set up the title zone
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		rl.addView(ll);
		
		//View title
		txt = new TextView(this);
		txt.setId(2001);
		txt.setText("Programme Guide");
		txt.setPadding(10, 20, 10, 5);
		txt.setTextColor(Color.parseColor("#b0673b"));
		txt.setTextSize(19);
		LinearLayout.LayoutParams ellp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		txt.setLayoutParams(ellp);
		ll.addView(txt);
		
		//View subtitle and channel name
		txt = new TextView(this);
		txt.setId(2002);
		txt.setText("");
		txt.setPadding(10, 4, 10, 5);
		txt.setTextColor(Color.parseColor("#e8d282"));
		txt.setTextSize(15);
		txt.setLayoutParams(ellp);
		ll.addView(txt);
		
		//View description
		txt = new TextView(this);
		txt.setId(2003);
		txt.setPadding(10, 5, 10, 1);
		txt.setTextColor(Color.parseColor("#cfcfcf"));
		txt.setTextSize(15);
		txt.setMinLines(4);
		txt.setMaxLines(4);
		txt.setLines(4);
		txt.setText(" ");
		ellp = new LinearLayout.LayoutParams(DipToPx(650), LinearLayout.LayoutParams.WRAP_CONTENT);
		txt.setLayoutParams(ellp);
		ll.addView(txt);
		
		//Second vertical for clock

		ll = new LinearLayout(this);		//Set up the clock zone
		ll.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ll.setLayoutParams(llp);
		rl.addView(ll);
		
		//Clock title
		DigitalClock txtClock;
		txtClock = new DigitalClock(this);
		txtClock.setSingleLine(true);
		txtClock.setTextSize(19);
		txtClock.setPadding(0, 20, 0, DipToPx(32));
		txtClock.setTextColor(Color.parseColor("#e8d282"));
		txtClock.setGravity(Gravity.CENTER);
		txtClock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.addView(txtClock);
		
		btn = new Button(this);
		btn.setFocusable(false);
		btn.setTextColor(Color.parseColor("#e8a882"));
		btn.setOnClickListener(this);
		btn.setText("Next Day >>");
		btn.setTag(1002);
		btn.setId(1002);
		ll.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		//End second vertical
		
		
		LinearLayout lltop = new LinearLayout(this);	//Top layout is the top row with left hand blank and ruler
		lltop.setOrientation(LinearLayout.HORIZONTAL);
		lltop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLLroot.addView(lltop);
		
		//Top Left Hand Corner Of Grid
		int iiw = Math.round(86 * ((float)miLineHeight / 66));
		ImageView iv;
		iv = new ImageView(this);
		iv.setScaleType(ScaleType.FIT_XY);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.empty));
		lltop.addView(iv, iiw, miRulerHeight);
		
		//Top Grid Row (Horizontally Scrollable)
		msvHorizRule = new ObservableHScrollView(this, miMinuteMultiplier);
		msvHorizRule.setScrollViewListener(this);
		msvHorizRule.setHorizontalScrollBarEnabled(false);
		LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		msvHorizRule.setLayoutParams(plp);
		lltop.addView(msvHorizRule);
		
		//Linear Layout to display ruler....
		mLLoneRuler = new LinearLayout(this);
		mLLoneRuler.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLLoneRuler.setLayoutParams(placement);
		msvHorizRule.addView(mLLoneRuler);
		
		MakeRuler();
		
		//Create the vertical scrollview that the grid will sit inside
		svVert = new ScrollView(this);
		LinearLayout.LayoutParams vertplp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		svVert.setLayoutParams(vertplp);
		mLLroot.addView(svVert);
		
		//Inside vertical scrollview, add a horizontal layout to contain channel icons and grid
		mLLchanDiv = new LinearLayout(this);
		mLLchanDiv.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams vplp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLLchanDiv.setLayoutParams(vplp);
		svVert.addView(mLLchanDiv);
		
		//Add a container for channel icons
		mLLchanIcons = new LinearLayout(this);
		mLLchanIcons.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams cplp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLLchanIcons.setLayoutParams(cplp);
		mLLchanDiv.addView(mLLchanIcons);
		
	}
	
	//Make the hour and half hour ruler at the top of the screen
	private void MakeRuler() {
		Button btn;
		Date dtStartTime = dtSlotStart;
		String[] arTStart = new String[3];
		String[] arTEnd = new String[3];
		for (int i = 0; i < 3; i++) {
			arTStart[i] = DateToTimeString(dtStartTime);
			dtStartTime = AddMinsToDate(dtStartTime, 30);
			arTEnd[i] = DateToTimeString(dtStartTime);
			dtStartTime = AddMinsToDate(dtStartTime, 30);
		}
		for (int i = 0; i < 3; i++) {
			// Each ruler cell spans 30 minutes at the same pixels per minute as the programme
			// bars, so cell edges line up with programme times. The six cells cover the three
			// hours that SlotForward and SlotBack step by.
			int iWidth = (int)(30 * miMinuteMultiplier);
			btn = new Button(this);
			btn.setSingleLine(true);
			btn.setWidth(iWidth);
			btn.setMaxWidth(iWidth);
			btn.setMinimumWidth(5);
			btn.setHeight(miRulerHeight);
			btn.setMinimumHeight(miRulerHeight);
			btn.setLines(1);
			btn.setMaxHeight(miRulerHeight);
			btn.setPadding(0, 0, 0, 0);
			btn.setFocusable(false);
			btn.setTextSize(miRulerFontSize);
			btn.setText(" " + arTStart[i]);
			btn.setGravity(Gravity.CENTER_VERTICAL);
			btn.setTextColor(Color.parseColor("#e8d282"));
			btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.ruler_hour));
			mLLoneRuler.addView(btn);
			
			btn = new Button(this);
			btn.setSingleLine(true);
			btn.setWidth(iWidth);
			btn.setMaxWidth(iWidth);
			btn.setMinimumWidth(5);
			btn.setHeight(miRulerHeight);
			btn.setMinimumHeight(miRulerHeight);
			btn.setLines(1);
			btn.setMaxHeight(miRulerHeight);
			btn.setPadding(0, 0, 0, 0);
			btn.setFocusable(false);
			btn.setTextSize(miRulerFontSize);
			btn.setText(" " + arTEnd[i]);
			btn.setGravity(Gravity.CENTER_VERTICAL);
			btn.setTextColor(Color.parseColor("#e8d282"));
			btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.ruler_halfhour));
			mLLoneRuler.addView(btn);
		}
		
	}
	
	private void MakeLayoutChanIcons() {
		ImageView iv;
		int iiw = Math.round(86 * ((float)miLineHeight / 66));
		for (int i = 0; i < mIcons.size(); i++) {
			try {
				iv = new ImageView(this);
				iv.setScaleType(ScaleType.FIT_XY);
				mDownload.download(mIcons.get(i), iv);
				mLLchanIcons.addView(iv, iiw, miLineHeight);
			} catch (Exception ex) {
				Log.w(TAG, "Error adding chan icons: " + ex.toString());
			}
		}
		
		//Hack - add blank icon to stop programme bar scrolling...
		iv = new ImageView(this);
		mLLchanIcons.addView(iv, iiw, miLineHeight);
		
	}
	
	private void MakeLayoutPostChanIcons() {

		//Grid
		msvHoriz = new ObservableHScrollView(this, miMinuteMultiplier);
		msvHoriz.setScrollViewListener(this);
		LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		msvHoriz.setLayoutParams(plp);
		mLLchanDiv.addView(msvHoriz);
		
		mLLchanRows = new LinearLayout(this);
		mLLchanRows.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams plp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLLchanRows.setLayoutParams(plp2);
		msvHoriz.addView(mLLchanRows);
	}
	
	private void MakeLayoutProgBars() {
		LinearLayout ll = null;
		Button btn;
		// When several downloads were in flight, each reply replaces the rows of the one before.
		mLLchanRows.removeAllViews();
		if (mRightMargin.size() > 0) {
			mRightMargin.clear();
		}
		if (mLeftMargin.size() > 0) {
			mLeftMargin.clear();
		}
		if (htChanFirstBtn.size() > 0) {
			htChanFirstBtn.clear();
		}
		if (htChanLastBtn.size() > 0) {
			htChanLastBtn.clear();
		}
		
		String sChan = "";
		for (int i = 0; i < mProgs.size(); i++) {
			// mProgs is walked in order, and a new row starts at each change of chanCode.
			// mLeftMargin gets the first index of every row. The last index of a row goes into
			// mRightMargin and htChanLastBtn when the next channel begins, or after the loop.
			if (!sChan.equals(mProgs.get(i).chanCode)) {
				ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mLLchanRows.addView(ll);
				if (sChan.length() > 0) {
					mRightMargin.add(i-1);
					htChanLastBtn.put(mProgs.get(i-1).chanCode, i-1);
				}
				mLeftMargin.add(i);
				htChanFirstBtn.put(mProgs.get(i).chanCode, i);
				sChan = mProgs.get(i).chanCode;
			}
			// The pixel width is the value from GetBarLengthMins times the pixels-per-minute
			// factor, truncated. Example: at density 1.5 the factor is 4.94 x 1.5 = 7.41, so 30
			// gives 222 px.
			int iWidth = (int)(mProgs.get(i).GetBarLengthMins(dtSlotStart) * miMinuteMultiplier);
			btn = new Button(this);
			btn.setSingleLine(true);
			btn.setWidth(iWidth);
			btn.setMaxWidth(iWidth);
			btn.setMinimumWidth(5);
			btn.setEllipsize(TruncateAt.END);
			btn.setHeight(miLineHeight);
			btn.setMinimumHeight(miLineHeight);
			btn.setLines(1);
			btn.setMaxHeight(miLineHeight);
			btn.setPadding(0, 0, 0, 0);
			btn.setFocusable(true);
			btn.setFocusableInTouchMode(true);
			btn.setTextSize(miProgBarFontSize);
			btn.setText(" " + mProgs.get(i).progName);
			btn.setGravity(Gravity.CENTER_VERTICAL);
			btn.setTag(i);
			// The id is 5000 plus the programme's index in mProgs, and the tag is that index. The
			// layout listener finds buttons by this id. The focus, click and context-menu handlers
			// read the index back from the tag. Header views use ids 1001 to 1003 and 2001 to
			// 2003, all below 5000.
			btn.setId(5000 + i);
			btn.setTextColor(Color.parseColor("#cfcfcf"));
			btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sel_epg_bar));
			btn.setOnFocusChangeListener(this);
			btn.setOnClickListener(this);
			registerForContextMenu(btn);
			ll.addView(btn);
		}
		if (sChan.length() > 0) {
			mRightMargin.add(mProgs.size()-1);
			htChanLastBtn.put(sChan, mProgs.size()-1);
		}
		
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mLLchanRows.addView(ll);
		
		btn = new Button(this);
		btn.setText("GO TO TOP");
		btn.setPadding(8, 0, 8, 0);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToTop();
			}
		});
		ll.addView(btn);
		
	}
	
	private void goToTop() {
		svVert.fullScroll(ScrollView.FOCUS_UP);
	}
	
	private void SlotForward() {
		// The flag stays true until the layout listener refocuses a button in the new rows, so
		// every forward request until then is dropped.
		if (bSlotMovingToNext) {
			//On slow devices the function can be called again before it has completed.
			//So we need to check if it is already doing it, and drop the request.
			return;
		}
		
		// Past day 4, a slot starting at 21:00 or later will not move on. Example: on day 5 the
		// jump from 18:00 to 21:00 is allowed, and the jump from 21:00 is refused.
		if (mCurrentDay > 4) {
			//From the fifth day on, check if it is 21:00 or later. If so, drop the request.
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(dtSlotStart);
			if (cal.get(Calendar.HOUR_OF_DAY) >= 21) {
				Toast.makeText(this.getApplicationContext(), "Unable to move forward. Further days are not available.", Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		bSlotMovingToNext = true;
		
		Date dtPrevSlot = dtSlotStart;
		
		dtSlotStart = AddMinsToDate(dtSlotStart, 180);	//jump forward three hours
		
		mLLoneRuler.removeAllViews();
		MakeRuler();
		
		mLLchanRows.removeAllViews();
		
		String sCurrDayName = GetDayName(dtPrevSlot);
		String sNewDayName = GetDayName(dtSlotStart);
		
		// Weekday names differ for any two dates less than seven days apart, so comparing them
		// detects a three-hour jump across midnight.
		if (!sCurrDayName.equalsIgnoreCase(sNewDayName)) {
			//Moved into the next day
			mCurrentDay = mCurrentDay + 1;
			txtDayName = (TextView)findViewById(1001);
			txtDayName.setText(GetDayName());
		}
		
		ClearHeader();
		
		//Show loading toast
		Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_SHORT).show();

		DownloadSlot();
		
	}
	
	private void SlotBack() {
		if (bSlotMovingToPrev) {
			//On slow devices the function can be called again before it has completed.
			//So we need to check if it is already doing it, and drop the request.
			return;
		}

		// Past day -6, a slot starting exactly at 00:00 will not move back. Any other slot moves
		// back but is clamped to the limit below.
		if (mCurrentDay < -6) {
			//On the seventh day in the past, check if it is 00:00. If so, drop the request.
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(dtSlotStart);
			if (cal.get(Calendar.HOUR_OF_DAY) < 1) {
				if (cal.get(Calendar.MINUTE) < 1) {
					Toast.makeText(this.getApplicationContext(), "Unable to move backward. Previous days are not available.", Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		
		//Find the limit
		Date dtNow = new java.util.Date();
		Calendar curr = GregorianCalendar.getInstance();
		curr.setTime(dtNow);
		curr.set(Calendar.MINUTE, 0);
		curr.set(Calendar.HOUR_OF_DAY, 0);
		curr.set(Calendar.SECOND, 0);
		curr.set(Calendar.MILLISECOND, 0);
		// dtLimitTime is local midnight seven days before today. From any time on a Thursday, it
		// is 00:00 on the previous Thursday.
		curr.add(Calendar.DATE, -7);	//retrieve data seven days previous
		Date dtLimitTime = curr.getTime();
		
		Date dtPrevSlot = dtSlotStart;
		
		dtSlotStart = AddMinsToDate(dtSlotStart, -180);	//jump back three hours
		
		//Don't move back past the limit
		if (dtSlotStart.before(dtLimitTime)) {
			dtSlotStart = dtLimitTime;
		}

		String sCurrDayName = GetDayName(dtPrevSlot);
		String sNewDayName = GetDayName(dtSlotStart);
		
		if (!sCurrDayName.equalsIgnoreCase(sNewDayName)) {
			//Moved into the previous day
			mCurrentDay = mCurrentDay - 1;
			txtDayName = (TextView)findViewById(1001);
			txtDayName.setText(GetDayName());
		}
		
		bSlotMovingToPrev = true;
		
		mLLoneRuler.removeAllViews();
		MakeRuler();
		
		mLLchanRows.removeAllViews();
		
		ClearHeader();
		
		//Show loading toast
		Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_SHORT).show();

		DownloadSlot();
		
	}
	
	private void GotoNextDay() {
		// From day 4 this moves to day 5; from day 5 it is refused.
		if (mCurrentDay > 4) {
			Toast.makeText(this.getApplicationContext(), "Unable to move forward. Further days are not available.", Toast.LENGTH_LONG).show();
			return;
		} else {
			mCurrentDay += 1;
		}
		bSlotMovingToNext = true;
		// The ruler is not rebuilt here and keeps the clock times of the previous slot. Only the
		// programme rows are cleared.
		dtSlotStart = AddMinsToDate(dtSlotStart, 60 * 24);
		mLLchanRows.removeAllViews();
		txtDayName = (TextView)findViewById(1001);
		txtDayName.setText(GetDayName());
				
		ClearHeader();
		
		//Show loading toast
		Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_SHORT).show();

		DownloadSlot();
	}
	private void GotoPrevDay() {
		// From day -6 this moves to day -7; from day -7 it is refused.
		if (mCurrentDay < -6) {
			Toast.makeText(this.getApplicationContext(), "Unable to move backward. Previous days are not available.", Toast.LENGTH_LONG).show();
			return;
		} else {
			mCurrentDay -= 1;
		}
		bSlotMovingToPrev = true;
		dtSlotStart = AddMinsToDate(dtSlotStart, -(60 * 24));
		mLLchanRows.removeAllViews();
		txtDayName = (TextView)findViewById(1001);
		txtDayName.setText(GetDayName());
				
		ClearHeader();
		
		//Show loading toast
		Toast.makeText(getApplicationContext(), "LOADING ...", Toast.LENGTH_SHORT).show();

		DownloadSlot();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Check for time update on any keypress.
		Date dtNow = new java.util.Date();
		long lDtNow = dtNow.getTime();
		// Key presses more than 60 s apart count as a return from idle. On today's view, the
		// current half-hour slot is then compared with the one shown, and the grid reloads if time
		// has moved on. Example: the last key at 10:29:50 and the next at 10:31:00 are 70 s apart;
		// slot 10:30 is after 10:00, so the grid reloads.
		if (lKeyPressTimeStamp == 0) {
			lKeyPressTimeStamp = lDtNow;
		} else if (lDtNow - lKeyPressTimeStamp > 60000) {		//check for more than 1 minute between key presses. Only reset time on just press, not holding

			//Check if 30 mins has passed
			if (mCurrentDay == 0) {
				Date dtNowSlotStart = GetSlotStart();
				if (dtNowSlotStart.after(dtSlotStart)) {
					MoveToNextTimeSlot(dtNowSlotStart);
				}
			}
			lKeyPressTimeStamp = lDtNow;
			// On today's view this key press is consumed whenever the gap exceeded 60 s, whether
			// or not a reload happened.
			if (mCurrentDay == 0) {
				return true;					//Only halt the keypresses once, otherwise it can fall on the wrong keypress
			}
		} else {
			lKeyPressTimeStamp = lDtNow;		//Reset time on every press, if less than 60,000
		}
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Pressing left on the first programme of a row, or right on the last, moves the
				// three-hour window instead of the focus.
				if (mLeftMargin.contains(iLastProgFocused)) {
					SlotBack();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (mRightMargin.contains(iLastProgFocused)) {
					SlotForward();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_PAGE_DOWN:
				return true;
			case KeyEvent.KEYCODE_CHANNEL_UP:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				GotoNextDay();
				return true;
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				GotoPrevDay();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void ClearHeader() {
		TextView txt;
		txt = (TextView)findViewById(2001);
		txt.setText("Programme Guide");
		txt = (TextView)findViewById(2002);
		txt.setText("");
		txt = (TextView)findViewById(2003);
		txt.setText("");
	}
	
	//Day of the week of the given date
	private String GetDayName(Date dtDate) {
		return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(dtDate);
	}
	/**
	 * Offsets 0, 1 and -1 get relative names. Any other offset uses the weekday of dtSlotStart,
	 * prefixed with "Last" or "Next".
	 */
	private String GetDayName() {
		if (mCurrentDay == 0) {
			return "Today";
		} else if (mCurrentDay == 1) {
			return "Tomorrow";
		} else if (mCurrentDay == -1) {
			return "Yesterday";
		} else {
			Calendar curr = GregorianCalendar.getInstance();
			curr.setTime(dtSlotStart);
			String sDay = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(curr.getTime());
			if (mCurrentDay < 0) {
				return "Last " + sDay;
			} else {
				return "Next " + sDay;
			}
		}
	}
	
	private int DipToPx(float dp) {
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
	}
	private float DipToPxF(float dp) {
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		TextView txt;
		if (hasFocus) {
			Button btn = (Button)v;
			// The tag holds the programme's index in mProgs, set in MakeLayoutProgBars.
			int iProg = Integer.parseInt(btn.getTag().toString());
			iLastProgFocused = iProg;
			sLastChanFocused = mProgs.get(iProg).chanCode;
			txt = (TextView)findViewById(2001);
			txt.setText(mProgs.get(iProg).progName);
			txt = (TextView)findViewById(2002);
			txt.setText(mProgs.get(iProg).GetDisplayTime() + "      " + mProgs.get(iProg).chanName);
			txt = (TextView)findViewById(2003);
			txt.setText(mProgs.get(iProg).progDesc);
		} else {
			// Selection is set only by the layout listener, so losing focus clears it.
			v.setSelected(false);
		}
	}

	@Override
	public void onClick(View v) {
		String sButtonPressed = v.getTag().toString();
		
		if (sButtonPressed.equals("1002")) {
			//next day
			GotoNextDay();
		} else if (sButtonPressed.equals("1003")) {
			//prev day
			GotoPrevDay();
		} else {
			//A programme button has been clicked
			//Lock out clicks if overdue a refresh
			boolean bContinueProcessingClick = false;
			Date dtNow = new java.util.Date();
			long lDtNow = dtNow.getTime();
			if (lKeyPressTimeStamp == 0) {
				lKeyPressTimeStamp = lDtNow;
				bContinueProcessingClick = true;
			} else if (lDtNow - lKeyPressTimeStamp > 60000) {		//check for more than 1 minute between key presses. Only reset time on just press, not holding
	
				//Check if 30 mins has passed
				if (mCurrentDay == 0) {
					Date dtNowSlotStart = GetSlotStart();
					if (dtNowSlotStart.after(dtSlotStart)) {
						MoveToNextTimeSlot(dtNowSlotStart);
					}
					lKeyPressTimeStamp = lDtNow;
				} else {
					lKeyPressTimeStamp = lDtNow;
					bContinueProcessingClick = true;
				}
			} else {
				lKeyPressTimeStamp = lDtNow;
				bContinueProcessingClick =true;
			}
			// On today's view, a click after more than 60 s idle only runs the slot check. The
			// context menu opens on a later click.
			if (bContinueProcessingClick) {
				iLastProgClicked = Integer.parseInt(sButtonPressed);
				openContextMenu(v);
			}
		}
	}

	@Override
	public void onScrollChanged(ObservableHScrollView scrollView, int x, int y, int oldx, int oldy) {
		// Each view mirrors the other's horizontal offset. The echo stops because scrollTo to a
		// view's current position reports no further change.
		if (scrollView == msvHoriz) {
			msvHorizRule.scrollTo(x, y);
		} else if (scrollView == msvHorizRule) {
			msvHoriz.scrollTo(x, y);
		}
	}
	
	public static final int MENU_SEARCH = Menu.FIRST + 1;
	public static final int MENU_EXIT = Menu.FIRST + 2;
	
	public static final int MENU_PLAY = Menu.FIRST + 3;
	public static final int MENU_REMIND = Menu.FIRST + 4;
	public static final int MENU_MAINPLAY = Menu.FIRST + 5;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_MAINPLAY, Menu.NONE, "Play This Channel");
		menu.add(0, MENU_SEARCH, Menu.NONE, "Programme Search");
		menu.add(0, MENU_EXIT, Menu.NONE, "Return To Menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_MAINPLAY:
				if (iLastProgClicked >= 0) {
					PlayVideo();
				} else {
					Toast.makeText(getApplicationContext(), "Please select a programme first!", Toast.LENGTH_LONG).show();
				}
				return true;
			case MENU_REMIND:
				if (iLastProgClicked >= 0) {
					SaveReminder();
				} else {
					Toast.makeText(getApplicationContext(), "Please select a programme first!", Toast.LENGTH_LONG).show();
				}
				return true;
			case MENU_SEARCH:
				Intent intSearch = new Intent("ie.valvovo.ftv01.SearchEPG");
				startActivity(intSearch);
				return true;
			case MENU_EXIT:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The tag is the mProgs index. PlayVideo and the menu titles use this selection.
		iLastProgClicked = Integer.parseInt(v.getTag().toString());
		
		//Check if playing today, or catchup...
		if (CheckIfLiveTvReqd()) {
			menu.add(0, MENU_PLAY, Menu.NONE, "Play This Channel");
		} else {
			menu.add(0, MENU_PLAY, Menu.NONE, "Replay This Programme");
		}
		// This item gets id 0, which onContextItemSelected does not handle, so it falls through to
		// the default handling.
		menu.add("Cancel");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_PLAY:
				PlayVideo();
				return true;
			case MENU_REMIND:
				SaveReminder();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	private void PlayVideo() {
		//Check if a Token exists
		if (!TokenExists()) {
			Toast.makeText(getApplicationContext(), "Unable to play channel, because you are not logged in.", Toast.LENGTH_LONG).show();
			return;
		}
		
		String sChanCode = mProgs.get(iLastProgClicked).chanCode;
		
		PrefStore pref = new PrefStore(this.getApplicationContext());
		// The ChansList preference decides whether the channel may be played. An empty value
		// always leads to the upgrade dialog.
		String sCix = pref.GetString("ChansList");
		if (sCix.isEmpty()) {
			//cannot check cix at all, cancel
			UpgradeOnPlayDialogFragment upDF = new UpgradeOnPlayDialogFragment();
			upDF.show(getFragmentManager(), "upgrade");
			return;
		}
		boolean bInPack = Configuration.ChanInPackage(sCix, sChanCode);
		if (bInPack) {
			//Yes, in pack, play.
			//Decide whether we are playing Live or Catchup version
			//Use arChanCodes, because the channels are sorted by EPG before being passed through.
			int iChanPos = GetArrayPos(arChanCodes, sChanCode);
			StringBuilder sbTimestamp = new StringBuilder();
			if (CheckIfLiveTvReqd(sbTimestamp)) {
				//Play live, std
				
				Intent intExtPlayer = new Intent("ie.valvovo.ftv01.IboxPlayerAct");
				Bundle extras = new Bundle();
				if (iChanPos >= 0) {
					extras.putInt("position", iChanPos);
					extras.putStringArray("chans", arChanCodes);
				} else {
					//Channel not found. Pass the channel in directly, so it can at least be watched even if channel changing doesn't work.
					extras.putInt("position", 0);
					// This local array shadows the field, which stays unchanged.
					String[] arChanCodes = new String[1];
					arChanCodes[0] = mProgs.get(iLastProgClicked).chanCode;
					extras.putStringArray("chans", arChanCodes);
				}
				intExtPlayer.putExtras(extras);
				startActivity(intExtPlayer);
				
			} else {
				//Play Catchup
				Intent intExtPlayer = new Intent("ie.valvovo.ftv01.IboxPlaybackAct");
				Bundle extras = new Bundle();
				extras.putString("chancode", arChanCodes[iChanPos]);
				extras.putString("timestamp", sbTimestamp.toString());
				extras.putString("displaytime",	mProgs.get(iLastProgClicked).GetDisplayTime());
				extras.putString("progname", mProgs.get(iLastProgClicked).progName);
				extras.putString("progdesc", mProgs.get(iLastProgClicked).progDesc);
				extras.putString("channame", mProgs.get(iLastProgClicked).chanName);
				extras.putString("dayname", GetDayName());
				intExtPlayer.putExtras(extras);
				startActivity(intExtPlayer);
			}
		} else {
			UpgradeOnPlayDialogFragment upDF = new UpgradeOnPlayDialogFragment();
			upDF.show(getFragmentManager(), "upgrade");
		}
	}
	
	//Default is to play live. Return false if needs to be catchup instead.
	private boolean CheckIfLiveTvReqd() {
		//Firstly, we check if we are in the past. If not, then return TRUE.
		Calendar curr = GetProgDay();
		// beginTime is read as "HH:mm": characters 0-1 are the hour and 3-4 the minute.
		int iHrs = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(0, 2));
		int iMin = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(3, 5));
		Calendar progCal = GregorianCalendar.getInstance();
		progCal.set(curr.get(Calendar.YEAR), curr.get(Calendar.MONTH), curr.get(Calendar.DAY_OF_MONTH), iHrs, iMin, 0);	//use the day/mth/yr of the programme, and set the time according to programme time
		Date time = progCal.getTime();
		curr = GregorianCalendar.getInstance();
		Date dtNow = curr.getTime();
		
		//Check if current day is forward of propose time
		long lDtNow = dtNow.getTime();
		long lProgDt = time.getTime();
		long lTolerance = 60000 * 5;	//Tolerance of five minutes. This will mean five mins extra is shown for catchup programmes, but that doesn't have to be a bad thing.
		
		// The programme counts as live when it began no more than five minutes ago, or has not
		// begun yet. Example: at 20:00, a programme starting at 19:56 gives 19:55 <= 19:56, so it
		// is live; one starting at 19:50 goes to catchup.
		return (lDtNow - lTolerance <= lProgDt);
	}
	
	private boolean CheckIfLiveTvReqd(StringBuilder sbTimestamp) {
		//Firstly, we check if we are in the past. If not, then return TRUE.
		Calendar curr = GetProgDay();
		int iHrs = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(0, 2));
		int iMin = Integer.parseInt(mProgs.get(iLastProgClicked).beginTime.substring(3, 5));
		Calendar progCal = GregorianCalendar.getInstance();
		progCal.set(curr.get(Calendar.YEAR), curr.get(Calendar.MONTH), curr.get(Calendar.DAY_OF_MONTH), iHrs, iMin, 0);	//use the day/mth/yr of the programme, and set the time according to programme time
		Date dtProgTime = progCal.getTime();
		
		Date dtNow = Calendar.getInstance().getTime();
		
		//Pass back the programme start as a timestamp
		SimpleDateFormat sf = new SimpleDateFormat("ddMMyyyyHHmm");
		// The timestamp is twelve digits: day, month, year, hour and minute of the programme
		// start, in the default time zone.
		sbTimestamp.append(sf.format(dtProgTime));
		
		//Check if current day is forward of propose time
		long lDtNow = dtNow.getTime();
		long lProgDt = dtProgTime.getTime();
		long lTolerance = 60000 * 5;	//Tolerance of five minutes. This will mean five mins extra is shown for catchup programmes, but that doesn't have to be a bad thing.
		return (lDtNow - lTolerance <= lProgDt);
	}
	
	//The clicked programme's own date ("dd-MMM-yyyy"), or today plus mCurrentDay if it does not parse.
	private Calendar GetProgDay() {
		Calendar curr = GregorianCalendar.getInstance();
		curr.add(Calendar.DATE, mCurrentDay);
		try {
			curr.setTime(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(mProgs.get(iLastProgClicked).dateBegin));
		} catch (ParseException e) {}
		return curr;
	}
	
	private void SaveReminder() {
		// beginTime is split on ':' into hour and minute. Today's date is moved forward only for
		// future days. For other days the time stays on today and may fail the check below.
		String[] ar = mProgs.get(iLastProgClicked).beginTime.split(":");
		GregorianCalendar greg = new GregorianCalendar();
		greg.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(ar[0]));
		greg.set(GregorianCalendar.MINUTE, Integer.parseInt(ar[1]));
		greg.set(GregorianCalendar.SECOND, 0);
		greg.set(GregorianCalendar.MILLISECOND, 0);
		
		//Now account for today or tomorrow...
		if (mCurrentDay > 0) {
			greg.add(GregorianCalendar.DATE, mCurrentDay);
		}
		
		long lUntilstart = greg.getTimeInMillis();
		long lCurrTime = new Date().getTime();
		// Reminders whose start time has already passed are refused.
		if (lUntilstart < lCurrTime) {
			Toast.makeText(this.getApplicationContext(), "Sorry, you can only set reminders for programmes that have not yet started.", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			DataLayer db = new DataLayer(this);
			db.dbOpen();
			db.CreateReminder(mProgs.get(iLastProgClicked).chanCode, mProgs.get(iLastProgClicked).chanName, mProgs.get(iLastProgClicked).progName, lUntilstart);
			db.dbClose();
			
			//Now setup alarm
			WakefulIntentService.scheduleAlarms(new RemindListener(), this, false);
			
			Toast.makeText(this.getApplicationContext(), "Reminder Created", Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			Toast.makeText(this.getApplicationContext(), "An error occured. Reminder was not created.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The lookup ignores case. It returns -1 when the code is not found, or when the array or one
	 * of its entries is null, because the exception is caught.
	 */
	private int GetArrayPos(String[] arChanCodes, String sChanCodeRequired) {
		try {
			for (int i = 0; i < arChanCodes.length; i++) {
				if (arChanCodes[i].equalsIgnoreCase(sChanCodeRequired)) {
					return i;
				}
			}
			return -1;
		} catch (Exception ex) {
			return -1;
		}
	}
	
	/**
	 * A missing key and an empty value both count as no token.
	 */
	private boolean TokenExists() {
		SharedPreferences getPrefs = getSharedPreferences("ie.valvovo.andtv.perfs", MODE_PRIVATE);
		if (!getPrefs.contains("TokenAC")) {
			return false;
		}
		String sTokenAC = getPrefs.getString("TokenAC", "");
		if (sTokenAC.length() < 1) {
			return false;
		} else {
			return true;
		}
	}

	
	/**
	 * This shows the stored toast three times, 1850 ms apart, on a separate thread. An exception
	 * ends the loop early.
	 */
	private void fireLongToast() {
		Thread t = new Thread() {
			public void run() {
				int iCnt = 0;
				while (iCnt < 3) {
					try {
						toast.show();
						sleep(1850);
						iCnt++;
					}
					catch (Exception e) {
						// Ignore
						break;
					}
				}
			}
		};

		t.start();
	}
	
	/**
	 * The current time is rounded down to the half hour: 14:47:12 becomes 14:30:00.
	 */
	private Date GetSlotStart() {
		Date dtNow = new java.util.Date();
		Calendar curr = GregorianCalendar.getInstance();
		curr.setTime(dtNow);
		if(curr.get(Calendar.MINUTE) >= 30) {
			curr.set(Calendar.MINUTE, 30);
		} else {
			curr.set(Calendar.MINUTE, 0);
		}
		curr.set(Calendar.MILLISECOND, 0);
		curr.set(Calendar.SECOND, 0);
		
		return curr.getTime();
	}
	
	/**
	 * The format is a two-digit day, a three-letter month, a four-digit year and a 24-hour time.
	 * Locale.UK fixes the month names whatever the device language. Callers replace the space with
	 * %20 in the query string.
	 */
	private String DateToString(Date dtDate) {
		return new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.UK).format(dtDate);
	}
	
	private String DateToTimeString(Date dtDate) {
		return new SimpleDateFormat("HH:mm", Locale.UK).format(dtDate);
	}
	
	private Date AddMinsToDate(Date dtPrev, int minutes){    
		
        Calendar curr = Calendar.getInstance();
        curr.setTime(dtPrev);
        curr.add(Calendar.MINUTE, minutes);

        return curr.getTime();
    }
	
	private class EpgIconDownloader extends AsyncTask<String, Void, String> {
		private String mUrl;
		@Override
		protected String doInBackground(String... params) {
			final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
			mUrl = params[0];
			final HttpGet getRequest = new HttpGet(mUrl);
			try {
				if (params.length > 1) {
					String sCookie = params[1];
					if (sCookie != null) {
						getRequest.setHeader("cookie", sCookie);
					}
				}
				// A non-200 status or any exception gives null. params[1] is an optional cookie
				// header, and callers pass null.
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					return null;
				}
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						final StringBuilder sRetVal = new StringBuilder();
						String line = null;
						// readLine drops the line breaks, so the body arrives as one string.
						// Records must therefore be separated by '~', not by newlines.
						while ((line = reader.readLine()) != null) {
							sRetVal.append(line);
						}
						inputStream.close();
						client.close();
						return sRetVal.toString();
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						entity.consumeContent();
					}
				}
		
			} catch (IOException e) {
				getRequest.abort();
			} catch (IllegalStateException e) {
				getRequest.abort();
			} catch (Exception e) {
				getRequest.abort();
			} finally {
				if (client != null) {
					client.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String sResult) {
			if (sResult != null) {
				// An empty reply is ignored. In that case neither the day download nor the icon
				// column is started. A single entry may come without '~'.
				if (!sResult.isEmpty()) {
					try {
						String[] allIcons = sResult.split("~");
						for (int i = 0; i < allIcons.length; i++) {
							mIcons.add(allIcons[i]);
						}
						// Icons are placed in the order received and match programme rows only by
						// position.
						OnIconDataComplete();
					} catch (Exception ex) {
						// Ignore
					}
				}
			}
		}
	}

	private class EpgDayDownloader extends AsyncTask<String, Void, String> {
		private String mUrl;
		@Override
		protected String doInBackground(String... params) {
				final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
				mUrl = params[0];
				final HttpGet getRequest = new HttpGet(mUrl);
				try {
					if (params.length > 1) {
						String sCookie = params[1];
						if (sCookie != null) {
							getRequest.setHeader("cookie", sCookie);
						}
					}
					HttpResponse response = client.execute(getRequest);
					final int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) {
						return null;
					}
					final HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream inputStream = null;
						try {
							inputStream = entity.getContent();
							final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
							final StringBuilder sRetVal = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sRetVal.append(line);
							}
							inputStream.close();
							client.close();
							return sRetVal.toString();
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
							entity.consumeContent();
						}
					}
			
				} catch (IOException e) {
					getRequest.abort();
				} catch (IllegalStateException e) {
					getRequest.abort();
				} catch (Exception e) {
					getRequest.abort();
				} finally {
					if (client != null) {
						client.close();
					}
				}
				return null;
		}
	
		@Override
		protected void onPostExecute(String sReply) {
			// A failed download returns here without rebuilding anything. The rows cleared by the
			// caller stay empty. A failed or empty slot clears the moving flags, so later moves
			// are taken.
			if (sReply == null || !sReply.contains("^")) {
				bSlotMovingToNext = false;
				bSlotMovingToPrev = false;
			}
			if (sReply == null) return;
			if (sReply.contains("^")) {
				try {
					// mProgs is replaced only when the reply contains '^'.
					if (mProgs.size() > 0) {
						mProgs.clear();
						mChanCodes.clear();
					}
					String[] allProgs = sReply.split("~");
					String line;
					String sLastChan = "";
					boolean bStartChan;
					ProgTime thePTime;
					for (int i = 0; i < allProgs.length; i++) {
						line = allProgs[i];
						String[] ar = line.split("\\^");
						
						bStartChan = false;
						// A new channel starts whenever field 0 differs from the previous record.
						// The reply must therefore list each channel's programmes together;
						// otherwise one channel gets several entries in mChanCodes and several
						// grid rows.
						if (!sLastChan.equals(ar[0])) {
							sLastChan = ar[0];
							mChanCodes.add(ar[0]);
							bStartChan = true;
						}
			
						// Each record needs at least nine '^'-separated fields, and field 6 must
						// parse as an integer. A shorter or malformed record throws, is logged
						// below and ends parsing, so mProgs keeps only the records read before it.
						thePTime = new ProgTime(ar[7], ar[8], ar[2], ar[3], ar[0], ar[1], ar[4], ar[5], Integer.parseInt(ar[6]), bStartChan);
						
						mProgs.add(thePTime);
					}
				} catch (Exception ex) {
					Log.e("EPGgrid", "Error parsing programme list: " + ex.getMessage());
				}
			} else {
				// A reply without '^' holds no programmes, and the slot is shown empty.
				mProgs.clear();
				mChanCodes.clear();
			}
			onDataComplete();
		}
    }
}
