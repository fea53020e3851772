/*
 * Turns projection flags and display numbers into one user-facing status line, plus a stricter
 * yes/no readiness check.
 */
package cc.pelvizo.carstudio;

final class ProjectionRules {
    private ProjectionRules() {
    }

    static String status(
            boolean firstFramePresented,
            boolean foregroundReady,
            boolean surfaceReady,
            boolean firstFrameRendered,
            boolean enabled,
            int serviceState,
            int requestedDisplay,
            int actualDisplay
    ) {
        // Service state 2 means the projection is running.
        if (!enabled || serviceState != 2) {
            return "主驾显示屏未开启或已断开";
        }
        // A negative actual display means none is known yet, so the mismatch check is skipped;
        // checks run in priority order and the first failing one picks the message.
        if (actualDisplay >= 0 && actualDisplay != requestedDisplay) {
            return "启动位置不符：请求 " + requestedDisplay + "，实际 " + actualDisplay;
        }
        if (!foregroundReady) {
            return "主驾页面已进入后台，未确认可见";
        }
        if (!firstFramePresented) {
            return "正在等待主驾页面首帧";
        }
        // Both rendered messages name actualDisplay; they differ only by whether the surface and
        // the frame are both ready.
        if (surfaceReady && firstFrameRendered) {
            return "屏幕 " + actualDisplay + " 已渲染，请确认主驾可见";
        }
        return "屏幕 " + actualDisplay + " 已渲染，当前未获焦点；请确认主驾可见";
    }

    static boolean renderReady(
            boolean firstFramePresented,
            boolean foregroundReady,
            boolean surfaceReady,
            boolean frameRendered,
            int serviceState,
            int requestedDisplay,
            int actualDisplay
    ) {
        // Stricter than status: actualDisplay -1 with a request of 0 passes the status mismatch
        // check but fails here.
        return firstFramePresented
                && foregroundReady
                && surfaceReady
                && frameRendered
                && serviceState == 2
                && requestedDisplay >= 0
                && actualDisplay == requestedDisplay;
    }
}
