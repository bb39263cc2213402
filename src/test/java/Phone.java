import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the game as the emulator does: MicroEmulator starts the MIDlet headless, and the tests
 * press its keys and commands. The record store is a file store in a fresh home folder, so a
 * restart in the same test finds what the game saved.
 */
class Phone {

    static Game game;
    static final java.util.List<String> titles = new ArrayList<String>();
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "phone").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        final PrintStream console = System.out;
        System.setOut(new PrintStream(out, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
    }

    /** Starts the MIDlet and waits for its main menu, noting the titles shown on the way. */
    static MainMenu start() throws Exception {
        game = null;
        titles.clear();
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Game"});
            }
        }.start();
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof Game) {
                game = (Game) MIDletBridge.getCurrentMIDlet();
                Displayable d = game.display == null ? null : game.display.getCurrent();
                if (d != null && !titles.contains(d.getTitle())) {
                    titles.add(d.getTitle());
                }
                if (d instanceof MainMenu) {
                    return (MainMenu) d;
                }
            }
        }
        throw new AssertionError("no main menu; seen " + titles);
    }

    static Displayable current() {
        return game.display.getCurrent();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    /** Chooses an item of the current list, as the select key does. */
    static void choose(String item) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no item " + item);
    }

    /** Presses the soft key of the current screen's command with this label. */
    static void command(String label) {
        Displayable d = current();
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                access().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label);
    }

    /** Holds a key down long enough for a few game ticks to see it. */
    static void key(int code) throws InterruptedException {
        access().keyPressed(code);
        Thread.sleep(200);
        access().keyReleased(code);
    }

    /** Waits up to ten seconds for a screen of this type. */
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (type.isInstance(current())) {
                return type.cast(current());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + type.getName() + ", current " + current());
    }

    /** The text of the first item of the current form once it shows something settled. */
    static String formText(String awaited) throws InterruptedException {
        String text = "";
        for (int i = 0; i < 200; i++) {
            StringItem item = (StringItem) waitFor(Form.class).get(0);
            text = item.getLabel() + item.getText();
            if (text.contains(awaited)) {
                return text;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + awaited + " in " + text);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static GameLoop loop() throws Exception {
        return (GameLoop) field(game.controller, "loop");
    }

    static GameState state() throws Exception {
        return (GameState) field(loop(), "state");
    }

    static BoardView engine() throws Exception {
        return (BoardView) field(loop(), "engine");
    }

    /** Waits for the ball to rest on the paddle, then launches it with the 6 key. */
    static GameState launch() throws Exception {
        GameState state = state();
        for (int i = 0; i < 200 && state.stage > 1; i++) {
            Thread.sleep(50);
        }
        if (state.stage == 1) {
            key('6');
        }
        if (state.stage > 0) {
            fail("ball not launched, stage " + state.stage);
        }
        return state;
    }

    /** Ends the game in play with this score: the last life goes when every ball has left the board. */
    static void loseLastBall(int score) throws Exception {
        GameState state = launch();
        synchronized (state) {
            state.score = score;
            state.lives = 1;
            for (int i = 0; i < 5; i++) {
                state.ballX[i] = -1;
            }
        }
    }

    /** Plays a game that ends with this score and enters the name when it is asked for. */
    static void enterHiScore(int score, String name) throws Exception {
        waitFor(MainMenu.class);
        choose("Nova hra");
        waitFor(FullScreenView.class);
        loseLastBall(score);
        TextBox box = waitFor(TextBox.class);
        assertEquals("Vase jmeno:", box.getTitle());
        box.setString(name);
        command("OK");
    }
}
