/*
 * Keeps a best-scores table, either locally as ten score and name slots or on a server over HTTP.
 * offerScore decides whether a score qualifies and shows a name box whose OK leads to submitScore,
 * which fills the reserved slot or starts a write request. Requests run in run on a new worker
 * thread; commandAction clears the worker field, and the thread checks it before most visible
 * updates, so an abandoned request stops touching the form.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * With webEnabled true the table lives on the server and goes over HTTP. Otherwise a local top-10 is
 * kept in scores and names.
 */
final class HiScore extends Form implements CommandListener, Runnable {

    private Display display;
    private Displayable parent;
    private Thread worker;
    private TextBox nameInput;
    private StringItem scoreItem;
    private String requestUrl;
    private String baseUrl;
    /**
     * Local table: scores[i] pairs with names[i]; slots scoring zero or less count as empty and
     * are not listed.
     */
    private int[] scores;
    private String[] names;
    /**
     * Local slot reserved by offerScore for the name being typed, or -1 when none is pending.
     */
    private int editIndex;
    private String gameData;
    private int pendingScore;
    /**
     * Threshold a web score must beat; taken from the server's MinScore tag or from saved data, 0
     * at first.
     */
    private int minScore;
    private String platform;
    public boolean webEnabled;
    private int index;

    HiScore(Display display, Displayable parent, String platform,
        String url) {
        super("Hi-score");
        this.display = display;
        this.parent = parent;
        this.platform = platform;
        baseUrl = url;
        webEnabled = false;
        worker = null;
        scoreItem = new StringItem("", "");
        append(scoreItem);
        addCommand(new Command("Zpet", Command.BACK, 0));
        setCommandListener(this);
        nameInput = new TextBox("Vase jmeno:", "", 20, TextField.ANY);
        nameInput.addCommand(new Command("OK", Command.OK, 0));
        nameInput.setCommandListener(this);
        names = new String[10];
        scores = new int[10];
        for (index = 9; index >= 0; index--) {
            scores[index] = 0;
            names[index] = "";
        }
        pendingScore = -1;
        editIndex = -1;
        minScore = 0;
    }

    /**
     * Layout is minScore, then ten pairs of int score and UTF name; readScores must read in the
     * same order.
     */
    public final void writeScores(DataOutputStream out)
        throws Exception {
        out.writeInt(minScore);
        for (int i = 0; i < 10; i++) {
            out.writeInt(scores[i]);
            out.writeUTF(names[i]);
        }
    }

    /**
     * Replaces the whole table in writeScores' layout; an early stream end throws partway.
     */
    public final void readScores(DataInputStream in)
        throws Exception {
        minScore = in.readInt();
        for (int i = 0; i < 10; i++) {
            scores[i] = in.readInt();
            names[i] = in.readUTF();
        }
    }

    public final void refresh() {
        if (webEnabled) {
            fetchScores();
        } else {
            renderScores();
        }
    }

    private void renderScores() {
        int score, i;
        boolean sorted = false;
        String txt;
        StringBuffer buf = new StringBuffer("");
        try {
            // Bubble sort into descending order, swapping names along with scores; passes repeat
            // until one makes no swap.
            while (!sorted) {
                sorted = true;
                for (index = 9; index > 0; index--) {
                    if (scores[index - 1] < scores[index]) {
                        sorted = false;
                        score = scores[index - 1];
                        scores[index - 1] = scores[index];
                        scores[index] = score;
                        txt = names[index - 1];
                        names[index - 1] = names[index];
                        names[index] = txt;
                    }
                }
            }
            // Only positive scores are listed; each is zero-padded to five digits, so 42 becomes
            // 00042, while longer scores print unpadded.
            for (index = 0; index < 10; index++) {
                if (scores[index] > 0) {
                    txt = Integer.toString(scores[index]);
                    i = 5 - txt.length();
                    while (i > 0) {
                        buf.append('0');
                        i--;
                    }
                    buf.append(txt + "  " + names[index] + '\n');
                }
            }
            scoreItem.setText(((buf.length() > 0) ? buf.toString() :
                "---"));
            scoreItem.setLabel("Nejlepsi hraci:\n");
            display.setCurrent(this);
        } catch (Exception ex) {
        }
    }

    public final boolean offerScore(int score, String gameData) {
        if (score <= 0) {
            return false;
        }
        if (!webEnabled) {
            // Finds the lowest slot, checking 0 first and then 9 down to 1; ties keep the earlier
            // pick, so an all-zero table gives slot 0.
            editIndex = 0;
            for (index = 9; index > 0; index--) {
                if (scores[index] < scores[editIndex]) {
                    editIndex = index;
                }
            }
            // A score that does not beat the lowest entry is rejected; an equal score does not
            // enter.
            if (scores[editIndex] >= score) {
                editIndex = -1;
                return false;
            }
            scores[editIndex] = score;
            names[editIndex] = "?";
        } else {
            // Web mode only checks the server threshold; the score and game data wait here until a
            // name is given.
            if (score <= minScore) {
                return false;
            }
            pendingScore = score;
            this.gameData = gameData;
        }
        display.setCurrent(nameInput);
        return true;
    }

    private void submitScore() {
        if (webEnabled) {
            // A write needs a pending score and a non-empty name; otherwise the pending entry is
            // dropped and the parent screen returns.
            if ((pendingScore > 0) && (nameInput.size() > 0)) {
                scoreItem.setText("");
                scoreItem.setLabel("");
                display.setCurrent(this);
                // The query carries the action, URL-encoded name, score and URL-encoded game data,
                // e.g. a name "a b" with score 120 gives ?a=write&n=a+b&s=120&d=...
                requestUrl = baseUrl + "?a=write";
                requestUrl = requestUrl + "&n="
                    + Sprites.urlEncode(nameInput.getString());
                requestUrl = requestUrl + "&s="
                    + Integer.toString(pendingScore);
                requestUrl = requestUrl + "&d="
                    + Sprites.urlEncode(gameData);
                pendingScore = -1;
                gameData = "";
                worker = new Thread(this);
                worker.start();
            } else {
                pendingScore = -1;
                gameData = "";
                display.setCurrent(parent);
            }
        } else {
            if ((editIndex >= 0) && (editIndex < 10)) {
                // Local mode fills the slot reserved by offerScore, then re-sorts and shows the
                // table.
                names[editIndex] = nameInput.getString();
                editIndex = -1;
                renderScores();
            } else {
                display.setCurrent(parent);
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        String txt = c.getLabel();
        if (txt == "Zpet" || txt != "OK") {
            worker = null;
            display.setCurrent(parent);
        } else {
            worker = null;
            submitScore();
        }
    }

    private void fetchScores() {
        scoreItem.setText("");
        scoreItem.setLabel("");
        display.setCurrent(this);
        requestUrl = baseUrl + "?a=view";
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        HttpConnection conn = null;
        InputStream in = null;
        Thread t = Thread.currentThread();
        if (t != worker) {
            return;
        }
        try {
            scoreItem.setText("Spojeni...");
            conn = (HttpConnection)
                Connector.open(requestUrl);
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("User-Agent", platform
                + ' ' + 'c' + 'z');
            conn.setRequestProperty("Connection", "Close");
            Thread.sleep(100);
            if (t == worker) {
                in = conn.openInputStream();
                Thread.sleep(50);
                readResponse(conn, in, t);
            }
        } catch (Throwable th) {
            // Errors from connecting or reading are shown in the form only if this thread is still
            // the current worker.
            if (t == worker) {
                scoreItem.setLabel("Connection error:");
                scoreItem.setText(th.getMessage());
            }
        }
        try {
            setTitle("Hi-score");
            if (in != null) {
                in.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Throwable ex) {
        }
    }

    private void readResponse(HttpConnection conn,
        InputStream in, Thread t) throws Exception {
        if (t != worker) {
            return;
        }
        String lab = "";
        long scrLen;
        int c;
        int utf = 0;
        int code;
        // A non-OK status becomes a prefix line above the body, e.g. Http code: 404 Not Found.
        if ((code = conn.getResponseCode()) !=
            HttpConnection.HTTP_OK) {
            lab = "Http code: " + Integer.toString(code)
                + ' ' + conn.getResponseMessage() + '\n';
        }
        if (t != worker) {
            return;
        }
        scoreItem.setText("Nacitam...");
        Thread.sleep(20);
        // Read limit is the Content-Length when it is from 1 to 2047, otherwise 2048 bytes, so an
        // unknown length still stops.
        scrLen = conn.getLength();
        if ((scrLen <= 0) || (scrLen >= 2048)) {
            scrLen = 2048;
        }
        StringBuffer buf = new StringBuffer();
        code = 0;
        int readAmount = 0;
        String txt;
        int curIndex;
        // read from url, decoding UTF-8 by hand
        while ((t == worker) && (readAmount++ < scrLen) &&
            ((c = in.read()) != -1)) {
            // Hand-made UTF-8 decoding of one- to three-byte sequences: utf holds the pending high
            // bits, and its low bits mark the state, 1 meaning the next continuation byte
            // completes the character and 2 meaning a middle byte comes first. For C3 A9, C3 gives
            // (3<<6)|1 = 0xC1, then A9 yields 0xC0|0x29 = 0xE9.
            c &= 255;
            if (c < 128) {
                utf = 0;
                buf.append((char) c);
            } else if (c < 192) {
                if (utf != 0) {
                    if ((utf & 1) == 0) {
                        utf = utf | ((c & 63) << 6) | 1;
                    } else {
                        buf.append((char) ((utf & 0xFFF0) |
                            (c & 63)));
                    }
                }
            } else if (c < 224) {
                utf = ((c & 31) << 6) | 1;
            } else if (c < 240) {
                utf = ((c & 15) << 12) | 2;
            } else {
                utf = 0;
            }
        }
        txt = buf.toString();
        // Only the first <MinScore N> tag is used: a non-negative N becomes minScore, e.g.
        // <MinScore 150> gives 150, and the tag is cut from the shown text; 10 is the length of
        // the tag opening.
        curIndex = txt.indexOf("<MinScore ");
        if (curIndex >= 0) {
            readAmount = txt.indexOf(">", curIndex);
            if (readAmount >= 0) {
                int minScr = parseIntOr(txt.substring(curIndex + 10, readAmount), -1);
                if (minScr >= 0) {
                    minScore = minScr;
                }
                txt = txt.substring(0, curIndex) +
                    txt.substring(readAmount + 1);
            }
        }
        Thread.sleep(20);
        // show result
        if (t != worker) {
            return;
        }
        scoreItem.setText(lab + txt);
    }

    /**
     * Returns def for null or unparsable text; surrounding whitespace is trimmed before parsing.
     */
    private static int parseIntOr(String s, int def) {
        try {
            if (s == null) {
                return def;
            }
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return def;
        }
    }
    
}
