/*
 * Tests SettingsCardManagementPanel against file-backed cards. Before each test two cards with
 * their codes and holder are written into a temporary folder, the Card folder system property
 * points there and CardMonitor reloads, and the panel is then built on the UI thread. The first
 * test changes one card's PIN, uses up another card's tries until it locks, unlocks it with the
 * PUK and changes the PUK, checking each card's stored state as it goes. The second checks the
 * validation messages for new PINs and that refused entries use no tries.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.form.settings.category.SubCategory;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.swt.SWTView;

import it.arubapec.ca.pkcs11.card.Card;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalmeno.crypto.gui.utils.CardRemoteTestData.card;
import static zalmeno.crypto.gui.utils.CardRemoteTestData.opensWith;
import static zalmeno.crypto.gui.utils.CardRemoteTestData.state;

class SettingsCardManagementPanelJobTest {

    /**
     * Expected messages are read from the same bundle the panel uses.
     */
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
    /**
     * Id prefix of the change-PIN form; the helpers append the field name.
     */
    private static final String PIN = "settings_gestioneCarta_cambioPin_";

    @TempDir
    File cards;
    private View view;
    private SettingsCardManagementPanel panel;

    @BeforeEach
    void openPanel() throws Exception {
        card(cards, "CARD0001", "12345", "12345678", "Anna Rossi", 101);
        card(cards, "CARD0002", "54321", "87654321", "Bruno Bianchi", 102);
        // Must be set before CardMonitor.reload so the monitor reads the temporary folder.
        System.setProperty(Card.FOLDER_PROPERTY, cards.getPath());
        CardMonitor.reload();
        view = new View();
        SWTView.runOnUIThread(() -> panel = new SettingsCardManagementPanel(
                new DivContainer("settings_mainContainer", "body", view), view));
    }

    @AfterEach
    void closePanel() {
        // Closed on the UI thread after each test so the panel is not left running.
        SWTView.runOnUIThread(panel::close);
    }

    @Test
    void changesPinOnTheChosenCardAndCountsDownWrongPins() throws Exception {
        String page = view.render();
        // The holder name is rendered in lower case.
        assertTrue(page.contains("CARD0001") && page.contains("CARD0002") && page.contains("anna rossi"), page);

        changePin("12345", "24680", "24680");
        // The card now opens with the new PIN, and its state file records it.
        assertTrue(opensWith(cards, "CARD0001", "24680"));
        assertEquals("24680", state(cards, "CARD0001").getProperty("pin"));
        // The old-PIN field is emptied after a successful change.
        assertEquals("", view.getElementById(PIN + "vecchioPin").getValue());

        view.command("select settings_gestioneCarta_combobox CARD0002");
        // A wrong old PIN lowers pinTries from 3 to 2 and then to 1, each time with the wrong-PIN
        // alert.
        for (int tries = 2; tries >= 1; tries--) {
            changePin("11111", "13579", "13579");
            assertEquals(i18n.get("settings_cardmanagement_error_modal_body"),
                    view.getElementById("alertChangePinWrong_alertTxt").getInnerHTML());
            assertEquals(Integer.toString(tries), state(cards, "CARD0002").getProperty("pinTries"));
            view.command("click alertChangePinWrong_alertSecondaryBtn");
        }
        // The third wrong try locks the card and shows the locked alert instead.
        changePin("11111", "13579", "13579");
        assertEquals(i18n.get("settings_cardmanagement_error_modal_pin_locked"),
                view.getElementById("alertChangePinBlock_alertTxt").getInnerHTML());
        view.command("click alertChangePinBlock_alertSecondaryBtn");
        // The locked card still has its original PIN.
        assertTrue(opensWith(cards, "CARD0002", "54321"));

        // The PUK unlocks the card with a new PIN, then the PUK itself is changed.
        SWTView.runOnUIThread(() -> panel.select(SubCategory.CARD_UNLOCK_PIN));
        // Selecting the subcategory swaps the visible container.
        assertTrue(view.getElementById("settings_gestioneCarta_sbloccoPin_container").isVisible());
        assertFalse(view.getElementById("settings_gestioneCarta_cambioPin_container").isVisible());
        view.command("type settings_gestioneCarta_sbloccoPin_puk 87654321");
        view.command("type settings_gestioneCarta_sbloccoPin_nuovoPin 975310");
        view.command("type settings_gestioneCarta_sbloccoPin_confermaNuovoPin 975310");
        view.command("click settings_gestioneCarta_sbloccoPin_button");
        assertTrue(opensWith(cards, "CARD0002", "975310"));
        // Unlocking resets pinTries to 3.
        assertEquals("3", state(cards, "CARD0002").getProperty("pinTries"));

        SWTView.runOnUIThread(() -> panel.select(SubCategory.CARD_CHANGE_PUK));
        view.command("type settings_gestioneCarta_cambioPuk_vecchioPuk 87654321");
        view.command("type settings_gestioneCarta_cambioPuk_nuovoPuk 11223344");
        view.command("type settings_gestioneCarta_cambioPuk_confermaNuovoPuk 11223344");
        view.command("click settings_gestioneCarta_cambioPuk_button");
        // The PUK form writes the new PUK into the card state.
        assertEquals("11223344", state(cards, "CARD0002").getProperty("puk"));
    }

    @Test
    void refusesNewPinsOutsideTheCardLimitsOrNotConfirmed() throws Exception {
        // Of the lengths tried, 4 digits is too short and 9 too long, while 5 and 6 are accepted
        // elsewhere.
        changePin("12345", "1234", "1234");
        assertEquals(i18n.get("settings_cardmanagement_error_pin_short"), error("nuovoPin"));
        changePin("12345", "123456789", "123456789");
        assertEquals(i18n.get("settings_cardmanagement_error_pin_long"), error("nuovoPin"));
        changePin("12345", "24680", "24681");
        assertEquals(i18n.get("settings_cardmanagement_error_pin_different"), error("confermaNuovoPin"));
        changePin("12345", "2468a", "2468a");
        assertEquals(i18n.get("settings_cardmanagement_error_pin_not_numbers"), error("nuovoPin"));

        // None of the refused entries changed the PIN or used a try.
        assertTrue(opensWith(cards, "CARD0001", "12345"));
        assertEquals("3", state(cards, "CARD0001").getProperty("pinTries"));
    }

    /**
     * Fills all three fields and then submits, so each call is one full attempt.
     */
    private void changePin(String oldPin, String newPin, String confirmPin) {
        view.command("type " + PIN + "vecchioPin " + oldPin);
        view.command("type " + PIN + "nuovoPin " + newPin);
        view.command("type " + PIN + "confermaNuovoPin " + confirmPin);
        view.command("click " + PIN + "button");
    }

    private String error(String field) {
        // Each field's error label id is the prefix, the field name and "_error".
        return view.getElementById(PIN + field + "_error").getInnerHTML();
    }
}
