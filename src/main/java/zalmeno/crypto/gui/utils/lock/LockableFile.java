/*
 * The channel and the lock are set together and cleared together: both are non-null while the lock
 * is held and both are null otherwise. Both methods synchronize on the instance. lock returns true
 * at once when already held, and release resets the fields even on error.
 */
package zalmeno.crypto.gui.utils.lock;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * An exclusive lock on a file, shared with other processes (and with other holders in this JVM):
 * only one holder at a time gets it.
 */
public class LockableFile {

    private final File file;
    /**
     * The channel is open only while the lock is held, and closing it also gives the lock up.
     */
    private FileChannel channel;
    private FileLock fileLock;

    public LockableFile(File file) {
        this.file = file;
    }

    /**
     * Takes the lock without waiting, creating the file (and its folder) when missing.
     *
     * @return false when another process, or another holder in this JVM, has the lock
     */
    public synchronized boolean lock() throws IOException {
        // A repeated call from the holder returns true without opening a second channel.
        if (fileLock != null) {
            return true;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // CREATE with WRITE makes a missing file but does not truncate one that exists. If the
        // open fails, the IOException propagates and the fields stay null.
        channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // tryLock returns null when another process holds the lock. It throws
            // OverlappingFileLockException when this JVM already holds it through another channel.
            // Both cases end as false below.
            fileLock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            fileLock = null;
        }
        if (fileLock == null) {
            // Closing the channel on failure puts the object back into its unlocked state, so a
            // later lock call starts over.
            channel.close();
            channel = null;
            return false;
        }
        return true;
    }

    /** Gives the lock back; does nothing when it is not held. */
    public synchronized void release() {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            // the channel is closed either way, which frees the lock
        } finally {
            // The fields are reset in finally even if release or close throws, so lock can be
            // called again afterwards.
            fileLock = null;
            channel = null;
        }
    }
}
