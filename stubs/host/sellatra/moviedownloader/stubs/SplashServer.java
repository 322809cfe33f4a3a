// Stands in for the splash web service and the video web sites: an HTTP server on 127.0.0.1, free port.
// GET <any prefix>/spalsh_17/<n> answers splash.json (next to this file, read from the project dir) with
// its "data" list cut to the first n apps; GET /files/<name> serves that file of the given folder; else 404.
// Use: s = SplashServer.start(dir); AppConfig.serviceUrl = s.baseUrl() + "/service"; videos at
// s.baseUrl() + "/files/x.mp4"; s.stop(). org.json is android-all's, so it runs inside Robolectric.
package sellatra.moviedownloader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashServer {
    static final File DATA = new File(System.getProperty("basedir", "."), "stubs/host/sellatra/moviedownloader/stubs/splash.json");
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private SplashServer(File filesDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, filesDir);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(pool);
        server.start();
    }

    public static SplashServer start(File filesDir) throws IOException {
        return new SplashServer(filesDir);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private static void handle(HttpExchange ex, File dir) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m = Pattern.compile(".*/spalsh_17/(\\d{1,9})").matcher(path);
        File f = path.startsWith("/files/") && !path.contains("..") ? new File(dir, path.substring(7)) : null;
        if (m.matches()) {
            byte[] body = splash(Integer.parseInt(m.group(1))).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } else if (f != null && f.isFile()) {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, f.length());
            Files.copy(f.toPath(), ex.getResponseBody());
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    private static String splash(int n) throws IOException {
        try {
            JSONObject answer = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
            JSONArray all = answer.getJSONArray("data"), cut = new JSONArray();
            for (int i = 0; i < Math.min(n, all.length()); i++) cut.put(all.get(i));
            return answer.put("data", cut).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
