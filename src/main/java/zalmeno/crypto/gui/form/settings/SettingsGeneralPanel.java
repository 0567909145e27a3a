/*
 * Builds the general settings page: language, open-folder-after-output, output-folder choice, an
 * automatic-hour checkbox and a timezone combo box, all under the parent given to SettingsPanel.
 * The timezone list is read once, when the class initialises, from timezones.json into a static
 * SettingsTimezoneList and drives both the combo box options and the UTC value stored on
 * selection. Each control writes its choice into ClientProperties at USER priority; the language
 * radios always reveal the caller's contentContainer, while the checkbox and combo box reveal it
 * only after changedAutomatically is set to false. The constructor reads stored properties to pick
 * initial selections and ends by filling the timezone list, which can also rewrite TIME_ZONE.
 */
package zalmeno.crypto.gui.form.settings;

import com.google.gson.Gson;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGRadioButton;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

import it.actalis.ellips.capi.core.msg.LanguagesCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

public class SettingsGeneralPanel extends SettingsPanel {

  private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
  /**
   * Filled by the static block below before any instance exists; all panels share it and this
   * class's code only reads it.
   */
  private static SettingsTimezoneList timezoneList;

  static {
    Gson gson = new Gson();
    try (final InputStream in = SettingsGeneralPanel.class.getResourceAsStream("/zalmeno/crypto/gui/form/settings/timezones.json")) {
      // Gson maps the JSON onto SettingsTimezoneList; an IOException, including one from closing
      // the stream, is rethrown as ExceptionInInitializerError, so the class fails to initialise
      // and later uses of it get NoClassDefFoundError.
      timezoneList = gson.fromJson(gson.newJsonReader(new InputStreamReader(in)), SettingsTimezoneList.class);
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private DivContainer languageContainer;
  private DivContainer languageHeader;
  private CGRadioButton italianButton;
  private CGRadioButton englishButton;

  private DivContainer outputFolderContainer;
  private DivContainer outputFolderHeader;
  private CGRadioButton openFolderYesButton;
  private CGRadioButton openFolderNoButton;

  private DivContainer signatureOutputContainer;
  private DivContainer signatureOutputHeader;
  private CGRadioButton signatureOutputDefaultButton;
  private CGRadioButton signatureOutputSameButton;

  private DivContainer timezoneContainer;
  private DivContainer timezoneHeader;
  private CGComboBox<String> timezoneComboBox;

  private DivContainer automaticHourContainer;
  private DivContainer automaticHourHeader;
  private CGCheckBox automaticHourCheckBox;
  /**
   * Starts true, so during construction and until setChangedAutomatically(false) is called,
   * checkbox and timezone changes update properties without revealing contentContainer; the
   * language handlers ignore this flag.
   */
  private boolean changedAutomatically = true;

  /**
   * Assigned only at the very end of the constructor; the handlers registered there capture the
   * constructor parameter of the same name, not this field, so they work even though the field is
   * still unset when they are created.
   */
  private final DivContainer contentContainer;

  public void setChangedAutomatically(boolean changedAutomatically) {
    this.changedAutomatically = changedAutomatically;
  }

  public SettingsGeneralPanel(DOMElement parent, View view, DivContainer contentContainer) {
    super(parent, view);

    this.languageContainer = new DivContainer("settings_generali_language_container", this.parent, this.view);
    this.languageContainer.addClass("settings_genericdiv_width");
    this.languageHeader = new DivContainer("settings_generali_output_language_header", this.languageContainer, this.view);
    this.languageHeader.setInnerHTML(i18n.get("settings_general_language"));
    this.languageHeader.addClass("settings_box_header");
    this.italianButton = new CGRadioButton("settings_generali_language_radio_button_italian", this.languageContainer,
        this.view, i18n.get("settings_general_language_it"), "settings_generali_language_radio_button");
    this.italianButton.addClass("settings_radio_buttons");
    this.englishButton = new CGRadioButton("settings_generali_language_radio_button_english", this.languageContainer,
        this.view, i18n.get("settings_general_language_en"), "settings_generali_language_radio_button");
    this.englishButton.addClass("settings_radio_buttons");

    this.outputFolderContainer = new DivContainer("settings_generali_output_folder_container", this.parent, this.view);
    this.outputFolderHeader = new DivContainer("settings_generali_output_folder_header", this.outputFolderContainer, this.view);
    this.outputFolderHeader.setInnerHTML(i18n.get("settings_general_open_folder"));
    this.outputFolderHeader.addClass("settings_box_header");
    this.openFolderYesButton = new CGRadioButton("settings_generali_output_folder_radio_button_true", this.outputFolderContainer,
        this.view, i18n.get("settings_general_open_folder_yes"), "settings_generali_output_folder_radio_button");
    this.openFolderYesButton.addClass("settings_radio_buttons");
    this.openFolderNoButton = new CGRadioButton("settings_generali_output_folder_radio_button_false", this.outputFolderContainer,
        this.view, i18n.get("settings_general_open_folder_no"), "settings_generali_output_folder_radio_button");
    this.openFolderNoButton.addClass("settings_radio_buttons");

    this.signatureOutputContainer = new DivContainer("settings_firma_default_output_folder_container", this.parent, this.view);
    this.signatureOutputContainer.addClass("settings_firma_default_output_folder_container");
    this.signatureOutputHeader = new DivContainer("settings_firma_default_output_folder_header", this.signatureOutputContainer, this.view);
    this.signatureOutputHeader.setInnerHTML(i18n.get("settings_signature_output_default"));
    this.signatureOutputHeader.addClass("settings_box_header");

    this.signatureOutputDefaultButton = new CGRadioButton("settings_firma_default_output_folder_radio_button_default", this.signatureOutputContainer,
        this.view, i18n.get("settings_signature_output_default_select"), "settings_firma_default_output_folder_radio_button");
    this.signatureOutputDefaultButton.addClass("settings_radio_buttons");
    this.signatureOutputSameButton = new CGRadioButton("settings_firma_default_output_folder_radio_button_same", this.signatureOutputContainer,
        this.view, i18n.get("settings_signature_output_default_same"), "settings_firma_default_output_folder_radio_button");
    this.signatureOutputSameButton.addClass("settings_radio_buttons");

    this.automaticHourContainer = new DivContainer("settings_generali_automaticHour_container", this.parent, this.view);
    this.automaticHourContainer.addClass("settings_generali_automaticHour_container");
    this.automaticHourHeader = new DivContainer("settings_generali_automaticHour_header", this.automaticHourContainer, this.view);
    this.automaticHourHeader.setInnerHTML(i18n.get("settings_general_automatic_hour"));
    this.automaticHourHeader.addClass("settings_box_header");
    this.automaticHourCheckBox = new CGCheckBox("settings_generali_automaticHour_checkbox", this.automaticHourContainer,
        this.view, i18n.get("settings_general_automatic_hour_checkbox_label"));
    this.automaticHourCheckBox.addClass("settings_checkbox");

    this.timezoneContainer = new DivContainer("settings_generali_timezone_container", this.parent, this.view);
    this.timezoneContainer.addClass("settings_generali_timezone_container");
    this.timezoneHeader = new DivContainer("settings_generali_timezone_header", this.timezoneContainer, this.view);
    this.timezoneHeader.setInnerHTML(i18n.get("settings_general_timezone"));
    this.timezoneHeader.addClass("settings_box_header");
    this.timezoneComboBox = new CGComboBox<>("settings_generali_timezone_combobox",
        this.timezoneContainer, this.view, this.parent.getId(), "cg-combobox-items-UTC");
    this.timezoneComboBox.addComboBoxClass("settings_generali_timezone_combobox");

    // Handlers are registered before the initial language selection below; each stores the
    // LanguagesCode enum name ("IT" or "EN") and shows contentContainer regardless of
    // changedAutomatically.
    this.italianButton.onChange(() -> {
      ClientProperties.getInstance().set(UserProperties.LANGUAGE, LanguagesCode.IT.name(), ClientProperties.Priority.USER);
      contentContainer.setVisible(true);
    });
    this.englishButton.onChange(() -> {
      ClientProperties.getInstance().set(UserProperties.LANGUAGE, LanguagesCode.EN.name(), ClientProperties.Priority.USER);
      contentContainer.setVisible(true);
    });

    // No stored language, so fall back to the JVM's user.language and user.country. Only en_US and
    // en_GB pick English: en_IE or fr_FR pick Italian, and a missing country joins as "en_null",
    // which also picks Italian.
    if (ClientProperties.getInstance().get(UserProperties.LANGUAGE, "").isEmpty()) {
      String country = System.getProperty("user.country");
      String language = System.getProperty("user.language");

      if ((language + "_" + country).equals("en_US") || (language + "_" + country).equals("en_GB")) {
        this.englishButton.check(false);
      } else {
        this.italianButton.check(false);
      }
    } else {
      // The stored value is upper-cased before the comparison, so "it" and "IT" both select
      // Italian; any other non-empty value, such as "EN" or "de", selects English.
      if (LanguagesCode.IT.name().equals(ClientProperties.getInstance().get(UserProperties.LANGUAGE, LanguagesCode.IT.name()).toUpperCase())) {
        this.italianButton.check(false);
      } else {
        this.englishButton.check(false);
      }
    }

    this.openFolderYesButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.OPEN_FOLDER_BEHAVIOR, "true", ClientProperties.Priority.USER));
    this.openFolderNoButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.OPEN_FOLDER_BEHAVIOR, "false", ClientProperties.Priority.USER));
    // The default-folder button writes "false" and the same-folder button writes "true" for
    // OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER.
    this.signatureOutputDefaultButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "false", ClientProperties.Priority.USER));
    this.signatureOutputSameButton.onChange(() -> ClientProperties.getInstance().set(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, "true", ClientProperties.Priority.USER));

    // The button whose handler writes "false" goes first and the "true" one second, the order used
    // by every call of this helper.
    SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.OUTPUT_FOLDER_SAME_AS_DOCUMENT_FOLDER, this.signatureOutputDefaultButton, this.signatureOutputSameButton, "true");

    // A missing AUTOMATIC_HOUR counts as "true", so the box starts checked; any other stored value
    // leaves it as created. This runs before the change handler below is attached.
    if ("true".equals(ClientProperties.getInstance().get(UserProperties.AUTOMATIC_HOUR, "true"))) {
      this.automaticHourCheckBox.check(true);
    }

    // Stores the current checked state as the text "true" or "false".
    this.automaticHourCheckBox.onChange(() -> {
      ClientProperties.getInstance().set(UserProperties.AUTOMATIC_HOUR, this.automaticHourCheckBox.isChecked()
          ? "true" : "false", ClientProperties.Priority.USER);

      if (!changedAutomatically) {
        contentContainer.setVisible(true);
      }
    });

    // Maps the selected description back to its bean by exact text match and stores that bean's
    // UTC string; the first matching entry wins, and if none matches, TIME_ZONE is left unchanged.
    this.timezoneComboBox.onChange(() -> {
      String value = this.timezoneComboBox.getSelectedValue().toString();

      for (SettingsTimezoneBean timezoneBean : timezoneList.getTimezoneList()) {
        if (timezoneBean.getDescription().equals(value)) {
          ClientProperties.getInstance().set(UserProperties.TIME_ZONE, timezoneBean.getUtc(), ClientProperties.Priority.USER);
          break;
        }
      }

      if (!changedAutomatically) {
        contentContainer.setVisible(true);
      }
    });

    // Same argument order as the output-folder call: the "false" button, then the "true" one.
    SettingsUtils.changeDefaultTrueOrFalseRadioButtonsHandler(UserProperties.OPEN_FOLDER_BEHAVIOR, this.openFolderNoButton, this.openFolderYesButton, "true");

    // Runs after the combo box handler is attached and while changedAutomatically is still true,
    // so if setting the initial timezone fires that handler, contentContainer is not revealed.
    this.populateTimezones();

    this.contentContainer = contentContainer;
  }

  /**
   * Fills the combo box with every timezone description and selects the entry whose whole-hour
   * value matches the offset of the stored GMT-style TIME_ZONE or, failing that, of the JVM's
   * default zone.
   */
  private void populateTimezones() {
    int defaultOffset = 0;
    String timezoneSaved = ClientProperties.getInstance().get(UserProperties.TIME_ZONE, "");

    // Only stored values starting with "GMT" are parsed; TimeZone.getTimeZone returns GMT for an
    // ID it cannot parse, giving 0. Raw offsets are in milliseconds and integer division truncates
    // toward zero: "GMT+05:30" is 19,800,000 ms, giving 5, and "GMT-03:30" is -12,600,000 ms,
    // giving -3.
    if (!timezoneSaved.isEmpty() && timezoneSaved.startsWith("GMT")) {
      TimeZone timeZone = TimeZone.getTimeZone(timezoneSaved);
      defaultOffset = timeZone.getRawOffset() / 3600000;
    } else {
      // The raw offset ignores daylight saving, so a zone at UTC+1 in winter and UTC+2 in summer
      // yields 1 all year. TIME_ZONE is then replaced by the first list entry's UTC string, while
      // the selection below still follows this JVM offset.
      TimeZone timeZone = TimeZone.getDefault();
      defaultOffset = timeZone.getRawOffset() / 3600000;
      timezoneSaved = timezoneList.getTimezoneList().get(0).getUtc();
      ClientProperties.getInstance().set(UserProperties.TIME_ZONE, timezoneSaved, ClientProperties.Priority.USER);
    }

    String defaultTimezone = "";
    int x = 0;

    // Options get ids timezone_0, timezone_1 and so on in list order. The loop does not stop on a
    // match, so when several entries share the offset the last one is selected; when none matches,
    // an empty description is passed to setSelected.
    for (SettingsTimezoneBean timezoneBean : timezoneList.getTimezoneList()) {
      this.timezoneComboBox.addOption(timezoneBean.getDescription(), timezoneBean.getDescription(), "timezone_" + x, "cg-combobox-items-with-bottom-UTC");
      x++;

      if (timezoneBean.getValue() == defaultOffset) {
        defaultTimezone = timezoneBean.getDescription();
      }
    }

    this.timezoneComboBox.setSelected(defaultTimezone);
  }
}
