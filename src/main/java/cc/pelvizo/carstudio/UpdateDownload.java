/*
 * Downloads an update file into a cache file of known total size, resuming from whatever bytes the
 * cache already holds. transfer keeps calling receive while the file is shorter than total, and
 * retries dropped connections for up to three attempts within one 30-minute deadline shared by all
 * attempts. receive opens one HTTP request, asks for the remaining range, validates the response
 * and appends data while reporting progress.
 */
package cc.pelvizo.carstudio;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.function.LongSupplier;

final class UpdateDownload {
    private static final long MAX_TRANSFER_MS = 30L * 60L * 1000L;

    static void transfer(URL url, File target, long total, OperationProgress progress, LongSupplier clock) throws IOException {
        long deadline = clock.getAsLong() + MAX_TRANSFER_MS;
        // A cache longer than total cannot be a prefix of the file, so it is deleted and the
        // download starts over.
        if (target.length() > total && !target.delete()) throw new IOException("无法重置更新下载缓存");
        for (int attempt = 1; target.length() < total; attempt++) {
            try {
                receive(url, target, total, progress, clock, deadline);
            } catch (EOFException | SocketException | SocketTimeoutException failure) {
                // Only these stream failures are retried. Any other IOException, such as a bad
                // range or length, ends the transfer at once.
                if (attempt >= 3 || clock.getAsLong() >= deadline) {
                    throw new IOException("更新下载连接中断，再试可从已下载位置继续", failure);
                }
            }
        }
    }

    private static void receive(URL url, File target, long total, OperationProgress progress, LongSupplier clock,
                                long deadline) throws IOException {
        long offset = target.length();
        progress.update("download", offset, total);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            // A 200 restarts at zero. A 206 is accepted only for a resume whose Content-Range
            // matches exactly; for example, offset 100 of total 500 needs "bytes 100-499/500".
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // The server sent the whole file, so the cache is rewritten from the start.
                offset = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL || offset == 0
                    || !("bytes " + offset + "-" + (total - 1) + "/" + total).equals(connection.getHeaderField("Content-Range"))) {
                throw new IOException("更新下载未完成，服务器未返回正确的文件范围");
            }
            long length = connection.getContentLengthLong();
            // A length of -1 means unknown and is allowed; otherwise it must equal the bytes still
            // missing.
            if (length >= 0 && length != total - offset) {
                throw new IOException("更新文件长度与发布记录不符");
            }
            // Appends when resuming. After a 200 the offset is 0, so the file is truncated and
            // rewritten.
            try (InputStream stream = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target, offset > 0)) {
                progress.update("download", offset, total);
                byte[] buffer = new byte[65536];
                while (offset < total) {
                    if (clock.getAsLong() >= deadline) throw new IOException("更新下载超时，再试可从已下载位置继续");
                    int read;
                    try {
                        read = stream.read(buffer);
                    } catch (IOException failure) {
                        EOFException eof = new EOFException("更新数据传输中断");
                        eof.initCause(failure);
                        throw eof;
                    }
                    if (read < 0) throw new EOFException("更新数据传输中断");
                    if (read > total - offset) throw new IOException("更新文件长度与发布记录不符");
                    output.write(buffer, 0, read);
                    offset += read;
                    progress.update("download", offset, total);
                }
                // Forces the written bytes to the storage device before the stream closes.
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
    }
}
