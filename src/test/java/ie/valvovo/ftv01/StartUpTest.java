package ie.valvovo.ftv01;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// job 1: start-up
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void withoutTokenOpensUnregisteredMenu() {
        assertTrue(Screens.launch() instanceof SplashStart);
        assertTrue(Screens.next() instanceof UnregMenu);
    }
}
