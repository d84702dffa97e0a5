package localserver;

import com.ralsalia.gallery3d.net.BaseUrlProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's servers (gallery cloud control, video feed and promotion feed): one
 * HTTP server on this machine's loopback address that answers each GET with the file of the same
 * path under its data folder, and 404 when there is none. In text files (no extension, .json,
 * .html, .txt) the word ${server} becomes the server's address, so data can name its own media.
 * <p>
 * {@link #start(File)} binds the port named by the setting {@link BaseUrlProvider#SERVER_PROPERTY}
 * (a free one if unset) and returns the base URL. The server runs once per process; a later start
 * only changes the data folder.
 */
public final class LocalServer {

    private static final String DATA_PROPERTY = "gallery.server.data";
    private static final String RUNNING_PROPERTY = "gallery.server.running";

    private LocalServer() {
    }

    public static synchronized String start(File dataDir) throws IOException {
        System.setProperty(DATA_PROPERTY, dataDir.getAbsolutePath());
        String base = BaseUrlProvider.getServerUrl();
        // The state lives in system properties, so a server started from another class loader
        // (another Robolectric sandbox) of this process is found and reused.
        if (!base.equals(System.getProperty(RUNNING_PROPERTY))) {
            HttpServer server = HttpServer.create(new InetSocketAddress(
                    InetAddress.getLoopbackAddress(), URI.create(base).getPort()), 0);
            server.createContext("/", LocalServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "LocalServer");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            System.setProperty(RUNNING_PROPERTY, base);
        }
        return base;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File root = new File(System.getProperty(DATA_PROPERTY)).getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            if (!"GET".equals(exchange.getRequestMethod())
                    || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String type = contentType(file.getName());
            if (type.startsWith("text/") || type.startsWith("application/json")) {
                String base = System.getProperty(RUNNING_PROPERTY);
                body = new String(body, StandardCharsets.UTF_8)
                        .replace("${server}", base.substring(0, base.length() - 1))
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        switch (ext) {
            case "":
            case "json":
                return "application/json; charset=utf-8";
            case "html":
                return "text/html; charset=utf-8";
            case "txt":
                return "text/plain; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }
}
