/*
 * Runs a small FTP client over one control socket to upload files into a fixed remote resource
 * tree under /var/paper/ and to manage files and folders there. The constructor connects, logs in
 * and switches to binary mode. Every later command goes through command(), which stores its verb
 * in operation so that expect() can build a Failure naming it, and through read(), which leaves
 * the final reply line in last for parsers such as passive() and the SIZE check. enterDirectory
 * caches currentDirectory so that repeated calls in one folder skip the CWD walk. put() opens a
 * passive data connection, guards it with a shared deadline, then checks the stored file by SIZE
 * or by reading it back.
 */
package cc.pelvizo.carstudio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each method sends commands and reads replies on the single control stream; the deadline task in
 * put() is the only other code that touches it, and it does so only by closing the sockets.
 */
final class CarFtp implements AutoCloseable {
    /**
     * Default 90 second budget for one whole put() call, covering the upload and its verification.
     */
    private static final long DEFAULT_TRANSFER_TIMEOUT_MS = 90000;
    /**
     * One scheduler is shared by every instance. Its daemon thread does not keep the JVM alive for
     * pending deadlines, and its single thread runs deadline tasks one after another.
     */
    private static final java.util.concurrent.ScheduledExecutorService DEADLINES =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                    new java.util.concurrent.ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable, "car-ftp-deadline");
                            thread.setDaemon(true);
                            return thread;
                        }
                    });

    private final Socket control;
    private final BufferedReader input;
    private final BufferedWriter output;
    /**
     * Last reply line read; for a multi-line reply this is the closing line. Every read overwrites
     * it, so parsers must use it right after their own command.
     */
    private String last;
    /**
     * Verb of the latest command, CONNECT before the first one, or TRANSFER while waiting for a
     * completion reply; it labels each Failure.
     */
    private String operation = "CONNECT";
    /**
     * Null means the remote working directory is unknown; it is set only after a complete,
     * successful CWD walk.
     */
    private String currentDirectory;
    private final long transferTimeoutMs;

    /**
     * Carries the verb and reply code. Only enterDirectory fills directoryDepth, replyHint and
     * mkdirReplyCode, when a created segment still cannot be entered; otherwise they keep -1,
     * "unknown" and 0.
     */
    static final class Failure extends IOException {
        final String operation;
        final int replyCode;
        int directoryDepth = -1;
        String replyHint = "unknown";
        int mkdirReplyCode;

        Failure(String operation, int replyCode) {
            // For example, verb STOR with code 452 gives the STOR description followed by the verb
            // and code in brackets.
            super(description(operation) + "（" + operation + "，" + replyCode + "）");
            this.operation = operation;
            this.replyCode = replyCode;
        }
    }

    /**
     * Wraps any IOException from rename; uncertain tells the caller that the server may already
     * have renamed the file.
     */
    static final class RenameFailure extends IOException {
        final boolean uncertain;

        RenameFailure(IOException cause, boolean uncertain) {
            super("壁纸文件改名未确认，资源已保留", cause);
            this.uncertain = uncertain;
        }
    }

    CarFtp(String host, int port, String user, String password) throws IOException {
        this(host, port, user, password, DEFAULT_TRANSFER_TIMEOUT_MS);
    }

    CarFtp(String host, int port, String user, String password, long transferTimeoutMs) throws IOException {
        // The timeout must be at least 1 ms.
        if (transferTimeoutMs < 1) {
            throw new IllegalArgumentException("transfer timeout");
        }
        this.transferTimeoutMs = transferTimeoutMs;
        control = new Socket();
        try {
            // 8 s limit on connecting and 45 s on each blocking read of a control reply.
            control.connect(new InetSocketAddress(host, port), 8000);
            control.setSoTimeout(45000);
            input = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
            output = new BufferedWriter(new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8));
            // The greeting must be 220. A 331 after USER asks for a password, while a 230 straight
            // after USER skips PASS.
            expect(read(), 220);
            int login = command("USER " + clean(user));
            if (login == 331) login = command("PASS " + clean(password));
            expect(login, 230);
            // Binary type keeps file bytes unchanged, so SIZE and readback compare byte counts.
            expect(command("TYPE I"), 200);
        } catch (IOException e) {
            // The caller receives no object to close when the constructor throws, so the socket is
            // closed here before rethrowing.
            control.close();
            throw e;
        }
    }

    /**
     * Rejects null, CR, LF and NUL, so a value cannot end the command line early and add another
     * command.
     */
    private static String clean(String value) throws IOException {
        if (value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\0') >= 0) {
            throw new IOException("车机连接参数无效");
        }
        return value;
    }

    private int read() throws IOException {
        String line = input.readLine();
        // Returns the three-digit code, e.g. "230 Logged in" gives 230. Shorter lines, non-digit
        // codes and end of stream all fail.
        if (line == null || line.length() < 3 || !line.substring(0, 3).matches("[0-9]{3}")) {
            throw new IOException("车机资源服务响应无效");
        }
        String code = line.substring(0, 3);
        last = line;
        // Multi-line reply: read until the closing "NNN " line
        if (line.length() > 3 && line.charAt(3) == '-') {
            int lines = 0;
            while (true) {
                String extra = input.readLine();
                // End of stream fails, and so does a reply of more than 200 continuation lines. A
                // line starting with the code and a space ends the reply, e.g. "211-Features" …
                // "211 End" returns 211 with last set to "211 End".
                if (extra == null || ++lines > 200) {
                    throw new IOException("车机资源服务响应不完整");
                }
                last = extra;
                if (extra.startsWith(code + " ")) break;
            }
        }
        return Integer.parseInt(code);
    }

    /**
     * The first word becomes operation before sending, e.g. "CWD cs_a" gives CWD. Checking the
     * whole line also rejects file names that contain CR or LF.
     */
    private int command(String value) throws IOException {
        clean(value);
        operation = value.split(" ", 2)[0];
        output.write(value);
        output.write("\r\n");
        output.flush();
        return read();
    }

    private void expect(int actual, int expected) throws IOException {
        if (actual != expected) throw new Failure(operation, actual);
    }

    private static String description(String operation) {
        if ("USER".equals(operation) || "PASS".equals(operation)) return "车机资源服务登录失败";
        if ("CWD".equals(operation)) return "车机资源目录不可用";
        if ("MKD".equals(operation)) return "车机资源目录创建失败";
        if ("STOR".equals(operation)) return "车机未接收壁纸文件";
        if ("RETR".equals(operation)) return "车机壁纸文件无法回读验证";
        if ("SIZE".equals(operation)) return "车机壁纸文件长度无法确认";
        if ("TRANSFER".equals(operation)) return "车机未确认壁纸文件传输完成";
        return "车机资源服务未接受操作";
    }

    /**
     * Sorts the server's free-text reply by keywords. Tests run in order, so a reply containing
     * both "quota" and "denied" yields space.
     */
    private static String replyHint(String reply) {
        String value = reply == null ? "" : reply.toLowerCase(java.util.Locale.ROOT);
        if (value.contains("no space") || value.contains("disk full") ||
                value.contains("enospc") || value.contains("quota")) return "space";
        if (value.contains("permission") || value.contains("denied") || value.contains("read-only")) return "permission";
        if (value.contains("no such") || value.contains("not found")) return "missing";
        return "unknown";
    }

    /**
     * Accepts only paths below /var/paper/ whose first segment is either cs_ plus 1 to 80 letters,
     * digits, underscores or dashes, or 32 uppercase hex digits. It then rejects empty, "." and
     * ".." segments and control characters in every segment. Because split keeps trailing empties,
     * "/var/paper/cs_a//b" and "/var/paper/cs_a/" both fail.
     */
    private static String resourcePath(String path) throws IOException {
        clean(path);
        if (!path.startsWith("/var/paper/") || path.length() > 2048 || path.indexOf('\\') >= 0) {
            throw new IOException("车机写入目录不在本软件的资源范围内");
        }
        String[] segments = path.substring("/var/paper/".length()).split("/", -1);
        boolean modern = segments[0].matches("cs_[A-Za-z0-9_-]{1,80}");
        // For the hex form, a second segment, if present, must be cadi_wallpaper_cs_ plus 12
        // lowercase hex digits.
        boolean legacy = segments[0].matches("[A-F0-9]{32}") &&
                (segments.length == 1 || segments[1].matches("cadi_wallpaper_cs_[a-f0-9]{12}"));
        if (!modern && !legacy) {
            throw new IOException("车机写入目录不在本软件的资源范围内");
        }
        for (String segment : segments) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IOException("车机资源路径无效");
            }
            for (int index = 0; index < segment.length(); index++) {
                char value = segment.charAt(index);
                if (value < 0x20 || value == 0x7f) {
                    throw new IOException("车机资源路径无效");
                }
            }
        }
        return path;
    }

    /**
     * Walks from the root one segment at a time, so each missing level can be created where it is
     * found; directory must be absolute.
     */
    private void enterDirectory(String directory, boolean create) throws IOException {
        if (directory.equals(currentDirectory)) return;
        // Cleared first, so a failure partway through leaves the cache unknown rather than naming
        // a directory the server is no longer in.
        currentDirectory = null;
        expect(command("CWD /"), 250);
        // "/var/paper/cs_a" yields the segments var, paper and cs_a.
        String[] segments = directory.substring(1).split("/");
        for (int index = 0; index < segments.length; index++) {
            int change = command("CWD " + segments[index]);
            if (change == 250) continue;
            // A segment is created only when create is set, it is not the first segment, and CWD
            // answered 550 or 450; any other failure raises a CWD Failure.
            if (!create || index == 0 || (change != 550 && change != 450)) expect(change, 250);
            // A 550 from MKD is not an error here; the CWD retry below decides the outcome.
            int make = command("MKD " + segments[index]);
            // The hint is taken from the MKD reply before the next command overwrites last.
            String makeHint = replyHint(last);
            if (make != 257 && make != 250 && make != 550) expect(make, 257);
            change = command("CWD " + segments[index]);
            if (change != 250) {
                Failure failure = new Failure("CWD", change);
                failure.directoryDepth = index;
                failure.mkdirReplyCode = make;
                // The MKD hint wins; the retried CWD reply is used only when MKD gave none.
                failure.replyHint = "unknown".equals(makeHint) ? replyHint(last) : makeHint;
                throw failure;
            }
        }
        currentDirectory = directory;
    }

    void mkdir(String directory) throws IOException {
        enterDirectory(resourcePath(directory), true);
    }

    /**
     * Both paths must pass resourcePath, share one parent directory and differ. RNFR must get 350
     * and RNTO 250, both using bare file names inside the parent.
     */
    void rename(final String from, String to) throws IOException {
        resourcePath(from);
        resourcePath(to);
        String parent = from.substring(0, from.lastIndexOf('/'));
        if (!parent.equals(to.substring(0, to.lastIndexOf('/'))) || from.equals(to)) {
            throw new IOException("资源改名范围无效");
        }
        // Uncertain only when RNTO was sent but no reply could be read
        boolean uncertain = false;
        try {
            enterDirectory(parent, false);
            expect(command("RNFR " + from.substring(from.lastIndexOf('/') + 1)), 350);
            int renamed;
            try {
                renamed = command("RNTO " + to.substring(to.lastIndexOf('/') + 1));
            } catch (IOException e) {
                // Only a send or read failure on RNTO marks the result uncertain; a reply code
                // other than 250 that was received is a definite failure.
                uncertain = true;
                throw e;
            }
            expect(renamed, 250);
        } catch (IOException e) {
            throw new RenameFailure(e, uncertain);
        }
    }

    void deleteFile(String path) throws IOException {
        resourcePath(path);
        // Only .kzb files below a hex folder and a cadi_wallpaper_cs_ folder may be deleted, at
        // any subfolder depth, e.g. ".../cadi_wallpaper_cs_0123456789ab/scene/a.kzb".
        if (!path.matches("/var/paper/[A-F0-9]{32}/cadi_wallpaper_cs_[a-f0-9]{12}/(?:[A-Za-z0-9_.-]+/)*[A-Za-z0-9_.-]+\\.kzb")) {
            throw new IOException("清理文件不属于本应用壁纸");
        }
        enterDirectory(path.substring(0, path.lastIndexOf('/')), false);
        expect(command("DELE " + path.substring(path.lastIndexOf('/') + 1)), 250);
    }

    void removeEmptyParents(String path) throws IOException {
        resourcePath(path);
        String directory = path.substring(0, path.lastIndexOf('/'));
        // "/var/paper/X" splits into "", var, paper and X, which is 4 entries, so the top resource
        // folder is never removed. For "/var/paper/X/Y/f", Y is removed from inside X and the loop
        // stops. A 550 reply ends the walk without error.
        while (directory.split("/").length >= 5) {
            int index = directory.lastIndexOf('/');
            String parent = directory.substring(0, index);
            enterDirectory(parent, false);
            int code = command("RMD " + directory.substring(index + 1));
            if (code == 550) break;
            expect(code, 250);
            directory = parent;
        }
    }

    /**
     * verification is "size", "readback" or "server_ack_only". readbackReplyCode stays 0 when SIZE
     * alone confirmed the file.
     */
    static final class UploadResult {
        final String verification;
        final int sizeReplyCode;
        final int readbackReplyCode;

        UploadResult(String verification, int sizeReplyCode, int readbackReplyCode) {
            this.verification = verification;
            this.sizeReplyCode = sizeReplyCode;
            this.readbackReplyCode = readbackReplyCode;
        }
    }

    UploadResult put(String remote, File local) throws IOException {
        return put(remote, local, OperationProgress.NONE);
    }

    /**
     * Uploads local as the last path segment inside its parent, reporting progress per buffer,
     * then verifies the result. The whole call must finish within transferTimeoutMs.
     */
    UploadResult put(String remote, File local, OperationProgress progress) throws IOException {
        resourcePath(remote);
        int split = remote.lastIndexOf('/');
        // The last slash must follow the prefix, e.g. "/var/paper/cs_a" has its slash at 10, below
        // 11, and is rejected.
        if (split < "/var/paper/".length()) throw new IOException("车机文件路径无效");
        enterDirectory(remote.substring(0, split), false);
        String name = remote.substring(split + 1);
        final java.util.concurrent.atomic.AtomicReference<Socket> activeData =
                new java.util.concurrent.atomic.AtomicReference<Socket>();
        final java.util.concurrent.atomic.AtomicBoolean finished =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        final java.util.concurrent.atomic.AtomicBoolean timedOut =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        // On deadline, close both channels so any blocked transfer call fails
        final java.util.concurrent.ScheduledFuture<?> deadline = DEADLINES.schedule(new Runnable() {
            @Override
            public void run() {
                // The compareAndSet on finished lets either the deadline or normal completion win,
                // never both. When the deadline wins, the control socket stays closed and this
                // instance can send no further commands.
                if (finished.compareAndSet(false, true)) {
                    timedOut.set(true);
                    Socket socket = activeData.get();
                    if (socket != null) try { socket.close(); } catch (IOException ignored) {}
                    try { control.close(); } catch (IOException ignored) {}
                }
            }
        }, transferTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        UploadResult result;
        // The length is read once so it can be compared with the bytes sent and the length after
        // the upload.
        long totalSize = local.length();
        progress.update("transfer", 0, totalSize);
        try {
            long uploaded = 0L;
            // The data socket closes at the end of this block, which marks end of file for STOR
            // before the completion reply is read.
            try (Socket data = passive(activeData)) {
                int store = command("STOR " + name);
                if (store != 150 && store != 125) expect(store, 150);
                try (InputStream source = new FileInputStream(local);
                        OutputStream sink = data.getOutputStream()) {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int read = source.read(buffer);
                        if (read == -1) break;
                        sink.write(buffer, 0, read);
                        progress.update("transfer", uploaded += read, totalSize);
                    }
                    sink.flush();
                }
            }
            operation = "TRANSFER";
            int complete = read();
            if (complete != 226 && complete != 250) expect(complete, 226);
            // A file that grew or shrank during the upload fails even if the server confirmed it.
            if (uploaded != totalSize || local.length() != totalSize) {
                throw new IOException("壁纸临时文件在传输中变化，未继续应用");
            }
            int size = command("SIZE " + name);
            result = new UploadResult("size", size, 0);
            if (size == 213) {
                try {
                    // Text after "213 " is parsed, e.g. "213 4096" gives 4096, which must equal
                    // the local length.
                    if (Long.parseLong(last.substring(4).trim()) != local.length()) {
                        throw new IOException("车机资源长度校验失败");
                    }
                } catch (NumberFormatException ignored) {
                    throw new IOException("车机资源长度响应无效");
                }
            } else if (size == 500 || size == 501 || size == 502 || size == 504 || size == 550) {
                // For 500, 502 or 504 a refused RETR is accepted as server_ack_only; after 550 a
                // real readback is required.
                boolean ackOnly = size == 500 || size == 502 || size == 504;
                result = verifyReadback(name, local, activeData, size, ackOnly);
            } else {
                expect(size, 213);
            }
            // If the deadline fired after verification but before this point, the call still
            // reports a timeout.
            if (!finished.compareAndSet(false, true)) throw transferTimeout(null);
            return result;
        } catch (IOException e) {
            // Any failure after the deadline fired is reported as a timeout, keeping the original
            // as its cause.
            if (timedOut.get()) throw transferTimeout(e);
            throw e;
        } finally {
            // Marks the call finished so a late deadline does nothing, cancels the deadline, and
            // closes the last data socket opened, whether from STOR or RETR.
            finished.set(true);
            deadline.cancel(false);
            Socket cleanup = activeData.get();
            if (cleanup != null) try { cleanup.close(); } catch (IOException ignored) {}
        }
    }

    private Socket passive(java.util.concurrent.atomic.AtomicReference<Socket> activeData) throws IOException {
        expect(command("PASV"), 227);
        // Parses h1,h2,h3,h4,p1,p2 from the 227 reply. The port is p1*256+p2, e.g.
        // "(192,168,1,5,19,137)" gives 19*256+137 = 5001.
        Matcher match = Pattern.compile("\\((\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+)\\)").matcher(last);
        if (!match.find()) throw new IOException("车机数据通道无效");
        int[] value = new int[6];
        for (int index = 0; index < value.length; index++) {
            try {
                value[index] = Integer.parseInt(match.group(index + 1));
                if (value[index] > 255) throw new NumberFormatException();
            } catch (NumberFormatException ignored) {
                throw new IOException("车机数据通道无效");
            }
        }
        int dataPort = value[4] * 256 + value[5];
        if (dataPort == 0) throw new IOException("车机数据端口无效");
        // The data connection always goes to the control connection's host
        Socket data = new Socket();
        // Registered before connecting, so the deadline can close it even while connect blocks.
        activeData.set(data);
        try {
            data.connect(new InetSocketAddress(control.getInetAddress(), dataPort), 8000);
            data.setSoTimeout(45000);
            return data;
        } catch (IOException e) {
            data.close();
            throw e;
        }
    }

    /**
     * Downloads the uploaded file with RETR and compares it byte by byte with local.
     */
    private UploadResult verifyReadback(
            String name,
            File local,
            java.util.concurrent.atomic.AtomicReference<Socket> activeData,
            int uploadReply,
            boolean serverAcknowledgedOnly) throws IOException {
        try (Socket data = passive(activeData)) {
            int retrieve = command("RETR " + name);
            if (serverAcknowledgedOnly &&
                    (retrieve == 500 || retrieve == 502 || retrieve == 504 || retrieve == 550)) {
                return new UploadResult("server_ack_only", uploadReply, retrieve);
            }
            if (retrieve != 150 && retrieve != 125) expect(retrieve, 150);
            boolean equal = true;
            long remoteSize = 0L;
            try (InputStream remote = data.getInputStream();
                    InputStream expected = new java.io.BufferedInputStream(new FileInputStream(local))) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = remote.read(buffer)) != -1) {
                    remoteSize += read;
                    // Reading stops with an error as soon as the remote side exceeds the local
                    // length.
                    if (remoteSize > local.length()) {
                        throw new IOException("车机资源回读内容校验失败，未继续应用");
                    }
                    for (int index = 0; index < read; index++) {
                        // A mismatch does not end the loop; the rest of the stream is still read
                        // before the completion reply.
                        equal &= expected.read() == (buffer[index] & 0xff);
                    }
                }
                // The local stream must also be at its end, which catches a shorter remote file.
                equal &= expected.read() == -1;
            }
            data.close();
            operation = "TRANSFER";
            int complete = read();
            if (complete != 226 && complete != 250) expect(complete, 226);
            // The content check runs after the completion reply has been read, so a mismatch
            // leaves no unread reply on the control stream.
            if (!equal || remoteSize != local.length()) {
                throw new IOException("车机资源回读内容校验失败，未继续应用");
            }
            return new UploadResult("readback", uploadReply, complete);
        }
    }

    /**
     * A SocketTimeoutException lets callers that catch timeouts handle this case; cause is
     * attached only when one exists.
     */
    private static java.net.SocketTimeoutException transferTimeout(IOException cause) {
        java.net.SocketTimeoutException failure =
                new java.net.SocketTimeoutException("车机资源传输超时，未继续应用；请检查连接后重试");
        if (cause != null) failure.initCause(cause);
        return failure;
    }

    @Override
    public void close() throws IOException {
        control.close();
    }
}
