/*
 * Names the four outcomes a network request can end with.
 */
package net.landerio.fivefish.common.tracking;

public enum NetworkRequestResult {
    FAILURE,
    SUCCESS,
    TIMEOUT,
    CANCELLED,
}
