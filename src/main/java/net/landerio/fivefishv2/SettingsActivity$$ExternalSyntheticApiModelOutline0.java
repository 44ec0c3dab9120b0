/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package net.landerio.fivefishv2;

public final class SettingsActivity$$ExternalSyntheticApiModelOutline0 {
}
