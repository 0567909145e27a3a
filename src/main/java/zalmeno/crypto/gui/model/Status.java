/*
 * Immutable status in which code 0 means no code; toString leaves out a zero code and a null or
 * empty message.
 */
package zalmeno.crypto.gui.model;

import zalmeno.crypto.gui.facade.StatusLevel;

import it.actalis.ellips.capi.core.CapiException;

/**
 * The level of a result with its message and code. A status built from a Throwable takes its
 * message, and its error code when it is a CapiException.
 */
public class Status {

    private final StatusLevel level;
    private final String message;
    private final int code;

    public Status(StatusLevel level, String message) {
        this(level, message, 0);
    }

    public Status(StatusLevel level, String message, int code) {
        this.level = level;
        this.message = message;
        this.code = code;
    }

    public Status(StatusLevel level, Throwable cause) {
        this.level = level;
        // getMessage may be null, which toString then omits.
        this.message = cause.getMessage();
        // Any Throwable other than a CapiException gives code 0.
        this.code = cause instanceof CapiException ? ((CapiException) cause).getErrorCode() : 0;
    }

    public StatusLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // e.g. a level printing as WARN with code 12 and message "x" gives "WARN 12: x"; with code
        // 0 and a null message it gives "WARN".
        return level + (code != 0 ? " " + code : "") + (message != null && !message.isEmpty() ? ": " + message : "");
    }
}
