/*
 * Jackson bean for one stored end point. The no-argument constructor and setters let Jackson build
 * it, and only the password passes through custom serializer and deserializer classes. Any field
 * may be null; nothing here trims or checks a value.
 */
package zalmeno.crypto.gui.ldap;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * An LDAP end point as stored in ldap.data: a display name, the server URL (ldap://host:port), the
 * search base and the optional bind credentials. The password is written encrypted.
 */
public class LdapEndPoint {

	private String name;

	private String url;

	private String base;

	private String userName;

	/**
	 * The getter returns whatever the deserializer produced from the stored form.
	 */
	@JsonSerialize(using = LdapPasswordSerializer.class)
	@JsonDeserialize(using = LdapPasswordDeserializer.class)
	private String password;

	/**
	 * Lets Jackson create the object and then fill it through the setters.
	 */
	public LdapEndPoint() {}

	public LdapEndPoint(String name, String url, String base, String userName, String password) {
		this.name = name;
		this.url = url;
		this.base = base;
		this.userName = userName;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
