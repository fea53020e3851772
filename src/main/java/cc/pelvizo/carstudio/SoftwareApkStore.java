/*
 * Downloads an APK from a restricted HTTPS path into a cache keyed by the SHA-256 of its URI.
 * prepare reuses a cached file that still verifies; otherwise it streams into a temporary file
 * beside it, checks length, archive and package, hashes it and renames it over the cache entry.
 * prepared later rechecks that entry against the digest prepare returned. The caller's Guard and
 * thread interruption are polled between steps so the work can be cancelled.
 */
package cc.pelvizo.carstudio;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class SoftwareApkStore {
    /**
     * 256 MiB (268435456 bytes), applied to the declared length, the downloaded bytes and the
     * hashed bytes.
     */
    static final long LIMIT = 256L * 1024L * 1024L;

    /**
     * Throws to abort the current operation; prepare calls it before and after each expensive
     * step.
     */
    interface Guard {
        void check() throws Exception;
    }

    private SoftwareApkStore() {
    }

    static JSONObject prepare(
            Context context,
            URI source,
            String file,
            String name,
            OperationProgress progress,
            Guard guard
    ) throws Exception {
        validate(source, file);
        guard.check();
        File target = cacheFile(context, source);
        // Any IOException from verifying or hashing the cached file, including
        // InterruptedIOException, falls through to a fresh download; the interrupt flag stays set,
        // so the check before connecting throws again.
        if (target.isFile()) {
            try {
                progress.update("verify", 0, target.length());
                verifyArchive(context, target);
                String digest = sha256(target);
                guard.check();
                progress.update("verify", target.length(), target.length());
                return metadata(file, name, target, digest, true);
            } catch (IOException ignored) {
                // The cached file is invalid. Atomically replace it after a fresh download.
            }
        }

        // The partial file sits in the target's directory so the final rename stays within one
        // directory, and the random name keeps concurrent downloads apart.
        File temporary = new File(
                target.getParentFile(),
                ".partial-" + UUID.randomUUID() + ".apk"
        );
        HttpURLConnection connection = null;
        try {
            interrupted();
            guard.check();
            connection = (HttpURLConnection) source.toURL().openConnection();
            // Redirects are not followed; a 3xx ends in the redirect message because only 200
            // passes.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
            // Identity encoding keeps the declared length comparable with the bytes actually read.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(status >= 300 && status < 400 ?
                        "软件下载地址发生跳转，请稍后重试" :
                        "软件下载未完成（HTTP " + status + "）");
            }
            long declared = connection.getContentLengthLong();
            // -1 means the length is unknown and is allowed, giving a progress total of -1; zero
            // or more than LIMIT fails before any byte is read.
            if (declared == 0L || declared > LIMIT) {
                throw new IOException("软件安装包大小无效或超过 256 MB");
            }
            long total = declared < 0L ? -1L : declared;
            long downloaded = 0L;
            progress.update("download", 0, total);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    interrupted();
                    guard.check();
                    if (read == 0) {
                        continue;
                    }
                    downloaded += read;
                    // Checked before writing, so no byte past LIMIT or past the declared length
                    // reaches the file.
                    if (downloaded > LIMIT || (total >= 0L && downloaded > total)) {
                        throw new IOException("软件安装包长度超过发布响应");
                    }
                    output.write(buffer, 0, read);
                    progress.update("download", downloaded, total);
                }
                output.flush();
                output.getFD().sync();
            }
            // With an unknown length only an empty body is rejected; with a declared one, a short
            // read such as 900 of 1000 bytes fails.
            if (downloaded <= 0L || (total >= 0L && downloaded != total)) {
                throw new IOException("软件安装包下载不完整，请重新下载");
            }
            interrupted();
            guard.check();
            progress.update("verify", 0, downloaded);
            verifyArchive(context, temporary);
            String digest = sha256(temporary);
            guard.check();
            // The rename comes only after verification and hashing, so target is replaced here
            // only by a file that passed both.
            if (!temporary.renameTo(target)) {
                throw new IOException("无法完成软件安装包缓存，请重试");
            }
            guard.check();
            progress.update("verify", downloaded, downloaded);
            return metadata(file, name, target, digest, false);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Rechecks a cached APK before use: digest format, presence, content hash compared
     * case-insensitively, then archive and package parsing, each failing with its own message.
     */
    static File prepared(
            Context context,
            URI source,
            String file,
            String digest
    ) throws Exception {
        validate(source, file);
        if (digest == null || !digest.matches("[a-fA-F0-9]{64}")) {
            throw new IOException("软件安装包摘要无效，请重新下载");
        }
        File target = cacheFile(context, source);
        if (!target.isFile()) {
            throw new IOException("软件安装包尚未下载完成，请重新下载");
        }
        if (!sha256(target).equalsIgnoreCase(digest)) {
            throw new IOException("软件安装包缓存已变化，请重新下载");
        }
        verifyArchive(context, target);
        return target;
    }

    static String sha256(File file) throws Exception {
        // Size bounds are checked up front, and the running total again while reading, in case the
        // file grows after the length check.
        if (!file.isFile() || file.length() <= 0L || file.length() > LIMIT) {
            throw new IOException("软件安装包大小无效");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                interrupted();
                total += read;
                if (total > LIMIT) {
                    throw new IOException("软件安装包超过大小限制");
                }
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static JSONObject metadata(
            String file,
            String name,
            File cached,
            String sha256,
            boolean cacheHit
    ) throws Exception {
        return new JSONObject()
                .put("ready", true)
                .put("file", file)
                .put("name", name)
                .put("sha256", sha256)
                .put("bytes", cached.length())
                .put("cached", cacheHit);
    }

    private static void validate(URI source, String file) throws IOException {
        // Ids start with a lower-case letter or digit, have at most 101 characters from a-z, 0-9,
        // dot, underscore and dash before .apk, and cannot contain slashes.
        if (file == null || !file.matches("[a-z0-9][a-z0-9._-]{0,100}\\.apk")) {
            throw new IOException("软件安装包编号无效");
        }
        // HTTPS with a host and no user info, query or fragment, whose decoded path is exactly the
        // fixed software directory plus file.
        if (source == null ||
                !"https".equalsIgnoreCase(source.getScheme()) ||
                source.getHost() == null ||
                source.getRawUserInfo() != null ||
                source.getRawQuery() != null ||
                source.getFragment() != null ||
                !source.getPath().equals(
                        "/d/car-assistant/software/" + file
                )) {
            throw new IOException("软件安装包需要来自当前服务器的 HTTPS 直链");
        }
    }

    private static File cacheFile(Context context, URI source) throws Exception {
        File directory = new File(context.getCacheDir(), "software-apks");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建软件缓存");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The key hashes the full ASCII URI, so the same path on another host maps to a different
        // cache file.
        String key = hex(digest.digest(
                source.toASCIIString().getBytes(StandardCharsets.UTF_8)
        ));
        return new File(directory, key + ".apk");
    }

    private static void verifyArchive(Context context, File file) throws IOException {
        if (!file.isFile() || file.length() <= 0L || file.length() > LIMIT) {
            throw new IOException("软件安装包大小无效");
        }
        try (ZipFile archive = new ZipFile(file)) {
            ZipEntry manifest = archive.getEntry("AndroidManifest.xml");
            // getSize returns -1 when the size is unknown, so such an entry fails the > 0 test;
            // entries over 2 MiB also fail.
            if (manifest == null ||
                    manifest.isDirectory() ||
                    manifest.getSize() <= 0L ||
                    manifest.getSize() > 2L * 1024L * 1024L) {
                throw new IOException("下载文件不是完整 APK 安装包");
            }
        }
        // Flags 0 ask only for basic package info; null or an empty package name means the system
        // could not parse the archive.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                file.getAbsolutePath(),
                0
        );
        if (info == null || info.packageName == null || info.packageName.isEmpty()) {
            throw new IOException("无法解析软件安装包，请重新下载");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * isInterrupted leaves the flag set, so every later check on the same thread throws too.
     */
    private static void interrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("软件下载已取消");
        }
    }
}
