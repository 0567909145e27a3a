package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

/**
 * The Enum NetworkProperties.
 */
public enum NetworkProperties implements Property {

    // NETWORK
    /** The proxy generic mode. */
    PROXY_GENERIC_MODE("core.proxy.generic.mode", false),
    /** The proxy generic type. */
    PROXY_GENERIC_TYPE("core.proxy.generic.type", false),
    /** The proxy generic user. */
    PROXY_GENERIC_USER("core.proxy.generic.user", false),
    /** The proxy generic psw. */
    PROXY_GENERIC_PSW("core.proxy.generic.password", true),
    /** The proxy generic host. */
    PROXY_GENERIC_HOST("core.proxy.generic.host", false),
    /** The proxy generic port. */
    PROXY_GENERIC_PORT("core.proxy.generic.port", false),
    /** The proxy ldap mode. */
    PROXY_LDAP_MODE("core.proxy.ldap.mode", false),
    /** The proxy ldap type. */
    PROXY_LDAP_TYPE("core.proxy.ldap.type", false),
    /** The proxy ldap user. */
    PROXY_LDAP_USER("core.proxy.ldap.user", false),
    /** The proxy ldap psw. */
    PROXY_LDAP_PSW("core.proxy.ldap.password", true),
    /** The proxy ldap host. */
    PROXY_LDAP_HOST("core.proxy.ldap.host", false),
    /** The proxy ldap port. */
    PROXY_LDAP_PORT("core.proxy.ldap.port", false),
    /** The no proxy hosts. */
    NO_PROXY_HOSTS("core.no.proxy.hosts", false),
    /** The crl proxy host. */
    CRL_PROXY_HOST("appConfiguration.crlProxyHost", false),
    /** The crl proxy port. */
    CRL_PROXY_PORT("appConfiguration.crlProxyPort", false),
    /** The connection timeout. */
    CONNECTION_TIMEOUT("core.connection.timeout", false),

    /** The log level enroll. */
    LOG_LEVEL_ENROLL("core.logLevel.enroll", false),
    /** The read timeout. */
    READ_TIMEOUT("core.read.timeout", false);

	/** The key. */
	private final String key;

	/** The secure. */
	private final boolean secure;

	/**
	 * Instantiates a new network properties.
	 *
	 * @param key the key
	 * @param secure the secure
	 */
	NetworkProperties(String key, boolean secure) {
		// This string is the key in every ClientProperties layer, in the observer map and in the
		// saved file. Changing it leaves values saved under the old name unread.
		this.key = key;
		// When true, ClientProperties encrypts the value on set and decrypts it on get. Here only
		// the two password entries are secure.
		this.secure = secure;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	@Override
	public final String getValue() {
        // Returns the key string, not a configured value.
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
