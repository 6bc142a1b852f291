package ie.valvovo.ftv01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

// jobs 7 and 8: favourites and their editor
public class FavouritesTest extends ServerTest {

    private static Intent favouritesButton() {
        Screens.start(new Intent("ie.valvovo.ftv01.MainMenu")).findViewById(R.id.btnFavourites).performClick();
        return Screens.nextIntent();
    }

    @Test
    public void savedFavouritesAreShownEditedAndPlayed() throws Exception {
        logIn("viewer@example.com", "secret1");
        prefs().PutString("FaveChanList", "KIDS1,SPORT1");
        Favourites faves = (Favourites) Screens.start(favouritesButton());
        GridView grid = faves.findViewById(R.id.gridViewFaves);
        Screens.waitFor(() -> grid.getAdapter() instanceof GridAdapter);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("KIDS1", faves.mChans.get(0).code);

        // only the package's channels make the playlist
        grid.performItemClick(null, 1, 0);
        Intent play = Screens.nextIntent();
        assertEquals("ie.valvovo.ftv01.IboxPlayerAct", play.getAction());
        assertArrayEquals(new String[] {"SPORT1"}, play.getStringArrayExtra("chans"));
        assertEquals(0, play.getIntExtra("position", -1));

        faves.findViewById(R.id.btnFavesEdit).performClick();
        assertEquals("ie.valvovo.ftv01.FavesEdit", Screens.nextIntent().getAction());
    }

    @Test
    public void withoutFavouritesTheEditorOpensAndAnEmptyListShowsNothing() {
        assertEquals("ie.valvovo.ftv01.FavesEdit", favouritesButton().getAction());
        prefs().PutString("FaveChanList", "");
        assertEquals("ie.valvovo.ftv01.FavesEdit", favouritesButton().getAction());
        Favourites faves = (Favourites) Screens.start(new Intent("ie.valvovo.ftv01.Favourites"));
        assertTrue(((GridView) faves.findViewById(R.id.gridViewFaves)).getAdapter() instanceof EmptyGridAdapter);
    }

    @Test
    public void editorTicksSavedChannelsAndClicksAddOrRemove() {
        prefs().PutString("FaveChanList", "SPORT1");
        FavesEdit edit = (FavesEdit) Screens.start(new Intent("ie.valvovo.ftv01.FavesEdit"));
        ListView list = edit.getListView();
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Sport One", list.getAdapter().getItem(1));
        assertTrue(list.isItemChecked(1));
        assertFalse(list.isItemChecked(3));

        click(list, 3);
        assertEquals("SPORT1,KIDS1", prefs().GetString("FaveChanList"));
        click(list, 1);
        assertEquals("KIDS1", prefs().GetString("FaveChanList"));
        click(list, 3);
        assertFalse(prefs().KeyExists("FaveChanList"));
        click(list, 0);
        assertEquals("NEWS1", prefs().GetString("FaveChanList"));
    }

    @Test
    public void aRecordWithNoCodeEndsTheEditorsList() throws Exception {
        replyTo("GtvGetChanCodes.aspx", "News One^NEWS1~Sport One~Film One^MOVIE1~");
        FavesEdit edit = (FavesEdit) Screens.start(new Intent("ie.valvovo.ftv01.FavesEdit"));
        ListView list = edit.getListView();
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        assertEquals("NEWS1", prefs().GetString("FaveChanList"));
    }

    @Test
    public void aChannelTickedAfterUntickingAllShowsOnReturn() throws Exception {
        logIn("viewer@example.com", "secret1");
        prefs().PutString("FaveChanList", "SPORT1");
        ActivityController<? extends Activity> screen = Screens.controller(new Intent("ie.valvovo.ftv01.Favourites"));
        Favourites faves = (Favourites) screen.get();
        GridView grid = faves.findViewById(R.id.gridViewFaves);
        Screens.waitFor(() -> grid.getAdapter() instanceof GridAdapter);

        edit(screen, 1);        // untick Sport One
        assertTrue(grid.getAdapter() instanceof EmptyGridAdapter);
        edit(screen, 3);        // tick Kids One
        Screens.waitFor(() -> grid.getAdapter() instanceof GridAdapter);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("KIDS1", faves.mChans.get(0).code);
    }

    /** Opens the editor from Favourites, clicks one channel and goes back. */
    private static void edit(ActivityController<? extends Activity> screen, int position) {
        screen.get().findViewById(R.id.btnFavesEdit).performClick();
        screen.pause();
        ListView list = ((FavesEdit) Screens.next()).getListView();
        Screens.waitFor(() -> list.getAdapter() != null);
        click(list, position);
        screen.resume();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
