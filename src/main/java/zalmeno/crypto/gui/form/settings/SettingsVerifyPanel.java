/*
 * Builds the verification settings panel: three yes/no radio pairs (compressed format, FEA,
 * compressed intermediate) and a four-way revocation preference, each in its own container under
 * parent. Every radio change only records a value in verifyBean; writeProperties later passes the
 * bean to writeValuesOnSettings. The revocation group is preselected from the stored PREFER_OCSP
 * value. When the user picks a revocation preference that differs from what clientProperties
 * returns, the caller-supplied dependentContainer is made visible.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

public class SettingsVerifyPanel extends SettingsPanel {
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
    /**
     * Created once in the constructor; this class puts values into it only from the button change
     * handlers, so a pair whose buttons are never changed is not set here.
     */
    private final SettingsVerifyBean verifyBean;
    private DivContainer compressedContainer;
    private DivContainer compressedHeader;
    private CGRadioButton compressedYesButton;
    private CGRadioButton compressedNoButton;

    private DivContainer feaContainer;
    private DivContainer feaHeader;
    private CGRadioButton feaYesButton;
    private CGRadioButton feaNoButton;

    private DivContainer intermediateContainer;
    private DivContainer intermediateHeader;
    private CGRadioButton intermediateYesButton;
    private CGRadioButton intermediateNoButton;

    private DivContainer ocspContainer;
    private DivContainer ocspHeader;
    private CGRadioButton ocspOnlyButton;
    private CGRadioButton ocspFirstButton;
    private CGRadioButton crlOnlyButton;
    private CGRadioButton crlFirstButton;
    /**
     * Obtained once when the object is built; the revocation handlers read PREFER_OCSP through it
     * on every change.
     */
    private ClientProperties clientProperties = ClientProperties.getInstance();

    /**
     * Supplied by the caller; this panel only ever sets it visible and never hides it.
     */
    private final DivContainer dependentContainer;

    public SettingsVerifyPanel(DOMElement parent, View view, DivContainer dependentContainer) {
        super(parent, view);

        verifyBean = new SettingsVerifyBean();

        this.dependentContainer = dependentContainer;

        // Each section follows the same order: a container under parent, a header with the
        // settings_box_header class, then its radio buttons.
        compressedContainer = new DivContainer("settings_verifica_show_compressed_container", this.parent, this.view);
        compressedHeader = new DivContainer("settings_verifica_show_compressed_header", compressedContainer, this.view);
        compressedHeader.setInnerHTML(i18n.get("settings_verify_compress"));
        compressedHeader.addClass("settings_box_header");

        compressedYesButton = new CGRadioButton("settings_verifica_show_compressed_format_radio_button_true", compressedContainer, this.view,
                i18n.get("settings_yes"), "settings_verifica_show_compressed_format_radio_button");
        compressedYesButton.addClass("settings_radio_buttons");

        compressedNoButton = new CGRadioButton("settings_verifica_show_compressed_format_radio_button_false", compressedContainer, this.view,
                i18n.get("settings_no"), "settings_verifica_show_compressed_format_radio_button");
        compressedNoButton.addClass("settings_radio_buttons");

        feaContainer = new DivContainer("settings_verifica_show_fea_container", this.parent, this.view);
        feaHeader = new DivContainer("settings_verifica_show_fea_header", feaContainer, this.view);
        feaHeader.setInnerHTML(i18n.get("settings_verify_not_qualified"));
        feaHeader.addClass("settings_box_header");

        feaYesButton = new CGRadioButton("settings_verifica_show_fea_radio_button_true", feaContainer, this.view,
                i18n.get("settings_yes"), "settings_verifica_show_fea_radio_button");
        feaYesButton.addClass("settings_radio_buttons");

        feaNoButton = new CGRadioButton("settings_verifica_show_fea_radio_button_false", feaContainer, this.view,
                i18n.get("settings_no"), "settings_verifica_show_fea_radio_button");
        feaNoButton.addClass("settings_radio_buttons");

        intermediateContainer = new DivContainer("settings_verifica_show_compressed_intermediate_container", this.parent, this.view);
        intermediateHeader = new DivContainer("settings_verifica_show_compressed_intermediate_header", intermediateContainer, this.view);
        intermediateHeader.setInnerHTML(i18n.get("settings_verify_show_compressed_intermediate_header"));
        intermediateHeader.addClass("settings_box_header");

        intermediateYesButton = new CGRadioButton("settings_verifica_show_compressed_intermediate_radio_button_true", intermediateContainer, this.view,
                i18n.get("settings_yes"), "settings_verifica_show_compressed_intermediate_radio_button");
        intermediateYesButton.addClass("settings_radio_buttons");

        intermediateNoButton = new CGRadioButton("settings_verifica_show_compressed_intermediate_radio_button_false", intermediateContainer, this.view,
                i18n.get("settings_no"), "settings_verifica_show_compressed_intermediate_radio_button");
        intermediateNoButton.addClass("settings_radio_buttons");

        ocspContainer = new DivContainer("settings_verifica_OCSPPREF_intermediate_container", this.parent, this.view);
        ocspHeader = new DivContainer("settings_verifica_OCSPPREF_intermediate_header",ocspContainer, this.view);
        ocspHeader.setInnerHTML(i18n.get("settings_verifica_OCSPPREF_intermediate_header"));
        ocspHeader.addClass("settings_box_header");

        ocspOnlyButton =  new CGRadioButton("settings_verifica_OCSPPREF_OCSP_Only_radio_button",ocspContainer, this.view,
                i18n.get("settings.ocsp_only"),"OCSP_PREF");
        ocspOnlyButton.addClass("settings_radio_buttons");

        ocspFirstButton =  new CGRadioButton("settings_verifica_OCSPPREF_OCSP_First_radio_button",ocspContainer, this.view,
                i18n.get("settings.ocsp_first"),"OCSP_PREF");
        ocspFirstButton.addClass("settings_radio_buttons");

        crlOnlyButton =  new CGRadioButton("settings_verifica_OCSPPREF_CRL_Only_radio_button",ocspContainer, this.view,
                i18n.get("settings.crl_only"),"OCSP_PREF");
        crlOnlyButton.addClass("settings_radio_buttons");

        crlFirstButton =  new CGRadioButton("settings_verifica_OCSPPREF_CRL_First_radio_button",ocspContainer, this.view,
                i18n.get("settings.crl_first"),"OCSP_PREF");
        crlFirstButton.addClass("settings_radio_buttons");

        // The Yes and No handlers for each pair are attached before the SettingsUtils call for
        // that pair.
        compressedYesButton.onChange(() -> verifyBean.setShowCompressedFormat(true));
        compressedNoButton.onChange(() -> verifyBean.setShowCompressedFormat(false));
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(
                UserProperties.SHOW_COMPRESSED, compressedNoButton, compressedYesButton, "true"
        );

        feaYesButton.onChange(() -> verifyBean.setShowFea(true));
        feaNoButton.onChange(() -> verifyBean.setShowFea(false));
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(
                UserProperties.SHOW_FEA, feaNoButton, feaYesButton, "true"
        );

        intermediateYesButton.onChange(() -> verifyBean.setShowCompressedIntermediate(true));
        intermediateNoButton.onChange(() -> verifyBean.setShowCompressedIntermediate(false));
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(
                UserProperties.SHOW_COMPRESSED_INTERMEDIATE, intermediateNoButton, intermediateYesButton, "true"
        );

        // A missing value is treated as "OCSPFIRST"; a stored string that matches none of the four
        // cases, such as "OCSP", falls through the switch, and no revocation button is checked.
        switch (clientProperties.get(AppProperties.PREFER_OCSP,"OCSPFIRST")){
            case "OCSPONLY":
                this.ocspOnlyButton.check(true);
                break;
            case "OCSPFIRST":
                this.ocspFirstButton.check(true);
                break;
            case "CRLONLY":
                this.crlOnlyButton.check(true);
                break;
            case "CRLFIRST":
                this.crlFirstButton.check(true);
                break;
        }

        // Changing the revocation preference shows the dependent container
        this.ocspOnlyButton.onChange(()-> {
            // The bean always gets the new choice, but the container is shown only when the choice
            // differs from what clientProperties returns (OCSPFIRST if missing); since nothing
            // here hides it again, switching back to the stored choice leaves it visible.
            this.verifyBean.setOCSPPref("OCSPONLY");
            if(!clientProperties.get(AppProperties.PREFER_OCSP,"OCSPFIRST").equals("OCSPONLY"))
                this.dependentContainer.setVisible(true);
        });
        this.ocspFirstButton.onChange(()-> {
            this.verifyBean.setOCSPPref("OCSPFIRST");
            if(!clientProperties.get(AppProperties.PREFER_OCSP,"OCSPFIRST").equals("OCSPFIRST"))
                this.dependentContainer.setVisible(true);
        });
        this.crlOnlyButton.onChange(()-> {
            this.verifyBean.setOCSPPref("CRLONLY");
            if(!clientProperties.get(AppProperties.PREFER_OCSP,"OCSPFIRST").equals("CRLONLY"))
                this.dependentContainer.setVisible(true);
        });
        this.crlFirstButton.onChange(()->{
            this.verifyBean.setOCSPPref("CRLFIRST");
            if(!clientProperties.get(AppProperties.PREFER_OCSP,"OCSPFIRST").equals("CRLFIRST"))
                this.dependentContainer.setVisible(true);
        });
    }

    /**
     * Hands over only the bean; this method reads no widget state, because the change handlers
     * have already recorded every choice.
     */
    @Override
    protected void writeProperties()
    {
        writeValuesOnSettings(verifyBean);
    }
}
