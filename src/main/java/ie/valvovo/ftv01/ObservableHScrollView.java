package ie.valvovo.ftv01;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/*
 * class loads up with scroll pos set to current time
 * and passes scroll changes on to a listener.
 */

public class ObservableHScrollView extends HorizontalScrollView {

    private HScrollViewListener hScrollViewListener = null;

    /**
     * Set only by the (Context, float) constructor. The XML constructors leave it 0, so the
     * initial scroll is 0.
     */
    private float miMinuteMultiplier;

    public ObservableHScrollView(Context context, float minuteMultiplier) {
        super(context);
        miMinuteMultiplier = minuteMultiplier;
    }

    public ObservableHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(HScrollViewListener scrollViewListener) {
        this.hScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (hScrollViewListener != null) {
            hScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs on every layout pass, so each relayout snaps the view back to the current time.
        super.onLayout(changed, left, top, right, bottom);
        // on entering page, scroll date line to current time (-10 mins)
        Date today = new Date();
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(today);
        // Example: 14:30 gives 870 minutes, minus 10 is 860, and a multiplier of 2.0 scrolls to
        // 1720 px.
        int mins = 60 * calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE);
        // go back 10 mins so more programme is seen
        mins = mins > 10 ? mins - 10 : mins;
        int startWidthScrolled = (int)(mins * miMinuteMultiplier);
        scrollTo(startWidthScrolled, 0);  // x,y

    }

}
