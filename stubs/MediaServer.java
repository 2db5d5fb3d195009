/*
 * Stand-in for the media server that the app remote-controls; not the real server. It answers the
 * two requests the app makes: GET /api/status with a JSON object built from its own state, and
 * GET /remote/ with a plain remote page that uses each method of the bridge window.GLXRemoteApp.
 * Anything else is 404. Start: java stubs/MediaServer.java [address] [port] (default 127.0.0.1 8420).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MediaServer {

  static final String REMOTE_PAGE = """
    <!doctype html>
    <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
    <title>Remote</title></head>
    <body style="background:#070D16;color:#FFFFFF">
    <p>App <span id="version"></span></p>
    <button onclick="GLXRemoteApp.vibrieren(40)">Vibrate</button>
    <button onclick="document.getElementById('dialog').hidden=false">Dialog</button>
    <button onclick="GLXRemoteApp.serverWechseln()">Change server</button>
    <div id="dialog" hidden>Dialog: the back key closes it.</div>
    <script>document.getElementById('version').textContent=GLXRemoteApp.version()</script>
    </body></html>
    """;

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? args[0] : "127.0.0.1",
      args.length > 1 ? Integer.parseInt(args[1]) : 8420);
    System.out.println("Media server stand-in on http://" + adresse(server));
  }

  /** Binds to address:port and serves on a thread of its own until stop is called. */
  static HttpServer start(String address, int port) throws IOException {
    final long started = System.currentTimeMillis();
    final HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      if (path.equals("/api/status")) {
        antworten(ex, 200, "application/json", "{\"address\":\"" + adresse(server) + "\","
          + "\"uptimeMs\":" + (System.currentTimeMillis() - started) + "}");
      } else if (path.equals("/remote/")) {
        antworten(ex, 200, "text/html; charset=utf-8", REMOTE_PAGE);
      } else {
        antworten(ex, 404, "text/plain", "not found: " + path);
      }
    });
    server.start();
    return server;
  }

  static String adresse(HttpServer server) {
    InetSocketAddress a = server.getAddress();
    return a.getAddress().getHostAddress() + ":" + a.getPort();
  }

  static void antworten(HttpExchange ex, int code, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
