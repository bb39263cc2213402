/*
 * Checks that leaving with Konec keeps settings, the local hi-score table and the game in
 * progress. It changes both settings groups, records a score for Ann, plays a second game, pauses
 * to the menu and notes the board, score and ball height, then exits and starts the MIDlet again.
 * The new run must preselect Pokracovat, show the same settings and Ann, and continue the saved
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RestartTest {

    @Test
    public void exitSavesSettingsHiScoresAndGameRestartRestoresThem() throws Exception {
        Phone.start();
        Phone.choose("Nastaveni");
        Form settings = Phone.waitFor(Form.class);
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
        Phone.command("Zpet");
        Phone.waitFor(MainMenu.class);

        Phone.enterHiScore(42, "Ann");
        Phone.formText("Ann");
        Phone.command("Zpet");
        Phone.waitFor(MainMenu.class);

        Phone.choose("Nova hra");
        Phone.waitFor(FullScreenView.class);
        GameState state = Phone.launch();
        // A second of play moves the ball away from its launch position, so the saved state
        // differs from a fresh one.
        Thread.sleep(1000);
        Phone.key('#');
        Phone.waitFor(MainMenu.class);
        byte[] board = state.board.clone();
        int score = state.score & 0xFFFFF;
        int ballY = state.ballY[0];
        Phone.command("Konec");
        // Waits up to five seconds for the emulator to drop the old Game, so Phone.start does not
        // catch the exiting instance.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Game; i++) {
            Thread.sleep(50);
        }

        MainMenu menu = Phone.start();
        assertEquals("Pokracovat", menu.getString(menu.getSelectedIndex()));
        Phone.choose("Nastaveni");
        settings = Phone.waitFor(Form.class);
        assertEquals(0, ((ChoiceGroup) settings.get(0)).getSelectedIndex());
        assertTrue(((ChoiceGroup) settings.get(1)).isSelected(1));
        Phone.command("Zpet");
        Phone.waitFor(MainMenu.class);
        Phone.choose("Hi-score");
        Phone.formText("Ann");
        Phone.command("Zpet");
        Phone.waitFor(MainMenu.class);

        Phone.choose("Pokracovat");
        Phone.waitFor(FullScreenView.class);
        state = Phone.state();
        assertEquals(score, state.score & 0xFFFFF);
        assertEquals(ballY, state.ballY[0]);
        for (int i = 0; i < board.length; i++) {
            assertEquals("cell " + i, board[i] & 0xF, state.board[i] & 0xF);
        }
        Phone.key('6');
        Thread.sleep(300);
        assertTrue("plays on", ballY != state.ballY[0]);
    }
}
