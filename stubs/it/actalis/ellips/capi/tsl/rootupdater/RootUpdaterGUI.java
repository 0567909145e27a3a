/* Stand-in for the root updater's progress display callbacks. */
package it.actalis.ellips.capi.tsl.rootupdater;

public interface RootUpdaterGUI {

    void updateTitle(String title);

    void updateStatus(String status);

    /** @param progress a ratio from 0 to 1 */
    void updateProgress(double progress);

    void updateDetailArea(String detail);

    void showGUI();

    void hideGUI();

    void closeGUI();
}
