/*
 * Feeds a programme list into a ListView, inflating list_epg_progs rows and filling each with the
 * programme name, time and channel. The list is the object FragProgs.mProgs referred to when the
 * adapter was built.
 */
package ie.valvovo.ftv01;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EpgProgAdapter extends BaseAdapter 
{
	private ArrayList<EpgProg> mProgs;
	private final LayoutInflater mInflator;
	
	public EpgProgAdapter(FragProgs activity)
	{
		mInflator = activity.getActivity().getLayoutInflater();
		mProgs = activity.mProgs;
	}

	@Override
	public int getCount() 
	{
		return mProgs.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Rows are reached only through mProgs by position; getItem and getItemId carry no per-row
		// data.
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// General ListView optimization code.
		LinearLayout lstRow = (LinearLayout)convertView; 
	    // A recycled row is reused, and a new one is inflated only when none is given.
	    if (lstRow == null)
	    {
	    	lstRow = (LinearLayout)mInflator.inflate(R.layout.list_epg_progs, null);
	    }
		// Child 1 of the row is the name; child 0 is a nested layout whose children 0 and 1 are
		// the time and the channel.
		TextView txtName = (TextView)lstRow.getChildAt(1);
		txtName.setText(mProgs.get(position).progName);
		LinearLayout lstSub = (LinearLayout)lstRow.getChildAt(0);
		TextView txtTime = (TextView)lstSub.getChildAt(0);
		txtTime.setText(mProgs.get(position).times);
		TextView txtChan = (TextView)lstSub.getChildAt(1);
		txtChan.setText(mProgs.get(position).chanName);
		return lstRow;

	}
	
}
