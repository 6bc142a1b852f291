/*
 * Tests IboxChanList opened from the main menu. It covers the grid of channels with now and next
 * texts, selection updating the programme texts, and a click that plays a package channel, offers
 * an upgrade for one outside the package, or tells a logged-out user. openList waits until the
 * grid has an adapter before any check is made.
 */
package ie.valvovo.ftv01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// job 6: channel list
public class ChannelListTest extends ServerTest {

    private IboxChanList openList() {
        Screens.start(new Intent("ie.valvovo.ftv01.MainMenu")).findViewById(R.id.btnChanList).performClick();
        IboxChanList list = (IboxChanList) Screens.next();
        Screens.waitFor(() -> grid(list).getAdapter() != null);
        return list;
    }

    private static GridView grid(Activity list) {
        return list.findViewById(R.id.gridView1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gridShowsNowAndNextAndPlaysPackageChannels() throws Exception {
        logIn("viewer@example.com", "secret1");
        IboxChanList list = openList();
        GridView grid = grid(list);
        // All five channels show, though only three are in the package.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("NEWS1", list.mChans.get(0).code);
        // The first channel's now text reads like 09:00-10:00 followed by a title.
        assertTrue(text(list, R.id.txtListProgName).matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d .+"));

        // The listener is called directly for the fourth item, and that channel's texts replace
        // the first one's.
        grid.getOnItemSelectedListener().onItemSelected(grid, null, 3, 0);
        assertEquals(list.mChans.get(3).nowInfo, text(list, R.id.txtListProgName));
        assertEquals(list.mChans.get(3).nowDetails, text(list, R.id.txtListProgDesc));

        grid.performItemClick(null, 2, 0);
        Intent play = Screens.nextIntent();
        assertEquals("ie.valvovo.ftv01.IboxPlayerAct", play.getAction());
        // Only package channels are passed, in grid order, and position 2 picks MOVIE1 from them.
        assertArrayEquals(new String[] {"NEWS1", "SPORT1", "MOVIE1"}, play.getStringArrayExtra("chans"));
        assertEquals(2, play.getIntExtra("position", -1));
        assertTrue(Screens.start(play) instanceof IboxPlayerAct);
    }

    @Test
    public void channelOutsidePackageOffersUpgradeAndLoggedOutIsTold() throws Exception {
        logIn("viewer@example.com", "secret1");
        IboxChanList list = openList();
        grid(list).performItemClick(null, 3, 0);
        // The dialog comes up after the click returns, so the test waits for its tag.
        Screens.waitFor(() -> list.getFragmentManager().findFragmentByTag("upgrade") != null);
        assertTrue(list.getFragmentManager().findFragmentByTag("upgrade") instanceof UpgradeOnPlayDialogFragment);
        assertNull(Screens.nextIntent());

        // An empty TokenAC counts as logged out.
        prefs().PutString("TokenAC", "");
        grid(list).performItemClick(null, 0, 0);
        assertEquals("You cannot play this channel, because you are not logged in.", ShadowToast.getTextOfLatestToast());
        assertNull(Screens.nextIntent());
    }
}
