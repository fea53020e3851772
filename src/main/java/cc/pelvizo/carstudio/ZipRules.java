package cc.pelvizo.carstudio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ZipRules {
    static final long MAX_ZIP_BYTES = 256L * 1024L * 1024L;
    static final long MAX_EXPANDED_BYTES = 512L * 1024L * 1024L;
    static final int MAX_ENTRIES = 10_000;
    static final String DAY = "vcd/wallpaper/light_wallpaper_vcd.png";
    static final String NIGHT = "vcd/wallpaper/dark_wallpaper_vcd.png";

    static final class Template {
        final String root, day, night, kzb;
        final int entries;
        final long expandedBytes;

        Template(String root, String kzb, int entries, long expandedBytes) {
            this.root = root;
            this.day = root + DAY;
            this.night = root + NIGHT;
            this.kzb = kzb;
            this.entries = entries;
            this.expandedBytes = expandedBytes;
        }
    }

    static String safeName(String raw) throws IOException {
        if (raw == null || raw.length() == 0 || raw.length() > 2048
                || raw.charAt(0) == '/' || raw.charAt(0) == '\\'
                || raw.indexOf('\\') >= 0 || raw.indexOf('\u0000') >= 0
                || raw.matches("^[A-Za-z]:.*")) {
            throw new IOException("压缩包含不安全的文件路径");
        }
        String name = raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw;
        if (name.length() == 0) {
            throw new IOException("压缩包含空文件路径");
        }
        for (String part : name.split("/", -1)) {
            if (part.length() == 0 || part.equals(".") || part.equals("..")) {
                throw new IOException("压缩包含不安全的文件路径");
            }
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) < 0x20 || part.charAt(i) == 0x7f) {
                    throw new IOException("压缩包文件名含控制字符");
                }
            }
        }
        return name;
    }

    static String vehicleThemeId(Template t) throws IOException {
        // 只有源包本身使用 32 位标识时才接受它。
        int slash = t.root.indexOf('/');
        String id = slash < 0 ? "" : t.root.substring(0, slash);
        if (!id.matches("(?i)[0-9a-f]{32}") || !t.kzb.startsWith(id + "/")) {
            throw new IOException("此包没有兼容的 32 位主题标识，请使用完整 OTA 壁纸包");
        }
        return id;
    }

    static Template inspect(File zipFile) throws IOException {
        if (!zipFile.isFile() || zipFile.length() == 0) throw new IOException("资源包为空或不可读取");
        if (zipFile.length() > MAX_ZIP_BYTES) throw new IOException("资源包超过 256 MiB 限制");
        Map<String, Long> sizes = new HashMap<>();
        Set<String> names = new HashSet<>();
        Set<String> dirs = new HashSet<>();
        Set<String> files = new HashSet<>();
        long expanded = 0; int entries = 0; byte[] buffer = new byte[64 * 1024];
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (++entries > MAX_ENTRIES) throw new IOException("资源包文件数超过 10000 条限制");
                String name = safeName(entry.getName());
                if (!names.add(name)) throw new IOException("资源包含重复文件路径");
                for (int index = name.indexOf('/'); index >= 0; index = name.indexOf('/', index + 1)) {
                    String directory = name.substring(0, index);
                    if (files.contains(directory)) throw new IOException("资源包文件与目录路径冲突");
                    dirs.add(directory);
                }
                if (entry.isDirectory()) {
                    if (files.contains(name)) throw new IOException("资源包文件与目录路径冲突");
                    dirs.add(name);
                } else {
                    if (dirs.contains(name)) throw new IOException("资源包文件与目录路径冲突");
                    files.add(name);
                }
                long declared = entry.getSize();
                if (declared > MAX_EXPANDED_BYTES || declared > MAX_EXPANDED_BYTES - expanded) {
                    throw new IOException("资源包解压后超过 512 MiB 限制");
                }
                long bytes = 0; java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                try (InputStream input = zip.getInputStream(entry)) {
                    for (int read; (read = input.read(buffer)) != -1;) {
                        if (read == 0) continue;
                        bytes += read;
                        if ((expanded += read) > MAX_EXPANDED_BYTES) {
                            throw new IOException("资源包解压后超过 512 MiB 限制");
                        }
                        crc.update(buffer, 0, read);
                    }
                }
                if (declared >= 0 && declared != bytes) throw new IOException("资源包文件长度校验失败");
                if (entry.getCrc() >= 0 && entry.getCrc() != crc.getValue()) {
                    throw new IOException("资源包文件校验失败，请重新获取完整 ZIP");
                }
                if (entry.isDirectory() && bytes != 0) throw new IOException("资源包目录包含异常数据");
                if (!entry.isDirectory()) sizes.put(entry.getName(), bytes);
            }
        }
        Set<String> roots = new HashSet<>();
        for (String name : sizes.keySet()) {
            if (name.equals(DAY)) roots.add("");
            else if (name.endsWith("/" + DAY)) roots.add(name.substring(0, name.length() - DAY.length()));
        }
        String root = null;
        for (String candidate : roots) {
            if (sizes.containsKey(candidate + NIGHT)) {
                if (root != null) throw new IOException("ZIP 中有多套主题，请只保留一套完整模板");
                root = candidate;
            }
        }
        if (root == null) throw new IOException("缺少同一主题下完整的 VCD 日间、夜间 PNG");
        if (sizes.get(root + DAY) <= 0 || sizes.get(root + NIGHT) <= 0) {
            throw new IOException("模板日间或夜间图片为空");
        }
        String kzbPrefix = root + "ipd/wallpaper/", kzb = null;
        for (Map.Entry<String, Long> e : sizes.entrySet()) {
            String name = e.getKey(), lower = name.toLowerCase(java.util.Locale.ROOT);
            if (lower.endsWith(".kzb") && (lower.contains("/ipd/wallpaper/") || lower.startsWith("ipd/wallpaper/"))
                    && !name.startsWith(kzbPrefix)) {
                throw new IOException("资源包含另一套主题的 KZB，无法确定原生引擎会选择哪个文件");
            }
            if (!name.startsWith(kzbPrefix) || name.substring(kzbPrefix.length()).indexOf('/') >= 0
                    || !lower.endsWith(".kzb")) continue;
            if (e.getValue() <= 0) throw new IOException("模板 KZB 文件为空");
            if (kzb != null) throw new IOException("模板有多个 KZB 文件，无法确定要应用的主题");
            kzb = name;
        }
        if (kzb == null) throw new IOException("缺少同一主题 ipd/wallpaper 下的完整 KZB 文件");
        return new Template(root, kzb, entries, expanded);
    }
}
