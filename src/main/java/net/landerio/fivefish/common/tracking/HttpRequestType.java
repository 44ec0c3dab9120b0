package net.landerio.fivefish.common.tracking;

/**
 * Category of each network request, passed to the tracking helper with every request event so
 * usage stats can be grouped by request kind.
 */
public enum HttpRequestType {
    TRACK,          // Usage stats, etc..
    CONFIG,         // Update feed config file
    CONTACT,
    IMAGE,          // jpg image downloads for locations, programs..
    SAMPLE,         // MP3 auto refresh
    APK,            // APK update
    INFO,           // Program Info (feed/set/nnnnn.json)
    SUBREGIONS,     // Subregion Langauges
    LOCATION_ALL,   // All locations in a feed
    LANGUAGE_ALL,   // All languages in a feed
    LOCATION_LANGUAGE, // Languages in a single locations
    LANGUAGE_UPDATE, // Language updates (e.g. changes to fe_type, etc)
    VIDEO,          // GRN video
    JF_VIDEO,       // JF video
    JF_VIDEO_FEED,  // JF video feed
    FONT,           // Language Font supplimentary files
    DBP_FEED,       // DBP audio/video feed's
    DBP_CHAPTER,    // DBP audio chapter downloads
    DBL_FEED,       // DBL feed and meta data
    DBL_CHAPTER,    // DBL chapter text downloads
    GRN_VIDEO,      // GRN video player downloads
    LANGUAGE_ZIP,   // Language Resource Download
    DBP_THUMBNAIL,  // Bible Thumbnail download
    IP_QUERY,       // What is my IP?
}
