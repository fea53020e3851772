/*
 * Classifies packages as personal or shared and decides whether the active car may see them; scope
 * hashes a device id and token into the 64-hex form that valid accepts as an owner id.
 */
package cc.pelvizo.carstudio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class PrivatePackageOwnership {
    static boolean personal(String origin, String ownerCarId) {
        return "手机上传".equals(origin) ||
                (ownerCarId != null && !ownerCarId.isEmpty());
    }

    /**
     * A personal package with a null or malformed owner stays hidden, even when the origin alone
     * made it personal.
     */
    static boolean visible(String origin, String ownerCarId, String activeCarId) {
        return !personal(origin, ownerCarId) ||
                (valid(ownerCarId) && ownerCarId.equals(activeCarId));
    }

    static boolean valid(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    static String scope(String deviceId, String deviceApiToken) throws Exception {
        if (deviceId == null ||
                deviceId.isEmpty() ||
                deviceApiToken == null ||
                !deviceApiToken.matches("[0-9a-f]{32}")) {
            // The empty string marks an unusable scope, and valid rejects it.
            return "";
        }
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest((deviceId + ":" + deviceApiToken)
                        .getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }
}
