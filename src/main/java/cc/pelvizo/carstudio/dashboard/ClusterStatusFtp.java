/*
 * Fetches one bounded file over plain FTP. read opens the control connection on first use, logs in
 * and switches to binary, asks for passive mode, turns the six-number PASV reply into a data port,
 * then retrieves the fixed path into memory. A shared daemon scheduler arms a watchdog for each
 * read that calls close when the overall time runs out, so blocked socket calls fail and the error
 * is reported as a timeout. Once closed, the object refuses further reads, and any read failure
 * closes it, so a retry needs a new instance.
 */
package cc.pelvizo.carstudio.dashboard;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ClusterStatusFtp implements AutoCloseable {
  static final String STATUS_PATH =
      "/var/paper/ct5-theme-controller-v1/modules/dashboard20261102v52/runtime/status.json";
  /**
   * Upper bound on the retrieved file; the copy loop rejects a block that would push the buffer
   * past it, so exactly 65536 bytes is still accepted.
   */
  static final int MAX_BYTES = 64 * 1024;
  /**
   * One daemon thread, shared by every instance, used only to fire watchdogs; being a daemon it
   * does not keep the JVM alive.
   */
  private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "CarStudio.ClusterReadDeadline");
    thread.setDaemon(true);
    return thread;
  });

  private final String host;
  private final int port;
  /**
   * Milliseconds, used as the connect timeout, as the per-read socket timeout, and tripled (at
   * least 500) as the deadline for a whole read.
   */
  private final int timeout;
  /**
   * Volatile because close may run on the watchdog thread while read works on the caller's thread.
   */
  private volatile Socket control;
  private volatile Socket data;
  private volatile boolean closed;
  private InputStream input;
  private OutputStream output;
  /**
   * Final line of the most recent reply; read parses the PASV numbers from it.
   */
  private String lastReply;

  public ClusterStatusFtp(String host) {
    this(host, 21, 1500);
  }

  ClusterStatusFtp(String host, int port, int timeout) {
    this.host = host;
    this.port = port;
    this.timeout = timeout;
  }

  public byte[] read() throws IOException {
    if (closed) throw new IOException("cluster_reader_closed");
    // With the default 1500 ms timeout the watchdog fires after 4500 ms; a timeout of 100 gives
    // max(500, 300) = 500 ms. The flag lets the catch block tell a watchdog close apart from other
    // failures.
    AtomicBoolean deadline = new AtomicBoolean();
    // Closes the sockets if the whole transfer takes too long.
    ScheduledFuture<?> watchdog = DEADLINES.schedule(() -> {
      deadline.set(true);
      close();
    }, Math.max(500, 3L * timeout), TimeUnit.MILLISECONDS);
    try {
      // Only the first call dials and logs in; later reads reuse the logged-in control connection.
      connect();
      expect(command("PASV"), 227);
      // The reply carries six numbers in parentheses, but only the last two are used; the data
      // host is taken from the control socket's peer address instead.
      Matcher matcher = Pattern.compile("\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)").matcher(lastReply);
      if (!matcher.find()) throw new IOException("cluster_bad_pasv");
      int[] values = new int[6];
      for (int i = 0; i < values.length; i++) {
        try {
          values[i] = Integer.parseInt(matcher.group(i + 1));
        } catch (NumberFormatException e) {
          throw new IOException("cluster_bad_pasv");
        }
        // Each field is one byte. Values above 255 are rejected, and negatives cannot occur
        // because the pattern matches only digits.
        if (values[i] > 255) throw new IOException("cluster_bad_pasv");
      }
      // The port is p1*256+p2; for example (…,19,137) gives 19*256+137 = 5001.
      int dataPort = values[4] * 256 + values[5];
      if (dataPort == 0) throw new IOException("cluster_bad_pasv");
      Socket socket = new Socket();
      // Published before connecting so a concurrent close can abort the connect; the closed check
      // just after covers a close that ran before data was set.
      data = socket;
      try {
        if (closed) throw new IOException("cluster_reader_closed");
        socket.connect(new InetSocketAddress(control.getInetAddress(), dataPort), timeout);
        socket.setSoTimeout(timeout);
        int reply = command("RETR " + STATUS_PATH);
        // 125 and 150 both mean the transfer is starting; any other code fails through expect with
        // that code.
        if (reply != 125 && reply != 150) expect(reply, 150);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(16 * 1024);
        InputStream dataInput = socket.getInputStream();
        byte[] block = new byte[4096];
        int read;
        while ((read = dataInput.read(block)) != -1) {
          // Comparing against the remaining room avoids overflow: with 63488 bytes buffered, a
          // 4096-byte block fails because only 2048 remain.
          if (read > MAX_BYTES - buffer.size()) throw new IOException("cluster_status_too_large");
          buffer.write(block, 0, read);
        }
        // Closing the data socket here ends the transfer on this side before the completion reply
        // is read on the control connection.
        socket.close();
        reply = reply();
        if (reply != 226 && reply != 250) expect(reply, 226);
        // An empty file counts as a failure even after a successful transfer reply.
        if (buffer.size() == 0) throw new IOException("cluster_empty_status");
        return buffer.toByteArray();
      } finally {
        socket.close();
        data = null;
      }
    } catch (IOException error) {
      // Any failure tears down both sockets and leaves closed set, so this instance cannot read
      // again.
      close();
      // When the watchdog caused the failure, the socket error is replaced by a timeout exception.
      if (deadline.get()) throw new SocketTimeoutException("cluster_read_timeout");
      throw error;
    } finally {
      // Cancelled without interrupting; if the watchdog has already fired, the instance is closed
      // even though the read returned.
      watchdog.cancel(false);
    }
  }

  private void connect() throws IOException {
    if (control != null) return;
    Socket socket = new Socket();
    // Stored before the closed check so a close racing with connect still finds and closes this
    // socket.
    control = socket;
    if (closed) {
      socket.close();
      throw new IOException("cluster_reader_closed");
    }
    socket.connect(new InetSocketAddress(host, port), timeout);
    socket.setSoTimeout(timeout);
    input = new BufferedInputStream(socket.getInputStream());
    output = socket.getOutputStream();
    expect(reply(), 220);
    int user = command("USER root");
    // PASS is sent only when USER answers 331; a direct 230 skips it, and either path must end in
    // 230.
    expect(user == 331 ? command("PASS ") : user, 230);
    // Binary mode, so the file bytes arrive unchanged.
    expect(command("TYPE I"), 200);
  }

  private int command(String text) throws IOException {
    output.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
    output.flush();
    return reply();
  }

  private int reply() throws IOException {
    String line = line();
    // A reply line is three digits followed by a space or hyphen; a hyphen opens a multi-line
    // reply.
    if (!line.matches("[0-9]{3}[ -].*")) throw new IOException("cluster_invalid_reply");
    String code = line.substring(0, 3);
    lastReply = line;
    // Reads up to 32 further lines until one starts with the same code and a space; lastReply ends
    // as that closing line.
    if (line.charAt(3) == '-') {
      int lines = 0;
      do {
        if (++lines > 32) throw new IOException("cluster_multiline_limit");
        lastReply = line();
      } while (!lastReply.startsWith(code + " "));
    }
    return Integer.parseInt(code);
  }

  private String line() throws IOException {
    ByteArrayOutputStream value = new ByteArrayOutputStream();
    while (true) {
      int current = input.read();
      if (current == -1) throw new EOFException("cluster_reply_incomplete");
      if (current == '\n') break;
      // Every carriage return is dropped and a line feed ends the line, so CRLF and bare LF both
      // work; lines over 2048 bytes fail.
      if (current != '\r') value.write(current);
      if (value.size() > 2048) throw new IOException("cluster_reply_too_large");
    }
    return value.toString("US-ASCII");
  }

  private static void expect(int actual, int expected) throws IOException {
    if (actual != expected) throw new IOException("cluster_ftp_reply_" + actual);
  }

  @Override
  public void close() {
    // Setting the flag first lets a read in progress see it at its next check; closing an already
    // closed socket does nothing, so repeated calls are harmless.
    closed = true;
    Socket currentData = data;
    Socket currentControl = control;
    if (currentData != null) {
      try { currentData.close(); } catch (IOException ignored) {}
    }
    if (currentControl != null) {
      try { currentControl.close(); } catch (IOException ignored) {}
    }
  }
}
