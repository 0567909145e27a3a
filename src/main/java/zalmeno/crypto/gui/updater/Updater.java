/*
 * Non-instantiable holder for two enums shared by UpdaterUtils and its callers: the update level
 * and the download state.
 */
package zalmeno.crypto.gui.updater;

/**
 * The application updater's states, as UpdaterUtils reports them.
 */
public final class Updater {

	/**
	 * No instances; the class only groups the enums.
	 */
	private Updater() {
	}

	/**
	 * Update level found by {@link UpdaterUtils#haveNewVersion(String, String)} from updateVersion.info.
	 */
	public enum Update {
		/** No level could be read (updateVersion.info not downloadable). */
		NO,
		/** The running version is the published one or at least its minimum compliant version. */
		STANDARD,
		/** The running version is below the minimum compliant version but not below the minimum version. */
		CRITICAL,
		/** The running version is below the minimum version, is a rollback, or no level is published. */
		FORCED
	}

	/**
	 * State of the download run by {@link UpdaterUtils#downloadFileFromURL2}, observable through
	 * {@link UpdaterUtils#getDownloadState()}.
	 */
	public enum DownloadState {
		NOT_INIT,
		DOWNLOADING,
		COMPLETE_OK,
		COMPLETE_KO
	}
}
