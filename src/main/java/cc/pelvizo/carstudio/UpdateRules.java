/*
 * Checks that an update candidate may be installed: it must carry this app's package name, a
 * strictly higher version code, and a signing fingerprint list equal to the installed one.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;
import java.util.List;

final class UpdateRules {
    static void requireCandidate(String packageName, long latestCode,
                                 long installedCode,
                                 List<String> updateFingerprint,
                                 List<String> installedFingerprint) throws IOException {
        if (!"cc.pelvizo.carstudio".equals(packageName)) {
            throw new IOException("更新包不是车机助理，已拒绝安装");
        }
        if (latestCode <= installedCode) {
            throw new IOException("当前已是此版本或更新版本，无需安装");
        }
        // List.equals compares the lists element by element in order; null or empty lists are
        // rejected.
        if (updateFingerprint == null || installedFingerprint == null
                || updateFingerprint.isEmpty()
                || !updateFingerprint.equals(installedFingerprint)) {
            throw new IOException("更新包签名不匹配，已拒绝安装");
        }
    }
}
