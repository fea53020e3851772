// Stand-in for the app's own resource server (a server that can't be had here): the JDK's HTTPS
// server on 127.0.0.1:8443 with only the endpoints the app calls. Wallpapers are the zips in its
// data directory, the catalog is the operator's catalog.json there, and files under /d/ are served
// from it. Devices, accounts, pairings, phone uploads and diagnostic reports are kept in memory.
// The wallpaper entitlement stays unpaid: nothing is granted unless a test calls grant().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResourceServer implements AutoCloseable {
  public static final String BASE = "https://127.0.0.1:8443";

  public final String key;
  public final File data;
  /** Every diagnostic report received, by eventId. */
  public final Map<String, JSONObject> diagnostics = new ConcurrentHashMap<>();
  /** The Range header of each file request that carried one. */
  public final List<String> ranges = new CopyOnWriteArrayList<>();
  /** The last pairing code handed out, which the phone's side uploads with. */
  public volatile String lastCode;
  /** Runs before a wallpaper download is served. */
  public volatile Runnable beforeDownload = () -> { };

  private final HttpsServer server;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> devices = new HashMap<>();
  private final Map<String, String> requests = new HashMap<>();
  private final Map<String, Account> accounts = new HashMap<>();
  private final Map<String, Account> signedIn = new HashMap<>();
  private final Map<String, String> pairings = new HashMap<>();
  private final Map<String, Job> jobs = new LinkedHashMap<>();

  private static final class Account {
    final String id;
    final String username;
    final String password;
    final Set<String> granted = ConcurrentHashMap.newKeySet();

    Account(String id, String username, String password) {
      this.id = id;
      this.username = username;
      this.password = password;
    }
  }

  private static final class Job {
    final String id;
    final Account owner;
    final byte[] zip;
    final String sha256;
    String status = "ready";

    Job(String id, Account owner, byte[] zip) throws Exception {
      this.id = id;
      this.owner = owner;
      this.zip = zip;
      sha256 = sha(zip);
    }
  }

  /** Serves with the key pair in the keystore the system property carstudio.serverKeystore names. */
  public ResourceServer(String key, File data) throws Exception {
    this.key = key;
    this.data = data;
    char[] password = "carstudio".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("carstudio.serverKeystore"))) {
      store.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  /** A test's own call: lets the account use the wallpaper with this sha256. */
  public void grant(String username, String sha256) {
    accounts.get(username).granted.add(sha256);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
    } catch (Exception error) {
      error.printStackTrace();
      send(exchange, 500, "text/plain", new byte[0], null);
    }
  }

  private void route(HttpExchange exchange, String method, String path) throws Exception {
    String[] parts = path.split("/");
    if (path.startsWith("/d/") && "GET".equals(method)) {
      file(exchange, path.substring(3));
    } else if (path.equals("/upload") && "POST".equals(method)) {
      upload(exchange);
    } else if (path.equals("/api/diagnostics") || path.equals("/api/catalog") || path.startsWith("/api/packages")
        && !path.endsWith("/download") || path.equals("/api/intake/devices")) {
      if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        error(exchange, 401, "访问密钥无效");
      } else if (path.equals("/api/diagnostics")) {
        JSONObject report = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
        diagnostics.put(report.getString("eventId"), report);
        json(exchange, 200, new JSONObject().put("accepted", true).put("eventId", report.getString("eventId"))
            .put("receivedAtMs", System.currentTimeMillis()));
      } else if (path.equals("/api/catalog")) {
        File catalog = new File(data, "catalog.json");
        if (catalog.isFile()) send(exchange, 200, "application/json", Files.readAllBytes(catalog.toPath()), null);
        else error(exchange, 404, "没有目录");
      } else if (path.equals("/api/packages")) {
        JSONArray list = new JSONArray();
        for (File zip : zips()) {
          list.put(new JSONObject().put("id", zip.getName().replaceAll("\\.zip$", "")).put("name", zip.getName())
              .put("sha256", sha(Files.readAllBytes(zip.toPath()))).put("bytes", zip.length()));
        }
        json(exchange, 200, new JSONObject().put("packages", list));
      } else if (path.equals("/api/intake/devices")) {
        JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
        String secret = request.getString("deviceSecret");
        String earlier = requests.putIfAbsent(request.getString("requestId"), secret);
        if (earlier != null && !earlier.equals(secret)) {
          error(exchange, 409, "请求编号已被使用");
          return;
        }
        String device = devices.computeIfAbsent(secret, value -> hex(16));
        json(exchange, 200, new JSONObject().put("deviceToken", secret).put("deviceId", device));
      } else {
        preview(exchange, parts[3], exchange.getRequestURI().getQuery());
      }
    } else {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      String device = authorization != null && authorization.startsWith("Bearer ")
          ? devices.get(authorization.substring(7)) : null;
      if (device == null) error(exchange, 401, "车机未注册");
      else device(exchange, method, path, parts, device);
    }
  }

  /** The calls a registered device makes with its own secret. */
  private void device(HttpExchange exchange, String method, String path, String[] parts, String device)
      throws Exception {
    Account account = signedIn.get(device);
    if (path.startsWith("/api/intake/account/device")) {
      JSONObject request = "POST".equals(method) ? new JSONObject(new String(body(exchange), StandardCharsets.UTF_8)) : null;
      if (path.endsWith("/register")) {
        if (accounts.containsKey(request.getString("username"))) {
          error(exchange, 409, "账号已存在");
          return;
        }
        account = new Account(hex(16), request.getString("username"), request.getString("password"));
        accounts.put(account.username, account);
        signedIn.put(device, account);
      } else if (path.endsWith("/login")) {
        account = accounts.get(request.getString("username"));
        if (account == null || !account.password.equals(request.getString("password"))) {
          error(exchange, 403, "账号或密码不正确");
          return;
        }
        signedIn.put(device, account);
      } else if (path.endsWith("/logout")) {
        signedIn.remove(device);
        account = null;
      }
      json(exchange, 200, new JSONObject().put("authenticated", account != null)
          .put("account", account == null ? JSONObject.NULL : new JSONObject().put("id", account.id).put("username", account.username))
          .put("entitlement", entitlement()));
    } else if (path.equals("/api/entitlements/status")) {
      json(exchange, 200, entitlement());
    } else if (account == null) {
      error(exchange, 401, "请先登录账号");
    } else if (path.endsWith("/download")) {
      beforeDownload.run();
      File zip = new File(data, parts[3] + ".zip");
      if (!zips().contains(zip)) {
        error(exchange, 404, "没有这份壁纸");
        return;
      }
      byte[] bytes = Files.readAllBytes(zip.toPath());
      send(exchange, 200, "application/zip", bytes, sha(bytes));
    } else if (path.equals("/api/entitlements/authorize-apply")) {
      String sha256 = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8)).getString("sha256");
      json(exchange, 200, new JSONObject().put("allowed", account.granted.contains(sha256)));
    } else if (path.startsWith("/api/entitlements/public-wallpapers/") && "DELETE".equals(method)) {
      Job job = jobs.get(parts[4]);
      boolean deleted = job != null && job.owner == account && jobs.remove(parts[4]) != null;
      json(exchange, 200, new JSONObject().put("deleted", deleted));
    } else if (path.equals("/api/intake/pairings")) {
      String code = "";
      for (int index = 0; index < 8; index++) code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
      pairings.put(code, device);
      lastCode = code;
      json(exchange, 200, new JSONObject().put("code", code).put("expiresAt", System.currentTimeMillis() + 600_000));
    } else if (path.equals("/api/intake/jobs")) {
      JSONArray list = new JSONArray();
      for (Job job : jobs.values()) {
        if (job.owner != account) continue;
        list.put(new JSONObject().put("id", job.id).put("status", job.status).put("accountId", account.id)
            .put("name", "手机上传").put("result", new JSONObject().put("kind", "static").put("sha256", job.sha256)
                .put("bytes", job.zip.length).put("name", "手机上传")));
      }
      json(exchange, 200, new JSONObject().put("jobs", list));
    } else if (path.startsWith("/api/intake/jobs/") && jobs.containsKey(parts[4])
        && jobs.get(parts[4]).owner == account) {
      Job job = jobs.get(parts[4]);
      if (path.endsWith("/result")) {
        send(exchange, 200, "application/zip", job.zip, job.sha256);
      } else {
        job.status = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8)).getString("status");
        json(exchange, 200, new JSONObject());
      }
    } else {
      error(exchange, 404, "接口不存在");
    }
  }

  /** Free and unpaid: nothing remains. */
  private static JSONObject entitlement() throws Exception {
    return new JSONObject().put("mode", "free").put("member", false).put("isAdmin", false)
        .put("remainingWallpapers", 0).put("remainingCreations", 0).put("wallpaperLimit", 0)
        .put("creationLimit", 0).put("serverTime", System.currentTimeMillis());
  }

  /** The phone's side: POST /upload?code=XXXXXXXX with a wallpaper zip as the body. */
  private void upload(HttpExchange exchange) throws Exception {
    String query = exchange.getRequestURI().getQuery();
    String device = query == null ? null : pairings.get(query.replace("code=", ""));
    Account account = device == null ? null : signedIn.get(device);
    if (account == null) {
      error(exchange, 403, "配对码无效或车机未登录");
      return;
    }
    Job job = new Job(hex(16), account, body(exchange));
    jobs.put(job.id, job);
    json(exchange, 200, new JSONObject().put("id", job.id));
  }

  private void preview(HttpExchange exchange, String id, String query) throws Exception {
    File zip = new File(data, id + ".zip");
    if (!zips().contains(zip)) {
      error(exchange, 404, "没有这份壁纸");
      return;
    }
    String wanted = query != null && query.contains("mode=night") ? "dark_wallpaper_vcd.png" : "light_wallpaper_vcd.png";
    try (ZipFile archive = new ZipFile(zip)) {
      for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
        ZipEntry entry = entries.nextElement();
        if (entry.getName().endsWith("vcd/wallpaper/" + wanted)) {
          send(exchange, 200, "image/png", archive.getInputStream(entry).readAllBytes(), null);
          return;
        }
      }
    }
    error(exchange, 404, "没有预览");
  }

  /** A file of the data directory, whole or from the byte a Range header names. */
  private void file(HttpExchange exchange, String relative) throws Exception {
    File file = new File(data, relative).getCanonicalFile();
    if (!file.getPath().startsWith(data.getCanonicalPath() + File.separator) || !file.isFile()) {
      error(exchange, 404, "没有这个文件");
      return;
    }
    byte[] bytes = Files.readAllBytes(file.toPath());
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range == null || !range.matches("bytes=\\d+-")) {
      send(exchange, 200, "application/vnd.android.package-archive", bytes, null);
      return;
    }
    ranges.add(range);
    int from = Integer.parseInt(range.substring(6, range.length() - 1));
    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
    send(exchange, 206, "application/vnd.android.package-archive", Arrays.copyOfRange(bytes, from, bytes.length), null);
  }

  private List<File> zips() {
    List<File> result = new ArrayList<>();
    File[] files = data.listFiles((directory, name) -> name.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,95}\\.zip"));
    if (files != null) result.addAll(Arrays.asList(files));
    result.sort(null);
    return result;
  }

  private String hex(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    StringBuilder text = new StringBuilder();
    for (byte item : value) text.append(String.format("%02x", item & 0xff));
    return text.toString();
  }

  static String sha(byte[] bytes) throws Exception {
    StringBuilder text = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) text.append(String.format("%02x", item & 0xff));
    return text.toString();
  }

  private static byte[] body(HttpExchange exchange) throws IOException {
    try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      input.transferTo(output);
      return output.toByteArray();
    }
  }

  private static void json(HttpExchange exchange, int code, JSONObject value) throws IOException {
    send(exchange, code, "application/json", value.toString().getBytes(StandardCharsets.UTF_8), null);
  }

  private static void error(HttpExchange exchange, int code, String message) throws Exception {
    json(exchange, code, new JSONObject().put("error", message));
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body, String sha256) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    if (sha256 != null) exchange.getResponseHeaders().set("X-Content-SHA256", sha256);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
