/*
 * Walks the pause paths of a game: Pokracovat does nothing before a game exists, the star key
 * toggles engine.paused and freezes the ball, and hiding the canvas behind another screen pauses
 * it. The hash key then goes to the menu, and Pokracovat brings back the same canvas, still paused
 * with score and ball unchanged until key 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseLeaveToMenuAndContinue() throws Exception {
        MainMenu menu = Phone.start();
        Phone.choose("Pokracovat");
        Thread.sleep(500);
        assertSame("nothing to continue", menu, Phone.current());

        Phone.choose("Nova hra");
        FullScreenView canvas = Phone.waitFor(FullScreenView.class);
        GameState state = Phone.launch();
        BoardView engine = Phone.engine();
        Phone.key('*');
        assertTrue(engine.paused);
        assertStill(state);
        Phone.key('*');
        assertFalse(engine.paused);

        // a call takes the screen: the hidden canvas pauses
        Phone.game.display.setCurrent(new Form("Hovor"));
        Phone.waitFor(Form.class);
        assertTrue(engine.paused);
        Phone.game.display.setCurrent(canvas);

        Phone.key('#');
        assertSame(menu, Phone.waitFor(MainMenu.class));
        // Read only once the menu shows, so these are the values the continued game must still
        // have.
        int score = state.score & 0xFFFFF;
        int y = state.ballY[0];
        Phone.choose("Pokracovat");
        assertSame(canvas, Phone.waitFor(FullScreenView.class));
        assertTrue("continues paused", engine.paused);
        assertEquals(score, state.score & 0xFFFFF);
        assertEquals(y, state.ballY[0]);
        Phone.key('6');
        Thread.sleep(300);
        assertTrue("plays on", y != state.ballY[0]);
    }

    static void assertStill(GameState state) throws InterruptedException {
        int x = state.ballX[0];
        int y = state.ballY[0];
        // 300 ms is longer than the 200 ms that Phone.key relies on for game ticks to see a key.
        Thread.sleep(300);
        assertEquals(x, state.ballX[0]);
        assertEquals(y, state.ballY[0]);
    }
}
