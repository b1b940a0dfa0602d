/*
 * Stand-in for the admin sites (https://<domain>/cicms/api/app/...) and the site-code lookup
 * (https://shortlink.example/d/<code>), which cannot be had here. One HTTPS server on
 * 127.0.0.1:443 with the JVM's default key store; users, passwords, 2FA and modules come from
 * stubs/site.json. Real checks: a password login, a one-time code per 2FA login (read with
 * codeSentTo, as the text message would carry it), a token for the silent login, a session cookie
 * on success and {"loggedin":"0"} on refusal.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class SiteStub {

    private static SiteStub running;

    private final JSONObject data;
    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    /** Pending 2FA code by domain/username, until it is used. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Silent-login tokens issued by the verify step. */
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    /** The last device token each domain/username signed in with. */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();

    /** Starts the server once for this JVM. */
    public static synchronized SiteStub start() throws Exception {
        if (running == null) running = new SiteStub(new File("stubs/site.json"));
        return running;
    }

    private SiteStub(File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        serverSocket = SSLContext.getDefault().getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "site-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The code that the last login of this user made, as the text message would carry it. */
    public String codeSentTo(String domain, String username) {
        return codes.get(domain + "/" + username);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
            JSONObject reply = route(requestLine[0], host, requestLine[1], parseForm(new String(body, StandardCharsets.UTF_8)));

            byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder(reply == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: application/json\r\nContent-Length: ").append(out.length).append("\r\nConnection: close\r\n");
            if (reply != null && "1".equals(reply.optString("loggedin")) && !reply.optBoolean("2fa_enabled")) {
                head.append("Set-Cookie: cicms_session=").append(newToken()).append("; Path=/; Secure\r\n");
            }
            OutputStream os = s.getOutputStream();
            os.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (IOException | RuntimeException | JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject route(String method, String host, String path, Map<String, String> form) throws JSONException {
        if (host.equals("shortlink.example")) {
            JSONObject codeList = data.getJSONObject("codes");
            String code = method.equals("GET") && path.startsWith("/d/") ? path.substring(3) : "";
            return codeList.has(code) ? new JSONObject().put("domain", "https://" + codeList.getString(code)) : null;
        }
        JSONObject user;
        switch (path) {
            case "/cicms/api/app/login":
                user = checkPassword(host, form);
                if (user == null) return refused();
                signedIn(user, form);
                if (user.getBoolean("2fa")) {
                    codes.put(key(user), String.format("%06d", random.nextInt(1000000)));
                    return new JSONObject().put("loggedin", "1").put("2fa_enabled", true);
                }
                return profile(user);
            case "/cicms/api/app/2fa/verify":
                user = checkPassword(host, form);
                if (user == null || !form.getOrDefault("code", "").equals(codes.get(key(user)))) return refused();
                codes.remove(key(user));
                signedIn(user, form);
                String jwt = newToken();
                tokens.put(jwt, user);
                return profile(user).put("jwt", jwt).put("user_id", user.getString("id"));
            case "/cicms/api/app/2fa/silent-login":
                user = tokens.get(form.getOrDefault("jwt", ""));
                if (user == null || !user.getString("domain").equals(host) || !user.getString("id").equals(form.get("user_id"))) {
                    return refused();
                }
                signedIn(user, form);
                return profile(user).put("user_id", user.getString("id"));
            default:
                return null;
        }
    }

    private JSONObject checkPassword(String host, Map<String, String> form) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("domain").equals(host) && user.getString("username").equals(form.get("cicms_app_login_username"))) {
                return user.getString("password").equals(form.get("cicms_app_login_password")) ? user : null;
            }
        }
        return null;
    }

    private void signedIn(JSONObject user, Map<String, String> form) throws JSONException {
        if (form.containsKey("cicms_app_device_token")) deviceTokens.put(key(user), form.get("cicms_app_device_token"));
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        return new JSONObject().put("loggedin", "1").put("2fa_enabled", false)
                .put("fullname", user.getString("fullname")).put("modules", user.getJSONArray("modules"));
    }

    private static JSONObject refused() throws JSONException {
        return new JSONObject().put("loggedin", "0");
    }

    private static String key(JSONObject user) throws JSONException {
        return user.getString("domain") + "/" + user.getString("username");
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
