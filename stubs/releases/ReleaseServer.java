// Stand-in for the public release API that client/UpdateCheck asks: an HTTPS proxy on this machine that takes the tunnel to
// the API's host, speaks TLS with the certificate the build made for that host, and answers the releases query from a data file.
package releases;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    public static final String PASSWORD = "changeit";
    private static final Pattern QUERY = Pattern.compile("/v2/project/([^/?]+)/version(?:\\?(.*))?");

    private ReleaseServer() {}

    /** Serves the releases of {@code data} with the key of {@code keys} on a free port of this machine, which it returns. */
    public static int start(Path data, Path keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keys.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread.ofPlatform().daemon().name("release server").start(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread.ofPlatform().daemon().start(() -> serve(s, tls, data));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    /** One tunnel: {@code CONNECT host:443}, then TLS, then one GET. */
    static void serve(Socket plain, SSLContext tls, Path data) {
        try (plain) {
            String connect = head(plain.getInputStream()).getFirst();
            if (!connect.startsWith("CONNECT ")) {
                answer(plain.getOutputStream(), 405, "");
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            try (Socket s = tls.getSocketFactory().createSocket(plain, null, false)) {
                String[] request = head(s.getInputStream()).getFirst().split(" ");
                Matcher m = QUERY.matcher(request.length > 1 ? request[1] : "");
                JsonArray releases = m.matches() && request[0].equals("GET") ? releases(data, m.group(1), m.group(2)) : null;
                System.out.println("[release server] " + String.join(" ", request) + " -> "
                        + (releases == null ? "404" : "200, " + releases.size() + " releases"));
                if (releases == null) answer(s.getOutputStream(), 404, "{\"error\":\"not_found\"}");
                else answer(s.getOutputStream(), 200, releases.toString());
            }
        } catch (Exception e) {
            System.out.println("[release server] " + e);
        }
    }

    /** The project's releases whose loaders and game versions meet the query's lists (each a JSON array), or null for an unknown project. */
    static JsonArray releases(Path data, String project, String query) throws IOException {
        JsonElement all = JsonParser.parseString(Files.readString(data)).getAsJsonObject().get(URLDecoder.decode(project, StandardCharsets.UTF_8));
        if (all == null) return null;
        Map<String, JsonArray> wanted = new HashMap<>();
        for (String p : query == null ? new String[0] : query.split("&")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2) wanted.put(kv[0], JsonParser.parseString(URLDecoder.decode(kv[1], StandardCharsets.UTF_8)).getAsJsonArray());
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : all.getAsJsonArray()) {
            JsonObject v = e.getAsJsonObject();
            if (meets(v, wanted.get("loaders"), "loaders") && meets(v, wanted.get("game_versions"), "game_versions")) out.add(v);
        }
        return out;
    }

    /** Whether the release lists one of the wanted values under {@code field} (any release when none is asked for). */
    private static boolean meets(JsonObject release, JsonArray wanted, String field) {
        if (wanted == null) return true;
        for (JsonElement w : wanted) if (release.getAsJsonArray(field).contains(w)) return true;
        return false;
    }

    /** The request line and headers, up to the blank line. */
    private static List<String> head(InputStream in) throws IOException {
        List<String> lines = new java.util.ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            if (b != '\n') { if (b != '\r') line.write(b); continue; }
            if (line.size() == 0) break;
            lines.add(line.toString(StandardCharsets.ISO_8859_1));
            line.reset();
        }
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    private static void answer(OutputStream out, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Method Not Allowed")
                + "\r\nContent-Type: application/json\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    /**
     * Build step ({@code ReleaseServer SOURCE DIR}): with the JDK's keytool, makes in DIR a key store ({@code keys.p12}) holding a
     * key and certificate for the API's host, which it reads from the mod's request URL in SOURCE, and a trust store
     * ({@code trust.p12}) holding that certificate.
     */
    public static void main(String[] args) throws Exception {
        Matcher m = Pattern.compile("\"https://([^/\"]+)/v2/project/").matcher(Files.readString(Path.of(args[0])));
        if (!m.find()) throw new IllegalStateException("no release API URL in " + args[0]);
        String host = m.group(1);
        Path dir = Files.createDirectories(Path.of(args[1]));
        for (String f : new String[]{"keys.p12", "trust.p12", "api.cer"}) Files.deleteIfExists(dir.resolve(f));
        keytool(dir, "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-keystore", "keys.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool(dir, "-exportcert", "-alias", "api", "-keystore", "keys.p12", "-storepass", PASSWORD, "-file", "api.cer");
        keytool(dir, "-importcert", "-noprompt", "-alias", "api", "-file", "api.cer", "-keystore", "trust.p12", "-storetype", "PKCS12",
                "-storepass", PASSWORD);
    }

    private static void keytool(Path dir, String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + " failed: " + out);
    }
}
