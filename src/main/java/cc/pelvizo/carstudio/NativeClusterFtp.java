package cc.pelvizo.carstudio;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeClusterFtp implements AutoCloseable {
    static final class ReplyFailure extends IOException {
        final String operation; final int code;
        ReplyFailure(String operation, int code) { super("车机原生资源操作失败（" + operation + "，" + code + "）"); this.operation = operation; this.code = code; }
    }
    // Closes any session that outlives its total time budget.
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "native-cluster-deadline"); t.setDaemon(true); return t; });
    // One "ls -l" style row: group 1 is the mode string, group 2 the entry name.
    private static final Pattern LINE = Pattern.compile("^([bcdlnps-][rwxStTs-]{9})[+@.]?\\s+\\d+\\s+\\S+\\s+(?:\\S+\\s+)?\\d+\\s+(?:[A-Za-z]{3}\\s+\\d{1,2}\\s+[0-9:]{4,8}|---\\s+--\\s+--:--)\\s+(.+)$");
    private final Socket control = new Socket(); private final long deadline; private final ScheduledFuture<?> expiry; private InputStream in; private BufferedWriter out; private String reply; private volatile Socket data;

    NativeClusterFtp() throws IOException { this("192.168.118.2", 21, 90_000); }
    NativeClusterFtp(String host, int port, long total) throws IOException {
        deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(total);
        // The deadline task calls close(), which closes both sockets, so a read or connect that is
        // blocked in I/O fails instead of waiting past the total budget.
        expiry = DEADLINES.schedule(this::close, total, TimeUnit.MILLISECONDS);
        try {
            control.connect(new InetSocketAddress(host, port), 8000); control.setSoTimeout(8000);
            in = control.getInputStream(); out = new BufferedWriter(new OutputStreamWriter(control.getOutputStream(), StandardCharsets.US_ASCII));
            // A 120 reply means the server is not ready yet, so the 220 welcome is expected in a
            // second reply.
            int welcome = read(); expect(welcome == 120 ? read() : welcome, 220, "welcome");
            // A 331 reply asks for a password; any other reply must already be 230.
            int login = command("USER root"); expect(login == 331 ? command("PASS ") : login, 230, "login");
            expect(command("TYPE I"), 200, "TYPE");
        } catch (IOException e) { close(); throw e; }
    }
    /**
     * Every reply and command checks this, so an interrupted thread or an expired budget stops at
     * the next step.
     */
    private void alive() throws IOException { if (Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline || control.isClosed()) throw new IOException("原生资源操作已停止或超时"); }
    // Reads one reply, skipping the continuation lines of a multi-line reply.
    private int read() throws IOException {
        alive(); String line = line(); if (line == null || line.length() < 3 || !line.substring(0, 3).matches("[0-9]{3}")) throw new IOException("车机原生资源响应无效"); reply = line; String code = line.substring(0, 3);
        // A multi-line reply ends at the first line that starts with the same code and a space,
        // for example "211 End". More than 100 continuation lines aborts the read.
        if (line.length() > 3 && line.charAt(3) == '-') { for (int count = 0; ; ) { String next = line(); if (next == null || ++count > 100) throw new IOException("车机原生资源响应超限"); if (next.startsWith(code + " ")) { reply = next; break; } } }
        // A 421 reply means the server is closing, so it fails every command, whatever code the
        // caller expected.
        int value = Integer.parseInt(code); if (value == 421) throw new ReplyFailure("connection", value); return value;
    }
    /**
     * Reads one byte at a time so nothing past the line's LF is taken from the control stream. A
     * trailing CR is dropped, lines over 4096 bytes are rejected, and end of stream gives null
     * only when no bytes were read.
     */
    private String line() throws IOException { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); int value; while ((value = in.read()) != -1) { if (value == '\n') { byte[] array = bytes.toByteArray(); int length = array.length; if (length > 0 && array[length-1] == '\r') length--; return new String(array, 0, length, StandardCharsets.ISO_8859_1); } if (bytes.size() >= 4096) throw new IOException("车机原生资源响应行超限"); bytes.write(value); } return bytes.size() == 0 ? null : new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1); }
    /**
     * CR, LF and NUL are rejected so a path cannot end this command early and start a second one.
     */
    private int command(String value) throws IOException { alive(); if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\0') >= 0) throw new IOException("无效资源命令"); out.write(value); out.write("\r\n"); out.flush(); return read(); }
    private void expect(int actual, int expected, String operation) throws IOException { if (actual != expected) throw new ReplyFailure(operation, actual); }
    static void directory(String path) throws IOException { if (!Arrays.asList("/", "/var", "/var/paper", "/var/paper/ct5-theme-controller-v1", "/var/paper/ct5-theme-controller-v1/modules", "/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52", "/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime").contains(path) && !path.matches(Pattern.quote("/var/paper/ct5-theme-controller-v1") + "/[0-9a-f]{32}")) throw new IOException("原生仪表目录不在固定范围"); }
    static void file(String path) throws IOException { if (!path.matches(Pattern.quote("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/ct5dashboard20261102v52.so") + "(?:\\.part-[0-9a-f]{32})?") && !path.matches(Pattern.quote("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime") + "/(?:status\\.json|request\\.txt|request\\.[0-9a-f]{32}\\.part)") && !path.matches(Pattern.quote("/var/paper/ct5-theme-controller-v1") + "/[0-9a-f]{32}/(?:" + Pattern.quote("cadi_wallpaper_ct5dsh20261102p0052") + "|themenone)\\.kzb(?:\\.part)?")) throw new IOException("原生仪表文件不在固定范围"); }
    /**
     * For example, "/var/paper" gives "/var" and "/var" gives "".
     */
    private static String parent(String path) { return path.substring(0, path.lastIndexOf('/')); }
    private static String name(String path) { return path.substring(path.lastIndexOf('/')+1); }
    // Opens the data connection, preferring EPSV and falling back to PASV.
    private Socket passive() throws IOException { int port; int code = command("EPSV"); if (code == 229) { Matcher match = Pattern.compile("\\(([^0-9\\s])\\1\\1([0-9]{1,5})\\1\\)").matcher(reply); if (!match.find()) throw new IOException("原生资源数据端口无效"); port = Integer.parseInt(match.group(2)); } else if (code == 500 || code == 502 || code == 501 || code == 504) { expect(command("PASV"), 227, "PASV"); Matcher match = Pattern.compile("\\((\\d{1,3}),(\\d{1,3}),(\\d{1,3}),(\\d{1,3}),(\\d{1,3}),(\\d{1,3})\\)").matcher(reply); if (!match.find()) throw new IOException("原生资源数据端口无效"); for (int i = 1; i <= 6; i++) if (Integer.parseInt(match.group(i)) > 255) throw new IOException("原生资源端口越界"); port = Integer.parseInt(match.group(5))*256 + Integer.parseInt(match.group(6)); } else throw new ReplyFailure("EPSV", code); if (port < 1 || port > 65535) throw new IOException("原生资源端口越界");
        // The socket is stored in data before connect so that close() from the deadline thread can
        // abort the connect. It always connects to the control peer's address; only the port comes
        // from the reply. For example, PASV fields 4,1 give port 4*256+1 = 1025.
        Socket socket = new Socket(); data = socket; try { socket.connect(new InetSocketAddress(control.getInetAddress(), port), 8000); socket.setSoTimeout(8000); return socket; } catch (IOException e) { socket.close(); data = null; throw e; }
    }
    /**
     * The size check runs before each write, so at most maximum bytes are ever buffered. The final
     * completion reply is read only after the data stream reaches its end.
     */
    private byte[] receive(String command, String target, int maximum) throws IOException { try (Socket socket = passive(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) { int code = command(command + " " + target); if (code != 125 && code != 150) throw new ReplyFailure(command, code); try (InputStream input = socket.getInputStream()) { byte[] buffer = new byte[32768]; int count; while ((count = input.read(buffer)) != -1) { alive(); if (bytes.size()+count > maximum) throw new IOException("原生资源回读超过上限"); bytes.write(buffer, 0, count); } } data = null; code = read(); if (code != 226 && code != 250) throw new ReplyFailure(command + " completion", code); return bytes.toByteArray(); } finally { data = null; } }
    /**
     * Entries map name to mode string in listing order. A row that does not parse fails the whole
     * listing rather than being skipped, and a duplicate name also fails. The finally block
     * returns to "/" even on failure, so later CWD and LIST calls start from a known directory.
     */
    Map<String, String> list(String path) throws IOException { directory(path); expect(command("CWD "+path), 250, "CWD"); byte[] raw; try { raw = receive("LIST", "-a", 262_144); } catch (ReplyFailure e) { if (e.code == 500 || e.code == 501 || e.code == 502) raw = receive("LIST", path, 262_144); else throw e; } finally { expect(command("CWD /"), 250, "CWD reset"); } Map<String,String> result = new LinkedHashMap<>(); for (String row : new String(raw, StandardCharsets.ISO_8859_1).split("\\r?\\n")) { if (row.trim().isEmpty() || row.matches("total [0-9]+")) continue; Matcher match = LINE.matcher(row); if (!match.matches()) throw new IOException("车机资源目录格式无法核验"); String entry = match.group(2); if (match.group(1).charAt(0) == 'l' && entry.contains(" -> ")) entry = entry.substring(0, entry.indexOf(" -> ")); if (entry.equals(".") || entry.equals("..")) continue; if (entry.contains("/") || entry.contains("\\") || result.put(entry, match.group(1)) != null) throw new IOException("车机资源目录条目无效"); } return result; }
    /**
     * Returns false when the entry is absent and throws when it is present but is not a regular
     * file.
     */
    boolean regular(String path) throws IOException { file(path); String mode = list(parent(path)).get(name(path)); if (mode == null) return false; if (mode.charAt(0) != '-') throw new IOException("原生资源不是普通文件"); return true; }
    /**
     * Walks down from "/" and checks that each component, such as "var" and then "paper", is
     * listed as a directory in its parent.
     */
    void requireControlDirectories() throws IOException { String current = "/"; for (String part : "/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime".substring(1).split("/")) { String type = list(current).get(part); if (type == null || type.charAt(0) != 'd') throw new IOException("原生运行目录身份变化"); current = current.equals("/") ? current + part : current + "/" + part; } }
    /**
     * "/", "/var" and "/var/paper" are taken as given. After MKD the parent is listed again, so a
     * directory counts only once it actually appears.
     */
    void ensureDirectory(String path) throws IOException { directory(path); if (path.equals("/") || path.equals("/var") || path.equals("/var/paper")) return; String parent = parent(path), entry = name(path); directory(parent); String type = list(parent).get(entry); if (type == null) { expect(command("MKD "+path), 257, "MKD"); type = list(parent).get(entry); } if (type == null || type.charAt(0) != 'd') throw new IOException("原生资源目录不可用"); }
    /**
     * Mode 777 is allowed only on the runtime directory. Mode 755 is allowed on any allowed
     * directory or on a module staging file.
     */
    void chmod(String path, int mode) throws IOException { if (mode == 777 && !"/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime".equals(path)) throw new IOException("原生写权限仅限runtime"); if (mode == 755) { try { directory(path); } catch (IOException e) { file(path); if (!path.startsWith("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/ct5dashboard20261102v52.so.part-")) throw e; } } else if (mode != 777) throw new IOException("无效资源权限"); expect(command("SITE CHMOD " + mode + " " + path), 200, "CHMOD"); }
    /**
     * The regular-file check runs first, so RETR never targets a directory. An absent file is
     * reported as code 550.
     */
    byte[] get(String path, int maximum) throws IOException { file(path); if (!regular(path)) throw new ReplyFailure("RETR", 550); return receive("RETR", path, maximum); }
    // Uploads only to staging names that do not exist yet.
    void put(String path, byte[] value, OperationProgress progress) throws IOException { file(path); if (!path.endsWith(".part") && !path.matches(Pattern.quote("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/ct5dashboard20261102v52.so")+"\\.part-[0-9a-f]{32}")) throw new IOException("只允许暂存原生资源"); if (list(parent(path)).containsKey(name(path))) throw new IOException("原生暂存资源已存在，停止覆盖"); try (Socket socket = passive()) { int code = command("STOR " + path); if (code != 125 && code != 150) throw new ReplyFailure("STOR", code); String kind = path.startsWith("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/ct5dashboard20261102v52.so.part-") ? "native_module" : path.endsWith("/themenone.kzb.part") ? "native_recovery_asset" : path.contains("/request.") ? "native_request" : "native_theme_asset"; try (OutputStream output = socket.getOutputStream()) { int sent = 0; while (sent < value.length) { alive(); int count = Math.min(32768, value.length-sent); output.write(value, sent, count); sent += count; progress.update(kind, sent, (long) value.length); } output.flush(); } data = null; code = read(); if (code != 226 && code != 250) throw new ReplyFailure("STOR completion", code); } finally { data = null; } }
    // Allows only promoting a staged request (request == true) or a staged module/theme file (request == false).
    void rename(String from, String to, boolean request) throws IOException { file(from); file(to); boolean requestPart = from.matches(Pattern.quote("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime")+"/request\\.[0-9a-f]{32}\\.part") && to.equals("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime/request.txt"); boolean modulePart = from.matches(Pattern.quote("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/ct5dashboard20261102v52.so")+"\\.part-[0-9a-f]{32}") && to.equals("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/ct5dashboard20261102v52.so"); boolean kzbPart = from.equals(to + ".part") && to.matches(Pattern.quote("/var/paper/ct5-theme-controller-v1") + "/[0-9a-f]{32}/(?:" + Pattern.quote("cadi_wallpaper_ct5dsh20261102p0052") + "|themenone)\\.kzb"); if (!(requestPart && request) && !(!request && (modulePart || kzbPart))) throw new IOException("原生资源重命名超出范围"); if (!request && list(parent(to)).containsKey(name(to))) throw new IOException("原生目标已存在，停止覆盖"); if (request) { String existing = list(parent(to)).get(name(to)); if (existing != null && existing.charAt(0) != '-') throw new IOException("原生请求目标类型变化"); } expect(command("RNFR "+from), 350, "RNFR"); expect(command("RNTO "+to), 250, "RNTO"); }
    /**
     * The staged copy is read back before the rename and the final file is read back after it. A
     * mismatch at the end throws without resending, because the request may already have been
     * renamed into place. The nonce must be 32 hex digits or file() rejects the staging path.
     */
    void publishRequest(NativeClusterProtocol.Request value) throws Exception { requireControlDirectories(); byte[] raw = value.bytes(); String temp = "/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime/request." + value.nonce + ".part"; put(temp, raw, OperationProgress.NONE); if (!Arrays.equals(raw, get(temp, 1024))) throw new IOException("原生请求暂存回读不一致"); rename(temp, "/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime/request.txt", true); if (!Arrays.equals(raw, get("/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime/request.txt", 1024))) throw new IOException("原生请求结果不确定，停止自动重发"); }
    /**
     * This can run on the deadline thread while another thread is inside a transfer, which is why
     * data is volatile.
     */
    @Override public void close() { ScheduledFuture<?> task = expiry; if (task != null) task.cancel(false); Socket transfer = data; if (transfer != null) try { transfer.close(); } catch (IOException ignored) {} try { control.close(); } catch (IOException ignored) {} }
}
