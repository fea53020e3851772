/*
 * Chooses how to open the system installer for an update. If permission is still needed, it
 * returns a permission_required result without launching; otherwise it tries the VIEW route, then
 * INSTALL_PACKAGE. Launch failures carry a Problem: PROVIDER and OTHER stop at once with an
 * IOException, while ACTIVITY_MISSING and ACCESS_DENIED let the next route be tried. A successful
 * launch yields a Result describing the status, the permission route and the install route.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;

final class UpdateInstallFlow {
    enum Problem { ACTIVITY_MISSING, ACCESS_DENIED, PROVIDER, OTHER }
    enum Route { UNKNOWN_SOURCES, VIEW, INSTALL_PACKAGE, APP_DETAILS }

    static final class LaunchFailure extends Exception {
        final Problem problem;
        /**
         * The exception message is the Problem's name.
         */
        LaunchFailure(Problem problem, Throwable cause) { super(problem.name(), cause); this.problem = problem; }
    }

    interface Launcher {
        void launch(Route route) throws LaunchFailure;
    }

    /**
     * Outcome of launch as plain strings, plus whether an installer was actually opened.
     */
    static final class Result {
        final String status;
        final String permissionRoute;
        final String installRoute;
        final boolean installationRequested;
        Result(String status, String permissionRoute, String installRoute, boolean installationRequested) {
            this.status = status;
            this.permissionRoute = permissionRoute;
            this.installRoute = installRoute;
            this.installationRequested = installationRequested;
        }
    }

    static Result launch(boolean permissionNeeded, Launcher launcher) throws IOException {
        if (permissionNeeded) return new Result("permission_required", "not_allowed", "none", false);
        try {
            launcher.launch(Route.VIEW);
            return installedPage(permissionNeeded, "view");
        } catch (LaunchFailure viewError) {
            requireFallbackAllowed(viewError);
            try {
                launcher.launch(Route.INSTALL_PACKAGE);
                return installedPage(permissionNeeded, "install_package");
            } catch (LaunchFailure installError) {
                requireFallbackAllowed(installError);
                // When both routes fail, an access denial from VIEW takes precedence, so it is
                // reported even if INSTALL_PACKAGE failed differently.
                LaunchFailure reported = viewError.problem == Problem.ACCESS_DENIED ? viewError : installError;
                if (reported.problem == Problem.ACCESS_DENIED) {
                    throw new IOException(permissionNeeded
                        ? "车机系统拒绝安装请求，且无法打开安装授权页面"
                        : "车机系统拒绝启动安装器，请检查车机安装限制", reported);
                }
                throw new IOException(permissionNeeded
                    ? "车机没有可用的系统安装入口，安装授权页面也不可用"
                    : "车机没有可用的系统安装器，请手动覆盖安装新版本", reported);
            }
        }
    }

    private static Result installedPage(boolean permissionNeeded, String route) {
        return new Result(
            "installer_opened",
            permissionNeeded ? "system_installer" : "already_allowed",
            route,
            true
        );
    }

    /**
     * Returns normally only for ACTIVITY_MISSING or ACCESS_DENIED, the problems after which
     * another route may be tried.
     */
    private static void requireFallbackAllowed(LaunchFailure failure) throws IOException {
        if (failure.problem == Problem.PROVIDER) {
            throw new IOException("无法向系统安装器提供已校验的安装包，请重新检查更新", failure);
        }
        if (failure.problem == Problem.OTHER) {
            throw new IOException("车机系统安装入口发生异常，请重试或手动覆盖安装", failure);
        }
    }

    private UpdateInstallFlow() {}
}
