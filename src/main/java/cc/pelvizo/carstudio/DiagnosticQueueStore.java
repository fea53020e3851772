/*
 * Keeps queued diagnostic reports as files in one directory, one envelope per report named after
 * its event id, holding the configuration key, the queue time and the report. entries scans the
 * directory. It deletes leftover temp files and invalid, oversized or expired entries, sorts the
 * rest oldest first, and trims the list to the count limit. add validates the report, prunes,
 * writes a synced temp file, renames it into place and prunes again. Every deletion goes through
 * remove, which rejects any file whose canonical parent is not the queue directory.
 */
package cc.pelvizo.carstudio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

final class DiagnosticQueueStore {
    static final class Entry {
        final String eventId; final String configurationKey; final byte[] payload; final long queuedAtMs; final File file;
        Entry(String eventId, String configurationKey, byte[] payload, long queuedAtMs, File file) {
            this.eventId = eventId; this.configurationKey = configurationKey; this.payload = payload; this.queuedAtMs = queuedAtMs; this.file = file;
        }
    }
    private final File directory;
    DiagnosticQueueStore(File directory) throws IOException {
        // Canonicalising here lets contained compare canonical parent paths exactly.
        this.directory = directory.getCanonicalFile();
        if (!this.directory.isDirectory() && !this.directory.mkdirs()) throw new IOException("无法创建诊断队列");
    }
    List<Entry> entries(long now) throws IOException {
        ArrayList<Entry> result = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files == null) throw new IOException("无法读取诊断队列");
        for (File file : files) {
            String name = file.getName();
            // A uuid-named .pending file is an interrupted add; 8 is the length of ".pending".
            if (name.endsWith(".pending") && DiagnosticUploadRules.uuid(name.substring(0, name.length() - 8))) { remove(file); continue; }
            // Files not named as a uuid with a .json suffix are skipped, not deleted.
            if (!name.endsWith(".json") || !DiagnosticUploadRules.uuid(name.substring(0, name.length() - 5))) continue;
            try {
                // The size is checked here and again while reading, in case the file grows between
                // the two checks.
                if (!contained(file) || file.length() > 135168L) throw new IOException("无效诊断队列文件");
                JSONObject envelope = new JSONObject(read(file, 135168));
                String eventId = envelope.getJSONObject("report").getString("eventId"); String key = envelope.getString("configurationKey"); long queuedAt = envelope.getLong("queuedAtMs");
                byte[] report = envelope.getJSONObject("report").toString().getBytes(StandardCharsets.UTF_8);
                // The report is re-serialised so its size limit applies to canonical JSON, and the
                // file name must equal its own eventId.
                if (!name.equals(eventId + ".json") || key.isEmpty() || key.length() > 512 || queuedAt <= 0 || report.length > DiagnosticUploadRules.MAX_BYTES) throw new IOException("无效诊断队列内容");
                // Expiry applies only when now is not before queuedAt; for example, queuedAt 1000
                // with now 500 is kept.
                if (now >= queuedAt && now - queuedAt > DiagnosticUploadRules.MAX_AGE_MS) remove(file); else result.add(new Entry(eventId, key, report, queuedAt, file));
            } catch (Exception ignored) { remove(file); }
        }
        Collections.sort(result, new Comparator<Entry>() { @Override public int compare(Entry a, Entry b) { return Long.compare(a.queuedAtMs, b.queuedAtMs); } });
        while (result.size() > DiagnosticUploadRules.MAX_COUNT) remove(result.remove(0).file);
        return result;
    }
    void add(String key, byte[] compressed, long now) throws Exception {
        if (compressed.length == 0 || compressed.length > DiagnosticUploadRules.MAX_BYTES) throw new IOException("诊断超过大小限制");
        // The bytes are parsed directly as UTF-8 JSON text.
        JSONObject report = new JSONObject(new String(compressed, StandardCharsets.UTF_8)); String id = report.getString("eventId");
        if (!DiagnosticUploadRules.uuid(id) || key == null || key.isEmpty() || key.length() > 512) throw new IOException("诊断队列标识无效");
        // Pruning first clears stale .pending and expired files before the duplicate check.
        entries(now); File temp = new File(directory, id + ".pending"); File destination = new File(directory, id + ".json");
        if (destination.exists()) throw new IOException("诊断标识已存在");
        byte[] envelope = new JSONObject().put("configurationKey", key).put("queuedAtMs", now).put("report", report).toString().getBytes(StandardCharsets.UTF_8);
        try {
            // Syncing before the rename means the .json name never points at partial content.
            try (FileOutputStream output = new FileOutputStream(temp)) { output.write(envelope); output.flush(); output.getFD().sync(); }
            if (!temp.renameTo(destination)) throw new IOException("诊断未能持久保存");
            // Re-pruning enforces the count limit now that the new entry is included.
            entries(now);
        } finally { if (temp.exists()) remove(temp); }
    }
    void remove(Entry entry) throws IOException { remove(entry.file); }
    void clear() throws IOException {
        File[] files = directory.listFiles();
        if (files == null) throw new IOException("无法读取诊断队列");
        for (File file : files) {
            // A suffix of 0 marks a file this store does not own, so it is left alone.
            String name = file.getName(); int suffix = name.endsWith(".json") ? 5 : name.endsWith(".pending") ? 8 : 0;
            if (suffix > 0 && DiagnosticUploadRules.uuid(name.substring(0, name.length() - suffix))) remove(file);
        }
    }
    private boolean contained(File file) throws IOException { return directory.equals(file.getCanonicalFile().getParentFile()); }
    private void remove(File file) throws IOException {
        if (!contained(file)) throw new IOException("诊断队列路径越界");
        if (file.exists() && !file.delete()) throw new IOException("无法清理诊断队列");
    }
    private static String read(File file, int max) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            // Reading stops as soon as the total would exceed max, which bounds memory use
            // regardless of the file's length.
            while ((count = input.read(buffer)) != -1) { if (output.size() + count > max) throw new IOException("诊断文件过大"); output.write(buffer, 0, count); }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
