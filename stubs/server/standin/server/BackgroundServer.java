package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, not the maker's server (which cannot be had): a small HTTP server on this machine's
 * loopback address for the intro's background pictures and the web purchase page.
 *
 * GET /background   the JSON that the app reads as BackgroundResponse: {"url": ..., "label": ...},
 *                   one picture of the folder after the other (sorted by name); the url points
 *                   back at this server, at the address the request came to (Host header).
 * GET /pictures/N   the picture file N of the folder.
 * GET /purchase     a plain purchase page (FragmentPurchaseWeb shows it; buying goes through the
 *                   app's billing, not through this page).
 *
 * Start: java stubs/server/standin/server/BackgroundServer.java FOLDER [PORT]
 * (PORT 0 or none: a free port). It prints the value for the app's setting
 * "background_image_server".
 */
public class BackgroundServer {

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger next = new AtomicInteger();

    public BackgroundServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/background", this::background);
        server.createContext("/pictures/", this::picture);
        server.createContext("/purchase", this::purchase);
        server.start();
    }

    /** The address of the JSON, the value of the setting "background_image_server". */
    public String getBackgroundUrl() {
        return "http://" + hostAndPort() + "/background";
    }

    /** The address of the purchase page. */
    public String getPurchaseUrl() {
        return "http://" + hostAndPort() + "/purchase";
    }

    public void stop() {
        server.stop(0);
    }

    private String hostAndPort() {
        InetSocketAddress address = server.getAddress();
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    private String[] pictures() {
        String[] names = folder.list((dir, name) -> name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|webp)"));
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    private void background(HttpExchange exchange) throws IOException {
        String[] names = pictures();
        if (names.length == 0) {
            send(exchange, 404, "text/plain", "no pictures in " + folder);
            return;
        }
        String name = names[Math.floorMod(next.getAndIncrement(), names.length)];
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = hostAndPort();
        }
        String label = name.substring(0, name.lastIndexOf('.'));
        send(exchange, 200, "application/json", "{\"url\": \"http://" + json(host) + "/pictures/" + json(name)
                + "\", \"label\": \"" + json(label) + "\"}");
    }

    private void picture(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/pictures/".length());
        if (!Arrays.asList(pictures()).contains(name)) {
            send(exchange, 404, "text/plain", "no picture " + name);
            return;
        }
        File file = new File(folder, name);
        String type = Files.probeContentType(file.toPath());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private void purchase(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Pro version</title></head><body><h1>Pro version</h1>"
                + "<p>Larger output resolutions, quick save and the choice of file format.</p>"
                + "<p>Buy it with the button below.</p></body></html>");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: BackgroundServer FOLDER [PORT]");
            System.exit(2);
        }
        BackgroundServer server = new BackgroundServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("background_image_server = " + server.getBackgroundUrl());
        System.out.println("purchase page           = " + server.getPurchaseUrl());
    }
}
