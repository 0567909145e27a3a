/*
 * Builds the functionality settings page as three boxes (encrypt, decrypt and timestamp), each a
 * header plus a show/hide pair of radio buttons placed under the parent element handed to
 * SettingsPanel. Every button's change handler writes the literal string "true" or "false" into
 * the shared ClientProperties singleton at USER priority, under its own UserProperties key
 * (SHOW_CIFRA, SHOW_DECIFRA, SHOW_MARCA), so no setting is kept in this object. After both
 * handlers of a pair are attached, SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler
 * receives the key, the hide button, the show button and "true", with the same call shape for all
 * three boxes.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

public class SettingsFunctionalityPanel extends SettingsPanel {

  /**
   * Bundle base name shared with the other settings panels; every header and button label on this
   * page is fetched from it with i18n.get by key.
   */
  private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

  /**
   * Encrypt box: the container added under the parent, its header and its two radio buttons; the
   * decrypt and timestamp groups below repeat this layout.
   */
  private DivContainer cryptContainer;
  private DivContainer cryptHeader;
  private CGRadioButton cryptShowButton;
  private CGRadioButton cryptHideButton;

  private DivContainer decryptContainer;
  private DivContainer decryptHeader;
  private CGRadioButton decryptShowButton;
  private CGRadioButton decryptHideButton;

  private DivContainer timestampContainer;
  private DivContainer timestampHeader;
  private CGRadioButton timestampShowButton;
  private CGRadioButton timestampHideButton;

  public SettingsFunctionalityPanel(DOMElement parent, View view) {
    super(parent, view);

    // Each of the three box containers gets the same layout class, so changing that class affects
    // all of them together.
    this.cryptContainer = new DivContainer("settings_funzionalita_cifra_container", this.parent, this.view);
    this.cryptContainer.addClass("settings_three_in_a_row_options");
    this.cryptHeader = new DivContainer("settings_funzionalita_cifra_header", this.cryptContainer, this.view);
    this.cryptHeader.setInnerHTML(i18n.get("settings_functionality_crypt"));
    this.cryptHeader.addClass("settings_box_header");
    // Show and hide buttons share the same last constructor argument, distinct from the value used
    // by the decrypt and timestamp pairs, so each box's pair is set apart from the others by it.
    this.cryptShowButton = new CGRadioButton("settings_funzionalita_cifra_radio_button_show", this.cryptContainer,
        this.view, i18n.get("settings_functionality_show"), "settings_funzionalita_cifra_radio_button");
    this.cryptShowButton.addClass("settings_radio_buttons");
    // Stores the text "true", not a boolean, so readers of SHOW_CIFRA compare strings; USER
    // priority is passed on every write from this page.
    this.cryptShowButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_CIFRA, "true", ClientProperties.Priority.USER));
    this.cryptHideButton = new CGRadioButton("settings_funzionalita_cifra_radio_button_hide", this.cryptContainer,
        this.view, i18n.get("settings_functionality_not_show"), "settings_funzionalita_cifra_radio_button");
    this.cryptHideButton.addClass("settings_radio_buttons");
    this.cryptHideButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_CIFRA, "false", ClientProperties.Priority.USER));
    // Hide button first, show button second, "true" last: in every call in these panels the second
    // button is the one whose handler writes the passed value, so keep that order when adding a
    // box.
    SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.SHOW_CIFRA, this.cryptHideButton, this.cryptShowButton, "true");

    this.decryptContainer = new DivContainer("settings_funzionalita_decifra_container", this.parent, this.view);
    this.decryptContainer.addClass("settings_three_in_a_row_options");
    this.decryptHeader = new DivContainer("settings_funzionalita_decifra_header", this.decryptContainer, this.view);
    this.decryptHeader.setInnerHTML(i18n.get("settings_functionality_decrypt"));
    this.decryptHeader.addClass("settings_box_header");
    this.decryptShowButton = new CGRadioButton("settings_funzionalita_decifra_radio_button_show", this.decryptContainer,
        this.view, i18n.get("settings_functionality_show"), "settings_funzionalita_decifra_radio_button");
    this.decryptShowButton.addClass("settings_radio_buttons");
    // Same pattern as the encrypt pair, writing to SHOW_DECIFRA.
    this.decryptShowButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_DECIFRA, "true", ClientProperties.Priority.USER));
    this.decryptHideButton = new CGRadioButton("settings_funzionalita_decifra_radio_button_hide", this.decryptContainer,
        this.view, i18n.get("settings_functionality_not_show"), "settings_funzionalita_decifra_radio_button");
    this.decryptHideButton.addClass("settings_radio_buttons");
    this.decryptHideButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_DECIFRA, "false", ClientProperties.Priority.USER));
    // Hide first, show second, as in the encrypt box.
    SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.SHOW_DECIFRA, this.decryptHideButton, this.decryptShowButton, "true");

    this.timestampContainer = new DivContainer("settings_funzionalita_marca_temporale_container", this.parent, this.view);
    this.timestampContainer.addClass("settings_three_in_a_row_options");
    this.timestampHeader = new DivContainer("settings_funzionalita_marca_temporale_header", this.timestampContainer, this.view);
    this.timestampHeader.setInnerHTML(i18n.get("settings_functionality_mark"));
    this.timestampHeader.addClass("settings_box_header");
    this.timestampShowButton = new CGRadioButton("settings_funzionalita_marca_temporale_radio_button_show", this.timestampContainer,
        this.view, i18n.get("settings_functionality_show"), "settings_funzionalita_marca_temporale_radio_button");
    this.timestampShowButton.addClass("settings_radio_buttons");
    // Same pattern again, writing to SHOW_MARCA.
    this.timestampShowButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_MARCA, "true", ClientProperties.Priority.USER));
    this.timestampHideButton = new CGRadioButton("settings_funzionalita_marca_temporale_radio_button_hide", this.timestampContainer,
        this.view, i18n.get("settings_functionality_not_show"), "settings_funzionalita_marca_temporale_radio_button");
    this.timestampHideButton.addClass("settings_radio_buttons");
    this.timestampHideButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.SHOW_MARCA, "false", ClientProperties.Priority.USER));
    // Argument order matches the two boxes above.
    SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.SHOW_MARCA, this.timestampHideButton, this.timestampShowButton, "true");
  }
}
