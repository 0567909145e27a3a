/* Stand-in for the crypto library's log levels. */
package it.actalis.ellips.capi.logging;

public enum LoggerLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
