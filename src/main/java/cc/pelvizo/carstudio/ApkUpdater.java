/*
 * Downloads an app update from an HTTPS address into the cache, checks its declared size and
 * SHA-256 digest, and checks the archive against the installed package through UpdateRules before
 * keeping it in verified-updates under its digest. prepare runs that download and records the
 * digest, size and version code in a private preferences file. preparedState and preparedFile
 * reread that record and check the cached file again, so prepare must have succeeded before
 * preparedFile can return a file. offerInstall hands UpdateInstallFlow a launcher that turns each
 * route it asks for into a settings or install intent.
 */
package cc.pelvizo.carstudio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class ApkUpdater {
    /**
     * Upper bound on the declared update size: 256 × 1024 × 1024 = 268,435,456 bytes.
     */
    private static final long LIMIT = 256L * 1024L * 1024L;
    private static final String PACKAGE = "cc.pelvizo.carstudio";
    /**
     * Name of the private preferences file that holds the digest, size and version code written by
     * prepare.
     */
    private static final String PREPARED = "carstudio.prepared-update";

    static JSONObject installed(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return new JSONObject()
                .put("package", info.packageName)
                .put("versionName", info.versionName)
                .put("versionCode", version(info));
    }

    static File downloadAndVerify(Context context, Map<String, Object> command) throws Exception {
        return downloadAndVerify(context, command, OperationProgress.NONE);
    }

    /**
     * Reads the "url", "sha256" and "bytes" entries of the command, and lowercases the digest so
     * later comparisons and file names use one form.
     */
    static File downloadAndVerify(Context context, Map<String, Object> command, OperationProgress progress) throws Exception {
        String url = command.get("url") instanceof String ? (String) command.get("url") : "";
        String expected = command.get("sha256") instanceof String ? ((String) command.get("sha256")).toLowerCase(Locale.ROOT) : "";
        Object expectedBytes = command.get("bytes");
        if (!(expectedBytes instanceof Number)) {
            throw new IOException("更新文件大小无效");
        }
        // The size arrives as any Number, so it is checked as a double before the cast to long:
        // 1.5 fails because rint gives 2.0, and 0, negatives, NaN and values above LIMIT all fail.
        double expectedBytesValue = ((Number) expectedBytes).doubleValue();
        if (Double.isNaN(expectedBytesValue) || Double.isInfinite(expectedBytesValue)
                || expectedBytesValue != Math.rint(expectedBytesValue) || expectedBytesValue <= 0 || expectedBytesValue > LIMIT) {
            throw new IOException("更新文件大小无效");
        }
        long bytes = (long) expectedBytesValue;
        URI parsed = new URI(url);
        // new URI throws on malformed text. Beyond that, the address must use https, name a host,
        // carry no user-info or fragment, and be at most 4096 characters.
        if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null || parsed.getRawUserInfo() != null || parsed.getFragment() != null || url.length() > 4096) {
            throw new IOException("更新地址必须为完整 HTTPS 直链");
        }
        // Exactly 64 lowercase hex characters; uppercase input passes because it was lowercased
        // above.
        if (!expected.matches("[0-9a-f]{64}")) {
            throw new IOException("更新文件摘要无效");
        }
        File verifiedDirectory = new File(context.getCacheDir(), "verified-updates");
        if (!verifiedDirectory.isDirectory() && !verifiedDirectory.mkdirs()) {
            throw new IOException("无法创建更新缓存");
        }
        // Cache hit: a file named by the digest that still has the declared length and digest is
        // checked as an archive and returned without any network use, with progress reported as
        // complete.
        File cached = new File(verifiedDirectory, expected + ".apk");
        if (cached.isFile() && cached.length() == bytes && expected.equals(PackageStore.sha256(cached))) {
            progress.update("verify", bytes, bytes);
            verifyArchive(context, cached);
            return cached;
        }
        // Each digest has its own partial file. Partial files for other digests are deleted first,
        // and failed deletes are ignored.
        File target = new File(verifiedDirectory, ".partial-" + expected + ".apk");
        File[] stalePartials = verifiedDirectory.listFiles((directory, name) ->
                name.startsWith(".partial-") && !name.equals(target.getName()));
        if (stalePartials != null) {
            for (File stalePartial : stalePartials) {
                //noinspection ResultOfMethodCallIgnored
                stalePartial.delete();
            }
        }
        UpdateDownload.transfer(new URL(url), target, bytes, progress,
                SystemClock::elapsedRealtime);
        // The finally block removes the partial file on every path: after a successful rename it
        // no longer exists, and after any failure no unchecked file is left behind.
        try {
            progress.update("verify", 0L, bytes);
            if (target.length() != bytes || !expected.equals(PackageStore.sha256(target))) {
                throw new IOException("更新文件校验失败，未启动安装");
            }
            verifyArchive(context, target);
            // Any older cached file is deleted first so the rename does not meet an existing file.
            if (cached.exists() && !cached.delete()) {
                throw new IOException("无法替换更新缓存");
            }
            if (!target.renameTo(cached)) {
                throw new IOException("更新文件保存失败");
            }
        } finally {
            if (target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
        }
        return cached;
    }

    /**
     * The version code is parsed before the download, so a bad value fails without network use.
     * The downloaded archive must report exactly that version, otherwise nothing is recorded.
     */
    static JSONObject prepare(Context context, Map<String, Object> command, OperationProgress progress) throws Exception {
        long versionCode = PreparedUpdateRules.version(command.get("versionCode"));
        File verified = downloadAndVerify(context, command, progress);
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(verified.getAbsolutePath(), 0);
        if (archive == null || version(archive) != versionCode) {
            throw new IOException("更新包版本与发布记录不一致");
        }
        // This cast is sound only because downloadAndVerify has already required a 64-character
        // hex string under this key.
        String sha256 = ((String) command.get("sha256")).toLowerCase(Locale.ROOT);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception so "ready" is never returned without a saved record.
        if (!context.getSharedPreferences(PREPARED, Context.MODE_PRIVATE).edit()
                .putString("sha256", sha256).putLong("bytes", verified.length())
                .putLong("versionCode", versionCode).commit()) {
            throw new IOException("更新准备状态未保存");
        }
        return new JSONObject()
                .put("prepared", true)
                .put("status", "ready")
                .put("versionCode", versionCode)
                .put("sha256", sha256)
                .put("bytes", verified.length());
    }

    /**
     * Missing or wrongly typed entries fall back to "" or 0. A digest that does not match the hex
     * pattern, including the empty default, reports status "empty".
     */
    static JSONObject preparedState(Context context) throws Exception {
        Map<String, ?> values = context.getSharedPreferences(PREPARED, Context.MODE_PRIVATE).getAll();
        String sha256 = values.get("sha256") instanceof String ? (String) values.get("sha256") : "";
        long bytes = values.get("bytes") instanceof Number ? ((Number) values.get("bytes")).longValue() : 0;
        long versionCode = values.get("versionCode") instanceof Number ? ((Number) values.get("versionCode")).longValue() : 0;
        if (!sha256.matches("[0-9a-f]{64}")) {
            return new JSONObject().put("prepared", false).put("status", "empty");
        }
        long installedVersion = installed(context).getLong("versionCode");
        // Same path as the cache file written by downloadAndVerify for this digest.
        File verified = new File(new File(context.getCacheDir(), "verified-updates"), sha256 + ".apk");
        if (!PreparedUpdateRules.usable(sha256, bytes, versionCode, installedVersion,
                verified.isFile(), verified.length())) {
            return new JSONObject().put("prepared", false).put("status", "empty");
        }
        return new JSONObject()
                .put("prepared", true)
                .put("status", "ready")
                .put("sha256", sha256)
                .put("bytes", bytes)
                .put("versionCode", versionCode);
    }

    /**
     * Checks the command's digest and version against the stored record through requireIdentity.
     * It then hashes the cached file again, checks the archive, and compares its version. These
     * checks run again here because the cache file may have changed since prepare.
     */
    static File preparedFile(Context context, Map<String, Object> command) throws Exception {
        JSONObject state = preparedState(context);
        if (!state.optBoolean("prepared")) {
            throw new IOException("更新包尚未准备完成，请稍后重试");
        }
        PreparedUpdateRules.requireIdentity(
                state.getString("sha256"),
                state.getLong("versionCode"),
                command.get("sha256"),
                command.get("versionCode")
        );
        File verified = new File(
                new File(context.getCacheDir(), "verified-updates"),
                state.getString("sha256") + ".apk"
        );
        if (verified.length() != state.getLong("bytes") || !state.getString("sha256").equals(PackageStore.sha256(verified))) {
            throw new IOException("更新缓存校验失败，请重新准备更新");
        }
        verifyArchive(context, verified);
        PackageInfo archive = context.getPackageManager()
                .getPackageArchiveInfo(verified.getAbsolutePath(), 0);
        if (archive == null || version(archive) != state.getLong("versionCode")) {
            throw new IOException("更新缓存版本不一致");
        }
        return verified;
    }

    /**
     * Signing certificates are requested with GET_SIGNING_CERTIFICATES from API 28 and
     * GET_SIGNATURES below it. Both the candidate archive and the installed package are read with
     * the same flags.
     */
    static void verifyArchive(Context context, File archive) throws Exception {
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = context.getPackageManager().getPackageArchiveInfo(archive.getAbsolutePath(), flags);
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        // A null result means the package manager could not parse the file as an archive.
        if (candidate == null) {
            throw new IOException("无法解析更新安装包，已拒绝安装");
        }
        UpdateRules.requireCandidate(candidate.packageName, version(candidate), version(installed), signatures(installed), signatures(candidate));
    }

    /**
     * Turns each signer certificate into a lowercase hex SHA-256 string and sorts the list, so
     * signer order does not affect a comparison. A null signer array gives an empty list.
     */
    private static List<String> signatures(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        List<String> result = new ArrayList<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder text = new StringBuilder();
                for (byte value : digest) {
                    // Masking with 0xff keeps bytes positive: the byte -1 becomes 255 and prints
                    // as "ff".
                    text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                result.add(text.toString());
            }
        }
        Collections.sort(result);
        return result;
    }

    private static long version(PackageInfo info) {
        // From API 28 this uses the long version code; below that, the int versionCode field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Below API 26 there is no per-app unknown-sources setting, so that case reports
     * permission_granted without opening anything.
     */
    static Map<String, Object> openPermissionSettings(Activity activity) {
        if ("allowed".equals(InstallDiagnostics.permission(activity))
                || Build.VERSION.SDK_INT < 26) {
            return ControlRuntime.map("status", "permission_granted");
        }
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
            ));
            InstallDiagnostics.record(activity, "settings_opened");
            return ControlRuntime.map("status", "settings_opened");
        } catch (RuntimeException exception) {
            InstallDiagnostics.record(activity, "settings_unavailable");
            return ControlRuntime.map("status", "settings_unavailable");
        }
    }

    static Map<String, Object> offerInstall(Activity activity, File verified)
            throws Exception {
        boolean needsPermission;
        try {
            // canRequestPackageInstalls exists only from API 26; the && stops the call on older
            // systems.
            needsPermission = Build.VERSION.SDK_INT >= 26
                    && !activity.getPackageManager().canRequestPackageInstalls();
        } catch (RuntimeException exception) {
            throw new IOException("车机无法检查安装权限，请检查系统应用设置", exception);
        }
        // UpdateInstallFlow picks the routes and calls the launcher. The launcher turns each
        // failure into a Problem value that the flow receives.
        UpdateInstallFlow.Result result = UpdateInstallFlow.launch(
                needsPermission,
                new UpdateInstallFlow.Launcher() {
                    // Kept across launcher calls so the FileProvider URI is built at most once per
                    // offer.
                    private Uri updateUri;

                    @Override
                    public void launch(UpdateInstallFlow.Route route)
                            throws UpdateInstallFlow.LaunchFailure {
                        Intent intent;
                        if (route == UpdateInstallFlow.Route.UNKNOWN_SOURCES) {
                            intent = new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())
                            );
                        } else if (route == UpdateInstallFlow.Route.APP_DETAILS) {
                            intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName())
                            );
                        } else {
                            if (updateUri == null) {
                                try {
                                    // The provider authority is the package name plus ".updates".
                                    // A lookup failure is reported as Problem.PROVIDER.
                                    updateUri = FileProvider.getUriForFile(
                                            activity,
                                            activity.getPackageName() + ".updates",
                                            verified
                                    );
                                } catch (RuntimeException exception) {
                                    throw new UpdateInstallFlow.LaunchFailure(
                                            UpdateInstallFlow.Problem.PROVIDER,
                                            exception
                                    );
                                }
                            }
                            // The VIEW route uses ACTION_VIEW; any other install route uses
                            // ACTION_INSTALL_PACKAGE. Both carry the archive MIME type and a read
                            // grant.
                            intent = new Intent(
                                    route == UpdateInstallFlow.Route.VIEW
                                            ? Intent.ACTION_VIEW
                                            : Intent.ACTION_INSTALL_PACKAGE
                            )
                                    .setDataAndType(
                                            updateUri,
                                            "application/vnd.android.package-archive"
                                    )
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The URI is also set as ClipData so the read grant travels with the
                            // intent.
                            intent.setClipData(
                                    ClipData.newRawUri("verified-update", updateUri)
                            );
                        }
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException exception) {
                            throw new UpdateInstallFlow.LaunchFailure(
                                    UpdateInstallFlow.Problem.ACTIVITY_MISSING,
                                    exception
                            );
                        } catch (SecurityException exception) {
                            throw new UpdateInstallFlow.LaunchFailure(
                                    UpdateInstallFlow.Problem.ACCESS_DENIED,
                                    exception
                            );
                        } catch (RuntimeException exception) {
                            throw new UpdateInstallFlow.LaunchFailure(
                                    UpdateInstallFlow.Problem.OTHER,
                                    exception
                            );
                        }
                    }
                }
        );
        // The final status is recorded for diagnostics before the result map is returned.
        InstallDiagnostics.record(activity, result.status);
        return ControlRuntime.map(
                "downloaded", true,
                "verified", true,
                "installationRequested", result.installationRequested,
                "status", result.status,
                "permissionRoute", result.permissionRoute,
                "installRoute", result.installRoute
        );
    }
}
