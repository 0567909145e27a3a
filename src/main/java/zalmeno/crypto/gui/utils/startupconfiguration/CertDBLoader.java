package zalmeno.crypto.gui.utils.startupconfiguration;

/**
 * Interface for CertDBLoader. The CertDBLoader is notified on corrupted CertDB, eventually it has to reload the CertDB.
 */
public interface CertDBLoader {

  /**
   * When CertDB is corrupted.
   */
  void reloadOnCorrupted();
}
