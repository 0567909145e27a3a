/* Stand-in for the licence client's callback at the end of a client update. */
package it.arubapec.armpclient.update;

public interface EndUpdateNotifier {

    /** @param restart true when the application must restart to finish the update */
    void notify(boolean restart);
}
