/*
 * With the microedition.profiles property cleared before start, a new game must show a screen of
 * class n in full-screen mode whose 4 key moves the paddle left.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NokiaCanvasTest {

    @Test
    public void withoutMidp2TheNokiaFullCanvasPlays() throws Exception {
        System.clearProperty("microedition.profiles");
        Phone.start();
        Phone.choose("Nova hra");
        Phone.waitFor(n.class);
        assertTrue(Phone.access().isFullScreenMode());
        GameState state = Phone.launch();
        int x = state.paddleX;
        Phone.key('4');
        assertTrue("steers left", state.paddleX < x);
    }
}
