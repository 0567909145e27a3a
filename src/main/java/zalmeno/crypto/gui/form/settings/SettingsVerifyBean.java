/*
 * Collects verification preferences as string values keyed by property, converting each boolean
 * flag to "true" or "false" and passing the revocation preference string through unchanged, for
 * writeValuesOnSettings to store.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.UserProperties;

public class SettingsVerifyBean extends SettingsBean {
    public void setShowCompressedFormat(boolean showCompressed) {
        setValue(UserProperties.SHOW_COMPRESSED, showCompressed ? "true" : "false");
    }
    public void setShowCompressedIntermediate(boolean showCompressedIntermediate) {
        setValue(UserProperties.SHOW_COMPRESSED_INTERMEDIATE, showCompressedIntermediate ? "true" : "false");
    }
    public void setShowFea(boolean showFea) {
        setValue(UserProperties.SHOW_FEA, showFea ? "true" : "false");
    }
    public void setOCSPPref(String ocspPref){
        setValue(AppProperties.PREFER_OCSP, ocspPref);
    }
}
