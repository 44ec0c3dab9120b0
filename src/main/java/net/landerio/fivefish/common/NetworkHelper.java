package net.landerio.fivefish.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/*
 * Pull functions and variables that are needed for network communication
 *
 */
public final class NetworkHelper {

    /**
     * Shared lock object for HTTP operations
     */
    private static final Object HTTP_LOCK = new Object();

    /**
     * Always returns the same instance, so code synchronizing on it runs one HTTP operation at a
     * time.
     */
    public static Object getHttpLock() {
        return HTTP_LOCK;
    }

    /**
     * Get a URL String for display in the LogCat. AWS credentials will be stripped out to make sure we don't release
     * sensitive information.
     *
     * @param urlString URL String
     * @return Safe, normalized URL String intended for logging
     */
    public static String getLogCatURLString(String urlString) {
        if (urlString == null) {
            return "[invalid URL: NULL]";
        } else if (urlString.contains("AWSAccessKey")) {
            // Everything from the first "AWSAccessKey" onward is cut off, and this happens in
            // every build type.
            urlString = urlString.substring(0, urlString.indexOf("AWSAccessKey")) + "...";
        }

        // Non-release builds skip the host and key masking below.
        if (!CommonConstants.RELEASE_BUILD)
            return urlString;

        try {
            URI urlAsUri = new URI(urlString);
            return getSafeURIString(urlAsUri);
        } catch (URISyntaxException ex) {
            return "[invalid URI: " + ex.getReason() + "]";
        }
    }

    /**
     * Get a URL String for display in the LogCat. In release builds the domain and API keys are masked.
     *
     * @param url URL
     * @return Safe, normalized URL String intended for logging
     */
    public static String getLogCatURLString(URL url) {
        if (url == null) {
            return "[invalid URL: NULL]";
        }

        if (!CommonConstants.RELEASE_BUILD)
            return url.toString();

        try {
            URI urlAsUri = url.toURI();
            return getSafeURIString(urlAsUri);
        } catch (URISyntaxException ex) {
            return "[invalid URI: " + ex.getReason() + "]";
        }
    }

    /**
     * Return a URI String stripped replacing apikey and domains with generic labels
     *
     * @param uri URI
     * @return URI String w/ API Keys etc. replaced
     */
    private static String getSafeURIString(URI uri) {
        String uriAsString;
        String domain = uri.getHost();
        // replaceFirst treats the host as a regular expression and replaces only its first
        // occurrence.
        if (domain != null && domain != "")
            uriAsString = uri.toString().replaceFirst(domain, "[DOMAIN]");
        else
            uriAsString = uri.toString();

        // Mask out APIKEY or key parameter
        int idx = uriAsString.indexOf("apiKey=");
        // The value is masked up to the next "&" or the end. For example, "apiKey=abc&x=1" becomes
        // "apiKey=[APIKEY]&x=1".
        if (idx >= 0) {
            int endIdx = uriAsString.indexOf("&", idx);
            if (endIdx >= 0)
                uriAsString = uriAsString.substring(0, idx + "apiKey=".length()) + "[APIKEY]" + uriAsString.substring(endIdx);
            else
                uriAsString = uriAsString.substring(0, idx + "apiKey=".length()) + "[APIKEY]";
        }

        // The match is case-sensitive, so it does not match the "apiKey=" handled above. Only the
        // first "key=" is masked.
        idx = uriAsString.indexOf("key=");
        if (idx >= 0) {
            int endIdx = uriAsString.indexOf("&", idx);
            if (endIdx >= 0)
                uriAsString = uriAsString.substring(0, idx + "key=".length()) + "[KEY]" + uriAsString.substring(endIdx);
            else
                uriAsString = uriAsString.substring(0, idx + "key=".length()) + "[KEY]";
        }

        return uriAsString;
    }
}
