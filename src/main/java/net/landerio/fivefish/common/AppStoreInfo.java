/*
 * Holds one app store's display name, attribution text and listing URL. A store counts as
 * trademarked whenever it has an attribution, and its display name then gets a trademark suffix.
 */
package net.landerio.fivefish.common;

import androidx.core.text.HtmlCompat;

public class AppStoreInfo {
    private String name;
    private String attribution;
    private String appListingURL;

    public AppStoreInfo(String name, String attribution, String appListingURL) {
        this.name = name;
        this.attribution = attribution;
        this.appListingURL = appListingURL;
    }

    final public String getAttribution() {
        return attribution;
    }

    final public String getName() {
        return name;
    }

    final public String getAppListingURL() {
        return appListingURL;
    }

    /**
     * True only when attribution is neither null nor empty.
     */
    final public boolean isTrademark() {
        return !(attribution == null || "".equals(attribution));
    }

    /**
     * Appends the text that HtmlCompat builds from the HTML entity, so trademarked stores get a
     * suffixed name.
     */
    final public String getTrademarkedName() {
        if (isTrademark())
            return name + HtmlCompat.fromHtml("&#8482;", 0);
        else
            return name;
    }
}
