package ie.valvovo.ftv01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// job 15: live player
public class LivePlayerTest extends ServerTest {

    private static IboxPlayerAct play(int position, String... chans) {
        Intent intent = new Intent("ie.valvovo.ftv01.IboxPlayerAct");
        intent.putExtra("chans", chans);
        intent.putExtra("position", position);
        return (IboxPlayerAct) Screens.start(intent);
    }

    private static String stream(IboxPlayerAct player) {
        return ReflectionHelpers.getField(player, "hlsVideoUri");
    }

    private static void press(IboxPlayerAct player, int key) {
        player.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void playsTheChannelAndWrapsRoundThePlaylist() throws Exception {
        String token = logIn("viewer@example.com", "secret1");
        IboxPlayerAct player = play(2, "NEWS1", "SPORT1", "MOVIE1");
        assertEquals("https://www.tvservice.example/rayon/variantGtv/MOVIE1/" + token + "/var.m3u8", stream(player));
        Screens.waitFor(() -> player.findViewById(R.id.my_spinner).getVisibility() == View.INVISIBLE);

        // now playing, from GtvGetOneChan
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
        Toast toast = ShadowToast.getLatestToast();
        assertTrue(((TextView) toast.getView().findViewById(R.id.toastTitle)).getText().toString()
                .matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d .+"));

        press(player, KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(stream(player).contains("/variantGtv/NEWS1/"));
        press(player, KeyEvent.KEYCODE_CHANNEL_DOWN);
        press(player, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertTrue(stream(player).contains("/variantGtv/SPORT1/"));

        press(player, KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(player.isFinishing());
    }

    @Test
    public void withoutTokenNothingPlaysAndStopLeaves() {
        IboxPlayerAct player = play(0, "NEWS1", "SPORT1");
        assertEquals("", stream(player));
        assertEquals("Unable to play video. Please restart this device, and try again.", ShadowToast.getTextOfLatestToast());
        press(player, KeyEvent.KEYCODE_CHANNEL_UP);
        press(player, KeyEvent.KEYCODE_CHANNEL_DOWN);
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        press(player, KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playbackGoesOnAfterLeavingAndComingBack() throws Exception {
        logIn("viewer@example.com", "secret1");
        Intent intent = new Intent("ie.valvovo.ftv01.IboxPlayerAct").putExtra("chans", new String[] {"NEWS1"});
        ActivityController<? extends Activity> screen = Screens.controller(intent);
        screen.pause().resume();
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(screen.get(), "player"), "playWhenReady"));
    }
}
