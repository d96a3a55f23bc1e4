// Stand-in server for the five news sites (Sina, Huanqiu, Sohu, Ifeng, Xinhua) and the Sina cloud storage, which
// can't be reached here: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (JDK com.sun.net.httpserver), host names
// from stubs/hosts. NewsPages renders stubs/data/news.txt in each site's formats; storage files come from storageRoot.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn implements HttpHandler {
    public static File storageRoot = new File("stubs/data/storage");
    // Kept in the JVM's properties: Robolectric loads this class once per sandbox, but the ports exist once.
    private static final String STARTED = "standin.started", ROOT = "standin.storageRoot";
    private static final Pattern PIC = Pattern.compile(".*/pic/(\\d+)\\.png");
    private static final int[] COLOURS = {0x4A90C2, 0xD9822B, 0x5BA55B, 0xB5524F, 0x8C6BB1, 0x3FA7A0};
    private final NewsPages pages;

    private StandIn(NewsPages pages) {
        this.pages = pages;
    }

    public static void start() {
        Properties p = System.getProperties();
        synchronized (p) {
            p.put(ROOT, (Supplier<File>) () -> storageRoot);
            if (p.get(STARTED) != null) {
                return;
            }
            try {
                StandIn handler = new StandIn(new NewsPages(new File("stubs/data/news.txt")));
                char[] pw = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream("target/stand-in.jks")) {
                    ks.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpServer http = null;
                HttpsServer https;
                for (long end = System.currentTimeMillis() + 120000; ; ) {
                    try {
                        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                        break;
                    } catch (BindException e) {
                        // Another test JVM on this machine holds the ports: wait until it ends.
                        if (http != null) {
                            http.stop(0);
                            http = null;
                        }
                        if (System.currentTimeMillis() > end) {
                            throw e;
                        }
                        Thread.sleep(500);
                    }
                }
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                for (HttpServer s : new HttpServer[]{http, https}) {
                    s.createContext("/", handler);
                    s.setExecutor(Executors.newCachedThreadPool());
                    s.start();
                }
                p.put(STARTED, "true");
            } catch (IOException | GeneralSecurityException | InterruptedException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Matcher m = PIC.matcher(path);
            if (m.matches()) {
                NewsPages.Article a = pages.find(m.group(1));
                // Any path ending in /pic/<digits>.png, on any host, gets a generated 16x12 image
                // of one flat colour, chosen by the article id modulo the six COLOURS, rather than
                // a real photo. An unknown id, or an article without a picture, gets 404.
                send(ex, a == null || !a.pic ? null : png(COLOURS[Integer.parseInt(a.id) % COLOURS.length]), "image/png");
            } else if (host.equals("sinacloud.net")) {
                // Sina cloud storage is imitated by plain files under the storage root, read
                // through the supplier kept in the system properties. A request for a file that is
                // missing there gets 404.
                File f = new File(((Supplier<File>) System.getProperties().get(ROOT)).get(), path.substring(1));
                send(ex, f.isFile() ? Files.readAllBytes(f.toPath()) : null,
                        path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
            } else {
                String body = pages.render(host, path, query(ex.getRequestURI().getRawQuery()));
                send(ex, body == null ? null : body.getBytes(StandardCharsets.UTF_8),
                        body != null && body.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
        int code = 200;
        if (body == null) {
            body = "404 Not Found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
            code = 404;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), kv.substring(i + 1));
                }
            }
        }
        return q;
    }

    // A small one-colour PNG (16x12, RGB), written by hand.
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < 12; y++) {
                z.write(0);
                for (int x = 0; x < 16; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(12).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
