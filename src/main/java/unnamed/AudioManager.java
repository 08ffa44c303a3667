/*
 * Sends the game's online requests and keeps their outcome in public fields that the game polls.
 * sendRequest builds a GET URL from the server address, the request type and value, the encoded
 * user name and password and an optional query. It then sets requestState to 3 and starts a new
 * thread on run. run fetches the body and turns it into an error code: -1 for an "OK" reply, the
 * digit of an "E<digit>" reply, 5 for a bad status or body, and 0 when an exception is thrown.
 * Only after that does it set requestState back to 0. encodeName and decodeName convert names to
 * and from a %-escaped form.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Online account client of the game: log in, register and score upload over HTTP GET.
// Server address: JAD attribute "Game-Server" of the MIDlet, else GameScreen.gameUrl.
public class AudioManager implements Runnable {

    /**
     * Created lazily by getInstance; all callers share its request fields.
     */
    private static AudioManager instance = null;

    // 0 finished, 3 under way
    public int requestState = 0;
    /**
     * -1 when the last request succeeded or none has ended yet; run writes it just before clearing
     * requestState.
     */
    public int errorCode = -1;
    /**
     * run reads this to set registered when a type 1 request gets an "OK" reply.
     */
    public int requestType = -1;
    public String response = "";
    public String userName = "DEFAULTUSER";
    public String password = "DEFAULTUSER_PASSWORD";
    public boolean loggedIn = false;
    public boolean registered = false;

    /**
     * Written by sendRequest and read by the thread that executes run.
     */
    private String requestUrl = null;

    public static AudioManager getInstance() {
        if (instance == null) {
            instance = new AudioManager();
        }
        return instance;
    }

    private static String serverAddress() {
        String server = null;
        try {
            com.mellato.IncaJewelsII midlet = com.mellato.IncaJewelsII.getInstance();
            if (midlet != null) {
                server = midlet.getAppProperty("Game-Server");
            }
        } catch (Throwable t) {
            server = null;
        }
        if (server == null || server.trim().length() == 0) {
            server = GameScreen.gameUrl;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    /**
     * The query is appended straight after the password value, so it needs its own leading '&';
     * only '#' is escaped in it. Example: type 2, value 150 and user "Bob" give
     * "<server>/request?type=2&value=150&user=Bob&pass=..." followed by the query.
     */
    public void sendRequest(int type, int value, String query) {
        requestType = type;
        errorCode = -1;
        response = "";
        // Set before the thread starts, so a caller polling right after this call already sees the
        // request as under way.
        requestState = 3;
        StringBuffer url = new StringBuffer(serverAddress());
        url.append("/request?type=").append(type).append("&value=").append(value);
        url.append("&user=").append(urlEncode(userName));
        url.append("&pass=").append(urlEncode(password));
        if (query != null) {
            for (int i = 0; i < query.length(); i++) {
                char c = query.charAt(i);
                if (c == '#') {
                    url.append("%23"); // a raw '#' would start the URL fragment
                } else {
                    url.append(c);
                }
            }
        }
        requestUrl = url.toString();
        new Thread(this).start();
    }

    public void run() {
        HttpConnection conn = null;
        InputStream in = null;
        int error = -1;
        String body = "";
        try {
            conn = (HttpConnection) Connector.open(requestUrl);
            conn.setRequestMethod(HttpConnection.GET);
            // Any status other than 200 is error 5, and the body is not read.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                error = 5;
            } else {
                in = conn.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                body = new String(out.toByteArray(), "UTF-8");
                if (body.length() < 2) {
                    error = 5;
                } else if (body.startsWith("OK")) {
                    if (requestType == 1) {
                        registered = true;
                    }
                } else if (body.charAt(0) == 'E' && body.charAt(1) >= '0' && body.charAt(1) <= '9') {
                    error = body.charAt(1) - '0';
                } else {
                    error = 5;
                }
            }
        } catch (Throwable t) {
            // Connection, I/O and encoding failures all end here as error 0, and response stays
            // empty.
            error = 0;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
            }
        }
        // requestState is cleared last, so a poller that sees 0 finds response and errorCode
        // already set.
        response = body;
        errorCode = error;
        requestState = 0;
    }

    /**
     * Pads with leading zeros but never cuts: hex(10, 2) gives "0A", and hex(300, 2) gives "12C".
     */
    private static String hex(int value, int digits) {
        String s = Integer.toHexString(value).toUpperCase();
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Encodes the UTF-8 bytes of s, keeping only letters, digits, '-', '_' and '.'. For example,
     * "é" becomes "%C3%A9" and a space becomes "%20"; null becomes "".
     */
    private static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        byte[] bytes = StateManager.getInstance().stringToBytes(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') {
                sb.append((char) c);
            } else {
                sb.append('%').append(hex(c, 2));
            }
        }
        return sb.toString();
    }

    /**
     * Works on characters, not bytes: characters up to 0xFF become "%XX" and higher ones "%uXXXX".
     * Unlike urlEncode, '-' and '.' are escaped too, and "a b" becomes "a%20b".
     */
    public String encodeName(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            } else if (c > 0xFF) {
                sb.append("%u").append(hex(c, 4));
            } else {
                sb.append('%').append(hex(c, 2));
            }
        }
        return sb.toString();
    }

    /**
     * "%uXXXX" is tried before "%XX". When the hex does not parse, as in "%zz" or a short "%u12",
     * the '%' is kept and the following characters are copied as they are. A null or empty input
     * gives "DEFAULTUSER".
     */
    public String decodeName(String s) {
        if (s == null || s.length() == 0) {
            return "DEFAULTUSER";
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            try {
                if (c == '%' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                    sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                }
                if (c == '%' && i + 2 < s.length()) {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 3;
                    continue;
                }
            } catch (NumberFormatException e) {
                // not an escape: keep the '%' literally
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
