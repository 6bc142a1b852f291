/*
 * Renders search results as list rows, each showing a ProgTime's day and display time, channel
 * name and programme name. It reads SearchEPG's mResults list by reference, so the rows show
 * whatever that list holds when the list view asks for them.
 */
package ie.valvovo.ftv01;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {

    private ArrayList<ProgTime> mResults;
    private final LayoutInflater mInflator;

    public SearchAdapter(SearchEPG searchEPG){
        super();
        mInflator = searchEPG.getLayoutInflater();
        // The same list object, not a copy; the count and the rows follow changes made to
        // SearchEPG's list.
        mResults = searchEPG.mResults;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object and no stable id are offered, so only the position identifies a row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = (LinearLayout)convertView;

        if (layout == null) {
            // Recycled rows are reused as they come; the search_row root must be a LinearLayout
            // whose first three children are TextViews for date, channel and programme, in that
            // order.
            layout = (LinearLayout) mInflator.inflate(R.layout.search_row, null);
        }

        String data =mResults.get(position).dayName + "  " + mResults.get(position).GetDisplayTime();
        ((TextView)layout.getChildAt(0)).setText(data);
        ((TextView)layout.getChildAt(1)).setText(mResults.get(position).chanName);
        ((TextView)layout.getChildAt(2)).setText(mResults.get(position).progName);

        return layout;
    }


}
