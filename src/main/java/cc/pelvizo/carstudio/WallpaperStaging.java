/*
 * Creates a fresh, randomly named session folder under a staging folder in the given files
 * directory. Before doing so, it deletes session folders there that are more than a day old. On
 * close it deletes the current session folder recursively and records in cleaned whether that
 * worked. Deletion skips any path that is not strictly under the staging root or whose canonical
 * path differs from its absolute path, such as a symbolic link.
 */
package cc.pelvizo.carstudio;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

final class WallpaperStaging implements AutoCloseable {
    private static final long STALE_MS = 24L * 60L * 60L * 1000L;
    final File directory;
    private final File root;
    boolean cleaned;

    WallpaperStaging(File filesDir) throws IOException {
        root = new File(filesDir.getCanonicalFile(), "wallpaper-staging").getAbsoluteFile();
        if (!root.getCanonicalFile().equals(root) || (!root.isDirectory() && !root.mkdirs())) {
            throw new IOException("无法创建壁纸临时目录，请检查车机剩余空间");
        }
        File[] old = root.listFiles();
        long now = System.currentTimeMillis();
        if (old != null) {
            for (File child : old) {
                // Only names shaped like this class's own session folders are pruned, so unrelated
                // files under the root are kept.
                if (child.getName().matches("cs_[a-f0-9]{32}")
                        && now - child.lastModified() > STALE_MS) {
                    remove(root, child);
                }
            }
        }
        directory = new File(root, "cs_" + java.util.UUID.randomUUID().toString().replace("-", ""));
        if (!directory.mkdir()) {
            throw new IOException("无法创建壁纸临时会话，请检查车机剩余空间");
        }
    }

    @Override
    public void close() {
        // cleaned stays false when any nested file could not be deleted.
        cleaned = remove(root, directory);
    }

    private static boolean remove(File root, File file) {
        try {
            File candidate = file.getAbsoluteFile();
            if (!candidate.getPath().startsWith(root.getPath() + File.separator)
                    || !candidate.getCanonicalFile().equals(candidate)) {
                return false;
            }
            if (!candidate.exists()) {
                return true;
            }
            boolean clean = true;
            if (candidate.isDirectory()) {
                File[] children = candidate.listFiles();
                if (children == null) {
                    return false;
                }
                for (File child : children) {
                    // Calling remove before testing clean means siblings are still deleted after
                    // one failure. The directory itself is then deleted only if all its children
                    // were removed.
                    clean = remove(root, child) && clean;
                }
            }
            return clean && candidate.delete();
        } catch (IOException | SecurityException ignored) {
        }
        return false;
    }
}
