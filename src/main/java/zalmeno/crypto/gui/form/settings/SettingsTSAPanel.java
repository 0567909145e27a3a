/*
 * Builds the TSA settings panel: four text inputs for server address, account, password and
 * policy, and a yes/no "mark always" radio pair in a separate block under the same parent. The
 * constructor fills the inputs from ClientProperties and wires the radio buttons to write
 * MARK_ALWAYS at USER priority as soon as they change. It also enables or disables the mark-always
 * block and sets IS_LOCAL_TSA to match, then registers change listeners that repeat that check
 * through updateTsaLocalState. The text fields reach the settings only when writeProperties copies
 * them into a SettingsTSABean and hands it to writeValuesOnSettings.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.TextInput;

import org.apache.commons.lang3.StringUtils;

/**
 * The radio pair writes its property immediately, but the four text inputs are read only when
 * writeProperties runs.
 */
public class SettingsTSAPanel extends SettingsPanel {
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    /**
     * One instance for the panel's lifetime, refilled from the inputs on each writeProperties
     * call.
     */
    private SettingsTSABean tsaBean = new SettingsTSABean();

    /**
     * Parent of the four input rows; the mark-always block is attached directly to parent, not
     * inside this container.
     */
    private DivContainer parametersContainer;
    private DivContainer parametersHeader;

    private DivContainer serverAddressContainer;
    private DivContainer serverAddressLabel;
    private TextInput serverAddressInput;

    private DivContainer accountContainer;
    private DivContainer accountLabel;
    private TextInput accountInput;

    private DivContainer passwordContainer;
    private DivContainer passwordLabel;
    private DivContainer passwordInputContainer;
    private PasswordInput passwordInput;

    private DivContainer policyContainer;
    private DivContainer policyLabel;
    private TextInput policyInput;

    private CGRadioButton markAlwaysYesButton;
    private CGRadioButton markAlwaysNoButton;

    private DivContainer markAlwaysContainer;
    private DivContainer markAlwaysHeader;

    public SettingsTSAPanel(DOMElement parent, View view) {
        super(parent, view);

        // The header and all four label/input rows below are created as children of this
        // container.
        parametersContainer = new DivContainer("settings_verifica_TSA_parameters_container", this.parent, this.view);

        parametersHeader = new DivContainer("settings_verifica_TSA_parameters_header", parametersContainer, this.view);
        parametersHeader.setInnerHTML(i18n.get("settings_tsa_header"));
        parametersHeader.addClass("settings_box_header");

        serverAddressContainer = new DivContainer("settings_verifica_TSA_parameters_server_address_container", parametersContainer, this.view);
        serverAddressContainer.addClass("settings_inputText_container");
        serverAddressLabel = new DivContainer("settings_verifica_TSA_parameters_server_address_label", serverAddressContainer, this.view);
        serverAddressLabel.setInnerHTML(i18n.get("settings_tsa_server_address"));
        serverAddressLabel.addClass("settings_inputText_label");
        serverAddressInput = new TextInput("settings_verifica_TSA_parameters_server_address", serverAddressContainer, this.view);
        serverAddressInput.addClass("cg-textInput");
        serverAddressInput.addClass("settings_textBox");


        accountContainer = new DivContainer("settings_verifica_TSA_parameters_account_container", parametersContainer, this.view);
        accountContainer.addClass("settings_inputText_container");
        accountLabel = new DivContainer("settings_verifica_TSA_parameters_account_label", accountContainer, this.view);
        accountLabel.setInnerHTML(i18n.get("settings_tsa_server_account"));
        accountLabel.addClass("settings_inputText_label");
        accountInput = new TextInput("settings_verifica_TSA_parameters_account", accountContainer, this.view);
        accountInput.addClass("cg-textInput");
        accountInput.addClass("settings_textBox");

        passwordContainer = new DivContainer("settings_verifica_TSA_parameters_password_container", parametersContainer, this.view);
        passwordContainer.addClass("settings_inputText_container");
        passwordLabel = new DivContainer("settings_verifica_TSA_parameters_password_label", passwordContainer, this.view);
        // Unlike the other inputs, the password field sits in an extra wrapper div, which carries
        // the settings_passwordContainer_bigger class.
        passwordInputContainer = new DivContainer("settings_verifica_TSA_parameters_password_container_inputContainer",
                passwordContainer, this.view);
        passwordInputContainer.addClass("settings_passwordContainer_bigger");
        passwordLabel.setInnerHTML(i18n.get("settings_tsa_password"));
        passwordLabel.addClass("settings_inputText_label");
        passwordInput = new PasswordInput("settings_verifica_TSA_parameters_password", passwordInputContainer, this.view);
        passwordInput.addClass("cg-textInput");
        passwordInput.addClass("settings_textBox");

        policyContainer = new DivContainer("settings_verifica_TSA_parameters_policy_container", parametersContainer, this.view);
        policyContainer.addClass("settings_inputText_container");
        policyLabel = new DivContainer("settings_verifica_TSA_parameters_policy_label", policyContainer, this.view);
        policyLabel.setInnerHTML(i18n.get("settings_tsa_policy"));
        policyLabel.addClass("settings_inputText_label");
        policyInput = new TextInput("settings_verifica_TSA_parameters_policy", policyContainer, this.view);
        policyInput.addClass("cg-textInput");
        policyInput.addClass("settings_textBox");

        // The mark-always block is a sibling of the parameters container, so it can be shown as
        // disabled on its own through the divDisabled class.
        markAlwaysContainer = new DivContainer("settings_firma_mark_always_container", this.parent, this.view);
        markAlwaysHeader = new DivContainer("settings_firma_mark_always_header", markAlwaysContainer, this.view);
        markAlwaysHeader.setInnerHTML(i18n.get("settings_signature_mark_always"));
        markAlwaysHeader.addClass("settings_box_header");

        markAlwaysYesButton = new CGRadioButton("settings_firma_mark_always_radio_button_yes", markAlwaysContainer, this.view,
                i18n.get("crypto_gui__yes"), "settings_firma_mark_always_radio_button");
        markAlwaysYesButton.addClass("settings_radio_buttons");

        markAlwaysNoButton = new CGRadioButton("settings_firma_mark_always_radio_button_no", markAlwaysContainer, this.view,
                i18n.get("crypto_gui__no"), "settings_firma_mark_always_radio_button");
        markAlwaysNoButton.addClass("settings_radio_buttons");

        // The stored address is read twice with the same default, and the else branch also covers
        // a value that is stored but empty; for example, a stored "" makes isEmpty true, so the
        // input gets the default address and is never left blank.
        if (!ClientProperties.getInstance().get(ServerProperties.TSA_SERVER_ADDRESS, "https://servizi.arubapec.it/tsa/ngrequest.php").isEmpty())
            serverAddressInput.setText(ClientProperties.getInstance().get(ServerProperties.TSA_SERVER_ADDRESS, "https://servizi.arubapec.it/tsa/ngrequest.php"));
        else
            serverAddressInput.setText("https://servizi.arubapec.it/tsa/ngrequest.php");
        // Account, password and policy are copied only when their stored values are non-empty;
        // otherwise the inputs keep their initial content.
        if (!ClientProperties.getInstance().get(ServerProperties.TSA_ACCOUNT, "").isEmpty())
            accountInput.setText(ClientProperties.getInstance().get(ServerProperties.TSA_ACCOUNT, ""));
        if (!ClientProperties.getInstance().get(ServerProperties.TSA_PASSWORD, "").isEmpty())
            passwordInput.setText(ClientProperties.getInstance().get(ServerProperties.TSA_PASSWORD, ""));
        if (!ClientProperties.getInstance().get(ServerProperties.TSA_POLICY, "").isEmpty())
            policyInput.setText(ClientProperties.getInstance().get(ServerProperties.TSA_POLICY, ""));

        // These handlers bypass tsaBean and set MARK_ALWAYS to "true" or "false" at once, so the
        // choice holds even if writeProperties never runs.
        markAlwaysYesButton.onChange(() -> ClientProperties.getInstance()
                .set(UserProperties.MARK_ALWAYS, "true", ClientProperties.Priority.USER));
        markAlwaysNoButton.onChange(() -> ClientProperties.getInstance()
                .set(UserProperties.MARK_ALWAYS, "false", ClientProperties.Priority.USER));
        // Takes the property key, the No button, the Yes button and "true", in that order; the
        // verify panel uses the same call shape for each of its yes/no pairs.
        SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(
                UserProperties.MARK_ALWAYS, markAlwaysNoButton, markAlwaysYesButton, "true"
        );

        // The "mark always" section is enabled only when local TSA credentials are configured
        if (StringUtils.isNotBlank(ClientProperties.getInstance().get(ServerProperties.TSA_ACCOUNT, "")) &&
                StringUtils.isNotBlank(ClientProperties.getInstance().get(ServerProperties.TSA_PASSWORD, ""))) {
            // This startup check reads only the stored account and password, not the address, and
            // uses isNotBlank instead of the isEmpty test used above, so a whitespace-only account
            // is put into the input but still disables the block.
            this.markAlwaysContainer.removeClass("divDisabled");
            ClientProperties.getInstance().set(ServerProperties.IS_LOCAL_TSA, "true", ClientProperties.Priority.USER);
        } else {
           // IS_LOCAL_TSA is written "false" only when divDisabled is not already present, so a
           // block that is already disabled causes no further property write.
           if (!this.markAlwaysContainer.hasClass("divDisabled")) {
               ClientProperties.getInstance().set(ServerProperties.IS_LOCAL_TSA, "false", ClientProperties.Priority.USER);
               this.markAlwaysContainer.addClass("divDisabled");
           }
        }

        // Only address, account and password get listeners, because those three fields decide
        // whether the block is enabled; changes to the policy field do not affect it.
        serverAddressInput.addJavaEventListener(DOMEvent.CHANGE, event -> updateTsaLocalState(), false);
        accountInput.addJavaEventListener(DOMEvent.CHANGE, event -> updateTsaLocalState(), false);
        passwordInput.addJavaEventListener(DOMEvent.CHANGE, event -> updateTsaLocalState(), false);
    }

    @Override
    protected void writeProperties() {
        // Reads the current text of all four inputs, blank values included, into the bean;
        // IS_LOCAL_TSA and MARK_ALWAYS are not part of the bean because they were already set
        // directly.
        tsaBean.setTSAAccount(accountInput.getText());
        tsaBean.setTSAPassword(passwordInput.getText());
        tsaBean.setTSAPolicy(policyInput.getText());
        tsaBean.setTSAServerAddress(serverAddressInput.getText());
        writeValuesOnSettings(tsaBean);
    }

    /**
     * Unlike the constructor, this checks the live input text and also requires a non-blank
     * address; for example, address "a", account "u" and password "  " fail the test, so the block
     * is disabled and IS_LOCAL_TSA becomes "false" if it was enabled, while in the enabled case
     * "true" is rewritten on every call.
     */
    private void updateTsaLocalState() {
        if (StringUtils.isNotBlank(serverAddressInput.getText()) &&
                StringUtils.isNotBlank(accountInput.getText()) &&
                StringUtils.isNotBlank(passwordInput.getText())) {
            this.markAlwaysContainer.removeClass("divDisabled");
            ClientProperties.getInstance().set(ServerProperties.IS_LOCAL_TSA, "true", ClientProperties.Priority.USER);
        } else {
            if (!this.markAlwaysContainer.hasClass("divDisabled")) {
                ClientProperties.getInstance().set(ServerProperties.IS_LOCAL_TSA, "false", ClientProperties.Priority.USER);
                this.markAlwaysContainer.addClass("divDisabled");
            }
        }
    }
}
