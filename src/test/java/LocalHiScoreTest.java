/*
 * Drives the local hi-score screens through Phone: an empty table, then two finished games whose
 * names are entered, each table listing scores highest first as five-digit zero-padded numbers. A
 * table then filled by writing straight into the menu's hiScore array must not ask for a name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LocalHiScoreTest {

    @Test
    public void nameEntryThenSortedTableAndNoPromptForALowScore() throws Exception {
        MainMenu menu = Phone.start();
        Phone.choose("Hi-score");
        assertEquals("Nejlepsi hraci:\n---", Phone.formText("---"));
        Phone.command("Zpet");

        Phone.enterHiScore(42, "Bob");
        assertEquals("Nejlepsi hraci:\n00042  Bob\n", Phone.formText("Bob"));
        Phone.command("Zpet");
        Phone.enterHiScore(1234, "Ann");
        assertEquals("Nejlepsi hraci:\n01234  Ann\n00042  Bob\n", Phone.formText("Ann"));
        Phone.command("Zpet");

        // a full table: a score no higher than its lowest is not offered
        int[] scores = (int[]) Phone.field(Phone.field(menu, "hiScore"), "scores");
        for (int i = 2; i < 10; i++) {
            scores[i] = 42;
        }
        Phone.waitFor(MainMenu.class);
        Phone.choose("Nova hra");
        Phone.waitFor(FullScreenView.class);
        Phone.loseLastBall(42);
        // Getting back the very same menu with no name box shows the tying score was refused.
        assertSame(menu, Phone.waitFor(MainMenu.class));
    }
}
