/*
 * Extends LdapEndPoint with a groupSearch flag and the LdapType whose params LdapCertificateFinder
 * uses to build its search filters. It can be read from JSON through the no-argument constructor,
 * ignoring unknown properties. Except for the full constructor, the constructors set
 * LdapType.DEFAULT, and the getter replaces a null type with it.
 */
package zalmeno.crypto.gui.ldap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 
 * Questa classe è una specializzazione di {@link LdapEndPoint} e tiene conto dell'aggiunta del 
 * parametro {@link #ldapType}, usato per costruire le query di ricerca.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LdapEndPointV2 extends LdapEndPoint {
	
	private boolean groupSearch;
	
	private LdapType ldapType;
	
	
	/**
	 * Used by Jackson: groupSearch starts false and ldapType null until setters or getLdapType
	 * fill them.
	 */
	public LdapEndPointV2() {}
	
	/**
	 * ldapType may be null here; getLdapType later replaces it with DEFAULT.
	 */
	public LdapEndPointV2(String name, String url, String base, String userName, String password, boolean groupSearch, LdapType ldapType) {
		super(name, url, base, userName, password);
		
		this.groupSearch = groupSearch;
		this.ldapType = ldapType;
	}
	
	public LdapEndPointV2(String name, String url, String base, String userName, String password, boolean groupSearch) {
		super(name, url, base, userName, password);
		
		setGroupSearch(groupSearch);
		this.ldapType = LdapType.DEFAULT;
	}
	
	public LdapEndPointV2(String name, String url, String base, String userName, String password) {
		super(name, url, base, userName, password);
		
		setGroupSearch(false);
		this.ldapType = LdapType.DEFAULT;
	}
	
	/**
	 * Copies only the five base fields; a plain endpoint gets groupSearch false and the DEFAULT
	 * type.
	 */
	public LdapEndPointV2(LdapEndPoint obj) {
		super(obj.getName(), obj.getUrl(), obj.getBase(), obj.getUserName(), obj.getPassword());
		
		setGroupSearch(false);
		this.ldapType = LdapType.DEFAULT;
	}
	
	public boolean isGroupSearch() {
		return groupSearch;
	}
	
	public void setGroupSearch(boolean groupSearch) {
		this.groupSearch = groupSearch;
		
	}
	
	public LdapType getLdapType() {
		// The default is written into the field, so Jackson, which serializes through this getter,
		// saves DEFAULT for an endpoint that had no type.
		if(this.ldapType == null)
			this.ldapType = LdapType.DEFAULT;
		return ldapType;
	}

	public void setLdapType(LdapType ldapType) {
		this.ldapType = ldapType;
	}
	
}
