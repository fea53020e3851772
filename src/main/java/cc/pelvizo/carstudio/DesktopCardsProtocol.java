/*
 * Pushes a hide or restore payload to the launcher through three Transport channels: a broadcast,
 * a bulk insert into the banner content URI, and a launcher mode switch. Every channel is
 * attempted even if an earlier one throws. The insert count is returned only when all three
 * succeed.
 */
package cc.pelvizo.carstudio;

final class DesktopCardsProtocol {
    interface Transport {
        void broadcast(String action, String authority, String source, boolean restore) throws Exception;
        int bulkInsert(String uri, Row[] rows) throws Exception;
        void launcherMode(boolean restore) throws Exception;
    }
    static final String AUTHORITY = "com.patac.launcher.provider";
    static final String ACTION = "patac.intent.ACTION_BANNER_CONTROL";
    static final String HIDDEN = "{\"bannerDatas\":[{\"type\":[{\"count\":16}],\"position\":0,\"typeTag\":26}]}";
    static final String RESTORED = "{\"bannerDatas\":[]}";
    static final String URI = "content://" + AUTHORITY + "/banner";
    static final String SOURCE = "CT5PaperKeeper";
    static final String LAUNCHER = "com.patac.launcher";

    /**
     * The two rows differ only in valType (0 and 1); restore selects the empty banner list,
     * otherwise the hidden payload.
     */
    static final class Row {
        final String version = "0";
        final int valType;
        final String extras = "";
        final String data;
        Row(boolean restore, int valType) { data = restore ? RESTORED : HIDDEN; this.valType = valType; }
    }

    /** Tries every launcher channel before throwing the first failure, with later ones suppressed. */
    static int apply(Transport transport, String target, boolean restore) throws Exception {
        Exception failure = null;
        try { transport.broadcast(ACTION, target, SOURCE, restore); } catch (Exception error) { failure = error; }
        // The value -1 can only survive when bulkInsert threw, and in that case failure is set and
        // the method throws, so a caller never sees -1.
        int changed = -1;
        try {
            changed = transport.bulkInsert(URI, new Row[]{new Row(restore, 0), new Row(restore, 1)});
        } catch (Exception error) {
            // The first exception is kept as the one thrown, and later ones are attached to it so
            // none are lost.
            if (failure == null) failure = error; else failure.addSuppressed(error);
        }
        try { transport.launcherMode(restore); } catch (Exception error) {
            if (failure == null) failure = error; else failure.addSuppressed(error);
        }
        if (failure != null) throw failure;
        return changed;
    }
}
