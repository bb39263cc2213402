/*
 * Starts the MIDlet once for all tests and checks the startup screens, the About form and board
 * sizing on a tiny screen. The splash title and the menu title must be the only titles seen on the
 * way to the six-item menu. The About form's text must name the platform and colour count, and
 * Zpet must return the same menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    /**
     * Shared by every test; since JUnit may run them in any order, each leaves this menu current.
     */
    static MainMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        menu = Phone.start();
    }

    @Test
    public void splashThenMainMenuWithSixItems() {
        assertEquals(Arrays.asList("Nacitam...", " Brick Breaker "), Phone.titles);
        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = menu.getString(i);
        }
        assertEquals(Arrays.asList("Nova hra", "Pokracovat", "Nastaveni", "Hi-score", "O aplikaci", "Konec"),
            Arrays.asList(items));
    }

    @Test
    public void aboutShowsPlatformAndColoursThenBackToMenu() throws Exception {
        Phone.choose("O aplikaci");
        Form about = Phone.waitFor(Form.class);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < about.size(); i++) {
            if (about.get(i) instanceof StringItem) {
                text.append(((StringItem) about.get(i)).getText());
            }
        }
        assertTrue(text.toString(), text.indexOf("Platforma:\nMicroEmulator-2.0") >= 0);
        assertTrue(text.toString(), text.indexOf("65536 colors") >= 0);
        Phone.command("Zpet");
        assertSame(menu, Phone.waitFor(MainMenu.class));
    }

    @Test(timeout = 5000)
    public void aTinyScreenStillGetsABoardOfOnePixelRows() throws Exception {
        // Builds a separate BoardView on a 40 by 40 canvas that paints nothing, so the sizes come
        // from setCanvas alone; the timeout fails the test if sizing never finishes.
        BoardView view = new BoardView(Phone.game.display, new GameState());
        view.setCanvas(new Canvas() {
            public int getWidth() {
                return 40;
            }

            public int getHeight() {
                return 40;
            }

            protected void paint(Graphics g) {
            }
        });
        assertEquals(1, Phone.field(view, "cellHeight"));
        assertEquals(22, Phone.field(view, "boardWidth"));
    }
}
