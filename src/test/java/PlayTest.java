/*
 * Plays one game at the difficulty in slot 2 of the first settings group, checks its speed and
 * that three left and right key pairs each move the paddle, waits for a score, then compares the
 * painted HUD with the /n2.png digit strip before ending the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PlayTest {

    @Test
    public void newGameAtChosenDifficultyPlaysUntilGameOver() throws Exception {
        Phone.start();
        Phone.choose("Nastaveni");
        ((ChoiceGroup) Phone.waitFor(Form.class).get(0)).setSelectedIndex(2, true);
        Phone.command("Zpet");
        Phone.waitFor(MainMenu.class);
        Phone.choose("Nova hra");

        FullScreenView canvas = Phone.waitFor(FullScreenView.class);
        assertTrue(Phone.access().isFullScreenMode());
        GameState state = Phone.launch();
        assertEquals("hard speed", 21, state.speed);
        assertTrue("ball flies up", state.ballX[0] >= 0);
        // Pair i is a number key on the left or right side plus the canvas's own LEFT or RIGHT
        // game-action code.
        int[] left = {'4', '1', canvas.getKeyCode(Canvas.LEFT)};
        int[] right = {'6', '3', canvas.getKeyCode(Canvas.RIGHT)};
        for (int i = 0; i < left.length; i++) {
            int x = state.paddleX;
            Phone.key(left[i]);
            assertTrue("key " + left[i] + " steers left", state.paddleX < x);
            x = state.paddleX;
            Phone.key(right[i]);
            assertTrue("key " + right[i] + " steers right", state.paddleX > x);
        }

        // Up to 400 waits of 50 ms, about 20 seconds, for the ball to break a brick.
        for (int i = 0; i < 400 && (state.score & 0xFFFFF) == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("bricks broken and scored", (state.score & 0xFFFFF) > 0);
        assertHud(canvas);

        Phone.loseLastBall(state.score & 0xFFFFF);
        Phone.waitFor(TextBox.class);
        assertEquals(false, state.running);
    }

    /** The HUD band shows the score's and the lives' digits from the /n2.png strip. */
    static void assertHud(FullScreenView canvas) throws Exception {
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        int score, lives;
        // Paints and reads the values while holding the state's monitor, the same lock
        // loseLastBall writes under.
        synchronized (Phone.state()) {
            canvas.paint(screen.getGraphics());
            score = Phone.state().score & 0xFFFFF;
            lives = Phone.state().lives & 0xFF;
        }
        Image digits = Image.createImage("/n2.png");
        int left = (Integer) Phone.field(Phone.engine(), "hudOffset");
        // The lives digit sits 10 pixels in from the band's right end, the score's ones and tens
        // at 27 and 19 from its left; with hudOffset 0 and hudLength 100, lives are checked at x
        // 90.
        int right = left + (Integer) Phone.field(Phone.engine(), "hudLength") - 10;
        assertDigit(screen, digits, left + 3 + 24, score % 10);
        assertDigit(screen, digits, left + 3 + 16, score / 10 % 10);
        assertDigit(screen, digits, right, lives);
    }

    static void assertDigit(Image screen, Image digits, int x, int digit) {
        // The strip holds ten equal-width glyphs, so digit d starts at d times a tenth of its
        // width, e.g. a 100-pixel strip puts digit 7 at x 70.
        int w = digits.getWidth() / 10;
        int h = digits.getHeight();
        int[] shown = new int[w * h];
        int[] strip = new int[w * h];
        screen.getRGB(shown, 0, w, x, 1, w, h);
        digits.getRGB(strip, 0, w, digit * w, 0, w, h);
        for (int i = 0; i < shown.length; i++) {
            boolean ink = (strip[i] >>> 24) > 128;
            boolean dark = (shown[i] & 0xFF) < 128;
            assertEquals("digit " + digit + " pixel " + i, ink, dark);
        }
    }
}
