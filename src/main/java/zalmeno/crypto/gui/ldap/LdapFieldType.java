package zalmeno.crypto.gui.ldap;

/**
 * I diversi tipi di supporto indicizzazione per ldap con possibilità di rimando a testo internazionalizzato.
 *
 */
public enum LdapFieldType {
	/**
	 * Frammenti di filtro LDAP
	 */
	FISCAL_CODE("ldap_field_type.fiscal_code", "cn=", ""),
	EMAIL("ldap_field_type.email", "mail=", ""), 
	
	/**
	 * The finder wraps prefix, value and suffix in parentheses, so DISPLAYNAME_NAME with "Mario"
	 * gives (displayname=Mario *).
	 */
	DISPLAYNAME_GENERIC("ldap_field_type.name", "displayname=", ""),
	DISPLAYNAME_NAME("ldap_field_type.name", "displayname=", " *"),
	DISPLAYNAME_SURNAME("ldap_field_type.surname", "displayname=* ", ""),
	DISPLAYNAME_NAME_LAST("ldap_field_type.name", "displayname=* ", ""), 
	DISPLAYNAME_SURNAME_FIRST("ldap_field_type.surname", "displayname=", " *"),
	CN_NAME("ldap_field_type.name", "cn=", " *"), 
	CN_SURNAME("ldap_field_type.surname", "cn=* ", ""), 
	
	/**
	 * Frammenti di filtro LDAP con formato dei campi della BDI; #VALUE# viene sostituito dal valore cercato
	 */
	BDI_NAME("ldap_field_type.name", "|(cn=* #VALUE#)(displayname=#VALUE# **", ")"),
	BDI_SURNAME("ldap_field_type.surname", "|(cn=#VALUE# *)(displayname=* #VALUE#", ")"), 
	/**
	 * When the prefix holds #VALUE#, every occurrence is replaced and the value is not appended
	 * again. The suffix still follows and closes the | group.
	 */
	BDI_GENERIC("ldap_field_type.name", "|(cn=*#VALUE#*)(displayname=*#VALUE#*", ")"), ;
	
	
	/**
	 * Several constants share a label key, so the label cannot identify a constant.
	 */
	private final String i18nLabel;
	
	/**
	 * Prefisso e suffisso da aggiungere al valore del campo da utilizzare per la ricerca
	 */
	private final String queryPrefix;
	private final String querySuffix;
	
	LdapFieldType(String i18nLabel, String queryPrefix, String querySuffix) {
		this.i18nLabel = i18nLabel;
		this.queryPrefix = queryPrefix;
		this.querySuffix = querySuffix;
	}
	
	public final String getI18nLabel() {
		return i18nLabel;
	}

	public final String getQueryPrefix() {
		return queryPrefix;
	}

	public final String getQuerySuffix() {
		return querySuffix;
	}
	
}
