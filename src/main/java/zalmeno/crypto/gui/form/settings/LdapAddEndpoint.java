/*
 * Builds a modal form for one LDAP end point inside parent and stores it through
 * LdapEndPointLoader. The constructor creates every element between startBuffering and
 * stopBuffering. It wires the type combo box so that the group-search box shows only for grouped
 * types, and binds Back, the title bar's exit and Esc to closing. save validates the fields and
 * checks the name against the loaded end points. It then adds an LdapEndPointV2 and writes the
 * file before closing; if any check fails, the dialog stays open and errorLabel shows the reason.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.ldap.LdapEndPoint;
import zalmeno.crypto.gui.ldap.LdapEndPointLoader;
import zalmeno.crypto.gui.ldap.LdapEndPointV2;
import zalmeno.crypto.gui.ldap.LdapType;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.TextInput;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Single-endpoint dialog, used instead of LdapAddEndpointGroup when the group dialog is disabled:
 * a form that adds one end point. Save checks the required fields and the name, adds the end point
 * and writes ldap.data; Back closes without saving.
 */
public class LdapAddEndpoint extends ClosablePanel {
	/**
	 * One shared instance per base name; each get reads the language at call time, so labels built
	 * later follow a language change.
	 */
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	private final DivContainer mainContainer;
	private final TextInput nameInput;
	private final TextInput urlInput;
	private final TextInput baseInput;
	private final TextInput usernameInput;
	private final PasswordInput passwordInput;
	private final CGComboBox<LdapType> typeComboBox;
	private final CGCheckBox groupSearchCheckBox;
	private final DivContainer errorLabel;
	/**
	 * Not final because the exit handler, built in the same expression that assigns it, refers to
	 * it; the handler can only run after the assignment.
	 */
	private CGMenuBar menuBar;

	public LdapAddEndpoint(DivContainer parent, View view) {
		// Every element below is created between this call and the stopBuffering call at the end
		// of the constructor.
		view.startBuffering();
		mainContainer = new DivContainer("ldap_addsingle_mainContainer", parent, view);
		mainContainer.addClass("ldap_mainContainer");
		DivContainer modal = new DivContainer("ldap_addsingle_mainContainerModal", mainContainer, view);
		modal.addClass("ldap_addendpoint_mainContainerModal");
		menuBar = CGMenuBar.getMinimalMenuBarBuilder().setAppTitle(i18n.get("ldap_addendpoint_title"))
				.setIsMaximizable(false).setIsMinimizable(false).setParent(modal).setOnExitClick((e) -> {
					// The menu bar is closed before the panel itself.
					menuBar.close();
					this.close();
				}).setView(view).build();
		DivContainer form = new DivContainer("ldap_addsingle_formcontainer", modal, view);
		form.addClass("ldap_addendpoint_formcontainer");
		// Each input sits in its own labelled row, so ids and label keys come from the field word:
		// "name" gives the row ldap_addsingle_namecontainer and the text of ldap_addendpoint_name.
		nameInput = new TextInput("ldap_addsingle_name", labelled(form, view, "name"), view);
		urlInput = new TextInput("ldap_addsingle_url", labelled(form, view, "url"), view);
		baseInput = new TextInput("ldap_addsingle_base", labelled(form, view, "base"), view);
		usernameInput = new TextInput("ldap_addsingle_username", labelled(form, view, "username"), view);
		passwordInput = new PasswordInput("ldap_addsingle_pwd", labelled(form, view, "password"), view);
		for (TextInput input : new TextInput[] {nameInput, urlInput, baseInput, usernameInput}) {
			input.addClass("cg-textInput");
			input.addClass("ldap_textBox");
		}
		// The password input gets the same two classes as the text inputs in the loop above.
		passwordInput.addClass("cg-textInput");
		passwordInput.addClass("ldap_textBox");

		DivContainer typeContainer = labelled(form, view, "typelabel");
		typeComboBox = new CGComboBox<LdapType>("ldap_addsingle_combobox", typeContainer, view, parent.getId());
		typeComboBox.addComboBoxClass("ldap_addEndPoint_combobox");
		typeComboBox.replaceSelectedComboboxClass("ldap_addEndPoint_combobox_selected");
		for (LdapType ldapType : LdapType.values()) {
			// Options follow LdapType.values() order; each option id is the constant's toString
			// plus "_single_option".
			typeComboBox.addOption(ldapType, i18n.get(ldapType.getI18nLabel()), ldapType + "_single_option",
					"cg-combobox-items-with-bottom-ldap-type");
		}
		// The visibility check below reads the selected type, so an option must already be
		// selected.
		typeComboBox.selectFirst();
		groupSearchCheckBox = new CGCheckBox("ldap_addsingle_groupsearch_checkbox", form, view,
				i18n.get("ldap_addendpoint_groupsearch_checkbox"));
		groupSearchCheckBox.addClass("ldap_addEndPoint_groupsearch_checkbox");
		// As in the group dialog, group search applies only to grouped types.
		groupSearchCheckBox.setVisible(typeComboBox.getSelectedValue().isGrouped());
		typeComboBox.onChange(() -> {
			// Unchecking on every change stops a choice made for one grouped type from carrying
			// over to another; save also ignores the box for non-grouped types.
			groupSearchCheckBox.uncheck(false);
			groupSearchCheckBox.setVisible(typeComboBox.getSelectedValue().isGrouped());
		});

		errorLabel = new DivContainer("ldap_addsingle_errorlabel", form, view);
		errorLabel.addClass("ldap_inputText_errorlabel");
		// Hidden until save finds a problem; nothing hides it again, so a later failure only
		// replaces its text.
		errorLabel.setVisible(false);

		Button backButton = new Button("ldap_addsingle_backbutton", modal, view, () -> i18n.get("ldap_addendpoint_back"));
		backButton.addClass("cg-button-secondary");
		backButton.onClick(e -> this.close());
		Button saveButton = new Button("ldap_addsingle_savebutton", modal, view, () -> i18n.get("ldap_addendpoint_save"));
		saveButton.addClass("cg-button");
		saveButton.onClick(e -> save());

		view.stopBuffering();
		// Focus on the container lets it receive the key presses handled by closeOnEsc.
		mainContainer.focus();
		// resetCallbacks removes this same reference, so both must use the one closeOnEsc field.
		mainContainer.onKeyPress(closeOnEsc);
	}

	/**
	 * Adds a row with its label under form and returns the row, which the caller uses as the
	 * input's parent, so the label comes before the input.
	 */
	private static DivContainer labelled(DivContainer form, View view, String field) {
		DivContainer container = new DivContainer("ldap_addsingle_" + field + "container", form, view);
		container.addClass("ldap_addendpoint_forminnercontainer");
		DivContainer label = new DivContainer("ldap_addsingle_" + field + "label", container, view);
		label.setInnerHTML(i18n.get("ldap_addendpoint_" + field));
		return container;
	}

	/**
	 * Name, URL and base are required, and the name must differ (ignoring case and surrounding
	 * spaces) from every saved one. Otherwise the error label says why and the dialog stays open.
	 */
	private void save() {
		// Only the name is trimmed here; URL and base are trimmed again when stored, and the
		// password alone is kept exactly as typed.
		String name = nameInput.getText().trim();
		if (name.isEmpty() || urlInput.getText().trim().isEmpty() || baseInput.getText().trim().isEmpty()) {
			errorLabel.setInnerHTML(i18n.get("ldap_addendpoint_errorlabel"));
			errorLabel.setVisible(true);
			return;
		}
		// Linear scan over the loaded end points; e.g. a saved " Main " and a typed "main"
		// collide, because both sides are trimmed and case is ignored.
		for (LdapEndPoint saved : LdapEndPointLoader.getEndPoints()) {
			if (saved.getName().trim().equalsIgnoreCase(name)) {
				// The name is HTML-escaped because it is placed through setInnerHTML between the
				// two translated parts.
				errorLabel.setInnerHTML(i18n.get("ldap_endpoint_alreadypresent1") + " "
						+ StringEscapeUtils.escapeHtml4(name) + " " + i18n.get("ldap_endpoint_alreadypresent2"));
				errorLabel.setVisible(true);
				return;
			}
		}
		LdapType type = typeComboBox.getSelectedValue();
		// The group-search flag is stored true only for a grouped type whose box is checked, so a
		// hidden box never counts.
		LdapEndPointLoader.addEndPoint(new LdapEndPointV2(name, urlInput.getText().trim(), baseInput.getText().trim(),
				usernameInput.getText().trim(), passwordInput.getText(), type.isGrouped() && groupSearchCheckBox.isChecked(),
				type));
		// Written right after adding, so the file holds the new end point before the dialog goes
		// away.
		LdapEndPointLoader.saveToFile();
		this.close();
	}

	/**
	 * Detaches the Esc listener, so a removed dialog no longer reacts to key presses.
	 */
	public void resetCallbacks() {
		mainContainer.removeJavaEventListener(DOMEvent.KEYPRESS, closeOnEsc);
	}

	/**
	 * Removes the whole dialog subtree; the Esc listener is detached separately by resetCallbacks.
	 */
	public void remove() {
		mainContainer.remove();
	}

	/**
	 * The dialog keeps nothing of its own to release when it closes.
	 */
	@Override
	protected void closeInternal() {
	}
}
