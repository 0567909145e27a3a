/* Stand-in for the root updater's update modes: ATSL reads the configured trusted list and every trusted list it points to. */
package it.actalis.ellips.capi.tsl.rootupdater;

public enum UpdateMode {
    ATSL
}
