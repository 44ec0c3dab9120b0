/*
 * Declares an empty final class in this package, with no declared members.
 */
package net.landerio.fivefishv2;

public final class UserPreferencesV2$$ExternalSyntheticApiModelOutline0
{
}
