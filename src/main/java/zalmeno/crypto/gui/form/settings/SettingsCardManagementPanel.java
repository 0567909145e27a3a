/*
 * Builds a settings panel where the user picks a smart card and then changes its PIN, unblocks the
 * PIN with the PUK, or changes the PUK, each on its own tab. The constructor creates every DOM
 * element and wires three submit handlers. Each handler checks its inputs locally, gets a token
 * from the card chosen in the combo box, runs the token operation and releases the token in a
 * finally block. CardCertificateListHandler pushes card list updates into refreshCardList through
 * a listener, and CardMonitor reload events show and hide a wait animation. closePanel unregisters
 * those listeners, and select chooses which tab is visible.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.form.settings.category.SubCategory;
import zalmeno.crypto.gui.model.handlers.CardHandler;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGRevealPasswordButton;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.TimedMessage;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pkcs11.card.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a reference to nearly every element it creates, so the tab switchers, the submit handlers
 * and refreshCardList can change classes, text, visibility and enabled state after construction.
 */
public class SettingsCardManagementPanel extends SettingsPanel {

    /**
     * Used by the submit handlers for error codes that have no dedicated alert and for token
     * failures outside the alert path, and by the card list listener.
     */
    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private DivContainer tabContainer;
    /**
     * Id of the element that loadingContainer is created under; the constructor falls back to
     * settings_mainContainer when it is null.
     */
    private String parentContainerId;


    /**
     * Parent for the error alerts. It stays hidden until showLoading runs just before an alert is
     * built, and each alert's close listener hides it again.
     */
    private DivContainer loadingContainer;
    private Button changePinTab;
    private Button unlockPinTab;
    private Button changePukTab;
    /**
     * Holds the left column and the three tab panes; the show methods keep exactly one pane
     * visible at a time.
     */
    private DivContainer tabMainContent;
    private DivContainer changePinContainer;
    private DivContainer unlockPinContainer;
    private DivContainer changePukContainer;
    private DivContainer leftContainer;
    private DivContainer description;
    private DivContainer statusContainer;
    private Paragraph statusText;
    private DivContainer comboboxLabel;
    private CGComboBox<Card> cardComboBox;

    private DivContainer changePinTextboxes;
    private DivContainer oldPinContainer;
    private DivContainer oldPinLabel;
    private DivContainer oldPinError;
    private PasswordInput oldPinInput;
    private DivContainer newPinContainer;
    private DivContainer newPinLabel;
    private DivContainer newPinError;
    private PasswordInput newPinInput;
    private DivContainer confirmPinContainer;
    private DivContainer confirmPinLabel;
    private DivContainer confirmPinError;
    private PasswordInput confirmPinInput;
    private Button changePinButton;

    private DivContainer unlockPinTextboxes;
    private DivContainer unlockPukContainer;
    private DivContainer unlockPukLabel;
    private DivContainer unlockPukError;
    private PasswordInput unlockPukInput;
    private DivContainer unlockNewPinContainer;
    private DivContainer unlockNewPinLabel;
    private DivContainer unlockNewPinError;
    private PasswordInput unlockNewPinInput;
    private DivContainer unlockConfirmPinContainer;
    private DivContainer unlockConfirmPinLabel;
    private DivContainer unlockConfirmPinError;
    private PasswordInput unlockConfirmPinInput;
    private Button unlockPinButton;
    private DivContainer changePukTextboxes;
    private DivContainer oldPukContainer;
    private DivContainer oldPukLabel;
    private DivContainer oldPukError;
    private PasswordInput oldPukInput;
    private DivContainer newPukContainer;
    private DivContainer newPukLabel;
    private DivContainer newPukError;
    private PasswordInput newPukInput;
    private DivContainer confirmPukContainer;
    private DivContainer confirmPukLabel;
    private DivContainer confirmPukError;
    private PasswordInput confirmPukInput;
    private Button changePukButton;
    /**
     * Made visible while CardMonitor reports a reload in progress and hidden when the reload ends,
     * through the two stored handlers below.
     */
    private DivContainer waitAnimation;
    /**
     * Held in a final field so closePanel can remove the same instance that the constructor
     * registered with CardCertificateListHandler.
     */
    private final Listener<List<CardHandler>> cardListListener;
    /**
     * This handler and the one after it are stored for the same reason: removing them from
     * CardMonitor in closePanel needs the instances that were added.
     */
    private final Runnable startReloadingHandler;
    private final Runnable endReloadingHandler;
    /**
     * Shared by all three tabs and shown after any successful PIN change, PIN unblock or PUK
     * change.
     */
    private TimedMessage successMessage;
    /**
     * Card the submit handlers act on. The combo box change callback and refreshCardList set it,
     * and it is null while the card list is empty.
     */
    private Card selectedCard;
    /**
     * Static lookup for the panel's strings; each text is fetched by key when an element is built
     * or a message is shown.
     */
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    /**
     * Builds the element tree in this order: tab bar, main content with the left column and three
     * tab panes, per-tab inputs with their submit handlers, then the loading container and the
     * listeners. The card list is filled once at the end, before the list listener is registered,
     * so the panel starts with the current cards and then follows updates.
     */
    public SettingsCardManagementPanel(DOMElement parent, final View view) {
        super(parent, view);

        // The tab bar and the main content both hang off the panel's parent; the tab buttons go
        // into tabContainer and the panes into tabMainContent.
        tabContainer = new DivContainer("settings_gestioneCarta_tabContainer", this.parent, this.view);
        tabContainer.addClass("settings_gestioneCarta_tabContainer");
        tabMainContent = new DivContainer("settings_gestioneCarta_tabMainContent", this.parent, this.view);
        tabMainContent.addClass("settings_gestioneCarta_tabMainContent");

        // Created with a fixed success text. Each submit handler calls setPosition before show, so
        // the message placement follows the current view size.
        successMessage = new TimedMessage("settings_card_timedMessage", this.parent, this.view, null);
        successMessage.setDuration(3000);
        successMessage.setInnerHTML(i18n.get("settings_cardmanagement_success"));
        final Image successMessageImage = new Image("ver_messageImg", successMessage, view);
        successMessageImage.setSource(ImageHandler.retrieveBase64Image("toast-check.svg"));
        successMessageImage.addClass("timedMessage_img");

        // The left column holds the description, status, wait animation and card selector, which
        // all three tabs share.
        leftContainer = new DivContainer("settings_gestioneCarta_leftContainer", tabMainContent, this.view);
        leftContainer.addClass("settings_gestioneCarta_leftContainer");
        description = new DivContainer("settings_gestioneCarta_description", leftContainer, view);
        description.addClass("settings_gestioneCarta_description");
        // Starts with the change-PIN description to match the pane that is visible first.
        description.setInnerHTML(i18n.get("settings_cardmanagement_description_changepin"));

        statusContainer = new DivContainer("settings_gestioneCarta_statusContainer", leftContainer, this.view);
        // Starts with the inactive class. refreshCardList switches between the active and inactive
        // classes on every card list update.
        statusContainer.addClass("settings_gestioneCarta_statusContainerInactive");
        // The supplied text is only the starting content; refreshCardList, called at the end of
        // the constructor, always replaces it with a localized status.
        statusText = new Paragraph("settings_gestioneCarta_statusText", statusContainer, this.view, () -> "Nessun dispositivo trovato");
        statusText.addClass("settings_gestioneCarta_statusText");

        waitAnimation = new DivContainer("settings_gestioneCarta_waitAnimation", leftContainer, this.view);
        waitAnimation.addClass("settings_gestioneCarta_waitAnimation");
        // Stays hidden until CardMonitor fires its start-reloading listener.
        waitAnimation.setVisible(false);

        comboboxLabel = new DivContainer("settings_gestioneCarta_combobox_label", leftContainer, this.view);
        comboboxLabel.setInnerHTML(i18n.get("settings_cardmanagement_select"));
        comboboxLabel.addClass("settings_gestioneCarta_combobox_label");
        // The last argument names settings_mainContainer, the same id the loading container falls
        // back to below.
        cardComboBox = new CGComboBox<>("settings_gestioneCarta_combobox", leftContainer, this.view, "settings_mainContainer");
        cardComboBox.replaceSelectedComboboxClass("settings_cg-combobox-selected");
        // Keeps selectedCard in step with the user's choice, so the submit handlers act on the
        // card the selector currently shows.
        cardComboBox.onChange(() -> selectedCard = cardComboBox.getSelectedValue());
        cardComboBox.addComboBoxClass("settings_gestioneCarta_combobox");

        changePinContainer = new DivContainer("settings_gestioneCarta_cambioPin_container", tabMainContent, this.view);
        unlockPinContainer = new DivContainer("settings_gestioneCarta_sbloccoPin_container", tabMainContent, this.view);
        changePukContainer = new DivContainer("settings_gestioneCarta_cambioPuk_container", tabMainContent, this.view);
        changePinContainer.addClass("settings_gestioneCarta_tabContent");
        unlockPinContainer.addClass("settings_gestioneCarta_tabContent");
        changePukContainer.addClass("settings_gestioneCarta_tabContent");
        // Only the change-PIN pane starts visible, which matches the active class put on its tab
        // button below.
        unlockPinContainer.setVisible(false);
        changePukContainer.setVisible(false);

        changePinTab = new Button("settings_gestioneCarta_cambioPin", tabContainer, view, () -> i18n.get("settings_cardmanagement_change_pin_button"));
        changePinTab.addClass("settings_gestioneCarta_tab_button");
        changePinTab.addClass("settings_gestioneCarta_tab_active");
        changePinTab.setStyle("marginLeft", "0px");
        // Each tab button calls its show method, which sets the active class, the pane visibility
        // and the description text together.
        changePinTab.onClick(event -> showChangePinTab());
        unlockPinTab = new Button("settings_gestioneCarta_sbloccoPin", tabContainer, view, () -> i18n.get("settings_cardmanagement_unlock_pin_button"));
        unlockPinTab.addClass("settings_gestioneCarta_tab_button");

        unlockPinTab.onClick(event -> showUnlockPinTab());
        changePukTab = new Button("settings_gestioneCarta_cambioPuk", tabContainer, view, () -> i18n.get("settings_cardmanagement_change_puk"));
        changePukTab.addClass("settings_gestioneCarta_tab_button");
        changePukTab.onClick(event -> showChangePukTab());

        // Tab cambio pin
        changePinTextboxes = new DivContainer("settings_gestioneCarta_cambioPin_textboxes_container", changePinContainer, view);
        changePinTextboxes.addClass("settings_gestioneCarta_textboxes_container");

        oldPinContainer = new DivContainer("settings_gestioneCarta_cambioPin_vecchioPin_container", changePinTextboxes, view);
        oldPinContainer.addClass("settings_gestioneCarta_inner_container");
        oldPinLabel = new DivContainer("settings_gestioneCarta_cambioPin_vecchioPin_label", oldPinContainer, view);
        oldPinLabel.setInnerHTML(i18n.get("settings_cardmanagement_old_pin"));
        oldPinLabel.addClass("settings_inputText_label");
        oldPinError = new DivContainer("settings_gestioneCarta_cambioPin_vecchioPin_error", oldPinContainer, view);
        oldPinError.addClass("settings_inputText_errorlabel");
        // CGRevealPasswordButton receives both the input and this wrapper. The same wrapper, input
        // and reveal-button group repeats for every secret field in the panel.
        DivContainer oldPinInput2WithIcon = new DivContainer("settings_gestioneCarta_cambioPin_vecchioPin_container2", oldPinContainer, view);
        oldPinInput2WithIcon.addClass("settings_passwordContainer_bigger");
        oldPinInput = new PasswordInput("settings_gestioneCarta_cambioPin_vecchioPin", oldPinInput2WithIcon, view);
        oldPinInput.addClass("cg-textInput");
        oldPinInput.addClass("settings_textBox");
        new CGRevealPasswordButton("settings_gestioneCarta_cambioPin_vecchioPin_HideIcon", oldPinInput, oldPinInput2WithIcon, view, "settings_showHideIcon");

        newPinContainer = new DivContainer("settings_gestioneCarta_cambioPin_nuovoPin_container", changePinTextboxes, view);
        newPinContainer.addClass("settings_gestioneCarta_inner_container");
        newPinLabel = new DivContainer("settings_gestioneCarta_cambioPin_nuovoPin_label", newPinContainer, view);
        newPinLabel.setInnerHTML(i18n.get("settings_cardmanagement_new_pin"));
        newPinLabel.addClass("settings_inputText_label");
        newPinError = new DivContainer("settings_gestioneCarta_cambioPin_nuovoPin_error", newPinContainer, view);
        newPinError.addClass("settings_inputText_errorlabel");
        DivContainer newPinInput2WithIcon = new DivContainer("settings_gestioneCarta_cambioPin_nuovoPin_container2", newPinContainer, view);
        newPinInput2WithIcon.addClass("settings_passwordContainer_bigger");
        newPinInput = new PasswordInput("settings_gestioneCarta_cambioPin_nuovoPin", newPinInput2WithIcon, view);
        newPinInput.addClass("cg-textInput");
        newPinInput.addClass("settings_textBox");
        new CGRevealPasswordButton("settings_gestioneCarta_cambioPin_nuovoPin_HideIcon", newPinInput, newPinInput2WithIcon, view, "settings_showHideIcon");

        confirmPinContainer = new DivContainer("settings_gestioneCarta_cambioPin_confermaNuovoPin_container", changePinTextboxes, view);
        confirmPinContainer.addClass("settings_gestioneCarta_inner_container");
        confirmPinLabel = new DivContainer("settings_gestioneCarta_cambioPin_confermaNuovoPin_label", confirmPinContainer, view);
        confirmPinLabel.setInnerHTML(i18n.get("settings_cardmanagement_confirm_new_pin"));
        confirmPinLabel.addClass("settings_inputText_label");
        confirmPinError = new DivContainer("settings_gestioneCarta_cambioPin_confermaNuovoPin_error", confirmPinContainer, view);
        confirmPinError.addClass("settings_inputText_errorlabel");
        DivContainer confirmPinInput2WithIcon = new DivContainer("settings_gestioneCarta_cambioPin_confermaNuovoPin_container2", confirmPinContainer, view);
        confirmPinInput2WithIcon.addClass("settings_passwordContainer_bigger");
        confirmPinInput = new PasswordInput("settings_gestioneCarta_cambioPin_confermaNuovoPin", confirmPinInput2WithIcon, view);
        confirmPinInput.addClass("cg-textInput");
        confirmPinInput.addClass("settings_textBox");
        new CGRevealPasswordButton("settings_gestioneCarta_cambioPin_confermaNuovoPin_HideIcon", confirmPinInput, confirmPinInput2WithIcon, view, "settings_showHideIcon");

        // Submit button for the change-PIN tab; refreshCardList disables it while no card is
        // present.
        changePinButton = new Button("settings_gestioneCarta_cambioPin_button", changePinTextboxes, view);
        changePinButton.addClass("cg-button-secondary");
        changePinButton.addClass("settings_gestioneCarta_button");
        changePinButton.setInnerHTML(i18n.get("settings_cardmanagement_change_pin"));
        // Clears every field's error class and message first, so text from an earlier click does
        // not stay on screen. The checks then run in a fixed order, and the first failing one sets
        // its message and returns, so each click reports at most one validation error.
        changePinButton.onClick(event -> {
            oldPinInput.removeClass("settings_textBox_error");
            newPinInput.removeClass("settings_textBox_error");
            confirmPinInput.removeClass("settings_textBox_error");
            oldPinError.setInnerHTML("");
            newPinError.setInnerHTML("");
            confirmPinError.setInnerHTML("");

            // Empty fields are reported from top to bottom: old PIN, then new PIN, then
            // confirmation.
            if (oldPinInput.getText().isEmpty()) {
                oldPinError.setInnerHTML(i18n.get("settings_cardmanagement_insert_old_pin"));
                oldPinInput.addClass("settings_textBox_error");
                return;
            }

            if (newPinInput.getText().isEmpty()) {
                newPinError.setInnerHTML(i18n.get("settings_cardmanagement_insert_new_pin"));
                newPinInput.addClass("settings_textBox_error");
                return;
            }

            if (confirmPinInput.getText().isEmpty()) {
                confirmPinError.setInnerHTML(i18n.get("settings_cardmanagement_insert_confirm__new_pin"));
                confirmPinInput.addClass("settings_textBox_error");
                return;
            }

            // Equality is checked before the digit rule, so a mismatch is reported under the
            // confirmation field even when the new PIN also contains letters.
            if (!newPinInput.getText().equals(confirmPinInput.getText())) {
                confirmPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_different"));
                newPinInput.addClass("settings_textBox_error");
                confirmPinInput.addClass("settings_textBox_error");
                return;
            }

            // matches tests the whole string, so only a PIN made entirely of ASCII digits passes:
            // 1234 passes, while 12a4 and 12 34 both fail here.
            if (!newPinInput.getText().matches("[0-9]+")) {
                newPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_not_numbers"));
                newPinInput.addClass("settings_textBox_error");
                return;
            }
            if (newPinInput.getText().indexOf(' ') >= 0) {
                newPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_spaces"));
                newPinInput.addClass("settings_textBox_error");
                return;
            }

            // Declared outside the try so the finally block can release whatever token was
            // obtained, on success and on every failure path.
            TokenSpi tokenSpi = null;
            try {
                tokenSpi = selectedCard.getToken();
                // The length limits come from the token itself. With a minimum of 5 and a maximum
                // of 8, 1234 gets the short error and 123456789 the long one, and neither reaches
                // changePIN.
                if (newPinInput.getText().length() < tokenSpi.getMinPINLen()) {
                    newPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_short"));
                    newPinInput.addClass("settings_textBox_error");
                } else if (newPinInput.getText().length() > tokenSpi.getMaxPINLen()) {
                    newPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_long"));
                    newPinInput.addClass("settings_textBox_error");
                } else {
                    try {
                        // Only a CapiException thrown by this call reaches the inner catch and its
                        // alert. Failures from getToken or the length getters go to the outer
                        // catch, which logs them without showing the user anything.
                        tokenSpi.changePIN(oldPinInput.getText(), newPinInput.getText());

                        // Places the message 350 left of the horizontal middle and one tenth of
                        // the way down. In a 1200 by 800 view it lands at x 250, y 80.
                        successMessage.setPosition(view.getInnerCurrentWidth() / 2 - 350, view.getInnerCurrentHeight() / 10);
                        successMessage.show();

                        // The inputs are cleared only after a success, so after a failure the user
                        // can correct one field and resubmit without retyping the others.
                        oldPinInput.setText("");
                        newPinInput.setText("");
                        confirmPinInput.setText("");
                        view.redraw();
                    } catch (CapiException e) {
                        // One listener serves both the close button and the alert's own close
                        // event, so the loading container is hidden however the alert is
                        // dismissed.
                        final Listener onClose = closeEvent -> hideLoading();
                        final CGAlert.CGAlertBuilder builder = CGAlert.builder(view)
                                .setParent(loadingContainer)
                                .setType(CGAlert.AlertType.ERROR)
                                .setTitle(i18n.get("settings_cardmanagement_error_modal_title"))
                                .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, onClose))
                                .setOnClose(onClose);

                        // The loading container has to be visible before the alert is built
                        // because it is the alert's parent. startBuffering and stopBuffering
                        // bracket the build so its element changes go out in one buffered pass.
                        showLoading();
                        view.startBuffering();

                        // Each recognized code picks its own alert id and body key, and 2000 and
                        // 2001 share one alert. Any other code is logged and shown with the
                        // generic error text.
                        switch (e.getErrorCode()) {
                            case 2000:
                            case 2001:
                                builder.setAlertId("alertChangePinWrong")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_body")).build();
                                break;
                            case 2003:
                                builder.setAlertId("alertChangePinBlock")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_pin_locked")).build();
                                break;
                            case 2006:
                                builder.setAlertId("alertPinInvalid")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_pin_invalid")).build();
                                break;
                            case 2007:
                                builder.setAlertId("alertPinExpiredy")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_pin_expired")).build();
                                break;
                            default:
                                logger.error(e.getMessage(), e);
                                builder.setAlertId("alertPinExpiredy")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_generic_error")).build();
                        }

                        view.stopBuffering();
                    }
                }
            } catch (CapiException e) {
                // Reached only for failures outside changePIN, such as getting the token or
                // reading its length limits; no alert is shown for these.
                logger.error(e.getMessage(), e);
            } finally {
                // Releases the token on every outcome, including the length errors that never call
                // changePIN.
                if (tokenSpi != null)
                    TokenHelper.destroy(tokenSpi);
            }
        });

        // Tab sblocco Pin
        unlockPinTextboxes = new DivContainer("settings_gestioneCarta_sbloccoPin_textboxes_container", unlockPinContainer, view);
        unlockPinTextboxes.addClass("settings_gestioneCarta_textboxes_container");

        unlockPukContainer = new DivContainer("settings_gestioneCarta_sbloccoPin_puk_container", unlockPinTextboxes, view);
        unlockPukContainer.addClass("settings_gestioneCarta_inner_container");
        unlockPukLabel = new DivContainer("settings_gestioneCarta_sbloccoPin_puk_label", unlockPukContainer, view);
        unlockPukLabel.setInnerHTML(i18n.get("settings_cardmanagement_puk"));
        unlockPukLabel.addClass("settings_inputText_label");
        unlockPukError = new DivContainer("settings_gestioneCarta_sbloccoPin_puk_error", unlockPukContainer, view);
        unlockPukError.addClass("settings_inputText_errorlabel");
        DivContainer unlockPukInput2WithIcon = new DivContainer("settings_gestioneCarta_sbloccoPin_puk_container2", unlockPukContainer, view);
        unlockPukInput2WithIcon.addClass("settings_passwordContainer_bigger");
        unlockPukInput = new PasswordInput("settings_gestioneCarta_sbloccoPin_puk", unlockPukInput2WithIcon, view);
        unlockPukInput.addClass("cg-textInput");
        unlockPukInput.addClass("settings_textBox");
        new CGRevealPasswordButton("settings_gestioneCarta_sbloccoPin_puk_HideIcon", unlockPukInput, unlockPukInput2WithIcon, view, "settings_showHideIcon");

        unlockNewPinContainer = new DivContainer("settings_gestioneCarta_sbloccoPin_nuovoPin_container", unlockPinTextboxes, view);
        unlockNewPinContainer.addClass("settings_gestioneCarta_inner_container");
        unlockNewPinLabel = new DivContainer("settings_gestioneCarta_sbloccoPin_nuovoPin_label", unlockNewPinContainer, view);
        unlockNewPinLabel.setInnerHTML(i18n.get("settings_cardmanagement_new_pin"));
        unlockNewPinLabel.addClass("settings_inputText_label");
        unlockNewPinError = new DivContainer("settings_gestioneCarta_sbloccoPin_nuovoPin_error", unlockNewPinContainer, view);
        unlockNewPinError.addClass("settings_inputText_errorlabel");
        DivContainer unlockNewPinInput2WithIcon = new DivContainer("settings_gestioneCarta_sbloccoPin_nuovoPin_container2", unlockNewPinContainer, view);
        unlockNewPinInput2WithIcon.addClass("settings_passwordContainer_bigger");
        unlockNewPinInput = new PasswordInput("settings_gestioneCarta_sbloccoPin_nuovoPin", unlockNewPinInput2WithIcon, view);
        unlockNewPinInput.addClass("cg-textInput");
        unlockNewPinInput.addClass("settings_textBox");
        new CGRevealPasswordButton("settings_gestioneCarta_sbloccoPin_nuovoPin_HideIcon", unlockNewPinInput, unlockNewPinInput2WithIcon, view, "settings_showHideIcon");

        unlockConfirmPinContainer = new DivContainer("settings_gestioneCarta_sbloccoPin_confermaNuovoPin_container", unlockPinTextboxes, view);
        unlockConfirmPinContainer.addClass("settings_gestioneCarta_inner_container");
        unlockConfirmPinLabel = new DivContainer("settings_gestioneCarta_sbloccoPin_confermaNuovoPin_label", unlockConfirmPinContainer, view);
        unlockConfirmPinLabel.setInnerHTML(i18n.get("settings_cardmanagement_confirm_new_pin"));
        unlockConfirmPinLabel.addClass("settings_inputText_label");
        unlockConfirmPinError = new DivContainer("settings_gestioneCarta_sbloccoPin_confermaNuovoPin_error", unlockConfirmPinContainer, view);
        unlockConfirmPinError.addClass("settings_inputText_errorlabel");
        DivContainer unlockConfirmPinInput2WithIcon = new DivContainer("settings_gestioneCarta_sbloccoPin_confermaNuovoPin_container2", unlockConfirmPinContainer, view);
        unlockConfirmPinInput2WithIcon.addClass("settings_passwordContainer_bigger");
        unlockConfirmPinInput = new PasswordInput("settings_gestioneCarta_sbloccoPin_confermaNuovoPin", unlockConfirmPinInput2WithIcon, view);
        unlockConfirmPinInput.addClass("cg-textInput");
        unlockConfirmPinInput.addClass("settings_textBox");
        new CGRevealPasswordButton("settings_gestioneCarta_sbloccoPin_confermaNuovoPin_HideIcon", unlockConfirmPinInput, unlockConfirmPinInput2WithIcon, view, "settings_showHideIcon");

        unlockPinButton = new Button("settings_gestioneCarta_sbloccoPin_button", unlockPinTextboxes, view);
        unlockPinButton.addClass("cg-button-secondary");
        unlockPinButton.addClass("settings_gestioneCarta_button");
        unlockPinButton.setInnerHTML(i18n.get("settings_cardmanagement_unlock_pin"));
        // Uses the same clear-then-validate sequence as the change-PIN handler, with the PUK in
        // place of the old PIN. Each failing check sets one message and returns.
        unlockPinButton.onClick(event -> {
            unlockPukInput.removeClass("settings_textBox_error");
            unlockNewPinInput.removeClass("settings_textBox_error");
            unlockConfirmPinInput.removeClass("settings_textBox_error");
            unlockPukError.setInnerHTML("");
            unlockNewPinError.setInnerHTML("");
            unlockConfirmPinError.setInnerHTML("");

            // The PUK is checked only for presence. No digit or length rule is applied to it
            // before the token call.
            if (unlockPukInput.getText().isEmpty()) {
                unlockPukInput.addClass("settings_textBox_error");
                unlockPukError.setInnerHTML(i18n.get("settings_cardmanagement_insert_PUK"));
                return;
            }

            if (unlockNewPinInput.getText().isEmpty()) {
                unlockNewPinInput.addClass("settings_textBox_error");
                unlockNewPinError.setInnerHTML(i18n.get("settings_cardmanagement_insert_new_pin"));
                return;
            }

            if (unlockConfirmPinInput.getText().isEmpty()) {
                unlockConfirmPinError.setInnerHTML(i18n.get("settings_cardmanagement_insert_confirm__new_pin"));
                unlockConfirmPinInput.addClass("settings_textBox_error");
                return;
            }

            // A mismatch puts its message under the confirmation field and marks both PIN inputs.
            if (!unlockNewPinInput.getText().equals(unlockConfirmPinInput.getText())) {
                unlockConfirmPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_different"));
                unlockConfirmPinInput.addClass("settings_textBox_error");
                unlockNewPinInput.addClass("settings_textBox_error");
                return;
            }

            // The same whole-string digit rule as the change-PIN tab, applied to the new PIN only.
            if (!unlockNewPinInput.getText().matches("[0-9]+")) {
                unlockNewPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_not_numbers"));
                unlockNewPinInput.addClass("settings_textBox_error");
                return;
            }
            if (unlockNewPinInput.getText().indexOf(' ') >= 0) {
                unlockNewPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_spaces"));
                unlockNewPinInput.addClass("settings_textBox_error");
                return;
            }

            // Declared outside the try so the finally block can release the token even when a
            // length check stops the unblock.
            TokenSpi tokenSpi = null;
            try {
                tokenSpi = selectedCard.getToken();
                // The new PIN is bounded by the token's own minimum and maximum lengths, as on the
                // change-PIN tab.
                if (unlockNewPinInput.getText().length() < tokenSpi.getMinPINLen()) {
                    unlockNewPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_short"));
                    unlockNewPinInput.addClass("settings_textBox_error");
                } else if (unlockNewPinInput.getText().length() > tokenSpi.getMaxPINLen()) {
                    unlockNewPinError.setInnerHTML(i18n.get("settings_cardmanagement_error_pin_long"));
                    unlockNewPinInput.addClass("settings_textBox_error");
                } else {
                    try {
                        // The second argument is the confirmation text, which the equality check
                        // above has already made identical to the new PIN.
                        tokenSpi.unblockPIN(unlockPukInput.getText(), unlockConfirmPinInput.getText());

                        // Uses the same position formula as the other success paths, based on the
                        // current inner view size.
                        successMessage.setPosition(view.getInnerCurrentWidth() / 2 - 350, view.getInnerCurrentHeight() / 10);
                        successMessage.show();

                        unlockPukInput.setText("");
                        unlockNewPinInput.setText("");
                        unlockConfirmPinInput.setText("");
                        view.redraw();
                    } catch (CapiException e) {
                        // Builds the error alert in the same way as the change-PIN handler, with
                        // the loading container as parent and one close listener that hides it.
                        final Listener onClose = closeEvent -> hideLoading();
                        final CGAlert.CGAlertBuilder builder = CGAlert.builder(view)
                                .setParent(loadingContainer)
                                .setTitle(i18n.get("settings_cardmanagement_error_modal_title"))
                                .setType(CGAlert.AlertType.ERROR)
                                .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, onClose))
                                .setOnClose(onClose);

                        showLoading();
                        view.startBuffering();

                        // Unblock mapping: 2005 and 2009 share the invalid-PUK alert, and 2006
                        // here selects a PIN length message. 2008 and 2010 each have their own
                        // alert, and any other code is logged and shown with the generic text.
                        switch (e.getErrorCode()) {
                            case 2005:
                            case 2009:
                                builder.setAlertId("alertUnblockPUKInvalid")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_body_PUK")).build();
                                break;
                            case 2006:
                                builder.setAlertId("alertUnblockPINInvalid")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_pin_lenght")).build();
                                break;
                            case 2008:
                                builder.setAlertId("alertUnblockPUKLocked")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_PUK_locked")).build();
                                break;
                            case 2010:
                                builder.setAlertId("alertUnblockPUKExpired")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_PUK_expired")).build();
                                break;
                            default:
                                logger.error(e.getMessage(), e);
                                builder.setAlertId("alertUnblockPUKDefault")
                                        .setBodyText(i18n.get("settings_cardmanagement_error_modal_generic_error")).build();
                        }

                        view.stopBuffering();
                    }
                }
            } catch (CapiException e) {
                // Catches failures from getting the token or reading its PIN length limits; these
                // are logged only.
                logger.error(e.getMessage(), e);
            } finally {
                // Releases the token however the block above ended.
                if (tokenSpi != null)
                    TokenHelper.destroy(tokenSpi);
            }
        });

        // Tab cambio Puk
        changePukTextboxes = new DivContainer("settings_gestioneCarta_cambioPuk_textboxes_container", changePukContainer, view);
        changePukTextboxes.addClass("settings_gestioneCarta_textboxes_container");

        oldPukContainer = new DivContainer("settings_gestioneCarta_cambioPuk_vecchioPuk_container", changePukTextboxes, view);
        oldPukContainer.addClass("settings_gestioneCarta_inner_container");
        oldPukLabel = new DivContainer("settings_gestioneCarta_sbloccoPin_vecchioPuk_label", oldPukContainer, view);
        oldPukLabel.setInnerHTML(i18n.get("settings_cardmanagement_old_puk"));
        oldPukLabel.addClass("settings_inputText_label");
        oldPukError = new DivContainer("settings_gestioneCarta_cambioPuk_vecchioPuk_error", oldPukContainer, view);
        oldPukError.addClass("settings_inputText_errorlabel");
        DivContainer oldPukInput2WithIcon = new DivContainer("settings_gestioneCarta_cambioPuk_vecchioPuk_container2", oldPukContainer, view);
        oldPukInput2WithIcon.addClass("settings_passwordContainer_bigger");
        oldPukInput = new PasswordInput("settings_gestioneCarta_cambioPuk_vecchioPuk", oldPukInput2WithIcon, view);
        oldPukInput.addClass("cg-textInput");
        oldPukInput.addClass("settings_textBox");
        new CGRevealPasswordButton("settings_gestioneCarta_cambioPuk_vecchioPuk_HideIcon", oldPukInput, oldPukInput2WithIcon, view, "settings_showHideIcon");

        newPukContainer = new DivContainer("settings_gestioneCarta_cambioPuk_nuovoPuk_container", changePukTextboxes, view);
        newPukContainer.addClass("settings_gestioneCarta_inner_container");
        newPukLabel = new DivContainer("settings_gestioneCarta_cambioPuk_nuovoPuk_label", newPukContainer, view);
        newPukLabel.setInnerHTML(i18n.get("settings_cardmanagement_new_puk"));
        newPukLabel.addClass("settings_inputText_label");
        newPukError = new DivContainer("settings_gestioneCarta_cambioPuk_nuovoPuk_error", newPukContainer, view);
        newPukError.addClass("settings_inputText_errorlabel");
        DivContainer newPukInput2WithIcon = new DivContainer("settings_gestioneCarta_cambioPuk_nuovoPuk_container2", newPukContainer, view);
        newPukInput2WithIcon.addClass("settings_passwordContainer_bigger");
        newPukInput = new PasswordInput("settings_gestioneCarta_cambioPuk_nuovoPuk", newPukInput2WithIcon, view);
        newPukInput.addClass("cg-textInput");
        newPukInput.addClass("settings_textBox");
        new CGRevealPasswordButton("settings_gestioneCarta_cambioPuk_nuovoPuk_HideIcon", newPukInput, newPukInput2WithIcon, view, "settings_showHideIcon");

        confirmPukContainer = new DivContainer("settings_gestioneCarta_cambioPuk_confermaNuovoPuk_container", changePukTextboxes, view);
        confirmPukContainer.addClass("settings_gestioneCarta_inner_container");
        confirmPukLabel = new DivContainer("settings_gestioneCarta_cambioPuk_confermaNuovoPuk_label", confirmPukContainer, view);
        confirmPukLabel.setInnerHTML(i18n.get("settings_cardmanagement_confirm_new_puk"));
        confirmPukLabel.addClass("settings_inputText_label");
        confirmPukError = new DivContainer("settings_gestioneCarta_cambioPuk_confermaNuovoPuk_error", confirmPukContainer, view);
        confirmPukError.addClass("settings_inputText_errorlabel");
        DivContainer confirmPukInput2WithIcon = new DivContainer("settings_gestioneCarta_cambioPuk_confermaNuovoPuk_container2", confirmPukContainer, view);
        confirmPukInput2WithIcon.addClass("settings_passwordContainer_bigger");
        confirmPukInput = new PasswordInput("settings_gestioneCarta_cambioPuk_confermaNuovoPuk", confirmPukInput2WithIcon, view);
        confirmPukInput.addClass("cg-textInput");
        confirmPukInput.addClass("settings_textBox");
        new CGRevealPasswordButton("settings_gestioneCarta_cambioPuk_confermaNuovoPuk_HideIcon", confirmPukInput, confirmPukInput2WithIcon, view, "settings_showHideIcon");

        changePukButton = new Button("settings_gestioneCarta_cambioPuk_button", changePukTextboxes, view);
        changePukButton.addClass("cg-button-secondary");
        changePukButton.addClass("settings_gestioneCarta_button");
        changePukButton.setInnerHTML(i18n.get("settings_cardmanagement_change_puk"));
        // Differs from the two PIN handlers in two ways. It does not read length limits from the
        // token; instead the new PUK must be as long as the old one. It also has a single catch
        // around all token work, so any CapiException, including one from getToken, opens an
        // alert.
        changePukButton.onClick(event -> {
            oldPukInput.removeClass("settings_textBox_error");
            newPukInput.removeClass("settings_textBox_error");
            confirmPukInput.removeClass("settings_textBox_error");
            oldPukError.setInnerHTML("");
            newPukError.setInnerHTML("");
            confirmPukError.setInnerHTML("");

            if (oldPukInput.getText().isEmpty()) {
                oldPukError.setInnerHTML(i18n.get("settings_cardmanagement_insert_old_PUK"));
                oldPukInput.addClass("settings_textBox_error");
                return;
            }

            if (newPukInput.getText().isEmpty()) {
                newPukError.setInnerHTML(i18n.get("settings_cardmanagement_insert_new_PUK"));
                newPukInput.addClass("settings_textBox_error");
                return;
            }

            // The empty confirmation field shows the same prompt key as an empty new-PUK field.
            if (confirmPukInput.getText().isEmpty()) {
                confirmPukError.setInnerHTML(i18n.get("settings_cardmanagement_insert_new_PUK"));
                confirmPukInput.addClass("settings_textBox_error");
                return;
            }

            // Unlike the PIN tabs, the mismatch message appears under the new-PUK field, while
            // both inputs are marked.
            if (!newPukInput.getText().equals(confirmPukInput.getText())) {
                newPukError.setInnerHTML(i18n.get("settings_cardmanagement_PUK_not_matching"));
                newPukInput.addClass("settings_textBox_error");
                confirmPukInput.addClass("settings_textBox_error");
                return;
            }

            if (!newPukInput.getText().matches("[0-9]+")) {
                newPukError.setInnerHTML(i18n.get("settings_cardmanagement_PUK_not_numbers"));
                newPukInput.addClass("settings_textBox_error");
                return;
            }
            if (newPukInput.getText().indexOf(' ') >= 0) {
                newPukError.setInnerHTML(i18n.get("settings_cardmanagement_PUK_spaces"));
                newPukInput.addClass("settings_textBox_error");
                return;
            }
            // The old PUK's length sets the rule. With an old PUK of 12345678, a new PUK of 1234
            // is rejected here, while 87654321 goes on to changePUK.
            if (newPukInput.getText().length() != oldPukInput.getText().length()) {
                newPukError.setInnerHTML(i18n.get("settings_cardmanagement_PUK_lenght"));
                newPukInput.addClass("settings_textBox_error");
                return;
            }

            // Declared outside the try so the finally block can release the token after success or
            // an alert.
            TokenSpi tokenSpi = null;
            try {
                tokenSpi = selectedCard.getToken();
                // A CapiException from getToken or from changePUK lands in the catch below and
                // opens an alert.
                tokenSpi.changePUK(oldPukInput.getText(), newPukInput.getText());

                // Uses the same success-message position formula as the PIN tabs.
                successMessage.setPosition(view.getInnerCurrentWidth() / 2 - 350, view.getInnerCurrentHeight() / 10);
                successMessage.show();

                oldPukInput.setText("");
                newPukInput.setText("");
                confirmPukInput.setText("");
                view.redraw();
            } catch (CapiException e) {
                final Listener onClose = closeEvent -> hideLoading();
                final CGAlert.CGAlertBuilder builder = CGAlert.builder(view)
                        .setParent(loadingContainer)
                        .setTitle(i18n.get("settings_cardmanagement_error_modal_title"))
                        .setType(CGAlert.AlertType.ERROR)
                        .setSecondaryButton(new CGAlert.CGAlertButton(i18n.get("crypto_gui__close_uppercase"), true, onClose))
                        .setOnClose(onClose);

                showLoading();
                view.startBuffering();

                // 2009 and 2005 share the invalid-PUK alert, and 2008 and 2010 each have their
                // own. Any other code is logged and shown with the generic text.
                switch (e.getErrorCode()) {
                    case 2009:
                    case 2005:
                        builder.setAlertId("alertChangePukInvalid")
                                .setBodyText(i18n.get("settings_cardmanagement_error_modal_body_PUK")).build();
                        break;
                    case 2008:
                        builder.setAlertId("alertChangePukBlock")
                                .setBodyText(i18n.get("settings_cardmanagement_error_modal_PUK_locked")).build();
                        break;
                    case 2010:
                        builder.setAlertId("alertChangePukExpired")
                                .setBodyText(i18n.get("settings_cardmanagement_error_modal_PUK_expired")).build();
                        break;
                    default:
                        logger.error(e.getMessage(), e);
                        builder.setAlertId("alertChangePukDefault")
                                .setBodyText(i18n.get("settings_cardmanagement_error_modal_generic_error")).build();
                }

                view.stopBuffering();
            } finally {
                // Releases the token after both the success path and the alert path.
                if (tokenSpi != null)
                    TokenHelper.destroy(tokenSpi);
            }
        });

        // Falls back to settings_mainContainer when no id has been set. The loading container is
        // attached by id, not to this.parent, so it sits outside the tab content.
        if (parentContainerId == null)
            parentContainerId = "settings_mainContainer";
        loadingContainer = new DivContainer("stepContainer_loading_settingsCard", parentContainerId, view);
        loadingContainer.addClass("loading_stepContainer_OperationPanel");
        // Hidden until an error alert needs it as a parent.
        loadingContainer.setVisible(false);

        // The handlers only toggle the wait animation; registering them with CardMonitor makes the
        // animation follow each reload's start and end.
        startReloadingHandler = () -> waitAnimation.setVisible(true);
        endReloadingHandler = () -> waitAnimation.setVisible(false);
        CardMonitor.addOnStartReloadingListener(startReloadingHandler);
        CardMonitor.addOnEndReloadingListener(endReloadingHandler);

        // Card list updates are redrawn in one buffered pass, which ends even when the redraw
        // fails. Exceptions are logged here instead of propagating into CardCertificateListHandler.
        cardListListener = info -> {
            try {
                view.startBuffering();
                refreshCardList(info);
            } catch (final Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                view.stopBuffering();
            }
        };


        // Fills the selector with the current list before registering, so the panel shows cards
        // even if no update ever arrives. This first call is not wrapped in the buffering and try
        // block that the listener uses.
        refreshCardList(CardCertificateListHandler.getInstance().getCardCerts());
        CardCertificateListHandler.getInstance().addListener(cardListListener);
    }


    /**
     * Sets the class on all three tab buttons and the visibility of all three panes explicitly, so
     * the result does not depend on which tab was active before; it also swaps the description
     * text.
     */
    private void showChangePinTab() {
        changePinTab.addClass("settings_gestioneCarta_tab_active");
        unlockPinTab.removeClass("settings_gestioneCarta_tab_active");
        changePukTab.removeClass("settings_gestioneCarta_tab_active");
        changePinContainer.setVisible(true);
        unlockPinContainer.setVisible(false);
        changePukContainer.setVisible(false);
        description.setInnerHTML(i18n.get("settings_cardmanagement_description_changepin"));
    }

    /**
     * Shows the unlock-PIN pane. Like the other show methods, it sets all three buttons and panes
     * and swaps the description text.
     */
    private void showUnlockPinTab() {
        changePinTab.removeClass("settings_gestioneCarta_tab_active");
        unlockPinTab.addClass("settings_gestioneCarta_tab_active");
        changePukTab.removeClass("settings_gestioneCarta_tab_active");
        changePinContainer.setVisible(false);
        unlockPinContainer.setVisible(true);
        changePukContainer.setVisible(false);
        description.setInnerHTML(i18n.get("settings_cardmanagement_description_unlockpin"));
    }

    /**
     * Shows the change-PUK pane, with the same full reset of tab classes and pane visibility as
     * the other show methods.
     */
    private void showChangePukTab() {
        changePinTab.removeClass("settings_gestioneCarta_tab_active");
        unlockPinTab.removeClass("settings_gestioneCarta_tab_active");
        changePukTab.addClass("settings_gestioneCarta_tab_active");
        changePinContainer.setVisible(false);
        unlockPinContainer.setVisible(false);
        changePukContainer.setVisible(true);
        description.setInnerHTML(i18n.get("settings_cardmanagement_description_changepuk"));
    }


    /**
     * Rebuilds the selector from scratch on each call. selectedCard is reset and all options are
     * removed first, so a card that has disappeared cannot stay selected. An empty list hides the
     * selector and disables all three submit buttons; otherwise each card gets an option and the
     * first one is selected.
     */
    private void refreshCardList(List<CardHandler> cards) {
        selectedCard = null;
        cardComboBox.removeAllOptions();
        if (cards.isEmpty()) {
            // Removing one class before adding the other keeps exactly one status class on the
            // container, whichever state it was in before.
            statusContainer.removeClass("settings_gestioneCarta_statusContainerActive");
            statusContainer.addClass("settings_gestioneCarta_statusContainerInactive");

            statusText.setInnerHTML(i18n.get("settings_cardmanagement_no_device_found"));

            cardComboBox.setVisible(false);
            comboboxLabel.setVisible(false);
            changePinButton.setDisable(true);
            unlockPinButton.setDisable(true);
            changePukButton.setDisable(true);
        } else {
            statusContainer.removeClass("settings_gestioneCarta_statusContainerInactive");
            statusContainer.addClass("settings_gestioneCarta_statusContainerActive");

            statusText.setInnerHTML(i18n.get("settings_cardmanagement_device_found"));

            for (final CardHandler card : cards) {
                final List<String> descriptions = new ArrayList();
                // A card with no signers shows only its serial. Otherwise the option shows three
                // texts: the first signer's alias, the serial and the ATR message.
                if (card.getCardSigners().isEmpty())
                    descriptions.add(card.getCard().getSerial());
                else {
                    descriptions.add(card.getCardSigners().get(0).getAlias());
                    descriptions.add(card.getCard().getSerial());
                    descriptions.add(card.getCard().getAtr().getMessage());
                }
                // The Card itself is stored as the option value, so getSelectedValue hands it
                // straight to the submit handlers.
                cardComboBox.addOption(card.getCard(), descriptions, card.getCard().getSerial(), "cg-combobox-items-with-bottom-UTC");
            }

            cardComboBox.setVisible(true);
            comboboxLabel.setVisible(true);
            // Selecting the first option and then reading it back keeps selectedCard matching what
            // the selector shows, without depending on the onChange callback firing.
            cardComboBox.selectFirst();
            changePinButton.setDisable(false);
            unlockPinButton.setDisable(false);
            changePukButton.setDisable(false);

            selectedCard = cardComboBox.getSelectedValue();
        }

    }

    /**
     * Only makes the loading container visible. Each error path calls it just before building an
     * alert that uses the container as its parent.
     */
    private void showLoading() {
        loadingContainer.setVisible(true);
    }

    /**
     * Called from each alert's close listener to hide the alert's parent container again.
     */
    private void hideLoading() {
        loadingContainer.setVisible(false);
    }

    @Override
    protected void closePanel() {
        CardCertificateListHandler.getInstance().removeListener(cardListListener);
        CardMonitor.removeOnStartReloadingListener(startReloadingHandler);
        CardMonitor.removeOnEndReloadingListener(endReloadingHandler);
    }

    @Override
    public void select(SubCategory subCategory) {
        if (subCategory == null){
            showChangePinTab();
            return;
        }

        switch (subCategory) {
            case CARD_CHANGE_PIN:
                showChangePinTab();
                break;
            case CARD_UNLOCK_PIN:
                showUnlockPinTab();
                break;
            case CARD_CHANGE_PUK:
                showChangePukTab();
                break;
            default:
                showChangePinTab();
        }
    }
}
