/*
 * Declares ProgramDetailActivityApiModelOutline0, an empty final class with no members.
 */
package net.landerio.fivefishv2;

public final class ProgramDetailActivityApiModelOutline0 {}
