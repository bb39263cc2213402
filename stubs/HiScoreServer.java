import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's web hi-score server, which can't be had: a small HTTP server on this
 * machine that keeps a top-10 while it runs. The emulator reaches it as its HTTP proxy
 * (http.proxyHost / http.proxyPort), so it answers the game's URL whatever its host.
 * ?a=view answers the table; ?a=write&n=NAME&s=SCORE&d=STATE stores the name and score and answers
 * the table (d, the game's state code, is only logged as sent, never decoded). Every answer ends with the tag
 * &lt;MinScore N&gt;: the lowest score that still enters a full table, else 0.
 */
public class HiScoreServer implements HttpHandler {

    private final int[] scores = new int[10];
    private final String[] names = new String[10];

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HiScoreServer());
        server.start();
        System.out.println("Hi-score server stand-in on 127.0.0.1:" + port);
        return server;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("Hi-score server: " + query);
        if ("write".equals(param(query, "a"))) {
            store(param(query, "n"), Integer.parseInt(param(query, "s")));
        }
        byte[] body = table().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Replaces the lowest entry when the new score beats it. */
    private void store(String name, int score) {
        int lowest = 0;
        for (int i = 1; i < 10; i++) {
            if (scores[i] < scores[lowest]) {
                lowest = i;
            }
        }
        if (score > scores[lowest]) {
            scores[lowest] = score;
            names[lowest] = name;
        }
    }

    private String table() {
        StringBuilder text = new StringBuilder();
        boolean[] listed = new boolean[10];
        int min = Integer.MAX_VALUE;
        for (int row = 0; row < 10; row++) {
            int best = -1;
            for (int i = 0; i < 10; i++) {
                if (!listed[i] && scores[i] > 0 && (best < 0 || scores[i] > scores[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                min = 0;
                break;
            }
            listed[best] = true;
            min = scores[best];
            text.append(String.format("%05d  %s\n", scores[best], names[best]));
        }
        return (text.length() > 0 ? text.toString() : "---\n") + "<MinScore " + min + ">";
    }

    private static String param(String query, String key) throws UnsupportedEncodingException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                }
            }
        }
        return "";
    }
}
