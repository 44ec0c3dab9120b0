/*
 * Empty final class with no members, so it holds no state and no logic.
 */
package net.landerio.fivefishv2;

public final class FivefishV2Application$$ExternalSyntheticApiModelOutline1 {
}
