/*
 * Gates a move from the legacy server base to the target one and picks the base used as identity
 * afterwards.
 */
package cc.pelvizo.carstudio;

final class ServerConfigurationMigration {
    static final String LEGACY =
            "https://server.example/car-local";
    static final String TARGET =
            "https://203.0.113.10/car-local";

    static boolean allowed(
            String currentServerBase,
            String storedToken,
            String returnedToken,
            String returnedServerBase
    ) {
        // The returned token must be 32 to 160 URL-safe characters and equal the stored one.
        return LEGACY.equals(currentServerBase) &&
                TARGET.equals(returnedServerBase) &&
                returnedToken != null &&
                returnedToken.matches("[A-Za-z0-9_-]{32,160}") &&
                returnedToken.equals(storedToken);
    }

    static String identityBase(
            String returnedServerBase,
            String currentServerBase
    ) {
        // During that move the legacy base stays the identity; any other pair returns the server's
        // base unchanged.
        return TARGET.equals(returnedServerBase) &&
                LEGACY.equals(currentServerBase) ?
                LEGACY :
                returnedServerBase;
    }
}
