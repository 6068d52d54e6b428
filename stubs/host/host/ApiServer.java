// Stand-in for the app's API server, which cannot be had here: a small working replacement, JDK only.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's API on this machine: POST /api/facilities/{id}/snapshot stores the JPEG body under
 * {dir}/{id}/{n}.jpg for a live bearer token (401 for an expired or unknown one, 400 for an empty
 * body); POST /api/refreshToken swaps the current refresh token for a new pair (401 for any other).
 * Sign-in is not rebuilt: one pair is issued at start. Access tokens live tokenTtlSeconds.
 *
 * <p>Run: {@code java stubs/host/host/ApiServer.java PORT TOKEN_TTL_SECONDS DIR}
 */
public final class ApiServer {
  private static final Pattern SNAPSHOT = Pattern.compile("/api/facilities/([A-Za-z0-9_-]+)/snapshot");
  private static final Pattern REFRESH_TOKEN = Pattern.compile("\"refreshToken\"\\s*:\\s*\"([^\"]*)\"");

  private final HttpServer server;
  private final Path dir;
  private final long tokenTtlMs;
  private final Map<String, Long> accessTokenExpiry = new ConcurrentHashMap<>();
  private volatile String refreshToken;

  public ApiServer(int port, long tokenTtlSeconds, Path dir) throws IOException {
    this.dir = dir;
    this.tokenTtlMs = tokenTtlSeconds * 1000;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Issues a new pair {access token, refresh token}; the previous refresh token stops working. */
  public synchronized String[] issuePair() {
    String access = "at-" + UUID.randomUUID();
    accessTokenExpiry.put(access, System.currentTimeMillis() + tokenTtlMs);
    refreshToken = "rt-" + UUID.randomUUID();
    return new String[] {access, refreshToken};
  }

  private synchronized String[] refresh(String presented) {
    return presented.equals(refreshToken) ? issuePair() : null;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String path = exchange.getRequestURI().getPath();
      Matcher snapshot = SNAPSHOT.matcher(path);
      if (!"POST".equals(exchange.getRequestMethod())) {
        answer(exchange, 405, "{}");
      } else if (path.equals("/api/refreshToken")) {
        Matcher m = REFRESH_TOKEN.matcher(new String(body, StandardCharsets.UTF_8));
        String[] pair = m.find() ? refresh(m.group(1)) : null;
        System.out.println("refreshToken -> " + (pair == null ? 401 : 200));
        if (pair == null) answer(exchange, 401, "{\"error\":\"invalid refresh token\"}");
        else answer(exchange, 200, "{\"token\":\"" + pair[0] + "\",\"refreshToken\":\"" + pair[1] + "\"}");
      } else if (snapshot.matches()) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = auth != null && auth.startsWith("Bearer ") ? accessTokenExpiry.get(auth.substring(7)) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
          System.out.println("snapshot " + snapshot.group(1) + " -> 401");
          answer(exchange, 401, "{\"error\":\"invalid or expired token\"}");
        } else if (body.length == 0) {
          answer(exchange, 400, "{\"error\":\"empty body\"}");
        } else {
          Path stored = store(snapshot.group(1), body);
          System.out.println("snapshot " + snapshot.group(1) + " -> 201 " + body.length + " bytes " + stored);
          answer(exchange, 201, "{\"stored\":\"" + stored.getFileName() + "\"}");
        }
      } else {
        answer(exchange, 404, "{}");
      }
    }
  }

  private synchronized Path store(String facilityId, byte[] jpeg) throws IOException {
    Path folder = Files.createDirectories(dir.resolve(facilityId));
    try (var files = Files.list(folder)) {
      return Files.write(folder.resolve((files.count() + 1) + ".jpg"), jpeg);
    }
  }

  private static void answer(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  public static void main(String[] args) throws IOException {
    ApiServer api = new ApiServer(Integer.parseInt(args[0]), Long.parseLong(args[1]), Path.of(args[2]));
    String[] pair = api.issuePair();
    System.out.println("API on http://127.0.0.1:" + api.port() + " storing in " + args[2]);
    System.out.println("jwt=" + pair[0]);
    System.out.println("refreshToken=" + pair[1]);
  }
}
