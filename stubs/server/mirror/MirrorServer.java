// Stand-in for the dictionary mirrors https://www.mirror-a.example/ and https://www.mirror-b.example/,
// which can't be had here: a small HTTPS server on 127.0.0.1:443 that serves the files under
// stubs/mirror/ by path (the sample dict.db.zip and the mirror settings config.txt). A request with
// "Range: bytes=N-" gets 206 and the bytes from N on (unless honourRange is off), a plain one 200 and the whole file, an unknown
// path 404. The names reach it through the hosts file and trust store the build gives the JVM
// (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore); its key is -Dtest.keystore.
package mirror;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MirrorServer {

    private final HttpsServer server;
    private final File root;
    private final Map<String, File> hostRoots = new HashMap<>();
    /** One line per request: "host path range-header-or-empty". */
    public final List<String> requests = new ArrayList<>();
    /** False makes it answer as a server without Range support: 200 and the whole file. */
    public boolean honourRange = true;

    public MirrorServer(File root) throws Exception {
        this.root = root;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("test.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The folder under stubs/mirror/ the build names, or the first argument; runs until killed. */
    public static void main(String[] args) throws Exception {
        new MirrorServer(new File(args.length > 0 ? args[0] : System.getProperty("mirror.root")));
    }

    /** Lets one mirror name serve another folder (e.g. an empty one, so that mirror answers 404). */
    public void serve(String host, File folder) {
        hostRoots.put(host, folder);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String range = exchange.getRequestHeaders().getFirst("Range");
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(host + " " + path + " " + (range == null ? "" : range));
        }
        exchange.getRequestBody().readAllBytes();
        File base = hostRoots.getOrDefault(host, root).getCanonicalFile();
        File file = new File(base, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(base.getPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        int from = 0;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (honourRange && m != null && m.matches() && Integer.parseInt(m.group(1)) <= body.length) {
            from = Integer.parseInt(m.group(1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            exchange.sendResponseHeaders(206, body.length - from == 0 ? -1 : body.length - from);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, body.length - from);
        }
    }
}
