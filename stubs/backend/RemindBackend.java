/*
 * Stand-in for the app's backend (Constant.BASE_URL), which can't be had here.
 * It serves GET /message/remind: each request gets the next reminder of a file (one JSON object a
 * line), and {"isremind":false} once none is left; any other path answers 404. It prints each
 * request's platform, version and token headers. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort settings.
 *
 * Start: java stubs/backend/RemindBackend.java <port> <reminders file>
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Queue;

public final class RemindBackend {
    private final Queue<String> mReminders = new ArrayDeque<>();
    private final HttpServer mServer;

    public RemindBackend(int port, Path remindersFile) throws IOException {
        for (String line : Files.readAllLines(remindersFile, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                mReminders.add(line.trim());
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Headers headers = exchange.getRequestHeaders();
        System.out.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " platform=" + headers.getFirst("platform") + " version=" + headers.getFirst("version")
                + " token=" + headers.getFirst("token"));
        int status = 404;
        String body = "not found";
        if ("GET".equals(exchange.getRequestMethod()) && "/message/remind".equals(exchange.getRequestURI().getPath())) {
            synchronized (mReminders) {
                body = mReminders.isEmpty() ? "{\"isremind\":false}" : mReminders.remove();
            }
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        final RemindBackend backend = new RemindBackend(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("[backend] listening on 127.0.0.1:" + backend.getPort());
    }
}
