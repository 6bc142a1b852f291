/*
 * Binds a list of Programme objects into rows showing channel, title and start day and time, and
 * handles what a row does when clicked or focused. Row listeners are set once in each ViewHolder
 * and look up the row's programme by adapter position when the event arrives, storing it in the
 * shared currentProg field. A click opens a popup whose single added item depends on
 * CheckIfLiveTvReqd: a details screen for a programme not yet aired, or playVideo for a replay.
 * When catEpg is set, focus also fills a description card in the host activity. The host must be
 * an Activity, since the code casts the context.
 */
package ie.valvovo.ftv01;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

///////////////
// adapter class for programme lists
//

public class ProgrammeAdapter extends RecyclerView.Adapter<ProgrammeAdapter.ProgrammeViewHolder> {
    /**
     * Replaced by the caller's list reference, so later changes the caller makes to that list
     * appear only after a notify call on this adapter.
     */
    private ArrayList<Programme> mProgrammes = new ArrayList<>();
    private static final String PROGRAMME = "Programme";
    /**
     * Used for popups, toasts, preferences and starting activities; playVideo casts it to Activity
     * to show dialog fragments.
     */
    private Context mContext;
    private boolean catEpg;
    /**
     * Last programme clicked or focused; the menu handler and playVideo read this field when an
     * item is chosen rather than capturing the position.
     */
    private Programme currentProg;

    public ProgrammeAdapter(ArrayList<Programme> programmes, Context context, boolean catEpg) {
        mProgrammes = programmes;
        mContext = context;
        this.catEpg = catEpg;
    }

    @Override
    public ProgrammeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.programme_item, viewGroup, false);

        return new ProgrammeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProgrammeViewHolder viewHolder, int i) {
        // Only the three row texts are set here; listeners live in the holder and resolve the
        // position themselves.
        viewHolder.channel.setText(mProgrammes.get(i).getChannel());
        viewHolder.progName.setText(mProgrammes.get(i).getTitle());
        viewHolder.progTime.setText(String.format("%s %s", mProgrammes.get(i).getStartDay(),
                mProgrammes.get(i).getStartTime()));
    }

    @Override
    public int getItemCount() {
        return mProgrammes.size();
    }

    public class ProgrammeViewHolder extends RecyclerView.ViewHolder {

        TextView channel;
        TextView progName;
        TextView progTime;
        CardView cardViewDesc;
        TextView boxProgName;
        TextView boxProgTime;
        TextView boxProgDesc;


        public ProgrammeViewHolder(final View itemView) {
            super(itemView);

            channel = (TextView) itemView.findViewById(R.id.tvChannel);
            progName = (TextView) itemView.findViewById(R.id.tvProg);
            progTime = (TextView) itemView.findViewById(R.id.tvAired);

            // These views are looked up in the host activity's layout, not in the row, so every
            // holder shares the same description card.
            if (catEpg) {
                cardViewDesc = (CardView) ((Activity) itemView.getContext()).findViewById(R.id.cardViewDesc);
                boxProgDesc = (TextView) ((Activity) itemView.getContext()).findViewById(R.id.txtProgDesc);
                boxProgTime = (TextView) ((Activity) itemView.getContext()).findViewById(R.id.txtProgTime);
                boxProgName = (TextView) ((Activity) itemView.getContext()).findViewById(R.id.txtProgName);
            }


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the row's position at click time, so the popup
                    // follows rebinding.
                    final int pos = getAdapterPosition();
                    PopupMenu popup = new PopupMenu(mContext, itemView);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu, popup.getMenu());
                    currentProg = mProgrammes.get(pos);
                    // item id 0: not aired yet, item id 1: replay
                    if (CheckIfLiveTvReqd(currentProg)) {
                        // Only one of item ids 0 and 1 is added per popup, alongside the items
                        // inflated from popup_menu; the listener's switch tests these ids.
                        popup.getMenu().add(0, 0, 0, "Not aired yet");
                    } else {
                        popup.getMenu().add(0, 1, 0, "Replay this programme");
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case 0:
                                    // details, with a reminder, for a programme still to come
                                    Intent intentDialog = new Intent("ie.valvovo.ftv01.ProgrammeDialogActivity");
                                    // putExtra compiles only for a Parcelable or Serializable
                                    // value, so the whole Programme is sent under the Programme
                                    // key.
                                    intentDialog.putExtra(PROGRAMME, currentProg);
                                    mContext.startActivity(intentDialog);
                                    break;
                                case 1:

                                    playVideo();
                                    break;
                            }
                            // Returns true for any item, including inflated ones the switch
                            // ignores, which marks the click as handled.
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            if (catEpg) {
                itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Gaining focus shows the card with the focused row's title, time and
                        // description; losing focus hides it.
                        if (hasFocus) {

                            cardViewDesc.setVisibility(View.VISIBLE);
                            currentProg = mProgrammes.get(getAdapterPosition());
                            boxProgDesc.setText(currentProg.getDesc());
                            boxProgName.setText(currentProg.getTitle());
                            boxProgTime.setText(String.format("%s %s", currentProg.getStartDay(),
                                    currentProg.getStartTime()));
                        } else {
                            cardViewDesc.setVisibility(View.GONE);
                        }
                    }
                });

            }

        }
    }


    /**
     * True when the start is no earlier than five minutes before now, so a programme that started
     * under five minutes ago counts as not aired. At 20:00 a 19:57 start compares 19:55 <= 19:57
     * and gives true; a 19:50 start gives false and offers replay. The date comes from
     * getStartDate, and the hour and minute come from characters 0-1 and 3-4 of getStartTime.
     */
    private boolean CheckIfLiveTvReqd(Programme programme) {
        Calendar c = Calendar.getInstance();
        c.setTime(programme.getStartDate());
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int dd = c.get(Calendar.DAY_OF_MONTH);

        String beginTime = programme.getStartTime();
        String hr = beginTime.substring(0, 2);
        String min = beginTime.substring(3, 5);
        int hrsi = Integer.parseInt(hr);
        int mini = Integer.parseInt(min);


        Calendar selectedCal = Calendar.getInstance();
        selectedCal.set(y, m, dd, hrsi, mini, 0);
        Date selectedDt = selectedCal.getTime();
        Date todayDt = Calendar.getInstance().getTime();

        if (todayDt.getTime() - (1000 * 60 * 5) <= selectedDt.getTime()) {
            return true;
        }
        return false;
    }

    // go to video playback activity
    public void playVideo() {

        // Three outcomes: no token gives a toast; a token with an empty ChansList or a channel
        // outside it shows the upgrade dialog; otherwise playback starts.
        boolean tokenExists = TokenExists();
        if (tokenExists) {

            final String chanCode = currentProg.getCode();
            PrefStore p = new PrefStore(mContext);
            String chanList = p.GetString("ChansList");

            if (!chanList.isEmpty()) {
                // Configuration.ChanInPackage decides, from the stored list and the programme's
                // channel code, whether playback is allowed.
                if (Configuration.ChanInPackage(chanList, chanCode)) {
                    Intent intentPlay = new Intent("ie.valvovo.ftv01.IboxPlaybackAct");
                    Bundle b = new Bundle();
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(currentProg.getStartDate());
                    String startHr = currentProg.getStartTime().substring(0, 2);
                    String startMin = currentProg.getStartTime().substring(3, 5);
                    String strStartTime;
                    Calendar launchTime = Calendar.getInstance();
                    int intHr = Integer.parseInt(startHr);
                    int intMin = Integer.parseInt(startMin);
                    // Rebuilds the start from the programme's date plus its HH:mm start time, with
                    // zero seconds.
                    launchTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH),
                            intHr, intMin, 0);
                    Date d = launchTime.getTime();
                    // ddMMyyyyHHmm gives the twelve-digit timestamp that
                    // MainMenu.isResumingPossible slices back into day, month, year, hour and
                    // minute.
                    SimpleDateFormat df = new SimpleDateFormat("ddMMyyyyHHmm");
                    strStartTime = df.format(d);
                    b.putString("chancode", currentProg.getCode());
                    b.putString("timestamp", strStartTime);
                    b.putString("displaytime", currentProg.getStartTime());
                    b.putString("progname", currentProg.getTitle());
                    b.putString("progdesc", currentProg.getDesc());
                    b.putString("channame", currentProg.getChannel());
                    b.putString("dayname", currentProg.getStartDay());
                    intentPlay.putExtras(b);
                    intentPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intentPlay);
                } else {
                    // channel not in the user's package: offer the upgrade
                    DialogFragment fragment = new UpgradeOnPlayDialogFragment();
                    // The cast requires mContext to be an Activity; the platform fragment manager
                    // shows the dialog.
                    fragment.show(((Activity) mContext).getFragmentManager(), "upgrade");
                }
            } else {
                // no channel list stored
                DialogFragment fragment = new UpgradeOnPlayDialogFragment();
                fragment.show(((Activity) mContext).getFragmentManager(), "upgrade");
            }
        } else {
            Toast.makeText(mContext,
                    "Unable to play channel, because you are not logged in.",
                    Toast.LENGTH_LONG).show();
        }

    }

    // if not logged in then user cant watch any channels
    private boolean TokenExists() {
        // Same check as MainMenu.TokenExists: true only when TokenAC is present and non-empty in
        // the shared preference file.
        SharedPreferences prefs = mContext.getSharedPreferences("ie.valvovo.andtv.perfs", Context.MODE_PRIVATE);
        if (!prefs.contains("TokenAC")) return false;
        if (prefs.getString("TokenAC", "").length() < 1)
            return false;
        else {
            return true;
        }
    }
}
