// Stand-in for the game's online server, used for development and tests.
// Keeps users and best scores in memory only. Run: java stubs/GameServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
    private static final Map<String, String> users = new HashMap<>();
    // user -> (mode -> best score)
    private static final Map<String, Map<Integer, Long>> scores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("GameServer listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"/request".equals(ex.getRequestURI().getPath())) {
                send(ex, 404, "not found");
                return;
            }
            send(ex, 200, answer(params(ex.getRequestURI().getRawQuery())));
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                p.put(k, v);
            }
        }
        return p;
    }

    private static synchronized String answer(Map<String, String> p) {
        String user = p.get("user"), pass = p.getOrDefault("pass", "");
        if (user == null) return "E4";
        switch (p.getOrDefault("type", "")) {
            case "0":
                if (!users.containsKey(user)) return "E3";
                return users.get(user).equals(pass) ? "OK" : "E1";
            case "1":
                if (users.containsKey(user)) return "E2";
                if (user.isEmpty() || pass.isEmpty()) return "E4";
                users.put(user, pass);
                return "OK";
            case "3":
                // aa=1: register the user first (an upload that waited for an account)
                if ("1".equals(p.get("aa")) && !users.containsKey(user) && !user.isEmpty() && !pass.isEmpty()) users.put(user, pass);
                return upload(user, pass, p.get("score"));
            default:
                return "E4";
        }
    }

    private static String upload(String user, String pass, String score) {
        if (!pass.equals(users.get(user))) return "E1";
        if (score == null || score.isEmpty()) return "E4";
        String[] items = score.split("#");
        int[] modes = new int[items.length];
        long[] values = new long[items.length];
        try {
            for (int i = 0; i < items.length; i++) {
                String[] mv = items[i].split(":");
                if (mv.length != 2) return "E4";
                modes[i] = Integer.parseInt(mv[0]);
                values[i] = Long.parseLong(mv[1]);
                if (modes[i] < 0 || values[i] < 0) return "E4";
            }
        } catch (NumberFormatException e) {
            return "E4";
        }
        StringBuilder reply = new StringBuilder("OK");
        Map<Integer, Long> mine = scores.computeIfAbsent(user, u -> new HashMap<>());
        for (int i = 0; i < items.length; i++) {
            mine.merge(modes[i], values[i], Math::max);
            long own = mine.get(modes[i]);
            int rank = 1, players = 0;
            long best = 0;
            for (Map<Integer, Long> s : scores.values()) {
                Long b = s.get(modes[i]);
                if (b == null) continue;
                players++;
                if (b > own) rank++;
                best = Math.max(best, b);
            }
            reply.append(modes[i]).append(':').append(rank).append(':').append(rank)
                 .append(':').append(players).append(':').append(best).append('#');
        }
        return reply.toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
