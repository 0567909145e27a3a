/*
 * Ends the JVM with status 0 when an update finishes and requests a restart.
 */
package zalmeno.crypto.gui.utils.armp;

import it.arubapec.armpclient.update.EndUpdateNotifier;

public class UpdateNotifier implements EndUpdateNotifier {
    @Override
    public void notify(boolean restart) {
        if (restart)
            System.exit(0);
    }
}
