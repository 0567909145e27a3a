package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

/**
 * The Enum ServerProperties.
 */
public enum ServerProperties implements Property {

    // SERVER
    /** The use dsd. */
    USE_DSD("server.usedsd", false),
    /** The dsd server 1. */
    DSD_SERVER_1("server.dsdServer1", false),
    /** The dsd server 2. */
    DSD_SERVER_2("server.dsdServer2", false),
    /** The dsd user. */
    DSD_USER("server.dsdUser", false),
    /** The dsd psw. */
    DSD_PSW("server.dsdPassword", true),
    /** The remote signature server 1. */
    REMOTE_SIGNATURE_SERVER_1("server.remoteSignatureServer1", false),
    /** The remote signature server 2. */
    REMOTE_SIGNATURE_SERVER_2("server.remoteSignatureServer2", false),
    /** The remote signature domain. */
    REMOTE_SIGNATURE_DOMAIN("server.remoteSignatureDomain", false),
    /** The remote signature custom domain enabled. */
    REMOTE_SIGNATURE_CUSTOM_DOMAIN_ENABLED("server.remoteSignatureCustomDomainEnabled", false),
    /** The remote signature user list. */
    REMOTE_SIGNATURE_USERLIST("server.remoteSignatureUserList", false),
    /** The remote signature selected user. */
    REMOTE_SIGNATURE_SELECTED_USER("server.remoteSignagureSelectedUser", false),
    /** The remote signature multiple domains. */
    REMOTE_SIGNATURE_MULTIPLE_DOMAINS("server.remoteSignatureMultipleDomains", false),
    /** The remote signature multiple domain list. */
    REMOTE_SIGNATURE_MULTIPLE_DOMAIN_LIST("server.remoteSignatureMultipleDomainList", false),

    /** The tsa server address. */
    TSA_SERVER_ADDRESS("server.TSAServerAddress", false),
    /** The tsa alternative server address. */
    TSA_ALTERNATIVE_SERVER_ADDRESS("server.TSAAlternativeServerAddress", false),
    /** The tsa account. */
    TSA_ACCOUNT("server.TSAAccount", false),
    /** The tsa password. */
    TSA_PASSWORD("server.TSAPassword", true),
    /** The tsa alternative account. */
    TSA_ALTERNATIVE_ACCOUNT("server.TSAAlternativeAccount", false),
    /** The tsa alternative password. */
    TSA_ALTERNATIVE_PASSWORD("server.TSAAlternativePassword", true),
    /** The tsa policy. */
    TSA_POLICY("server.TSAPolicy", false),
    /** The is local tsa. */
    //flag configurazione TSA locale
    IS_LOCAL_TSA("server.isLocalTSA", false),

    // UPDATER
    /** The updater basic auth user. */
    UPDATER_BASIC_AUTH_USER("updater.basicAuthUser", false),
    /** The updater basic auth psw. */
    UPDATER_BASIC_AUTH_PSW("updater.basicAuthPsw", true);

    /** The key. */
	private final String key;

	/** The secure. */
	private final boolean secure;

	/**
	 * Instantiates a new server properties.
	 *
	 * @param key the key
	 * @param secure the secure
	 */
	ServerProperties(String key, boolean secure) {
		// ClientProperties uses this string as both the file key and the observer key. A saved
		// file matches entries only by this exact string, so renaming one leaves stored values
		// unread.
		this.key = key;
		// This flag marks DSD_PSW, both TSA passwords and UPDATER_BASIC_AUTH_PSW for encryption in
		// ClientProperties.set and decryption in get. setAll stores values without checking it.
		this.secure = secure;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	@Override
	public final String getValue() {
		// Returns the key string, never the stored setting. Callers pass it to Properties lookups.
		return key;
	}

	/**
	 * Checks if is secure.
	 *
	 * @return true, if is secure
	 */
	@Override
	public final boolean isSecure() {
		return secure;
	}

}
