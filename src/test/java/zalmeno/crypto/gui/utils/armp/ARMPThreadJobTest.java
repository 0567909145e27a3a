/*
 * Starts ARMPThread with test credentials and an empty notifier, then checks that every licensed
 * call fails once the licence is refused. getCustomConfig throws the licensing exception with its
 * refusal message and writes nothing. isValid is false and getConfigurationUpdated throws.
 * armpClientUpdate returns even with every argument null.
 */
package zalmeno.crypto.gui.utils.armp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import it.arubapec.armpclient.exception.ArubaLicensingException;

class ARMPThreadJobTest {

    @Test
    void refusedLicenceMakesEachCallFailAsItsCodeSays() {
        Logger log = LoggerFactory.getLogger("licence");
        ARMPThread.start("test-client", "test-secret", "voucher", "1.0", new UpdateNotifier(), log);
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        // The stream collects any configuration written; a size of 0 afterwards shows nothing
        // partial was written before the failure.
        ArubaLicensingException refused = assertThrows(ArubaLicensingException.class, () -> ARMPThread.getCustomConfig(config, null));
        assertEquals("Impossibile recuperare la configurazione del client, licenza non valida", refused.getMessage());
        assertEquals(0, config.size());
        assertFalse(ARMPThread.isValid());
        assertThrows(ArubaLicensingException.class, ARMPThread::getConfigurationUpdated);
        // not licensed: returns without updating
        ARMPThread.armpClientUpdate(null, null, null, null, log);
    }
}
