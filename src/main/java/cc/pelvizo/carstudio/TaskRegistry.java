/*
 * Lets at most 16 scopes be claimed at once, each by one owner, with every method synchronized on
 * the registry.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class TaskRegistry {
    private final Map<String, String> active = new HashMap<>();

    synchronized void claim(String scope, String owner) throws IOException {
        if (active.containsKey(scope)) {
            throw new IOException("这份资源正在处理，请等待当前任务完成");
        }
        if (active.size() >= 16) {
            throw new IOException("下载任务较多，请稍后再试");
        }
        active.put(scope, owner);
    }

    synchronized void release(String scope, String owner) {
        // Only the claiming owner can release, so a stale owner's release leaves a newer claim in
        // place.
        if (owner.equals(active.get(scope))) {
            active.remove(scope);
        }
    }

    synchronized int size() {
        return active.size();
    }
}
