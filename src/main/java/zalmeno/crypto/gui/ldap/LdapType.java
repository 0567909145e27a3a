/*
 * Defines the two kinds of LDAP user search. Each pairs a label key for translated text with the
 * ordered user fields the search takes and a grouped flag. DEFAULT searches by fiscal code and
 * email; BDI searches by name, surname and email and is the only grouped one.
 */
package zalmeno.crypto.gui.ldap;

/**
 * Rappresenta i tipi di configurazione in base ai parametri dell'utente da cercare
 */
public enum LdapType {

    DEFAULT("ldap_type.default",new LdapFieldType[] {LdapFieldType.FISCAL_CODE, LdapFieldType.EMAIL},false),
    BDI("ldap_type.bdi",new LdapFieldType[] {LdapFieldType.BDI_NAME, LdapFieldType.BDI_SURNAME, 
            LdapFieldType.EMAIL},true);

    /**
     * Enum constants are shared singletons, so the setters below change the value seen by every
     * user of that constant for the rest of the run.
     */
    private String i18nLabel;
    private LdapFieldType[] params;
    private boolean grouped;
    
    LdapType(String i18nLabel,LdapFieldType[] params,boolean grouped) {
        this.i18nLabel = i18nLabel;
        this.params = params;
        this.grouped = grouped;
    }

    public final String getI18nLabel() {
        return i18nLabel;
    }

    public final void setI18nLabel(String i18nLabel) {
        this.i18nLabel = i18nLabel;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes the constant's
     * fields.
     */
    public final LdapFieldType[] getParams() {
        return params;
    }

    public final void setParams(LdapFieldType[] params) {
        this.params = params;
    }

    public final boolean isGrouped() {
        return grouped;
    }

    public final void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

}
