/*
 * Talks to the HTTPS media-intake service on behalf of this car: it registers a device identity
 * once per server configuration, then signs every request with that device secret as a bearer
 * token. Nearly every public method first calls ensureRegistered, which fills key, base and token;
 * open, checkKey and queueAcknowledgement all depend on them. The SharedPreferences file
 * "private-media-intake" is shared with the static helpers and holds the configuration key, device
 * id and secret, account id and queued acknowledgements. Writes to it happen under the
 * REGISTRATION lock. After each network step, checkKey runs again so that results fetched under a
 * replaced server configuration are thrown away.
 */
package cc.pelvizo.carstudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MediaIntakeClient {
    /**
     * Process-wide lock held around registration and every preferences write, so instances sharing
     * the same preferences file do not interleave their edits.
     */
    private static final Object REGISTRATION = new Object();
    private final Context context;
    private final ServerClient server;
    private final PackageStore packages;
    private final SharedPreferences preferences;
    private String key;
    private String base;
    private String token;
    private boolean registered;

    MediaIntakeClient(Context context, ServerClient server, PackageStore packages) {
        this.context = context.getApplicationContext();
        this.server = server;
        this.packages = packages;
        preferences = context.getSharedPreferences("private-media-intake", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored device secret only when the stored configuration equals
     * expectedConfiguration and both the device id (32 lowercase hex) and the secret (32–160
     * URL-safe characters) are well formed. Anything else, including a null argument, throws with
     * a login prompt. It does not look at the account id.
     */
    static String deviceTokenFor(Context context, String expectedConfiguration) throws IOException {
        SharedPreferences preferences =
                context.getSharedPreferences("private-media-intake", Context.MODE_PRIVATE);
        String secret = preferences.getString("deviceSecret", "");
        if (expectedConfiguration == null || !expectedConfiguration.equals(preferences.getString("configuration", "")) ||
                !preferences.getString("deviceId", "").matches("[0-9a-f]{32}") ||
                !secret.matches("[A-Za-z0-9_-]{32,160}"))
            throw new IOException("请先在设置中登录车机助理账号");
        return secret;
    }

    /**
     * Yields the ownership scope for the current configuration key and stored account id, or ""
     * when the stored configuration belongs to another server or any step throws. The download
     * method compares job scopes against this value.
     */
    static String currentAccountScope(Context context) {
        try {
            SharedPreferences preferences =
                    context.getSharedPreferences("private-media-intake", Context.MODE_PRIVATE);
            String key = ServerClient.diagnosticConfigurationKey(context);
            if (!key.equals(preferences.getString("configuration", ""))) return "";
            String accountId = preferences.getString("accountId", "");
            return PrivatePackageOwnership.scope(key, accountId);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Requires that ensureRegistered has already set key, because checkKey compares against it.
     */
    void checkConfiguration() throws Exception {
        checkKey();
    }

    private void checkKey() throws Exception {
        if (!key.equals(ServerClient.diagnosticConfigurationKey(context)))
            throw new IOException("服务器配置已更换，请重新打开手机上传");
    }

    /**
     * Checks of the registered flag after the first success only re-check the configuration key.
     * Full registration runs under the lock, so a first-time bootstrap is done once per process.
     */
    private void ensureRegistered() throws Exception {
        if (registered) {
            checkKey();
            return;
        }
        synchronized (REGISTRATION) {
            key = ServerClient.diagnosticConfigurationKey(context);
            JSONObject state = server.state();
            base = state.getString("baseUrl");
            // The bearer secret is only ever sent to an https base URL; any other scheme aborts
            // before anything is generated or stored.
            if (!"https".equalsIgnoreCase(new URI(base).getScheme()))
                throw new IOException("手机上传需要 HTTPS 服务器");
            // A new server configuration gets a fresh device identity and secret
            if (!key.equals(preferences.getString("configuration", ""))) {
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                // 32 random bytes in unpadded URL-safe Base64 give 43 characters, which satisfies
                // the 32–160 length check below. Clearing first drops the old device id, account
                // id and pending acknowledgements, so the bootstrap below runs again.
                String generated = Base64.encodeToString(secret, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                if (!preferences.edit().clear().putString("configuration", key)
                        .putString("requestId", UUID.randomUUID().toString())
                        .putString("deviceSecret", generated).commit())
                    throw new IOException("车机上传身份未保存，请重试");
            }
            token = preferences.getString("deviceSecret", "");
            if (!token.matches("[A-Za-z0-9_-]{32,160}"))
                throw new IOException("上传身份无效，请联系维护者");
            if (preferences.getString("deviceId", "").isEmpty()) {
                JSONObject registered = server.intakeBootstrap(new JSONObject()
                        .put("requestId", preferences.getString("requestId", ""))
                        .put("deviceSecret", token), key);
                // The server must echo the exact secret it was sent; otherwise the identity is not
                // saved and the next call bootstraps again with the same request id.
                if (!token.equals(registered.optString("deviceToken")))
                    throw new IOException("上传身份确认不一致");
                String deviceId = registered.getString("deviceId");
                checkJobId(deviceId);
                // Re-checks the configuration before persisting, so a device id obtained for a
                // replaced configuration is never stored.
                checkKey();
                if (!preferences.edit().putString("deviceId", deviceId).commit())
                    throw new IOException("上传身份未保存，请重试");
            }
            checkKey();
            registered = true;
        }
    }

    private static void checkJobId(String jobId) throws IOException {
        if (jobId == null || !jobId.matches("[0-9a-f]{32}"))
            throw new IOException("上传任务标识无效");
    }

    /**
     * Redirects are disabled so the Authorization header cannot follow a redirect to another host.
     * The request is sent to base plus path.
     */
    private HttpURLConnection open(String method, String path) throws Exception {
        checkKey();
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /**
     * Maps non-2xx codes to user messages: 404, 401/403, 402 and 429 get specific text, and every
     * other code reports its number, for example "HTTP 500".
     */
    private static void checkResponse(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            if (status == 404) throw new IOException("上传服务或任务暂不可用，请刷新");
            if (status == 401 || status == 403) throw new IOException("请到设置检查账号登录状态和会员额度");
            if (status == 402) throw new IOException("免费次数已用完，开通会员后可继续使用");
            if (status == 429) throw new IOException("上传任务较多，请稍后重试");
            throw new IOException("上传服务请求未完成（HTTP " + status + "）");
        }
    }

    /**
     * Account paths get account-specific error text through accountSuccess; all others use
     * checkResponse. The response is parsed as JSON with a 1 MiB limit passed to the reader.
     * Malformed JSON becomes an IOException worded for the account or the upload service.
     */
    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = open(method, path);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            if (path.startsWith("/api/intake/account/")) accountSuccess(connection, path);
            else checkResponse(connection);
            try (InputStream input = connection.getInputStream()) {
                JSONObject value = new JSONObject(PackageStore.readUtf8(input, 1024 * 1024));
                // Discards a response that arrived after the server configuration changed.
                checkKey();
                return value;
            }
        } catch (JSONException ignored) {
            throw new IOException(path.startsWith("/api/intake/account/") ?
                    "账号服务返回的数据无效，请重试" : "上传服务返回的数据无效，请重试");
        } finally {
            connection.disconnect();
        }
    }

    JSONObject pairing() throws Exception {
        ensureRegistered();
        JSONObject response = request("POST", "/api/intake/pairings", new JSONObject());
        String code = response.optString("code", "");
        // Accepts only an 8-character code of uppercase letters and digits, for example
        // "AB12CD34". The result also carries the phone upload page at base + "/upload".
        if (!code.matches("[A-Z0-9]{8}"))
            throw new IOException("配对码格式无效，请重试");
        return new JSONObject().put("code", code)
                .put("expiresAt", response.getLong("expiresAt"))
                .put("uploadUrl", base + "/upload");
    }

    /**
     * Checked before the generic mapping so account errors get clearer text, for example 403 means
     * wrong credentials only on /login, and 409 wording depends on register versus other paths.
     * Unhandled codes fall back to checkResponse.
     */
    private static void accountSuccess(HttpURLConnection connection, String path) throws Exception {
        int status = connection.getResponseCode();
        if (status >= 200 && status < 300) return;
        if (status == 400) throw new IOException("账号需 3–32 位字母、数字、点、横线或下划线，密码需 10–128 位");
        if (status == 403 && path.endsWith("/login")) throw new IOException("账号或密码不正确，请重新输入");
        if (status == 409) throw new IOException(path.endsWith("/register") ?
                "账号已存在，或这辆车已关联其他账号；请登录或先退出原账号" :
                "这辆车已关联其他账号，请先退出原账号");
        if (status == 404) throw new IOException("账号服务暂不可用，请稍后重试");
        if (status == 429) throw new IOException("登录尝试较多，请稍后重试");
        checkResponse(connection);
    }

    /**
     * Builds the view returned to callers. For an authenticated account it copies only the
     * username and a fixed whitelist of entitlement fields. The account id is validated as 32 hex
     * characters, then stored in preferences instead of returned. Signing out removes the stored
     * id, so currentAccountScope no longer matches any job owner.
     */
    private JSONObject accountView(JSONObject source) throws Exception {
        checkKey();
        JSONObject account = source.optJSONObject("account");
        boolean authenticated = source.optBoolean("authenticated", false);
        JSONObject result = new JSONObject().put("authenticated", authenticated)
                .put("uploadUrl", base + "/upload");
        if (authenticated) {
            if (account == null || !account.optString("username", "").matches("[A-Za-z0-9_.-]{3,32}") ||
                    !account.optString("id", "").matches("[0-9a-f]{32}"))
                throw new IOException("账号信息无效，请刷新");
            result.put("account", new JSONObject().put("username", account.getString("username")));
            JSONObject entitlement = source.optJSONObject("entitlement");
            if (entitlement != null) {
                JSONObject safe = new JSONObject();
                for (String name : new String[]{"mode", "member", "isAdmin", "membershipUntil",
                        "remainingWallpapers", "remainingCreations", "wallpaperLimit",
                        "creationLimit", "serverTime"}) {
                    if (entitlement.has(name)) safe.put(name, entitlement.get(name));
                }
                result.put("entitlement", safe);
            }
        } else result.put("account", JSONObject.NULL);
        synchronized (REGISTRATION) {
            checkKey();
            SharedPreferences.Editor editor = preferences.edit();
            if (authenticated) editor.putString("accountId", account.getString("id"));
            else editor.remove("accountId");
            if (!editor.commit()) throw new IOException("账号状态未保存，请刷新后重试");
        }
        return result;
    }

    JSONObject accountState() throws Exception {
        ensureRegistered();
        return accountView(request("GET", "/api/intake/account/device", null));
    }

    JSONObject accountAuthenticate(boolean register, String username, String password)
            throws Exception {
        String account = username.trim();
        if (!account.matches("[A-Za-z0-9_.-]{3,32}"))
            throw new IOException("账号需 3–32 位字母、数字、点、横线或下划线");
        // Counts code points, not chars, so a password of 10 emoji (20 UTF-16 chars) passes the
        // 10–128 range. Both checks run before any network call.
        int passwordLength = password.codePointCount(0, password.length());
        if (passwordLength < 10 || passwordLength > 128)
            throw new IOException("密码需 10–128 位");
        ensureRegistered();
        JSONObject credentials = new JSONObject().put("username", account)
                .put("password", password);
        try {
            return accountView(request("POST", "/api/intake/account/device/" +
                    (register ? "register" : "login"), credentials));
        } finally {
            // Strips the password from the request object once the request has finished or failed.
            credentials.remove("password");
        }
    }

    JSONObject accountLogout() throws Exception {
        ensureRegistered();
        JSONObject result = accountView(request("POST", "/api/intake/account/device/logout",
                new JSONObject()));
        synchronized (REGISTRATION) {
            checkKey();
            // Queued acknowledgements belong to the signed-out account and are dropped.
            preferences.edit().remove("pendingAppliedJobs").commit();
        }
        return result;
    }

    JSONObject jobs() throws Exception {
        ensureRegistered();
        // Retry one pending "applied" acknowledgement before listing jobs
        Set<String> pending = new HashSet<>(preferences.getStringSet("pendingAppliedJobs", new HashSet<>()));
        if (!pending.isEmpty()) {
            try {
                acknowledge(pending.iterator().next(), "applied");
            } catch (Exception ignored) {
            }
        }
        return request("GET", "/api/intake/jobs", null);
    }

    JSONObject download(String jobId, OperationProgress progress) throws Exception {
        checkJobId(jobId);
        ensureRegistered();
        JSONArray jobs = request("GET", "/api/intake/jobs", null).getJSONArray("jobs");
        JSONObject job = null;
        // If several entries share the id, the last one wins.
        for (int index = 0; index < jobs.length(); index++) {
            if (jobId.equals(jobs.getJSONObject(index).optString("id"))) job = jobs.getJSONObject(index);
        }
        if (job == null) throw new IOException("此车没有这项上传任务");
        String status = job.optString("status");
        if (!"ready".equals(status) && !"applied".equals(status))
            throw new IOException("壁纸尚未制作完成");
        JSONObject result = job.getJSONObject("result");
        if (!"static".equals(result.optString("kind")))
            throw new IOException("当前版本暂不支持应用动态壁纸");
        String expectedSha = result.optString("sha256", "");
        long expectedBytes = result.optLong("bytes", -1);
        // The expected hash must be 64 lowercase hex characters and the size must lie in
        // 1..ZipRules.MAX_ZIP_BYTES.
        if (!expectedSha.matches("[0-9a-f]{64}") || expectedBytes <= 0 ||
                expectedBytes > ZipRules.MAX_ZIP_BYTES)
            throw new IOException("制作结果信息无效");
        String ownerScope = PrivatePackageOwnership.scope(key, job.optString("accountId", ""));
        // The job's owner scope must equal the scope of the account currently stored on this
        // device, so a result is never installed under another account.
        if (!PrivatePackageOwnership.valid(ownerScope) ||
                !ownerScope.equals(currentAccountScope(context)))
            throw new IOException("账号已改变，请刷新账号后重试");
        // Reuses an already imported copy with the same hash and owner instead of downloading
        // again.
        JSONObject existing = packages.ownedPrivateCopy(expectedSha, ownerScope);
        if (existing != null) {
            checkKey();
            return existing;
        }
        HttpURLConnection connection = open("GET", "/api/intake/jobs/" + jobId + "/result");
        try {
            checkResponse(connection);
            String sha = connection.getHeaderField("X-Content-SHA256");
            long bytes = connection.getContentLengthLong();
            // The header hash and Content-Length must match the job record. An unknown length (-1)
            // never matches, so such a response is rejected before reading the body.
            if (!expectedSha.equals(sha) || bytes != expectedBytes)
                throw new IOException("制作结果下载信息不一致");
            checkKey();
            try (InputStream input = connection.getInputStream()) {
                JSONObject installed = packages.importPrivateStream(input,
                        result.optString("name", job.optString("name", "我的壁纸")),
                        expectedSha, expectedBytes, progress, ownerScope);
                checkKey();
                return installed;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Persists the job id in the pending set so that jobs() can retry the acknowledgement later.
     * It needs key to be set already.
     */
    void queueAcknowledgement(String jobId) throws Exception {
        checkJobId(jobId);
        checkKey();
        synchronized (REGISTRATION) {
            checkKey();
            Set<String> pending = new HashSet<>(preferences.getStringSet("pendingAppliedJobs", new HashSet<>()));
            pending.add(jobId);
            if (!preferences.edit().putStringSet("pendingAppliedJobs", pending).commit())
                throw new IOException("应用回执未保存");
        }
    }

    void acknowledge(String jobId, String status) throws Exception {
        checkJobId(jobId);
        ensureRegistered();
        // An "applied" acknowledgement is queued before sending, so a timeout or failure here is
        // retried later by jobs(). Other statuses are sent once and not kept.
        if ("applied".equals(status)) queueAcknowledgement(jobId);
        HttpURLConnection connection = open("POST", "/api/intake/jobs/" + jobId + "/ack");
        try {
            // Uses short 3-second timeouts so a slow service does not hold up the caller; failures
            // are covered by the queued retry.
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(3_000);
            byte[] data = new JSONObject().put("status", status)
                    .put("message", "车机已完成应用请求").toString()
                    .getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            checkResponse(connection);
            checkKey();
            synchronized (REGISTRATION) {
                checkKey();
                Set<String> pending = new HashSet<>(preferences.getStringSet("pendingAppliedJobs", new HashSet<>()));
                // Only a successful 2xx response under the same configuration removes the job from
                // the pending set.
                pending.remove(jobId);
                preferences.edit().putStringSet("pendingAppliedJobs", pending).commit();
            }
        } finally {
            connection.disconnect();
        }
    }
}
