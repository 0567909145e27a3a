/*
 * Three outcome levels, ordered from success through warning to error.
 */
package zalmeno.crypto.gui.facade;

/**
 * Outcome of a signing run or of one file in it.
 */
public enum StatusLevel {
    SUCCESS,
    WARNING,
    ERROR
}
