/*
 * Maps each application setting to the dotted key that names it in the configuration, plus a flag
 * that marks whether that setting holds sensitive data. Each constant fixes both values in its
 * constructor, and the two `Property` methods only hand them back. Code that reads or writes
 * settings can use a constant to get the key string and to decide how to treat the stored value.
 */
package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.Property;

public enum AppProperties implements Property {

    /**
     * Every key starts with "appConfiguration." and is written with mixed case (for example
     * "TSLFolder"), so lookups must match the string exactly.
     */
    BASE_FOLDER("appConfiguration.baseFolder", false),
    WORK_FOLDER("appConfiguration.workFolder", false),
    TSL_FOLDER("appConfiguration.TSLFolder", false),
    CRL_FOLDER("appConfiguration.CRLFolder", false),
    LOG_FOLDER("appConfiguration.logFolder", false),
    LOG_FILE("appConfiguration.logFile", false),
    TSL_LOG_FILE("appConfiguration.tslLogFile", false),
    CDB_FILE("appConfiguration.cdbFile", false),
    CDB_DEFAULT_FILE("appConfiguration.cdbDefaultFile", false),
    /**
     * This is the only constant built with `secure` set to true, so `isSecure()` returns true for
     * it alone.
     */
    CDB_PSW("appConfiguration.cdbPassword", true),
    SHOW_WIZARD("appConfiguration.showWizard", false),
    FORCE_TSL_UPDATE("appConfiguration.forceTSLUpdate", false),
    SIGN_TYPE("appConfiguration.signType", false),
    SIGNER_PATH("appConfiguration.signerPath", false),
    SIGNATURE_OPERATION("appConfiguration.signatureOperation", false),
    VALIDATION_DATE("appConfiguration.validationDate", false),
    SHOW_ONBOARDING("appConfiguration.showOnboarding", false),
    IS_BETA("appConfiguration.isBeta", false),
    PREFER_OCSP("appConfiguration.preferOCSP", false),
    CACHE_CRL("appConfiguration.cacheCRL", false),
    UPDATE("appConfiguration.update", false),
    /**
     * This key has a deeper dotted path than the others, so any code that splits keys on dots sees
     * extra levels here.
     */
    ONLINE_GUIDE_URL("appConfiguration.support.onlineguide.url", false),

    APP_USER_RESOLUTION("appConfiguration.appUserResolution", false),
    DISABLE_PROXY_DOMAIN("appConfiguration.disableProxyDomain", false),
    PADES_INVISIBLE("appConfiguration.defaultPadesInvisible", false),
    DISABLE_REMOTE_SIGNATURE_CONFIGURATION("appConfiguration.disableRemoteSignatureConfiguration", false),
    DEFAULT_REMOTE_SIGNATURE("appConfiguration.defaultRemoteSignature", false),
    SETTINGS_HIDE_TSA_PANEL("appConfiguration.settingsHideTsaPanel", false),
    SETTINGS_HIDE_REMOTE_SIGN_PANEL("appConfiguration.settingsHideRemoteSignaturePanel", false),
    SETTINGS_HIDE_UPDATE_PANEL("appConfiguration.settingsHideUpdatePanel", false),
    ENABLE_FILTER_PROFILE_SIGN("appConfiguration.enableFilterProfileSign", false),
    ENABLE_FILTER_PROFILE_DECRYPT("appConfiguration.enableFilterProfileDecrypt", false),
    ENABLE_FILTER_PROFILE_ENCRYPT("appConfiguration.enableFilterProfileEncrypt", false),
    DISABLE_ARUBA_ENROLL("appConfiguration.disableArubaEnroll", false),
    SHOW_VERIFY_ENCRYPT_RECIPIENTS("appConfiguration.showVerifyEncryptRecipients", false),
    DISABLE_SYMMETRIC_ENCRYPT_LDAP("appConfiguration.disableLdapSymmetricEncrypt", false),
    DISABLE_SYMMETRIC_ENCRYPT_SETTINGS("appConfiguration.disableSettingsSymmetricEncrypt", false),
    DISABLE_LDAP_MODAL_CONTROLLER_V2("appConfiguration.disableLdapModalControllerV2", false),
    /**
     * Some constant names do not match their key text, as here, where the key has no "ldap" part;
     * renaming a constant leaves its key unchanged.
     */
    DISABLE_LDAP_ADD_ENDPOINT_GROUP("appConfiguration.disableAddEndpointGroup", false),
    DISABLE_LDAP_ADD_ENDPOINT_GROUP_INPUT_CRED("appConfiguration.disableAddEndpointGroupInputCredentials", false),
    DISABLE_GROUP_SEARCH_LDAP_OPTION("appConfiguration.disableGroupSearchLdapOption", false),
    LDAP_GROUP_SEARCH_TYPE("appConfiguration.ldapGroupSearchType", false),
    ENABLED_EXTRA_ROOTS("appConfiguration.enabledExtraRoots", false),
    SKIP_LICENSE_SERVER("appConfiguration.skipLicenseServer", false),
    HIDE_CONTACTUS("appConfiguration.hideContactUs", false),
    ENABLE_FIREFOX_LAUNCHER("appConfiguration.enableFirefox", false);

    /**
     * The full configuration key, set once per constant and never changed.
     */
    private final String key;

    /**
     * True only for settings whose values should be treated as sensitive.
     */
    private final boolean secure;

    AppProperties(final String key,  final boolean secure){
        this.key = key;
        this.secure = secure;
    }

    @Override
    public final String getValue() {
        return this.key;
    }

    @Override
    public final boolean isSecure() {
        return this.secure;
    }
}
