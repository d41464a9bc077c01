// Stand-in for the app's remote services (update, events, analytics settings, plugin list, picker): one local HTTP server answering from a data folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves on 127.0.0.1 (random port) the paths the app's URLs use; the app reaches it through the
 * system property "miniapk.server" = {@link #url()}. Every answered request is logged.
 */
public final class StandInServer {
    private static final int MAX_BODY = 8 << 20;

    private final File dir;
    private final HttpServer server;
    private final ExecutorService pool;
    private final List<String> log = new ArrayList<>();
    private final List<Object[]> bodies = new ArrayList<>();

    private StandInServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(File dataDir) throws IOException {
        return new StandInServer(dataDir);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Lines "METHOD path -> status", path with its query, in the order answered. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Bodies received on paths starting with the prefix (gunzipped when gzip). */
    public synchronized List<byte[]> bodies(String pathPrefix) {
        List<byte[]> out = new ArrayList<>();
        for (Object[] b : bodies) {
            if (((String) b[0]).startsWith(pathPrefix)) out.add((byte[]) b[1]);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String full = ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        int status = 200;
        byte[] reply;
        try {
            byte[] body = read(ex.getRequestBody());
            if (body.length > 1 && body[0] == 0x1f && (body[1] & 0xff) == 0x8b) {
                body = read(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            if ("POST".equals(ex.getRequestMethod())) {
                synchronized (this) {
                    bodies.add(new Object[]{path, body});
                }
            }
            reply = answer(path, query, new String(body, StandardCharsets.UTF_8));
            if (reply == null) {
                status = 404;
                reply = new byte[0];
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        synchronized (this) {
            log.add(ex.getRequestMethod() + " " + full + " -> " + status);
        }
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    private byte[] answer(String path, String query, String body) throws Exception {
        if (path.equals("/starkminiapk/get_link")) {
            String appId = param(query, "app_id");
            File best = newest(new File(dir, "apk"), appId);
            if (best == null) return null;
            return new JSONObject().put("version", version(best))
                    .put("download_link", url() + "/apk/" + best.getName()).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (path.startsWith("/apk/") || path.startsWith("/plugins/")) {
            File f = new File(dir, path.substring(1));
            return f.getName().startsWith(".") || !f.isFile() ? null : Files.readAllBytes(f.toPath());
        }
        if (path.equals("/v1/list") || path.equals("/et_api/logview/web_verify/")) {
            byte[] canned = file("events_reply.json");
            if (canned != null) return canned;
            boolean list;
            try {
                new JSONArray(body);
                list = true;
            } catch (Exception e) {
                list = false;
            }
            return (list ? "{\"e\":0}" : "{\"e\":1}").getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("/service/2/log_settings/")) {
            byte[] settings = file("settings.json");
            if (settings == null) return null;
            JSONObject req = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            if (!req.has("key") || !req.has("iv")) return settings;
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(settings);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(req.getString("key").getBytes(StandardCharsets.ISO_8859_1), "AES"),
                    new IvParameterSpec(req.getString("iv").getBytes(StandardCharsets.ISO_8859_1)));
            return cipher.doFinal(zipped.toByteArray());
        }
        if (path.equals("/api/plugin/config/v2/")) {
            JSONArray plugins = new JSONArray();
            File[] files = new File(dir, "plugins").listFiles((d, n) -> n.endsWith(".apk") && n.contains("-"));
            List<String> seen = new ArrayList<>();
            for (File f : files == null ? new File[0] : files) {
                String pkg = f.getName().substring(0, f.getName().lastIndexOf('-'));
                if (seen.contains(pkg)) continue;
                seen.add(pkg);
                File best = newest(f.getParentFile(), pkg);
                plugins.put(new JSONObject().put("packagename", pkg).put("version_code", num(version(best)))
                        .put("url", url() + "/plugins/" + best.getName()));
            }
            return new JSONObject().put("data", new JSONObject().put("plugins", plugins)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("/simulator/mobile/layout")) {
            byte[] canned = file("picker_reply.json");
            return canned != null ? canned : "{\"data\":{\"keep\":true}}".getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private byte[] file(String name) throws IOException {
        File f = new File(dir, name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The file "<name>-<version>.apk" in the folder with the highest version (compared by dots). */
    private static File newest(File folder, String name) {
        File best = null;
        File[] files = folder.listFiles((d, n) -> n.endsWith(".apk") && n.lastIndexOf('-') > 0
                && n.substring(0, n.lastIndexOf('-')).equals(name));
        for (File f : files == null ? new File[0] : files) {
            if (best == null || compare(version(f), version(best)) > 0) best = f;
        }
        return best;
    }

    private static String version(File apk) {
        String n = apk.getName();
        return n.substring(n.lastIndexOf('-') + 1, n.length() - ".apk".length());
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String param(String query, String key) {
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) {
                return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            if (out.size() + n > MAX_BODY) throw new IOException("body too large");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
