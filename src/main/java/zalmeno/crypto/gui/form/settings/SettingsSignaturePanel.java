/*
 * Builds the signature settings page with three radio groups: default signing mode (last used,
 * device or remote), default PDF format (CAdES or PAdES) and default XML format (CAdES or XAdES).
 * Format buttons are labelled with SignatureFacade.SignatureType names, and their handlers store
 * those same names. The mode group's initial selection is made here from stored properties before
 * any handler exists; the two format groups are passed to SettingsUtils after their handlers are
 * attached. Every write goes to ClientProperties at USER priority, and the containers are kept
 * only as locals.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.functionality.SignatureFacade;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

public class SettingsSignaturePanel extends SettingsPanel {

  private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
  /**
   * The three mode buttons share one last constructor argument; the PDF and XML pairs each use
   * their own.
   */
  private CGRadioButton lastUsedButton;
  private CGRadioButton deviceButton;
  private CGRadioButton remoteButton;

  private CGRadioButton pdfCadesButton;
  private CGRadioButton pdfPadesButton;

  private CGRadioButton xmlCadesButton;
  private CGRadioButton xmlXadesButton;

  public SettingsSignaturePanel(DOMElement parent, View view) {
    super(parent, view);

    DivContainer signMethodContainer = new DivContainer("settings_firma_default_sign_method_container", this.parent, this.view);
    DivContainer signMethodHeader = new DivContainer("settings_firma_default_sign_method_header", signMethodContainer, this.view);
    signMethodHeader.setInnerHTML(i18n.get("settings_firma_default_sign_method"));
    signMethodHeader.addClass("settings_box_header");
    this.lastUsedButton = new CGRadioButton("settings_firma_default_sign_method_lastused", signMethodContainer, this.view,
        i18n.get("settings_signature_default_format_lastused"), "settings_firma_default_sign_method_radio_button");
    this.lastUsedButton.addClass("settings_radio_buttons");
    this.deviceButton = new CGRadioButton("settings_firma_default_sign_method_device", signMethodContainer, this.view,
        i18n.get("settings_signature_default_format_device"), "settings_firma_default_sign_method_radio_button");
    this.deviceButton.addClass("settings_radio_buttons");
    this.remoteButton = new CGRadioButton("settings_firma_default_sign_method_remote", signMethodContainer, this.view,
        i18n.get("settings_signature_default_format_remote"), "settings_firma_default_sign_method_radio_button");
    this.remoteButton.addClass("settings_radio_buttons");

    DivContainer pdfFormatContainer = new DivContainer("settings_firma_default_pdf_format_container", this.parent, this.view);
    pdfFormatContainer.addClass("settings_firma_default_pdf_format_container");
    DivContainer pdfFormatHeader = new DivContainer("settings_firma_default_pdf_format_header", pdfFormatContainer, this.view);
    pdfFormatHeader.setInnerHTML(i18n.get("settings_signature_default_pdf_format"));
    pdfFormatHeader.addClass("settings_box_header");
    // Label comes from the signature type's name rather than the i18n bundle, and the handler
    // below stores that same name.
    this.pdfCadesButton = new CGRadioButton("settings_firma_default_pdf_format_radio_button_cades", pdfFormatContainer, this.view,
        SignatureFacade.SignatureType.CADES.getName(), "settings_firma_default_pdf_format_radio_button");
    this.pdfCadesButton.addClass("settings_radio_buttons");
    this.pdfPadesButton = new CGRadioButton("settings_firma_default_pdf_format_radio_button_pades", pdfFormatContainer, this.view,
        SignatureFacade.SignatureType.PADES.getName(), "settings_firma_default_pdf_format_radio_button");
    this.pdfPadesButton.addClass("settings_radio_buttons");

    DivContainer xmlFormatContainer = new DivContainer("settings_firma_default_xml_format_container", this.parent, this.view);
    DivContainer xmlFormatHeader = new DivContainer("settings_firma_default_xml_format_header", xmlFormatContainer, this.view);
    xmlFormatHeader.setInnerHTML(i18n.get("settings_signature_default_xml_format"));
    xmlFormatHeader.addClass("settings_box_header");
    this.xmlCadesButton = new CGRadioButton("settings_firma_default_xml_format_radio_button_cades", xmlFormatContainer, this.view,
        SignatureFacade.SignatureType.CADES.getName(), "settings_firma_default_xml_format_radio_button");
    this.xmlCadesButton.addClass("settings_radio_buttons");
    this.xmlXadesButton = new CGRadioButton("settings_firma_default_xml_format_radio_button_xades", xmlFormatContainer, this.view,
        SignatureFacade.SignatureType.XADES.getName(), "settings_firma_default_xml_format_radio_button");
    this.xmlXadesButton.addClass("settings_radio_buttons");

    // Remote is selected if either the stored mode is "remote" or the application-level
    // DEFAULT_REMOTE_SIGNATURE is "true", so the app flag overrides a stored "device". A missing
    // mode defaults to "last_used", and unknown values such as "abc" also fall through to last
    // used.
    if ("remote".equals(ClientProperties.getInstance().get(UserProperties.DEFAULT_SIGNATURE_MODE, "last_used"))
        || "true".equals(ClientProperties.getInstance().get(AppProperties.DEFAULT_REMOTE_SIGNATURE, "false"))) {
      // Runs before the onChange handlers below are attached, so those handlers cannot run for
      // this initial selection and DEFAULT_SIGNATURE_MODE is not written here, even when the app
      // flag forced remote.
      this.remoteButton.check(true);
    } else if ("device".equals(ClientProperties.getInstance().get(UserProperties.DEFAULT_SIGNATURE_MODE, "last_used"))) {
      this.deviceButton.check(true);
    } else {
      this.lastUsedButton.check(true);
    }

    // Each mode handler stores a fixed token: "last_used", "device" or "remote", the same strings
    // read above.
    this.lastUsedButton.onChange(() -> ClientProperties.getInstance()
        .set(UserProperties.DEFAULT_SIGNATURE_MODE, "last_used", ClientProperties.Priority.USER));
    this.deviceButton.onChange(() -> ClientProperties.getInstance()
        .set(UserProperties.DEFAULT_SIGNATURE_MODE, "device", ClientProperties.Priority.USER));
    this.remoteButton.onChange(() -> ClientProperties.getInstance()
        .set(UserProperties.DEFAULT_SIGNATURE_MODE, "remote", ClientProperties.Priority.USER));
    this.pdfCadesButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.DEFAULT_PDF_FORMAT,
        SignatureFacade.SignatureType.CADES.getName(), ClientProperties.Priority.USER));
    this.pdfPadesButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.DEFAULT_PDF_FORMAT,
        SignatureFacade.SignatureType.PADES.getName(), ClientProperties.Priority.USER));

    // PAdES button first, CAdES second, with the CADES name as the value: the second button is the
    // one whose handler writes that value, as in the other panels' calls.
    SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.DEFAULT_PDF_FORMAT, this.pdfPadesButton, this.pdfCadesButton,
        SignatureFacade.SignatureType.CADES.getName());

    // The XML group reuses the CADES name, so DEFAULT_PDF_FORMAT and DEFAULT_XML_FORMAT can hold
    // the same string and differ only by key.
    this.xmlCadesButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.DEFAULT_XML_FORMAT,
        SignatureFacade.SignatureType.CADES.getName(), ClientProperties.Priority.USER));
    this.xmlXadesButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.DEFAULT_XML_FORMAT,
        SignatureFacade.SignatureType.XADES.getName(), ClientProperties.Priority.USER));

    // XAdES first, CAdES second, with CADES as the value, in the same order as the PDF group.
    SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.DEFAULT_XML_FORMAT, this.xmlXadesButton, this.xmlCadesButton,
        SignatureFacade.SignatureType.CADES.getName());
  }
}
