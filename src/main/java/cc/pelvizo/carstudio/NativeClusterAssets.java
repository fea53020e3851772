/*
 * Loads three bundled binaries from the "native-cluster/" assets folder into memory when
 * constructed. Each must have an exact byte length and SHA-256 digest, so a changed asset makes
 * the constructor throw.
 */
package cc.pelvizo.carstudio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class NativeClusterAssets {
    static final String SO = "ct5dashboard20261102v52.so";
    static final String KZB = "cadi_wallpaper_ct5dsh20261102p0052.kzb";
    static final String EMPTY = "themenone.kzb";
    static final String SO_SHA = "ec78702a34f42a93a987169f8ca7aa076cb61d344b13d52b3ff7d2c1e0e0defe";
    static final String KZB_SHA = "7bbe5ea2be6cfe8574dc50a33f7e5eb74e91154533d5a1106086541aa9d04aff";
    static final String EMPTY_SHA = "106bd164c3d46f84492b323b3b5ccc1a5b8bfbf988b2cc9e94d1733123e90458";

    final byte[] module;
    final byte[] theme;
    final byte[] empty;

    NativeClusterAssets(Context context) throws Exception {
        module = read(context, SO, 936984, SO_SHA);
        theme = read(context, KZB, 2208, KZB_SHA);
        empty = read(context, EMPTY, 1860, EMPTY_SHA);
    }

    /**
     * Stops as soon as the bytes read would exceed size, so an oversized asset is never fully
     * buffered. After reading, the exact length and hex digest must both match.
     */
    private static byte[] read(Context context, String name, int size, String expectedSha) throws Exception {
        try (InputStream input = context.getAssets().open("native-cluster/" + name);
             ByteArrayOutputStream output = new ByteArrayOutputStream(size)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > size) throw new IOException("随包原生资源大小不符");
                output.write(buffer, 0, count);
            }
            byte[] bytes = output.toByteArray();
            if (bytes.length != size || !expectedSha.equals(sha(bytes)))
                throw new IOException("随包原生资源校验失败");
            return bytes;
        }
    }

    /**
     * Formats each digest byte as two lowercase hex digits, giving 64 characters to compare
     * against the constants.
     */
    static String sha(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder result = new StringBuilder(64);
        for (byte value : hash) result.append(String.format(Locale.US, "%02x", value & 0xff));
        return result.toString();
    }
}
