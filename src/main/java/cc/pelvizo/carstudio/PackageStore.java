/*
 * Keeps an app-private library of wallpaper ZIP packages and a short-lived set of user-picked
 * images, and builds new packages from the two. An import streams into a `.pending-*.tmp` file
 * under size, length and SHA-256 checks. It is then inspected through ZipRules for its day and
 * night PNG entries and given JPEG data-URL previews. Finally it is renamed to `<uuid>.zip` and
 * recorded in a JSON index kept in an AtomicFile, unless identical content is already stored, in
 * which case that record is returned. `make` rewrites a stored package entry by entry, swapping in
 * center-cropped picked images, checks that every other entry is unchanged, and commits the result
 * the same way. Each instance operation loads the index through `ensureLoaded` before touching the
 * maps, and each index change is made under the object lock and undone in memory if the index
 * write fails.
 */
package cc.pelvizo.carstudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class PackageStore {
    /**
     * Cap on the raw bytes of one picked image that `saveImage` copies into the image cache: 64
     * MiB.
     */
    private static final long MAX_IMAGE_BYTES = 64L * 1024 * 1024;
    /**
     * Pixel cap enforced by `checkDimensions` on picked images and template PNGs, alongside the
     * 16384-per-side limit; for example 8000x5000 is exactly 40,000,000 and passes, while
     * 8001x5000 fails.
     */
    private static final long MAX_PIXELS = 40_000_000L;

    private final Context context;
    private final File directory;
    /**
     * Lives in the cache directory and holds only staged picks named `<uuid>.img`, so losing it
     * costs at most the current selections.
     */
    private final File imageDirectory;
    /**
     * AtomicFile keeps a backup while a write is in progress, so a crash mid-save leaves the
     * previous index readable.
     */
    private final AtomicFile index;
    /**
     * Maps id to the full stored record, including `privateOwner`. Insertion order is commit
     * order, which `saveIndex` preserves and `list` reverses.
     */
    private final LinkedHashMap<String, JSONObject> packages = new LinkedHashMap<>();
    /**
     * Maps image id to its staged file. It lives only in memory, so image ids die with the
     * process. Insertion order lets `saveImage` evict the oldest entry first.
     */
    private final LinkedHashMap<String, File> images = new LinkedHashMap<>();
    /**
     * Once true, later `ensureLoaded` calls return immediately.
     */
    private boolean loaded;

    /**
     * Only builds paths; no disk access happens until `ensureLoaded`.
     */
    PackageStore(Context context) {
        this.context = context;
        directory = new File(context.getFilesDir(), "local-packages");
        imageDirectory = new File(context.getCacheDir(), "local-images");
        index = new AtomicFile(new File(directory, "index.json"));
    }

    /**
     * Lazily creates both directories, reads the index, and removes leftovers of earlier
     * processes. If it throws, `loaded` stays false, so the next call tries again from the start.
     */
    private synchronized void ensureLoaded() throws Exception {
        if (loaded) return;
        // Because `&&` binds tighter than `||`, this fails only when a directory is missing and
        // also cannot be created.
        if (!directory.isDirectory() && !directory.mkdirs()
                || !imageDirectory.isDirectory() && !imageDirectory.mkdirs()) {
            throw new IOException("无法创建应用私有资源目录，请检查存储空间");
        }
        // The `.bak` sibling is checked as well because an interrupted AtomicFile write can leave
        // only the backup, and `openRead` restores from it.
        if (index.getBaseFile().exists() || new File(index.getBaseFile().getPath() + ".bak").exists()) {
            try (InputStream stream = index.openRead()) {
                // The index is capped at 16 MiB; `readUtf8` throws beyond that, which aborts
                // loading.
                JSONObject root = new JSONObject(readUtf8(stream, 16 * 1024 * 1024));
                JSONArray records = root.optJSONArray("packages");
                if (records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.optJSONObject(i);
                        if (record == null) continue;
                        String id = record.optString("id", "");
                        // Records with a non-UUID id or a missing zip are dropped silently. They
                        // also vanish from disk at the next `saveIndex`, because only the map is
                        // written back.
                        if (validId(id) && new File(directory, id + ".zip").isFile()) {
                            packages.put(id, record);
                        }
                    }
                }
            }
        }
        loaded = true;
        // The `images` map starts empty in a new instance, so every UUID-named `.img` file found
        // here is unreachable and is removed; other names are left alone.
        File[] stagedImages = imageDirectory.listFiles();
        if (stagedImages != null) {
            for (File image : stagedImages) {
                if (image.getName().matches("[0-9a-f-]{36}\\.img")) image.delete();
            }
        }
        File[] staged = directory.listFiles();
        if (staged != null) {
            for (File file : staged) {
                // Temp files from interrupted imports or builds are deleted here. Committed
                // packages are named `<uuid>.zip` and never match this pattern.
                if (file.getName().startsWith(".pending-") && file.getName().endsWith(".tmp")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns public records newest first. Personal packages the current account may not see are
     * skipped.
     */
    synchronized JSONArray list() throws Exception {
        ensureLoaded();
        JSONArray output = new JSONArray();
        // Copies the values into a list so they can be walked backwards by index, giving reverse
        // commit order.
        ArrayList<JSONObject> copy = new ArrayList<>(packages.values());
        for (int i = copy.size() - 1; i >= 0; i--) {
            if (visible(copy.get(i))) output.put(publicMetadata(copy.get(i)));
        }
        return output;
    }

    /**
     * Shared gate used by `metadataFor`, `delete`, `markApplied` and `make`, so each of them
     * enforces id shape, presence in the index and account visibility. Checking `validId` first
     * keeps arbitrary strings out of the file path.
     */
    synchronized File fileFor(String id) throws Exception {
        ensureLoaded();
        if (!validId(id) || !packages.containsKey(id)) throw new IOException("找不到资源包，请刷新后重试");
        if (!visible(packages.get(id))) {
            throw new IOException("此私人壁纸属于其他账号，请登录原账号后使用");
        }
        File file = new File(directory, id + ".zip");
        // An index entry can outlive its file if the file is removed outside this class.
        if (!file.isFile()) throw new IOException("本地资源文件已丢失，请重新导入");
        return file;
    }

    synchronized JSONObject metadataFor(String id) throws Exception {
        fileFor(id);
        return publicMetadata(packages.get(id));
    }

    /**
     * Plain import: no hash or length expectation, no progress reporting, and no owner.
     */
    JSONObject importStream(
            InputStream input,
            String displayName,
            String source) throws Exception {
        return importStream(input, displayName, source, null, -1L, false);
    }

    /**
     * A null `expectedSha256` skips the hash check and a negative `expectedBytes` skips the length
     * check.
     */
    JSONObject importStream(
            InputStream input,
            String displayName,
            String source,
            String expectedSha256,
            long expectedBytes,
            boolean customVcdOnly) throws Exception {
        return importStream(input, displayName, source, expectedSha256, expectedBytes,
                customVcdOnly, OperationProgress.NONE);
    }

    JSONObject importStream(
            InputStream input,
            String displayName,
            String source,
            String expectedSha256,
            long expectedBytes,
            boolean customVcdOnly,
            OperationProgress progress) throws Exception {
        return importStreamWithOwner(input, displayName, source, expectedSha256, expectedBytes,
                customVcdOnly, progress, "");
    }

    /**
     * The account is checked before the download and again inside `commitPackage`'s lock. An
     * account change during a long transfer therefore aborts before anything is stored.
     */
    JSONObject importPrivateStream(
            InputStream input,
            String displayName,
            String expectedSha256,
            long expectedBytes,
            OperationProgress progress,
            String expectedAccount) throws Exception {
        requireOwner(expectedAccount);
        return importStreamWithOwner(input, displayName, "手机上传", expectedSha256,
                expectedBytes, false, progress, expectedAccount);
    }

    /**
     * An empty `privateOwner` means the package has no owner recorded. This method is not
     * synchronized, so downloads and hashing run concurrently and only the commit step takes the
     * lock.
     */
    private JSONObject importStreamWithOwner(
            InputStream input,
            String displayName,
            String source,
            String expectedSha256,
            long expectedBytes,
            boolean customVcdOnly,
            OperationProgress progress,
            String privateOwner) throws Exception {
        ensureLoaded();
        // A random name per call lets concurrent imports stage without colliding.
        File pending = pendingFile();
        try {
            try (FileOutputStream output = new FileOutputStream(pending)) {
                copyLimited(input, output, ZipRules.MAX_ZIP_BYTES, expectedBytes, progress);
                // Flushes to storage so the file that is later renamed and referenced by the index
                // is durable.
                output.getFD().sync();
            }
            // `copyLimited` only uses `expectedBytes` for progress, so a body that is shorter or
            // longer than expected is caught here, after the copy.
            if (expectedBytes >= 0 && expectedBytes != pending.length()) {
                throw new IOException("下载资源包长度与服务器记录不符，未保存");
            }
            progress.update("verify", 0, pending.length());
            String sha256 = sha256(pending);
            // Compared case-insensitively because `digest` produces lowercase hex while the
            // expected value may be uppercase.
            if (expectedSha256 != null && !expectedSha256.equalsIgnoreCase(sha256)) {
                throw new IOException("下载资源包 SHA-256 校验失败，未保存");
            }
            return commitPackage(pending, displayName, source, customVcdOnly, sha256, privateOwner);
        } finally {
            // After a successful commit the temp file has been renamed, so nothing remains; after
            // a duplicate match or any failure, the temp file is removed here.
            if (pending.exists()) pending.delete();
        }
    }

    private File pendingFile() {
        return new File(directory, ".pending-" + UUID.randomUUID() + ".tmp");
    }

    /**
     * Overload for locally built packages, which carry no owner.
     */
    private JSONObject commitPackage(
        File pending,
        String displayName,
        String source,
        boolean customVcdOnly,
        String sha256) throws Exception {
        return commitPackage(pending, displayName, source, customVcdOnly, sha256, "");
    }

    /**
     * Validates and previews the staged zip without holding the lock, then dedups, renames and
     * records it under the lock. On failure the staged file is left for the caller's `finally` to
     * delete.
     */
    private JSONObject commitPackage(
            File pending,
            String displayName,
            String source,
            boolean customVcdOnly,
            String sha256,
            String privateOwner) throws Exception {
        // The template returned by `ZipRules.inspect` supplies the entry-name prefix and the day
        // and night wallpaper entry names; any exception it throws propagates unchanged.
        ZipRules.Template template = ZipRules.inspect(pending);
        String dayPreview;
        String nightPreview;
        int[] dayBounds;
        int[] nightBounds;
        try (ZipFile zip = new ZipFile(pending)) {
            // `pngBounds` throws unless each wallpaper entry is a real PNG within the size limits,
            // so a bad package fails before it is stored.
            dayBounds = pngBounds(zip, template.day);
            nightBounds = pngBounds(zip, template.night);
            String dayOfficial = template.root + "light_preview_image.png";
            String nightOfficial = template.root + "dark_preview_image.png";
            boolean hasDayOfficial = zip.getEntry(dayOfficial) != null;
            boolean hasNightOfficial = zip.getEntry(nightOfficial) != null;
            // Previews prefer the package's own preview images; recorded sizes stay those of the wallpapers.
            dayPreview = zipPreview(
                    zip, hasDayOfficial ? dayOfficial : template.day,
                    hasDayOfficial ? pngBounds(zip, dayOfficial) : dayBounds);
            nightPreview = zipPreview(
                    zip, hasNightOfficial ? nightOfficial : template.night,
                    hasNightOfficial ? pngBounds(zip, nightOfficial) : nightBounds);
        }
        // A fresh id is made even when the content later turns out to be a duplicate; in that case
        // the id is simply discarded.
        String id = UUID.randomUUID().toString();
        JSONObject metadata = new JSONObject();
        metadata.put("id", id);
        metadata.put("name", cleanName(displayName));
        metadata.put("bytes", pending.length());
        metadata.put("sha256", sha256);
        metadata.put("dayPreview", dayPreview);
        metadata.put("nightPreview", nightPreview);
        metadata.put("dayWidth", dayBounds[0]);
        metadata.put("dayHeight", dayBounds[1]);
        metadata.put("nightWidth", nightBounds[0]);
        metadata.put("nightHeight", nightBounds[1]);
        metadata.put("createdAt", System.currentTimeMillis());
        metadata.put("source", source);
        if (!privateOwner.isEmpty()) metadata.put("privateOwner", privateOwner);
        metadata.put("customVcdOnly", customVcdOnly);
        // `appliedAt` starts as JSON null and is set only by `markApplied`.
        metadata.put("appliedAt", JSONObject.NULL);

        // Only the duplicate scan, rename and index write are serialized. The decoding above runs
        // without the lock.
        synchronized (this) {
            // Repeats the account check at commit time for owned imports.
            if (!privateOwner.isEmpty()) requireOwner(privateOwner);
            for (JSONObject existing : packages.values()) {
                // A duplicate needs the same hash, the same owner string and the same
                // personal/shared classification. For example, identical bytes imported once as a
                // shared download and once as a personal upload stay as two separate entries.
                if (sha256.equals(existing.optString("sha256"))
                        && privateOwner.equals(existing.optString("privateOwner", ""))
                        && PrivatePackageOwnership.personal(source, privateOwner)
                        == PrivatePackageOwnership.personal(
                                existing.optString("source"),
                                existing.optString("privateOwner", ""))) {
                    File existingFile = new File(directory, existing.getString("id") + ".zip");
                    // An existing record is reused only if its file is still on disk with matching
                    // length and a re-read hash. That re-hash happens while the lock is held.
                    if (existingFile.isFile()
                            && existingFile.length() == pending.length()
                            && sha256.equals(sha256(existingFile))) {
                        // Returns the existing record; the caller's `finally` then deletes the
                        // unused temp file.
                        return publicMetadata(existing);
                    }
                }
            }
            File destination = new File(directory, id + ".zip");
            // Rename within the same directory. If it fails, nothing has been added to the map.
            if (!pending.renameTo(destination)) throw new IOException("无法保存资源包，请检查存储空间");
            packages.put(id, metadata);
            try {
                saveIndex();
            } catch (Exception error) {
                // Undoes both the map entry and the renamed file so memory, disk and index stay
                // consistent.
                packages.remove(id);
                destination.delete();
                throw error;
            }
            return publicMetadata(metadata);
        }
    }

    /**
     * Shared packages are always visible. Personal ones are visible only when
     * `PrivatePackageOwnership.visible` accepts the current account scope.
     */
    private boolean visible(JSONObject metadata) {
        String source = metadata.optString("source", "");
        String owner = metadata.optString("privateOwner", "");
        return !PrivatePackageOwnership.personal(source, owner)
                || PrivatePackageOwnership.visible(
                        source, owner, MediaIntakeClient.currentAccountScope(context));
    }

    /**
     * Throws unless `expectedAccount` is valid and equals the current account scope at the moment
     * of the call.
     */
    private void requireOwner(String expectedAccount) throws IOException {
        if (!PrivatePackageOwnership.valid(expectedAccount)
                || !expectedAccount.equals(
                        MediaIntakeClient.currentAccountScope(context))) {
            throw new IOException("账号已改变，请重新打开手机上传");
        }
    }

    /**
     * Finds a stored personal package with this hash that belongs to `expectedAccount` or has no
     * owner yet, re-hashing its file to confirm. An unowned match is claimed for the account.
     * Returns null when nothing matches.
     */
    synchronized JSONObject ownedPrivateCopy(String sha256, String expectedAccount)
            throws Exception {
        ensureLoaded();
        requireOwner(expectedAccount);
        for (JSONObject metadata : packages.values()) {
            if (!sha256.equals(metadata.optString("sha256"))
                    || !PrivatePackageOwnership.personal(
                            metadata.optString("source", ""),
                            metadata.optString("privateOwner", ""))) {
                continue;
            }
            String owner = metadata.optString("privateOwner", "");
            if (!owner.isEmpty() && !owner.equals(expectedAccount)) continue;
            File file = new File(directory, metadata.getString("id") + ".zip");
            if (!file.isFile() || !sha256.equals(sha256(file))) continue;
            // Claims the ownerless record, and removes the claim again if the index cannot be
            // saved.
            if (owner.isEmpty()) {
                metadata.put("privateOwner", expectedAccount);
                try {
                    saveIndex();
                } catch (Exception error) {
                    metadata.remove("privateOwner");
                    throw error;
                }
            }
            return publicMetadata(metadata);
        }
        return null;
    }

    /**
     * Removes the index entry before the file. If the file then cannot be deleted, the entry is
     * restored and the index rewritten so the package stays listed; if that rewrite throws, its
     * error is what the caller sees.
     */
    synchronized void delete(String id) throws Exception {
        File file = fileFor(id);
        JSONObject previous = packages.remove(id);
        try {
            saveIndex();
        } catch (Exception error) {
            packages.put(id, previous);
            throw error;
        }
        // A false result from `delete` with the file already gone still counts as success.
        if (!file.delete() && file.exists()) {
            packages.put(id, previous);
            saveIndex();
            throw new IOException("文件暂时无法删除，请稍后重试");
        }
    }

    /**
     * Stamps the current time as `appliedAt` and persists it, restoring the previous value if the
     * save fails.
     */
    synchronized void markApplied(String id) throws Exception {
        fileFor(id);
        JSONObject metadata = packages.get(id);
        // The previous value may be `JSONObject.NULL`, which is put back as is.
        Object previous = metadata.opt("appliedAt");
        metadata.put("appliedAt", System.currentTimeMillis());
        try {
            saveIndex();
        } catch (Exception error) {
            metadata.put("appliedAt", previous);
            throw error;
        }
    }

    /**
     * Rewrites the whole index each time, as format version 1, with records in map order.
     */
    private synchronized void saveIndex() throws Exception {
        JSONArray records = new JSONArray();
        for (JSONObject metadata : packages.values()) records.put(metadata);
        byte[] bytes = new JSONObject()
                .put("version", 1)
                .put("packages", records)
                .toString()
                .getBytes("UTF-8");
        FileOutputStream output = null;
        try {
            output = index.startWrite();
            output.write(bytes);
            index.finishWrite(output);
        } catch (Exception error) {
            // `failWrite` discards the partial new file, leaving the previous index in place.
            if (output != null) index.failWrite(output);
            throw error;
        }
    }

    /**
     * The 16 MiB limit is checked on the file length first and enforced again by `copyLimited`
     * while reading, in case the file grows in between.
     */
    String imageBase64(String imageId) throws Exception {
        ensureLoaded();
        File file = images.get(imageId);
        if (file == null || !file.isFile()) throw new IOException("图片选择已失效，请重新选择");
        if (file.length() > 16 * 1024 * 1024) {
            throw new IOException("制作图片每张请控制在 16 MiB 以内");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(file)) {
            copyLimited(input, output, 16 * 1024 * 1024);
        }
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Stages a picked image, checks that it decodes within the size limits, and returns a preview
     * of at most 480x270 plus its dimensions after EXIF rotation. The returned `imageId` is what
     * `make` later accepts.
     */
    JSONObject saveImage(InputStream input, String slot) throws Exception {
        ensureLoaded();
        if (!"day".equals(slot) && !"night".equals(slot)) {
            throw new IOException("图片用途无效");
        }
        String imageId = UUID.randomUUID().toString();
        File staged = new File(imageDirectory, imageId + ".img");
        boolean success = false;
        try {
            try (FileOutputStream output = new FileOutputStream(staged)) {
                copyLimited(input, output, MAX_IMAGE_BYTES);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reads bounds only, with no pixel allocation. An undecodable file leaves the width
            // and height non-positive, so `checkDimensions` rejects it.
            BitmapFactory.decodeFile(staged.getAbsolutePath(), bounds);
            checkDimensions(bounds.outWidth, bounds.outHeight);
            // Decodes downsampled toward the 480x270 preview size rather than at full resolution.
            Bitmap decoded = decodeImage(staged, bounds.outWidth, bounds.outHeight, 480, 270);
            if (decoded == null) throw new IOException("图片无法解码，请选择 JPG、PNG 或 WebP 图片");
            int rotation = orientation(staged);
            Bitmap rotated = rotate(decoded, rotation);
            // Width and height are swapped for quarter turns; for example, a 4000x3000 photo
            // tagged ROTATE_90 is reported as 3000 wide and 4000 high.
            int width = rotation == 90 || rotation == 270 ? bounds.outHeight : bounds.outWidth;
            int height = rotation == 90 || rotation == 270 ? bounds.outWidth : bounds.outHeight;
            String preview;
            try {
                preview = bitmapPreview(rotated);
            } finally {
                rotated.recycle();
            }
            // The image is registered only after its preview has succeeded.
            images.put(imageId, staged);
            // Keep only the most recent 32 selected images.
            while (images.size() > 32) {
                // The LinkedHashMap's first key is the oldest insertion, so the earliest pick is
                // the one evicted and deleted.
                String oldest = images.keySet().iterator().next();
                File oldFile = images.remove(oldest);
                if (oldFile != null) oldFile.delete();
            }
            success = true;
            return new JSONObject()
                    .put("slot", slot)
                    .put("imageId", imageId)
                    .put("preview", preview)
                    .put("width", width)
                    .put("height", height);
        } finally {
            // Any failure before `success` is set removes the staged file.
            if (!success) staged.delete();
        }
    }

    /**
     * Builds a new package from stored package `baseId`, replacing the day and/or night wallpaper
     * with picked images; a null or empty image id keeps the template's image. The result is
     * committed as a local build with `customVcdOnly` set to true.
     */
    JSONObject make(
            String baseId,
            String dayImageId,
            String nightImageId,
            String name) throws Exception {
        File baseFile = fileFor(baseId);
        ZipRules.Template template = ZipRules.inspect(baseFile);
        // Throws if a non-empty id is unknown or its staged file has disappeared.
        File day = selectedImage(dayImageId);
        File night = selectedImage(nightImageId);
        if (day == null && night == null) throw new IOException("请至少选择一张日间或夜间图片");
        File pending = pendingFile();
        try {
            try (ZipFile source = new ZipFile(baseFile);
                 FileOutputStream raw = new FileOutputStream(pending);
                 ZipOutputStream output = new ZipOutputStream(raw)) {
                // Replacements are rendered at exactly the template's wallpaper dimensions.
                int[] dayBounds = pngBounds(source, template.day);
                int[] nightBounds = pngBounds(source, template.night);
                Enumeration<? extends ZipEntry> entries = source.entries();
                byte[] buffer = new byte[64 * 1024];
                while (entries.hasMoreElements()) {
                    ZipEntry input = entries.nextElement();
                    // A fresh entry carrying only name, time and comment, so ZipOutputStream
                    // computes size and CRC for the data actually written.
                    ZipEntry copied = new ZipEntry(input.getName());
                    if (input.getTime() >= 0) copied.setTime(input.getTime());
                    if (input.getComment() != null) copied.setComment(input.getComment());
                    output.putNextEntry(copied);
                    if (input.getName().equals(template.day) && day != null) {
                        writeCenterCrop(day, dayBounds[0], dayBounds[1], output);
                    } else if (input.getName().equals(template.night) && night != null) {
                        writeCenterCrop(night, nightBounds[0], nightBounds[1], output);
                    } else {
                        try (InputStream stream = source.getInputStream(input)) {
                            int read;
                            while ((read = stream.read(buffer)) != -1) {
                                if (read > 0) output.write(buffer, 0, read);
                            }
                        }
                    }
                    output.closeEntry();
                    // Checked after each entry against `ZipRules.MAX_ZIP_BYTES`, using the bytes
                    // written to disk so far.
                    if (pending.length() > ZipRules.MAX_ZIP_BYTES) {
                        throw new IOException("制作后的资源包超过 256 MiB");
                    }
                }
                // Writes the central directory before the sync; the streams close when the
                // try-with-resources block ends.
                output.finish();
                raw.getFD().sync();
            }
            // Passes null for unreplaced slots, so those entries are compared by content like
            // every other entry.
            verifyUnchanged(baseFile, pending, day == null ? null : template.day,
                    night == null ? null : template.night);
            // `commitPackage` runs `ZipRules.inspect` and the PNG checks again on the built result
            // before storing it.
            return commitPackage(
                    pending,
                    name,
                    "本地制作（仅中控 VCD）",
                    true,
                    sha256(pending));
        } finally {
            if (pending.exists()) pending.delete();
        }
    }

    /**
     * Null or empty means "not selected" and returns null; a non-empty id must still map to an
     * existing staged file.
     */
    private File selectedImage(String imageId) throws IOException {
        if (imageId == null || imageId.length() == 0) return null;
        File file = images.get(imageId);
        if (file == null || !file.isFile()) throw new IOException("所选图片已失效，请重新选择图片");
        return file;
    }

    /**
     * Every base entry must exist in the built zip, and all except the replaced ones must have an
     * identical SHA-256 of their uncompressed content. The entry counts must also match, so
     * nothing was added.
     */
    private static void verifyUnchanged(
            File baseFile,
            File pending,
            String replacedDay,
            String replacedNight) throws Exception {
        try (ZipFile base = new ZipFile(baseFile); ZipFile created = new ZipFile(pending)) {
            Enumeration<? extends ZipEntry> entries = base.entries();
            int count = 0;
            while (entries.hasMoreElements()) {
                ZipEntry input = entries.nextElement();
                count++;
                ZipEntry output = created.getEntry(input.getName());
                if (output == null) throw new IOException("模板条目未完整保留，制作已取消");
                // `equals(null)` is false, so a null slot never skips a comparison.
                if (input.getName().equals(replacedDay) || input.getName().equals(replacedNight)) {
                    continue;
                }
                try (InputStream left = base.getInputStream(input);
                     InputStream right = created.getInputStream(output)) {
                    if (!digest(left).equals(digest(right))) {
                        throw new IOException("模板其他内容发生变化，制作已取消");
                    }
                }
            }
            if (count != created.size()) throw new IOException("模板条目数量发生变化，制作已取消");
        }
    }

    /**
     * Renders the image into a width x height PNG by scaling it to cover the target and cropping
     * the overflow evenly from both sides.
     */
    private static void writeCenterCrop(
            File file,
            int width,
            int height,
            OutputStream output) throws Exception {
        checkDimensions(width, height);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        checkDimensions(bounds.outWidth, bounds.outHeight);
        int rotation = orientation(file);
        // The decode target is expressed in the image's stored, pre-rotation orientation; for
        // example, a 1920x720 target with a 90° tag samples against 720x1920.
        int sourceTargetWidth = rotation == 90 || rotation == 270 ? height : width;
        int sourceTargetHeight = rotation == 90 || rotation == 270 ? width : height;
        Bitmap decoded = decodeImage(
                file, bounds.outWidth, bounds.outHeight, sourceTargetWidth, sourceTargetHeight);
        if (decoded == null) throw new IOException("所选图片无法解码");
        Bitmap source = rotate(decoded, rotation);
        Bitmap target = null;
        try {
            target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);
            double targetAspect = width / (double) height;
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            double sourceAspect = sourceWidth / (double) sourceHeight;
            // Crops whichever axis is relatively too long. For example, a 3000x2000 source (1.5)
            // into 1920x720 (about 2.667) keeps the width: sourceHeight = round(3000 / 2.667) =
            // 1125 and top = (2000 - 1125) / 2 = 437.
            if (sourceAspect > targetAspect) {
                sourceWidth = Math.max(1, (int) Math.round(sourceHeight * targetAspect));
            } else {
                sourceHeight = Math.max(1, (int) Math.round(sourceWidth / targetAspect));
            }
            int left = (source.getWidth() - sourceWidth) / 2;
            int top = (source.getHeight() - sourceHeight) / 2;
            canvas.drawBitmap(source, new Rect(left, top, left + sourceWidth, top + sourceHeight),
                    new Rect(0, 0, width, height), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // PNG output is lossless, so the quality argument has no effect on it.
            if (!target.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IOException("PNG 图片生成失败");
            }
        } finally {
            // `decoded` needs no separate recycle: `rotate` either returned it as `source` or
            // already recycled it.
            source.recycle();
            if (target != null) target.recycle();
        }
    }

    /**
     * Returns null when BitmapFactory cannot decode the file; callers turn that into an
     * IOException.
     */
    private static Bitmap decodeImage(
            File file,
            int sourceWidth,
            int sourceHeight,
            int targetWidth,
            int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = sampleSize(
                sourceWidth, sourceHeight, targetWidth, targetHeight);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Returns the largest power of two, at most 128, that keeps both decoded sides at or above the
     * target. For 4000x3000 toward 480x270: 8 gives 500x375, which still fits, while 16 would give
     * 250 wide, so the result is 8.
     */
    private static int sampleSize(
            int sourceWidth,
            int sourceHeight,
            int targetWidth,
            int targetHeight) {
        int sampleSize = 1;
        while (sourceWidth / (sampleSize * 2) >= targetWidth
                && sourceHeight / (sampleSize * 2) >= targetHeight
                && sampleSize < 128) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Maps only the three pure rotation tags. Flipped or transposed tags, a missing tag and
     * unreadable EXIF all yield 0.
     */
    private static int orientation(File file) {
        try {
            int value = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (value == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (value == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (value == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Consumes its input: when a new bitmap is created the original is recycled, so callers must
     * use only the returned bitmap.
     */
    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }

    /**
     * Reads the PNG signature from one stream, then decodes bounds from a second stream. Short
     * entries, non-PNG data, entries that decode as another type, and out-of-range sizes are all
     * rejected.
     */
    private static int[] pngBounds(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("模板图片缺失");
        try (InputStream input = zip.getInputStream(entry)) {
            byte[] header = new byte[8];
            int total = 0;
            // Loops because a single read may return fewer than eight bytes.
            while (total < header.length) {
                int read = input.read(header, total, header.length - total);
                if (read <= 0) break;
                total += read;
            }
            byte[] signature = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
            if (total != signature.length) throw new IOException("模板图片不是完整 PNG");
            for (int i = 0; i < signature.length; i++) {
                if (header[i] != signature[i]) throw new IOException("模板图片不是 PNG 格式");
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = zip.getInputStream(entry)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        // `outMimeType` stays null when the header cannot be parsed, so a truncated or corrupt PNG
        // also fails here.
        if (!"image/png".equals(options.outMimeType)) throw new IOException("模板 PNG 无法解码");
        checkDimensions(options.outWidth, options.outHeight);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Also rejects the non-positive sizes left behind by a failed bounds decode.
     */
    private static void checkDimensions(int width, int height) throws IOException {
        if (width <= 0 || height <= 0 || width > 16384 || height > 16384
                || (long) width * height > MAX_PIXELS) {
            throw new IOException("图片尺寸无效或过大，请使用不超过 4000 万像素的图片");
        }
    }

    /**
     * Decodes the named entry downsampled toward preview size, using bounds already taken by
     * `pngBounds`, which also confirms that the entry exists.
     */
    private static String zipPreview(ZipFile zip, String name, int[] bounds) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds[0], bounds[1], 480, 270);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try (InputStream input = zip.getInputStream(zip.getEntry(name))) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) throw new IOException("模板 PNG 图片解码失败");
        try {
            return bitmapPreview(bitmap);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Shrinks to fit within 480x270 while keeping the aspect ratio, and never enlarges. For
     * 1920x720 the ratio is min(0.25, 0.375) = 0.25, giving 480x180, which is encoded as JPEG at
     * quality 80 inside a data URL.
     */
    private static String bitmapPreview(Bitmap bitmap) throws Exception {
        double ratio = Math.min(1, Math.min(480d / bitmap.getWidth(), 270d / bitmap.getHeight()));
        Bitmap preview = ratio < 1
                ? Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, (int) (bitmap.getWidth() * ratio)),
                        Math.max(1, (int) (bitmap.getHeight() * ratio)), true)
                : bitmap;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!preview.compress(Bitmap.CompressFormat.JPEG, 80, output)) {
                throw new IOException("预览图生成失败");
            }
            return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } finally {
            // Recycles only the scaled copy made here; the caller still owns `bitmap`.
            if (preview != bitmap) preview.recycle();
        }
    }

    /**
     * Turns control characters and slashes into spaces, trims, drops a trailing `.zip` in any
     * case, and caps the name at 100 characters, falling back to a default when empty. For
     * example, " Sunset.ZIP " becomes "Sunset".
     */
    static String cleanName(String raw) {
        String name = raw == null ? "" : raw.replaceAll("[\\p{Cntrl}/\\\\]", " ").trim();
        if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            name = name.substring(0, name.length() - 4).trim();
        }
        if (name.length() > 100) name = name.substring(0, 100);
        return name.length() == 0 ? "本地壁纸" : name;
    }

    /**
     * Accepts only canonical UUID text, which keeps file names built from ids inside the package
     * directory.
     */
    private static boolean validId(String value) {
        return value != null && value.matches(
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    /**
     * Copies only the listed keys, so `privateOwner` never leaves this class; personal packages
     * get `"private": true` instead.
     */
    private static JSONObject publicMetadata(JSONObject metadata) throws Exception {
        JSONObject output = new JSONObject();
        String[] keys = {
                "id", "name", "bytes", "sha256", "dayPreview", "nightPreview",
                "dayWidth", "dayHeight", "nightWidth", "nightHeight", "createdAt",
                "source", "customVcdOnly", "appliedAt"};
        for (String key : keys) {
            if (metadata.has(key)) output.put(key, metadata.get(key));
        }
        if (PrivatePackageOwnership.personal(
                metadata.optString("source", ""),
                metadata.optString("privateOwner", ""))) {
            output.put("private", true);
        }
        return output;
    }

    /**
     * Same copy with no expected length and no progress reporting.
     */
    static long copyLimited(InputStream input, OutputStream output, long maxBytes) throws IOException {
        return copyLimited(input, output, maxBytes, -1L, OperationProgress.NONE);
    }

    /**
     * Throws as soon as the running total exceeds `maxBytes`, before writing that chunk, although
     * earlier chunks are already in `output`. Progress is reported as "download" once at the start
     * and after each chunk, and the total byte count is returned.
     */
    static long copyLimited(
            InputStream input,
            OutputStream output,
            long maxBytes,
            long expectedBytes,
            OperationProgress progress) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        progress.update("download", total, expectedBytes);
        int read;
        while ((read = input.read(buffer)) != -1) {
            // A zero-length read writes nothing and does not count as end of stream.
            if (read == 0) continue;
            total += read;
            if (total > maxBytes) throw new IOException("文件超过允许大小，操作已取消");
            output.write(buffer, 0, read);
            progress.update("download", total, expectedBytes);
        }
        return total;
    }

    /**
     * Returns the file's SHA-256 as 64 lowercase hex characters.
     */
    static String sha256(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            return digest(input);
        }
    }

    private static String digest(InputStream stream) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = stream.read(buffer)) != -1) if (read > 0) digest.update(buffer, 0, read);
        StringBuilder output = new StringBuilder();
        // `& 0xff` makes negative bytes format as two unsigned hex digits.
        for (byte value : digest.digest()) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Reads at most `maximum` bytes, throwing beyond that, and decodes them as UTF-8.
     */
    static String readUtf8(InputStream input, int maximum) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyLimited(input, output, maximum);
        return new String(output.toByteArray(), "UTF-8");
    }
}
