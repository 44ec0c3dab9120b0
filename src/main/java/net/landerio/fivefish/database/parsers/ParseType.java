package net.landerio.fivefish.database.parsers;

/**
 * Enum for the feed types
 *
 */
public enum ParseType {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	Subregions,
	Location_All,
	Language,
	Program_Info,
	Location_Language,
	Language_Update,
    Contact;
}
