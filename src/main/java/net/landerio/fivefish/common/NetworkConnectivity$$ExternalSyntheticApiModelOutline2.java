/*
 * Empty final class in the common package, declaring no members.
 */
package net.landerio.fivefish.common;

public final class NetworkConnectivity$$ExternalSyntheticApiModelOutline2 {
}
