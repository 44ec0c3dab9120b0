/*
 * Holds build-wide constants; APP_STORE and RELEASE_BUILD are fixed at class load from methods
 * returning None and true.
 */
package net.landerio.fivefish.common;

public final class CommonConstants {
    final public static String APP_HOMEPAGE = "https://5fi.sh/install";

    public final static AppStores APP_STORE = getAppStoreFromBuildConfig();
    public final static boolean RELEASE_BUILD = isReleaseBuild();

    static AppStores getAppStoreFromBuildConfig() {
        return AppStores.None;
    }

    static boolean isReleaseBuild() {
        return true;
    }
}
