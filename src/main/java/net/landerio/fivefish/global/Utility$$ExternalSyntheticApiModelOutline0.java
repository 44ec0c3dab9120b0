/*
 * Declares an empty public final class with no fields, methods or behaviour.
 */
package net.landerio.fivefish.global;

public final class Utility$$ExternalSyntheticApiModelOutline0 {}
