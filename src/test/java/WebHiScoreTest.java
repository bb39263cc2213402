/*
 * Runs the online hi-score path against HiScoreServer, which the emulator reaches as its HTTP
 * proxy. After turning on the first option of the second settings group, it checks the empty
 * table, a submitted score and its query line, and that an empty name sends nothing. It also
 * checks that a score equal to a full table's MinScore is not offered, and that a stopped server
 * shows a connection error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class WebHiScoreTest {

    @Test
    public void viewSubmitMinScoreAndConnectionError() throws Exception {
        // Binding port 0 and closing the socket finds a free port for the server to take.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        HttpServer server = HiScoreServer.start(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));

        Phone.start();
        Phone.choose("Nastaveni");
        ((ChoiceGroup) Phone.waitFor(Form.class).get(1)).setSelectedIndex(0, true);
        Phone.command("Zpet");
        Phone.waitFor(MainMenu.class);
        assertEquals("---\n", view());

        Phone.enterHiScore(150, "Eve Q");
        assertEquals("00150  Eve Q\n", Phone.formText("Eve"));
        assertTrue(Phone.out.toString(), Phone.out.toString().matches(
            "(?s).*Hi-score server: a=write&n=Eve\\+Q&s=150&d=[A-Za-z0-9.-]{66}\n.*"));
        Phone.command("Zpet");

        Phone.enterHiScore(200, "");
        Phone.waitFor(MainMenu.class);
        assertFalse(Phone.out.toString().contains("s=200"));

        // nine more entries fill the server's table: its lowest, 100, is now the MinScore
        for (int i = 0; i < 9; i++) {
            // These writes reach the server through the proxy without the game, so the table fills
            // without playing.
            InputStream in = new URL("http://hiscore.example/brickbreaker.php?a=write&n=P&s=100&d=x").openStream();
            in.close();
        }
        assertTrue(view().endsWith("00100  P\n"));
        Phone.choose("Nova hra");
        Phone.waitFor(FullScreenView.class);
        Phone.loseLastBall(100);
        Phone.waitFor(MainMenu.class);

        server.stop(0);
        Phone.choose("Hi-score");
        assertTrue(Phone.formText("Connection error:").startsWith("Connection error:"));
    }

    /** The table that the Hi-score screen shows once the server has answered. */
    static String view() throws Exception {
        Phone.choose("Hi-score");
        String text = Phone.formText("\n");
        assertFalse(text, text.contains("MinScore"));
        Phone.command("Zpet");
        Phone.waitFor(MainMenu.class);
        return text;
    }
}
