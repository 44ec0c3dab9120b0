/*
 * Lists the app stores a build can target, plus None.
 */
package net.landerio.fivefish.common;

public enum AppStores {
    GooglePlay,
    SamsungApps,
    AmazonAppstore,
    SlideME,
    OperaMobileStore,
    None
}
