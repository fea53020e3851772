/*
 * Connects the app to a user-configured HTTP(S) resource server through HttpURLConnection. It
 * lists, downloads, uploads and previews wallpaper packages, runs build jobs, checks wallpaper
 * entitlements, fetches the catalog and its software APK entries, and posts diagnostics. The
 * server address, token and a generation counter live in SharedPreferences and are read as an
 * immutable Configuration snapshot under CONFIG_LOCK. Most operations take a snapshot first and
 * call requireCurrent after the network work, so a result from an address or token replaced
 * mid-request is rejected instead of returned or stored. Two connection builders exist: open sends
 * the stored token, and openDevice sends a per-device token for account calls.
 */
package cc.pelvizo.carstudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold no connection state between calls; each public method opens, uses and disconnects
 * its own HttpURLConnection, and all shared state lives in preferences and the preview cache.
 */
final class ServerClient {
    /**
     * Fallback used by Configuration.fromValues whenever no baseUrl string is stored.
     */
    private static final String DEFAULT_BASE = "https://203.0.113.10/kaidi-local";
    /**
     * Preferences key of a counter raised by one on every save. It takes part in
     * Configuration.same, preview keys, the catalog cache tag and the diagnostic key, so any save
     * invalidates all of them even when base and token are unchanged.
     */
    private static final String GENERATION = "configurationGeneration";
    /**
     * Static, so every instance, including the short-lived ones built for diagnostics, serializes
     * its configuration reads and writes on the same monitor.
     */
    private static final Object CONFIG_LOCK = new Object();
    private final SharedPreferences preferences;
    private final PackageStore packages;
    /**
     * Insertion-ordered and capped at 16 entries by cachePreview, which drops the oldest
     * insertion. It is guarded by its own monitor, which is always taken while CONFIG_LOCK is
     * held, the same order used by save.
     */
    private final LinkedHashMap<String, String> previewCache = new LinkedHashMap<>();
    /**
     * Set only by the Context constructor. When the instance is built from SharedPreferences alone
     * it stays null, and openDevice and softwareEntry then refuse to run.
     */
    private Context context;

    /**
     * Uses the given preferences as they are; no bundled configuration is merged and no Context is
     * kept.
     */
    ServerClient(SharedPreferences preferences, PackageStore packages) {
        this.preferences = preferences;
        this.packages = packages;
    }

    /**
     * Merges the bundled client-config.json asset into the private preferences. On first run
     * (neither baseUrl nor token stored) with a bundled token of 32 to 160 letters, digits,
     * underscores or hyphens, it seeds base, token and generation 1. Otherwise, if
     * ServerConfigurationMigration.allowed accepts the stored and bundled values, only the base is
     * replaced and a migration identity base recorded; token and generation stay as they are.
     */
    ServerClient(Context context, PackageStore packages) {
        this(context.getSharedPreferences("kaidi-local-server", Context.MODE_PRIVATE), packages);
        this.context = context.getApplicationContext();
        synchronized (CONFIG_LOCK) {
            try (InputStream input = context.getAssets().open("client-config.json")) {
                JSONObject config = new JSONObject(PackageStore.readUtf8(input, 8192));
                // validateBase throws on a malformed bundled address; the catch below absorbs it
                // and the stored configuration is left unchanged.
                String bundledBase = validateBase(config.getString("baseUrl"));
                String bundledToken = config.getString("readToken");
                // Both keys must be absent, so a user who saved any configuration is never
                // overwritten by the first-run branch.
                if (!preferences.contains("baseUrl") && !preferences.contains("token")
                        && bundledToken.matches("[A-Za-z0-9_-]{32,160}")) {
                    preferences.edit().putString("baseUrl", bundledBase)
                            .putString("token", bundledToken).putLong(GENERATION, 1L).commit();
                } else if (ServerConfigurationMigration.allowed(preferences.getString("baseUrl", ""),
                        preferences.getString("token", ""), bundledToken, bundledBase)
                        && !preferences.edit().putString("baseUrl", bundledBase)
                        .putString("migrationIdentityBase", "https://migration.example/kaidi-local").commit()) {
                    // This exception also lands in the catch below, so a failed migration commit
                    // ends the constructor without a trace.
                    throw new IOException("服务器迁移信息保存失败");
                }
            } catch (Exception ignored) {
                // A missing or invalid bundled configuration leaves the stored one untouched.
            }
        }
    }

    /**
     * Rebuilt from preferences on every call; because fromValues re-runs validateBase, an invalid
     * stored base makes every operation throw here.
     */
    private Configuration configuration() throws Exception {
        synchronized (CONFIG_LOCK) {
            return Configuration.fromValues(preferences.getAll());
        }
    }

    /**
     * Throws when any of generation, base, token or identity base differs, meaning a save or
     * migration happened after the snapshot was taken.
     */
    private void requireCurrent(Configuration expected) throws Exception {
        synchronized (CONFIG_LOCK) {
            if (!expected.same(configuration())) {
                throw new IOException("服务器配置已更换，请刷新资源");
            }
        }
    }

    /**
     * Returns null for a miss; the currency check runs first so a caller holding a stale snapshot
     * fails instead of getting a hit.
     */
    private String cachedPreview(Configuration expected, String key) throws Exception {
        synchronized (CONFIG_LOCK) {
            requireCurrent(expected);
            synchronized (previewCache) { return previewCache.get(key); }
        }
    }

    /**
     * Builds a temporary instance so the bundled configuration merge runs, then hashes the result.
     * Callers later hand this key back to postDiagnostic or intakeBootstrap to prove the
     * configuration has not changed in between.
     */
    static String diagnosticConfigurationKey(Context context) throws Exception {
        return diagnosticKey(new ServerClient(context, null).configuration());
    }

    /**
     * Hashes identity base, generation and token joined by newlines with SHA-256 and returns 64
     * lowercase hex characters, so the key changes with any of them without exposing the token.
     * Each byte is masked with 0xff before formatting, so a byte of -1 prints as "ff".
     */
    private static String diagnosticKey(Configuration configuration) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((configuration.identityBase
                + '\n' + configuration.generation + '\n' + configuration.token)
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return key.toString();
    }

    /**
     * Sends a diagnostic report only while the configuration still matches the key computed when
     * the report was prepared, and only over HTTPS. The thread's interrupt flag is checked between
     * steps so a cancelled caller stops before the body is written.
     */
    static JSONObject postDiagnostic(Context context, byte[] payload, String expectedKey) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new IOException("诊断上传已取消");
        // Accepted sizes run from 1 byte to DiagnosticUploadRules.MAX_BYTES inclusive; null and
        // empty payloads are refused like oversized ones.
        if (payload == null || payload.length == 0 || payload.length > DiagnosticUploadRules.MAX_BYTES) {
            throw new IOException("诊断内容超过上限");
        }
        ServerClient eligibility = new ServerClient(context, null);
        Configuration configuration = eligibility.configuration();
        // A mismatch means base, token, generation or identity base changed after the report was
        // prepared.
        if (!diagnosticKey(configuration).equals(expectedKey)) {
            throw new IOException("资源服务器已更换，旧诊断不会发送到新地址");
        }
        // The scheme is checked on base, the address actually contacted; identityBase only feeds
        // the key.
        if (!"https".equalsIgnoreCase(new URI(configuration.base).getScheme())) {
            throw new IOException("自动诊断需要 HTTPS 服务器");
        }
        // Uses open, so the request is authenticated with the stored token and is refused when no
        // token is configured.
        HttpURLConnection connection = eligibility.open(
                configuration, "POST", "/api/diagnostics");
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            // Fixed-length streaming sends Content-Length up front and keeps the connection from
            // buffering the body itself.
            connection.setFixedLengthStreamingMode(payload.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Last configuration check before any byte leaves the device.
            eligibility.requireCurrent(configuration);
            if (Thread.currentThread().isInterrupted()) throw new IOException("诊断上传已取消");
            try (OutputStream output = connection.getOutputStream()) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("诊断上传已取消");
                output.write(payload);
            }
            int code = connection.getResponseCode();
            // Both 200 and 201 count as success; the response body is read with an 8 KiB cap.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                try (InputStream input = connection.getInputStream()) {
                    JSONObject response = new JSONObject(PackageStore.readUtf8(input, 8192));
                    // Checked again after reading, so a response is not returned when the
                    // configuration changed while the request was in flight.
                    eligibility.requireCurrent(configuration);
                    return response;
                }
            }
            if (code == 429) throw new IOException("诊断上报稍后重试（HTTP 429）");
            // open disables redirect following, so a 3xx status arrives here and ends the upload.
            if (code >= 300 && code < 400) {
                throw new IOException("诊断服务器返回跳转，已停止上报");
            }
            throw new IOException("诊断上报未完成（HTTP " + code + "）");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * When 16 entries exist, removes the first key in iteration order, which in an
     * insertion-ordered LinkedHashMap is the oldest insertion because get does not reorder it.
     * Storing a 17th distinct key thus drops the first one stored; a full cache also evicts before
     * re-putting an existing key.
     */
    private void cachePreview(Configuration expected, String key, String value) throws Exception {
        synchronized (CONFIG_LOCK) {
            requireCurrent(expected);
            synchronized (previewCache) {
                if (previewCache.size() >= 16) previewCache.remove(previewCache.keySet().iterator().next());
                previewCache.put(key, value);
            }
        }
    }

    /**
     * Exposes only whether a token exists; any non-empty token counts as configured.
     */
    JSONObject state() throws Exception {
        Configuration current = configuration();
        return new JSONObject().put("baseUrl", current.base).put("configured", current.token.length() > 0);
    }

    /**
     * Saves a new base and an optional new token under CONFIG_LOCK, so concurrent snapshots see
     * either the old or the new values. A blank token keeps the current one only when the base is
     * unchanged, so an old token is never sent to a different address. Each save raises the
     * generation, drops the migration identity base and empties the preview cache.
     */
    JSONObject save(String baseUrl, String submittedToken) throws Exception {
        String base = validateBase(baseUrl);
        synchronized (CONFIG_LOCK) {
            Configuration current = configuration();
            String currentBase = current.base;
            String token = current.token;
            // Trimming makes a whitespace-only entry mean "keep the current token".
            String submitted = submittedToken == null ? "" : submittedToken.trim();
            if (submitted.length() == 0) {
                if (!base.equals(currentBase)) {
                    throw new IOException("更换服务器地址时请同时填写新访问密钥，旧密钥不会发送到新地址");
                }
            } else token = submitted;
            // The token goes into an Authorization header, so line breaks are rejected along with
            // tokens over 1024 characters.
            if (token.length() > 1024 || token.indexOf('\n') >= 0 || token.indexOf('\r') >= 0) {
                throw new IOException("访问密钥格式无效");
            }
            if (!preferences.edit().putString("baseUrl", base).putString("token", token)
                    .remove("migrationIdentityBase")
                    .putLong(GENERATION, current.generation + 1L).commit()) {
                throw new IOException("服务器配置保存失败，请重试");
            }
            // Preview keys already contain the generation, so old entries could not be hit;
            // clearing frees their memory.
            synchronized (previewCache) { previewCache.clear(); }
            // state takes CONFIG_LOCK again, which is allowed because Java monitors are reentrant
            // for the same thread.
            return state();
        }
    }

    JSONObject list() throws Exception { return list(configuration()); }

    /**
     * Fetches the catalog (up to 2 MiB) and stores it in preferences tagged with the base and
     * generation. On any failure it returns the stored copy marked cached=true, but only when both
     * tags match the snapshot; otherwise the original error is rethrown.
     */
    JSONObject catalog() throws Exception {
        Configuration configuration = configuration();
        HttpURLConnection connection = null;
        try {
            connection = open(configuration, "GET", "/api/catalog");
            requireSuccess(connection);
            JSONObject catalog;
            try (InputStream input = connection.getInputStream()) {
                catalog = new JSONObject(PackageStore.readUtf8(input, 2 * 1024 * 1024));
            }
            // The cache is written only while the snapshot is still current, so a catalog from a
            // replaced server is never saved under the new configuration.
            synchronized (CONFIG_LOCK) {
                requireCurrent(configuration);
                if (!preferences.edit().putString("catalogCache", catalog.toString())
                        .putString("catalogCacheBase", configuration.base)
                        .putLong("catalogCacheGeneration", configuration.generation).commit()) {
                    throw new IOException("资源目录缓存未保存");
                }
            }
            return catalog.put("cached", false);
        } catch (Exception error) {
            synchronized (CONFIG_LOCK) {
                // If the configuration changed meanwhile, this throws its own IOException, which
                // replaces the original error.
                requireCurrent(configuration);
                // The default of -1 means nothing was ever cached; both the base and the
                // generation must match the snapshot.
                if (configuration.base.equals(preferences.getString("catalogCacheBase", ""))
                        && configuration.generation == preferences.getLong("catalogCacheGeneration", -1L)) {
                    String cached = preferences.getString("catalogCache", "");
                    if (!cached.isEmpty()) return new JSONObject(cached).put("cached", true);
                }
            }
            throw error;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads at most 2 MiB and 10,000 records from /api/packages and normalizes each through
     * remoteMetadata; a single bad record fails the whole list instead of being skipped.
     */
    private JSONObject list(Configuration expected) throws Exception {
        HttpURLConnection connection = open(expected, "GET", "/api/packages");
        try {
            requireSuccess(connection);
            JSONObject server;
            try (InputStream input = connection.getInputStream()) {
                server = new JSONObject(PackageStore.readUtf8(input, 2 * 1024 * 1024));
            }
            JSONArray source = server.optJSONArray("packages");
            if (source == null || source.length() > 10_000) {
                throw new IOException("服务器返回的资源列表格式无效");
            }
            JSONArray packages = new JSONArray();
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item == null) throw new IOException("服务器返回了无效资源记录");
                packages.put(remoteMetadata(item));
            }
            // Checked after parsing so a list from a replaced configuration is never returned.
            requireCurrent(expected);
            return new JSONObject().put("packages", packages);
        } finally { connection.disconnect(); }
    }

    JSONObject download(String id) throws Exception {
        return download(id, OperationProgress.NONE);
    }

    /**
     * Takes the expected digest and size from a fresh server list. A local package with the same
     * digest whose file still hashes to it is returned as cached=true, once the entitlement check
     * allows it. Otherwise the package is fetched over a device-token connection, the optional
     * digest header and the declared length are compared with the list, and the stream goes to
     * PackageStore.importStream with the expected digest and size.
     */
    JSONObject download(String id, OperationProgress progress) throws Exception {
        validateRemoteId(id);
        Configuration expected = configuration();
        JSONArray remotePackages = list(expected).getJSONArray("packages");
        JSONObject remote = null;
        for (int index = 0; index < remotePackages.length(); index++) {
            JSONObject item = remotePackages.getJSONObject(index);
            if (id.equals(item.getString("id"))) { remote = item; break; }
        }
        if (remote == null) throw new IOException("服务器上找不到这份资源，请刷新列表");
        String expectedSha = remote.getString("sha256");
        long expectedBytes = remote.getLong("bytes");
        JSONArray existing = packages.list();
        for (int index = 0; index < existing.length(); index++) {
            JSONObject local = existing.getJSONObject(index);
            // Comparing the stored digest first avoids hashing every local file.
            if (!expectedSha.equals(local.optString("sha256"))) continue;
            try {
                // Rehashing the file on disk means a copy that no longer matches its metadata is
                // not reused.
                if (!PackageStore.sha256(packages.fileFor(local.getString("id"))).equals(expectedSha)) continue;
                // Even a local copy needs entitlement; an IOException from hashing or
                // authorization moves on to the next candidate and finally to the download.
                authorizeSha(expected, expectedSha);
                progress.update("verify", expectedBytes, expectedBytes);
                return new JSONObject().put("package", local).put("cached", true);
            } catch (IOException ignored) {
                // Fall back to downloading when the local copy cannot be verified or authorized.
            }
        }
        // The id is URL-encoded for the path; openDevice requires HTTPS and a Context.
        HttpURLConnection connection = openDevice(expected, "GET", "/api/packages/"
                + URLEncoder.encode(id, "UTF-8") + "/download");
        try {
            requireAccountSuccess(connection);
            String headerSha = connection.getHeaderField("X-Content-SHA256");
            // The header is optional; when present it must match case-insensitively after
            // trimming.
            if (headerSha != null && !expectedSha.equalsIgnoreCase(headerSha.trim())) {
                throw new IOException("服务器下载摘要与列表不一致，未保存");
            }
            String rawLength = connection.getHeaderField("Content-Length");
            long declaredLength = -1;
            // A missing or non-numeric Content-Length becomes -1 and passes; a known length must
            // equal the listed size and stay within ZipRules.MAX_ZIP_BYTES. With a listed size of
            // 5000, a header of 4999 is refused, while no header proceeds with 5000 passed to
            // importStream.
            try { if (rawLength != null) declaredLength = Long.parseLong(rawLength); }
            catch (NumberFormatException ignored) { declaredLength = -1; }
            if (declaredLength > ZipRules.MAX_ZIP_BYTES
                    || (declaredLength >= 0 && declaredLength != expectedBytes)) {
                throw new IOException("服务器下载长度与列表不一致，未保存");
            }
            JSONObject metadata;
            try (InputStream response = connection.getInputStream()) {
                metadata = packages.importStream(response, remote.getString("name"),
                        "自己的服务器", expectedSha, expectedBytes,
                        remote.optBoolean("customVcdOnly", false), progress);
            }
            // When the configuration changed during the transfer, this throws instead of returning
            // the metadata.
            requireCurrent(expected);
            return new JSONObject().put("package", metadata);
        } finally { connection.disconnect(); }
    }

    /**
     * Fetches a 2400-pixel-wide panorama preview, downsamples it to fit 2560×1600, re-encodes it
     * as JPEG and returns a base64 data URL. Results are cached under a key of generation, base,
     * id, variant and a fixed suffix.
     */
    JSONObject preview(String id, String variant) throws Exception {
        validateRemoteId(id);
        // Only "day" and "night" are accepted, which also keeps the query string to known values.
        if (!"day".equals(variant) && !"night".equals(variant)) throw new IOException("预览模式无效");
        Configuration expected = configuration();
        String key = expected.previewKey(id, variant) + ":panorama-hd2400";
        String cached = cachedPreview(expected, key);
        if (cached != null) return new JSONObject().put("preview", cached);
        // The id is placed in the path unencoded; validateRemoteId has already limited it to
        // letters, digits, dots, underscores and hyphens.
        HttpURLConnection connection = open(expected, "GET", "/api/packages/" + id
                + "/preview?mode=" + variant + "&view=panorama&width=2400");
        try {
            requireSuccess(connection);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream response = connection.getInputStream()) {
                // Caps the downloaded image at 8 MiB.
                PackageStore.copyLimited(response, bytes, 8 * 1024 * 1024);
            }
            byte[] encoded = bytes.toByteArray();
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels; an undecodable
            // image leaves them below 1.
            android.graphics.BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || (long) bounds.outWidth * bounds.outHeight > 64000000L) {
                throw new IOException("服务器预览图无效");
            }
            android.graphics.BitmapFactory.Options decode = new android.graphics.BitmapFactory.Options();
            decode.inSampleSize = 1;
            // Doubles the sample size until both sides fit. A 6000×3000 image gives 3000×1500 at
            // 2, still wider than 2560, then 1500×750 at 4, which stops.
            while (bounds.outWidth / decode.inSampleSize > 2560
                    || bounds.outHeight / decode.inSampleSize > 1600) decode.inSampleSize *= 2;
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(
                    encoded, 0, encoded.length, decode);
            if (bitmap == null) throw new IOException("预览图无法读取");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Quality 94; recycle in finally frees the pixel memory even when compress throws.
            try { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 94, jpeg); }
            finally { bitmap.recycle(); }
            String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(
                    jpeg.toByteArray(), Base64.NO_WRAP);
            // Throws if the configuration changed during the fetch, so the preview is neither
            // cached nor returned.
            cachePreview(expected, key, dataUrl);
            return new JSONObject().put("preview", dataUrl);
        } finally { connection.disconnect(); }
    }

    /**
     * Uploads a local package after checking its size and recomputing its digest against the
     * stored metadata. The file is streamed with a fixed length, and the package record in the
     * reply is normalized and must report the same digest.
     */
    JSONObject upload(String id) throws Exception {
        File file = packages.fileFor(id);
        JSONObject local = packages.metadataFor(id);
        // The size is checked first so an oversized file is rejected before it is hashed.
        if (file.length() > ZipRules.MAX_ZIP_BYTES
                || !PackageStore.sha256(file).equals(local.getString("sha256"))) {
            throw new IOException("本地资源完整性校验失败，请重新导入后上传");
        }
        // This overload takes its own snapshot, and no requireCurrent check follows in this
        // method.
        HttpURLConnection connection = open("POST", "/api/packages");
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", "application/zip");
            connection.setRequestProperty("X-Package-Name",
                    URLEncoder.encode(local.getString("name"), "UTF-8"));
            connection.setRequestProperty("X-Custom-Vcd-Only",
                    local.optBoolean("customVcdOnly", false) ? "true" : "false");
            try (InputStream input = new FileInputStream(file);
                    OutputStream output = connection.getOutputStream()) {
                // The copy is capped at the same limit the file length was checked against.
                PackageStore.copyLimited(input, output, ZipRules.MAX_ZIP_BYTES);
            }
            // The status is read only after the whole body has been written.
            requireSuccess(connection);
            JSONObject server;
            try (InputStream response = connection.getInputStream()) {
                server = new JSONObject(PackageStore.readUtf8(response, 2 * 1024 * 1024));
            }
            JSONObject remote = server.optJSONObject("package");
            if (remote == null) {
                // By this point the server accepted the body, so the message asks the user to
                // refresh instead of uploading again.
                throw new IOException("上传已提交，但服务器返回结果不完整；请刷新列表确认，勿重复上传");
            }
            JSONObject metadata = remoteMetadata(remote);
            if (!local.getString("sha256").equalsIgnoreCase(metadata.getString("sha256"))) {
                throw new IOException("上传已提交，但服务器摘要不匹配；请刷新列表确认，勿重复上传");
            }
            return new JSONObject().put("package", metadata);
        } finally { connection.disconnect(); }
    }

    /**
     * Starts a build job unless one is already pending. The request id is saved before the POST,
     * so when the reply is lost, buildStatus can still find the job by that id. The build id from
     * the reply becomes pendingBuild and the request id is removed.
     */
    JSONObject startBuild(String name, String dayImageId, String nightImageId) throws Exception {
        if (!preferences.getString("pendingBuild", "").isEmpty()) {
            throw new IOException("已有制作任务，请先检查任务结果再创建新任务");
        }
        String requestId = preferences.getString("buildRequestId", "");
        // An existing request id is reused, so a retry after a failed request sends the same id.
        if (requestId.isEmpty()) {
            requestId = UUID.randomUUID().toString();
            preferences.edit().putString("buildRequestId", requestId).commit();
        }
        JSONObject request = new JSONObject()
                .put("requestId", requestId)
                .put("name", PackageStore.cleanName(name))
                .put("template", "football")
                .put("dayBase64", packages.imageBase64(dayImageId));
        // A night image is sent only when one is given and it differs from the day image.
        if (!nightImageId.isEmpty() && !nightImageId.equals(dayImageId)) {
            request.put("nightBase64", packages.imageBase64(nightImageId));
        }
        JSONObject response = buildRequest("POST", "/api/builds", request);
        JSONObject build = response.getJSONObject("build");
        // Validated before storing because buildStatus later puts it into a URL path.
        validateRemoteId(build.getString("id"));
        preferences.edit().putString("pendingBuild", build.getString("id"))
                .remove("buildRequestId").commit();
        return response;
    }

    /**
     * Has three states: nothing saved returns build null; only a request id queries the server by
     * it and promotes a returned build to pendingBuild; a pending build id is fetched directly.
     */
    JSONObject buildStatus() throws Exception {
        String pending = preferences.getString("pendingBuild", "");
        if (pending.isEmpty()) {
            String requestId = preferences.getString("buildRequestId", "");
            if (requestId.isEmpty()) return new JSONObject().put("build", JSONObject.NULL);
            JSONObject response = buildRequest("GET", "/api/builds?requestId="
                    + URLEncoder.encode(requestId, "UTF-8"), null);
            JSONObject build = response.optJSONObject("build");
            if (build != null) {
                String buildId = build.getString("id");
                validateRemoteId(buildId);
                preferences.edit().putString("pendingBuild", buildId)
                        .remove("buildRequestId").commit();
            }
            return response;
        }
        validateRemoteId(pending);
        return buildRequest("GET", "/api/builds/" + URLEncoder.encode(pending, "UTF-8"), null);
    }

    /**
     * Forgets the job only when no build exists or its status is succeeded or failed. Network
     * errors from buildStatus propagate, so nothing is cleared while the server is unreachable.
     */
    JSONObject clearBuild() throws Exception {
        JSONObject status = buildStatus();
        JSONObject build = status.optJSONObject("build");
        // A missing status reads as an empty string and counts as still running.
        if (build != null && !"succeeded".equals(build.optString("status"))
                && !"failed".equals(build.optString("status"))) {
            throw new IOException("任务仍在制作中，请等待结果");
        }
        preferences.edit().remove("pendingBuild").remove("buildRequestId").commit();
        return new JSONObject().put("cleared", true);
    }

    /**
     * Sends an optional JSON body, capped at 48 MiB after UTF-8 encoding, using the stored token,
     * and parses a reply of up to 2 MiB; the request itself is not guarded by requireCurrent.
     */
    private JSONObject buildRequest(String method, String path, JSONObject request)
            throws Exception {
        HttpURLConnection connection = open(method, path);
        try {
            if (request != null) {
                byte[] encoded = request.toString().getBytes("UTF-8");
                if (encoded.length > 48 * 1024 * 1024) throw new IOException("图片总量过大，请缩小后重试");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(encoded.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            }
            requireSuccess(connection);
            try (InputStream response = connection.getInputStream()) {
                return new JSONObject(PackageStore.readUtf8(response, 2 * 1024 * 1024));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Registers a device for phone upload under the same guards as postDiagnostic: the caller's
     * key must still match the configuration and the server must use HTTPS. The reply is read with
     * a 16 KiB cap.
     */
    JSONObject intakeBootstrap(JSONObject payload, String expectedKey) throws Exception {
        Configuration configuration = configuration();
        if (!diagnosticKey(configuration).equals(expectedKey)) {
            throw new IOException("服务器配置已更换，请重新打开手机上传");
        }
        if (!"https".equalsIgnoreCase(new URI(configuration.base).getScheme())) {
            throw new IOException("手机上传需要 HTTPS 服务器");
        }
        HttpURLConnection connection = open(configuration, "POST", "/api/intake/devices");
        try {
            byte[] encoded = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(encoded.length);
            connection.setRequestProperty("Content-Type", "application/json");
            // Checked before the body is sent and again after the reply is read.
            requireCurrent(configuration);
            try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            requireSuccess(connection);
            try (InputStream response = connection.getInputStream()) {
                JSONObject result = new JSONObject(PackageStore.readUtf8(response, 16 * 1024));
                requireCurrent(configuration);
                return result;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Uses the device token through accountRequest, so it needs a Context and HTTPS.
     */
    JSONObject wallpaperEntitlement() throws Exception {
        return accountRequest(configuration(), "GET", "/api/entitlements/status", null);
    }

    /**
     * packages is null for instances built only for diagnostics; otherwise the stored digest of
     * the package is sent for authorization.
     */
    void requireWallpaperEntitlement(String packageId) throws Exception {
        if (packages == null) throw new IOException("未找到本地壁纸");
        Configuration configuration = configuration();
        authorizeSha(configuration, packages.metadataFor(packageId).getString("sha256"));
    }

    /**
     * The digest must be 64 lowercase hex characters, and the server must answer allowed=true; a
     * missing field counts as a denial.
     */
    private void authorizeSha(Configuration configuration, String sha) throws Exception {
        if (!sha.matches("[0-9a-f]{64}")) throw new IOException("壁纸摘要无效，请重新下载");
        JSONObject request = new JSONObject().put("sha256", sha);
        if (!accountRequest(configuration, "POST", "/api/entitlements/authorize-apply", request)
                .optBoolean("allowed", false)) throw new IOException("此壁纸尚未获得使用权限");
    }

    /**
     * Like open, but it authenticates with a device token instead of the stored token, requires
     * HTTPS and does not check that a stored token exists. The token comes from
     * MediaIntakeClient.deviceTokenFor with the snapshot's diagnostic key, after a currency check.
     * Here Accept is zip for any method whose path ends in /download.
     */
    private HttpURLConnection openDevice(Configuration configuration, String method, String path)
            throws Exception {
        if (context == null) throw new IOException("请先登录车机助理账号");
        URI uri = new URI(configuration.base);
        if (!"https".equalsIgnoreCase(uri.getScheme())) throw new IOException("账号授权需要 HTTPS 服务器");
        requireCurrent(configuration);
        String token = MediaIntakeClient.deviceTokenFor(context, diagnosticKey(configuration));
        HttpURLConnection connection = (HttpURLConnection) new URL(
                configuration.base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", path.endsWith("/download")
                ? "application/zip" : "application/json");
        return connection;
    }

    /**
     * The file name must be lowercase letters, digits, dots, underscores or hyphens ending in
     * .apk, and it must appear in the catalog's software list, which may be the cached copy.
     */
    private JSONObject softwareEntry(String fileName) throws Exception {
        if (context == null || !fileName.matches("[a-z0-9][a-z0-9._-]{0,100}\\.apk")) {
            throw new IOException("软件安装包无效");
        }
        JSONArray software = catalog().optJSONArray("software");
        JSONObject entry = null;
        if (software != null) {
            for (int i = 0; i < software.length(); i++) {
                JSONObject item = software.optJSONObject(i);
                if (item != null && fileName.equals(item.optString("file"))) { entry = item; break; }
            }
        }
        if (entry == null) throw new IOException("该软件已下架，请刷新目录");
        return entry;
    }

    /**
     * Builds the download URL on the base's host and port with a fixed path, dropping the base's
     * own path. The multi-argument URI constructor quotes characters that are illegal in a path.
     */
    private URI softwareUrl(Configuration configuration, String fileName) throws Exception {
        URI base = new URI(configuration.base);
        if (!"https".equalsIgnoreCase(base.getScheme())) {
            throw new IOException("软件下载需要 HTTPS 服务器");
        }
        return new URI("https", null, base.getHost(), base.getPort(),
                "/d/car-assistant/software/" + fileName, null, null);
    }

    /**
     * The name field defaults to a fixed label and has one marker removed; the version keeps only
     * letters, digits, dots, underscores and hyphens, so "1.2 beta" adds "-1.2beta" before ".apk".
     */
    private static String softwareSaveName(JSONObject entry) {
        String label = PackageStore.cleanName(
                entry.optString("name", "车机应用").replace("（原版）", ""));
        String version = entry.optString("version", "").replaceAll("[^A-Za-z0-9._-]", "");
        return label + (version.isEmpty() ? "" : "-" + version) + ".apk";
    }

    /**
     * Checks currency after the catalog lookup, and passes a callback so SoftwareApkStore.prepare
     * can repeat that check while it works.
     */
    JSONObject prepareSoftware(String fileName, OperationProgress progress)
            throws Exception {
        Configuration configuration = configuration();
        JSONObject entry = softwareEntry(fileName);
        requireCurrent(configuration);
        return SoftwareApkStore.prepare(context, softwareUrl(configuration, fileName), fileName,
                softwareSaveName(entry), progress, () -> requireCurrent(configuration));
    }

    /**
     * A null save name falls back to the file name; ".apk" is appended unless the cleaned name
     * already ends with it in any letter case.
     */
    PreparedSoftware preparedSoftware(String fileName, String expectedSha256, String saveName)
            throws Exception {
        Configuration configuration = configuration();
        File file = SoftwareApkStore.prepared(context, softwareUrl(configuration, fileName),
                fileName, expectedSha256);
        requireCurrent(configuration);
        String cleaned = PackageStore.cleanName(saveName == null ? fileName : saveName);
        return new PreparedSoftware(file, cleaned.toLowerCase(Locale.ROOT).endsWith(".apk")
                ? cleaned : cleaned + ".apk");
    }

    /**
     * The id must be exactly 32 lowercase hex characters before it is placed in the path.
     */
    JSONObject deletePublicWallpaper(String entitlementId) throws Exception {
        if (!entitlementId.matches("[0-9a-f]{32}")) throw new IOException("公共壁纸编号无效");
        return accountRequest(configuration(), "DELETE",
                "/api/entitlements/public-wallpapers/" + entitlementId, null);
    }

    /**
     * Sends an optional JSON body over a device-token connection, maps account errors through
     * requireAccountSuccess and reads a reply of up to 32 KiB, checking currency before returning
     * it.
     */
    private JSONObject accountRequest(Configuration configuration, String method, String path,
            JSONObject body) throws Exception {
        HttpURLConnection connection = openDevice(configuration, method, path);
        try {
            if (body != null) {
                byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(encoded.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            }
            requireAccountSuccess(connection);
            try (InputStream response = connection.getInputStream()) {
                JSONObject result = new JSONObject(PackageStore.readUtf8(response, 32 * 1024));
                requireCurrent(configuration);
                return result;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * For 401, 403 and 409, the server's "error" text replaces the generic message only when it is
     * 1 to 180 characters long with no control characters; unreadable or non-JSON error bodies
     * keep the generic message. Other codes go through requireSuccess.
     */
    private static void requireAccountSuccess(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        if (code == 401 || code == 403 || code == 409) {
            String message = "请先登录账号并检查壁纸使用权限";
            try (InputStream error = connection.getErrorStream()) {
                if (error != null) {
                    String server = new JSONObject(PackageStore.readUtf8(error, 8 * 1024))
                            .optString("error", "");
                    if (!server.isEmpty() && server.length() <= 180
                            && !server.matches("(?s).*[\\p{Cntrl}].*")) message = server;
                }
            } catch (Exception ignored) {
                // Authentication status remains decisive even when the server returns no JSON.
            }
            throw new IOException(message);
        }
        requireSuccess(connection);
    }

    /**
     * Takes a fresh snapshot for callers that do not hold one.
     */
    private HttpURLConnection open(String method, String path) throws Exception {
        return open(configuration(), method, path);
    }

    /**
     * Refuses an empty token before connecting. Redirects are never followed and caches are off;
     * timeouts are 15 s to connect and 60 s to read. Accept is zip only for a GET whose path ends
     * in /download.
     */
    private HttpURLConnection open(Configuration configuration, String method, String path)
            throws Exception {
        if (configuration.token.length() == 0) {
            throw new IOException("请先填写自己服务器的访问密钥；本地功能无需配置服务器");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                configuration.base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + configuration.token);
        connection.setRequestProperty("Accept", "GET".equals(method) && path.endsWith("/download")
                ? "application/zip" : "application/json");
        return connection;
    }

    /**
     * Maps any status outside 200 to 299 to an IOException with a message for 401/403, 404, 413,
     * redirects, or a generic one that includes the code.
     */
    private static void requireSuccess(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        if (code >= 200 && code < 300) return;
        if (code == 401 || code == 403) throw new IOException("服务器访问密钥无效或权限不足，请检查配置");
        if (code == 404) throw new IOException("服务器接口或资源不存在，请检查地址并刷新列表");
        if (code == 413) throw new IOException("服务器拒绝了过大的资源包");
        if (code >= 300 && code < 400) {
            throw new IOException("服务器返回了跳转，已停止请求；请直接填写最终服务地址");
        }
        throw new IOException("服务器请求未完成（HTTP " + code + "），请稍后刷新确认");
    }

    /**
     * Normalizes one server package record: the id is validated, the digest lowercased and
     * required to be 64 hex characters, and the size must run from 1 byte to
     * ZipRules.MAX_ZIP_BYTES. The name goes through PackageStore.cleanName, and six optional
     * fields are copied unchanged.
     */
    private static JSONObject remoteMetadata(JSONObject item) throws Exception {
        String id = item.optString("id", "");
        validateRemoteId(id);
        String sha = item.optString("sha256", "").toLowerCase(Locale.ROOT);
        long bytes = item.optLong("bytes", -1);
        if (!sha.matches("[0-9a-f]{64}") || bytes <= 0 || bytes > ZipRules.MAX_ZIP_BYTES) {
            throw new IOException("服务器资源摘要或大小记录无效");
        }
        JSONObject remote = new JSONObject()
                .put("id", id)
                .put("name", PackageStore.cleanName(item.optString("name", "服务器壁纸")))
                .put("sha256", sha)
                .put("bytes", bytes);
        for (String key : new String[]{"dayWidth", "dayHeight", "nightWidth", "nightHeight",
                "createdAt", "customVcdOnly"}) {
            if (item.has(key)) remote.put(key, item.get(key));
        }
        // The category is kept only as a string of at most 48 characters without control
        // characters; anything else is dropped.
        Object category = item.opt("category");
        if (category instanceof String && ((String) category).length() <= 48
                && ((String) category).matches("[^\\p{Cc}]*")) remote.put("category", category);
        return remote;
    }

    /**
     * Allows 1 to 96 characters: a leading letter or digit followed by letters, digits, dots,
     * underscores or hyphens. null is rejected too.
     */
    private static void validateRemoteId(String id) throws IOException {
        if (id == null || !id.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,95}")
                || id.equals(".") || id.equals("..")) {
            throw new IOException("服务器资源标识无效");
        }
    }

    private static String validateBase(String raw) throws Exception {
        String base = raw == null ? "" : raw.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.length() > 2048 || base.length() == 0) {
            throw new IOException("请填写完整的 http:// 或 https:// 服务器地址");
        }
        URI uri;
        try { uri = new URI(base); } catch (Exception error) { throw new IOException("服务器地址格式无效"); }
        if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IOException("服务器地址须使用 http:// 或 https://，且不能含账号、查询参数或锚点");
        }
        return base;
    }

    /**
     * Pairs a prepared APK file with the name it should be saved under.
     */
    static final class PreparedSoftware {
        final File file;
        final String name;
        PreparedSoftware(File file, String name) { this.file = file; this.name = name; }
    }

    /**
     * Immutable snapshot of one configuration. The token is private, so outside this class only
     * ServerClient's own code can read it.
     */
    static final class Configuration {
        final String base;
        private final String token;
        final long generation;
        final String identityBase;

        private Configuration(String base, String token, long generation, String identityBase) {
            this.base = base;
            this.token = token;
            this.generation = generation;
            this.identityBase = identityBase;
        }

        /**
         * A missing or non-string base falls back to DEFAULT_BASE and is validated; a missing
         * token becomes empty and a missing or non-numeric generation becomes 0. The identity base
         * comes from ServerConfigurationMigration with any stored migration value, or an empty
         * string.
         */
        static Configuration fromValues(Map<String, ?> values) throws Exception {
            Object rawBase = values.get("baseUrl");
            Object rawToken = values.get("token");
            Object rawGeneration = values.get(GENERATION);
            String base = rawBase instanceof String ? (String) rawBase : DEFAULT_BASE;
            String validBase = validateBase(base);
            return new Configuration(validBase,
                    rawToken instanceof String ? (String) rawToken : "",
                    rawGeneration instanceof Number ? ((Number) rawGeneration).longValue() : 0,
                    ServerConfigurationMigration.identityBase(validBase,
                            values.get("migrationIdentityBase") instanceof String
                                    ? (String) values.get("migrationIdentityBase") : ""));
        }

        /**
         * All four fields must match; this is the test requireCurrent relies on.
         */
        boolean same(Configuration other) {
            return generation == other.generation && base.equals(other.base)
                    && token.equals(other.token) && identityBase.equals(other.identityBase);
        }

        /**
         * The generation leads the key, so entries cached before a save can never match after it.
         */
        String previewKey(String id, String variant) {
            return generation + ":" + base + ":" + id + ":" + variant;
        }
    }
}
