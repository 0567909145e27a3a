/*
 * A modal panel that lists the stored LDAP endpoints and lets the user add, edit or delete them
 * through one shared form. The constructor builds the DOM while the view is buffering, loads the
 * endpoints through LdapEndPointLoader and renders one clickable row per endpoint. Clicking a row
 * fills the form and records selectedEndPoint and selectedRow, while the add button empties the
 * form and sets addingNew. Save checks the required fields and then either appends a new
 * LdapEndPointV2 after a case-insensitive name check or updates the selected entry in place.
 * Changes stay in the loader's list until Confirm calls saveToFile, and the flags addingNew and
 * duplicateError carry state between these click handlers.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.ldap.LdapEndPoint;
import zalmeno.crypto.gui.ldap.LdapEndPointLoader;
import zalmeno.crypto.gui.ldap.LdapEndPointV2;
import zalmeno.crypto.gui.ldap.LdapType;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.TextInput;

import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Panel holding the endpoint table, the edit form and the back and confirm buttons, all created
 * once in the constructor.
 */
public class LdapAddEndpointGroup extends ClosablePanel {
	/**
	 * Base64 icons for the delete image, swapped on mouse enter and leave so the hover icon shows
	 * while the pointer is over it.
	 */
	private static final String trashIcon = ImageHandler.retrieveBase64Image("trash.svg");
	private static final String trashHoverIcon = ImageHandler.retrieveBase64Image("trash_hover.svg");
	private final View view;
	private final DivContainer mainContainer, tableInnerContainer;
	private final Button addButton;
	private final DivContainer formContainer;
	private final TextInput nameInput;
	private final DivContainer nameErrorLabel;
	private final TextInput urlInput;
	private final DivContainer urlErrorLabel;
	private final TextInput baseInput;
	private final DivContainer baseErrorLabel;
	private final TextInput usernameInput;
	private final PasswordInput passwordInput;
	private final CGCheckBox groupSearchCheckBox;
	private final CGComboBox<LdapType> typeComboBox;
	private final DivContainer groupContainer;
	/**
	 * Links each rendered row to its endpoint; its keys are walked by add, cancel and save to drop
	 * the selection highlight from every row.
	 */
	private final Map<DOMElement, LdapEndPoint> rowEndPoints = new HashMap<>();
	/**
	 * Endpoint whose data is in the form; set by a row click and cleared by resetForm, and
	 * updateSelectedEndPoint does nothing while it is null.
	 */
	private LdapEndPoint selectedEndPoint;
	/**
	 * Last clicked row, used only to remove its highlight when another row is clicked; resetForm
	 * does not clear it.
	 */
	private DOMElement selectedRow;
	/**
	 * Chooses the Save path: true after the add button (create), false after a row click (update).
	 */
	private boolean addingNew = false;
	/**
	 * True while the last Save found a name clash; Save closes the form and refreshes the table
	 * only when it is false.
	 */
	private boolean duplicateError = false;
	static {
		EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	}
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	private CGMenuBar menuBar;

	public LdapAddEndpointGroup(DivContainer parent, View view) {
		this.view = view;
		// Paired with view.stopBuffering() at the end of the constructor, so the whole element
		// tree is built between the two calls.
		view.startBuffering();
		mainContainer = new DivContainer("ldap_addendpoint_mainContainer", parent, view);
		mainContainer.addClass("ldap_mainContainer");
		DivContainer dummyDiv = new DivContainer("ldap_addendpoint_dummy", mainContainer, view);
		dummyDiv.addClass("dummy");
		DivContainer mainContainerModal = new DivContainer("ldap_addendpoint_mainContainerModal", mainContainer, view);
		mainContainerModal.addClass("ldap_addendpoint_mainContainerModal");
		// The exit lambda reads the menuBar field only when clicked, after build() has assigned
		// it; it closes the menu bar before the panel.
		menuBar = CGMenuBar.getMinimalMenuBarBuilder().setAppTitle(i18n.get("ldap_addendpoint_title"))
				.setIsMaximizable(false).setIsMinimizable(false).setParent(mainContainerModal).setOnExitClick((e) -> {
					menuBar.close();
					this.close();
				}).setView(view).build();
		DivContainer tableContainer = new DivContainer("ldap_addendpoint_tablecontainer", mainContainerModal, view);
		tableContainer.addClass("ldap_addendpoint_tablecontainer");
		DivContainer tableHeader = new DivContainer("ldap_addendpoint_tableheader", tableContainer, view);
		tableHeader.addClass("ldap_addendpoint_tableheader");
		tableHeader.setInnerHTML(i18n.get("ldap_addendpoint_table_header"));
		DivContainer table = new DivContainer("ldap_addendpoint_table", tableContainer, view);
		table.addClass("ldap_addendpoint_table");
		tableInnerContainer = new DivContainer("ldap_addendpoint_table_inner", table, view);
		tableInnerContainer.addClass("ldap_addendpoint_table_inner");
		DivContainer tableFooter = new DivContainer("ldap_addendpoint_table_footer", table, view);
		tableFooter.addClass("ldap_addendpoint_table_footer");
		String plusIcon = ImageHandler.retrieveBase64Image("plusicon.svg");
		// The label supplier returns HTML: the plus icon image followed by the localized add text.
		addButton = new Button("ldap_addendpoint_table_button", tableFooter, view, () -> new StringBuilder(
				"<img src=").append(plusIcon).append(" style =\"width: 13px; margin-right: 10px;\"></img>")
						.append(i18n.get("ldap_addendpoint_add_button")).toString());
		addButton.addClass("cg-button-secondary");
		addButton.addClass("ldap_addendpoint_table_button");
		// Starting a new entry clears every row highlight, and resetForm(true) shows the empty
		// form and disables the add button until cancel, save or a row click enables it again.
		addButton.onClick(e -> {
			addingNew = true;
			for (DOMElement row : rowEndPoints.keySet()) {
				row.removeClass("ldap_addendpoint_selected");
			}
			resetForm(true);
		});
		formContainer = new DivContainer("ldap_addendpoint_formcontainer", mainContainerModal, view);
		formContainer.addClass("ldap_addendpoint_formcontainer");
		formContainer.setVisible(false);
		DivContainer nameContainer = new DivContainer("ldap_addendpoint_namecontainer", formContainer, view);
		nameContainer.addClass("ldap_addendpoint_forminnercontainer");
		DivContainer nameLabel = new DivContainer("ldap_addendpoint_namelabel", nameContainer, view);
		nameLabel.setInnerHTML(i18n.get("ldap_addendpoint_name"));
		nameInput = new TextInput("ldap_addendpoint_name", nameContainer, view);
		nameInput.addClass("cg-textInput");
		nameInput.addClass("ldap_textBox");
		nameErrorLabel = new DivContainer("ldap_addendpoint_name_errorlabel", nameContainer, view);
		nameErrorLabel.addClass("ldap_inputText_errorlabel");
		nameErrorLabel.setInnerHTML(i18n.get("ldap_addendpoint_errorlabel"));
		nameErrorLabel.setVisible(false);
		// On each key release the input's id and its error label's id are passed to the page
		// function refreshErrorTextInput; the URL and base inputs below get the same listener.
		nameInput.addJavascriptEventListener("keyup", new StringBuilder("function(){refreshErrorTextInput(\"")
				.append(nameInput.getId()).append("\", \"").append(nameErrorLabel.getId()).append("\");}").toString());
		DivContainer urlContainer = new DivContainer("ldap_addendpoint_urlcontainer", formContainer, view);
		urlContainer.addClass("ldap_addendpoint_forminnercontainer");
		DivContainer urlLabel = new DivContainer("ldap_addendpoint_urllabel", urlContainer, view);
		urlLabel.setInnerHTML(i18n.get("ldap_addendpoint_url"));
		urlInput = new TextInput("ldap_addendpoint_url", urlContainer, view);
		urlInput.addClass("cg-textInput");
		urlInput.addClass("ldap_textBox");
		urlErrorLabel = new DivContainer("ldap_addendpoint_url_errorlabel", urlContainer, view);
		urlErrorLabel.addClass("ldap_inputText_errorlabel");
		urlErrorLabel.setInnerHTML(i18n.get("ldap_addendpoint_errorlabel"));
		urlErrorLabel.setVisible(false);
		urlInput.addJavascriptEventListener("keyup", new StringBuilder("function(){refreshErrorTextInput(\"")
				.append(urlInput.getId()).append("\", \"").append(urlErrorLabel.getId()).append("\");}").toString());
		DivContainer baseContainer = new DivContainer("ldap_addendpoint_basecontainer", formContainer, view);
		baseContainer.addClass("ldap_addendpoint_forminnercontainer");
		DivContainer baseLabel = new DivContainer("ldap_addendpoint_baselabel", baseContainer, view);
		baseLabel.setInnerHTML(i18n.get("ldap_addendpoint_base"));
		baseInput = new TextInput("ldap_addendpoint_base", baseContainer, view);
		baseInput.addClass("cg-textInput");
		baseInput.addClass("ldap_textBox");
		baseErrorLabel = new DivContainer("ldap_addendpoint_base_errorlabel", baseContainer, view);
		baseErrorLabel.addClass("ldap_inputText_errorlabel");
		baseErrorLabel.setInnerHTML(i18n.get("ldap_addendpoint_errorlabel"));
		baseErrorLabel.setVisible(false);
		baseInput.addJavascriptEventListener("keyup", new StringBuilder("function(){refreshErrorTextInput(\"")
				.append(baseInput.getId()).append("\", \"").append(baseErrorLabel.getId()).append("\");}").toString());
		DivContainer usernameContainer = new DivContainer("ldap_addendpoint_usernamecontainer", formContainer, view);
		usernameContainer.addClass("ldap_addendpoint_forminnercontainer");
		DivContainer usernameLabel = new DivContainer("ldap_addendpoint_usernamelabel", usernameContainer, view);
		usernameLabel.setInnerHTML(i18n.get("ldap_addendpoint_username"));
		usernameInput = new TextInput("ldap_addendpoint_username", usernameContainer, view);
		usernameInput.addClass("cg-textInput");
		usernameInput.addClass("ldap_textBox");
		DivContainer pwdContainer = new DivContainer("ldap_addendpoint_pwdcontainer", formContainer, view);
		pwdContainer.addClass("ldap_addendpoint_forminnercontainer");
		DivContainer pwdLabel = new DivContainer("ldap_addendpoint_pwdlabel", pwdContainer, view);
		pwdLabel.setInnerHTML(i18n.get("ldap_addendpoint_password"));
		passwordInput = new PasswordInput("ldap_addendpoint_pwd", pwdContainer, view);
		passwordInput.addClass("cg-textInput");
		passwordInput.addClass("ldap_textBox");
		Button backButton = new Button("ldap_addendpoint_backbutton", mainContainerModal, view,
				() -> i18n.get("ldap_addendpoint_back"));

		// The property defaults to "false" and is compared ignoring case. When it is "true", only
		// the username and password rows are hidden; their inputs are still read on Save.
		if (ClientProperties.getInstance()
				.get(AppProperties.DISABLE_LDAP_ADD_ENDPOINT_GROUP_INPUT_CRED, "false").equalsIgnoreCase("true")) {
			pwdContainer.hide();
			usernameContainer.hide();
		}
		DivContainer typeContainer = new DivContainer("ldap_addendpoint_typecontainer", formContainer, view);
		typeContainer.addClass("ldap_addendpoint_forminnercontainer");
		DivContainer typeLabel = new DivContainer("ldap_addendpoint_typelabel", typeContainer, view);
		typeLabel.setInnerHTML(i18n.get("ldap_addendpoint_typelabel"));
		typeComboBox = new CGComboBox<LdapType>("ldap_addenpoint_combobox", typeContainer, view, parent.getId());
		typeComboBox.addComboBoxClass("ldap_addEndPoint_combobox");
		typeComboBox.replaceSelectedComboboxClass("ldap_addEndPoint_combobox_selected");
		// Changing the type shows or hides the group search box according to the chosen type.
		typeComboBox.onChange(() -> enableGroupCheckBox(typeComboBox.getSelectedValue()));

		groupContainer = new DivContainer("ldap_addendpoint_groupcontainer", formContainer, view);
		groupContainer.addClass("ldap_addendpoint_forminnercontainer");
		groupSearchCheckBox = new CGCheckBox("ldap_addendpoint_groupsearch_checkbox", groupContainer, view,
				i18n.get("ldap_addendpoint_groupsearch_checkbox"));
		groupSearchCheckBox.addClass("ldap_addEndPoint_groupsearch_checkbox");
		// Starting state of the box (unchecked, disabled, hidden), which resetForm restores each
		// time.
		groupSearchCheckBox.uncheck(true);
		groupSearchCheckBox.setDisable(true);
		groupSearchCheckBox.setVisible(false);

		Button cancelButton = new Button("ldap_cancel_button", formContainer, view,
				() -> i18n.get("ldap_addendpoint_cancel"));
		cancelButton.addClass("cg-button-secondary");
		cancelButton.addClass("ldap_cancel_button");
		// Cancel hides the form and enables the add button through resetForm(false), then clears
		// every row highlight.
		cancelButton.onClick(e -> {
			resetForm(false);
			for (DOMElement row : rowEndPoints.keySet()) {
				row.removeClass("ldap_addendpoint_selected");
			}
		});
		Button saveButton = new Button("ldap_modify_button", formContainer, view, () -> i18n.get("ldap_addendpoint_save"));
		saveButton.addClass("cg-button-secondary");
		saveButton.addClass("ldap_modify_button");
		// All three required fields are checked before returning, so every empty one is marked at
		// once; for example an empty name and URL both show their errors and nothing is saved.
		saveButton.onClick(e -> {
			boolean valid = true;
			if (nameInput.getText().isEmpty()) {
				nameInput.addClass("cg-textInput-Error");
				// The name label is reset to the plain error text because a previous Save may have
				// left the duplicate-name message there.
				nameErrorLabel.setInnerHTML(i18n.get("ldap_addendpoint_errorlabel"));
				nameErrorLabel.setVisible(true);
				valid = false;
			}
			if (urlInput.getText().isEmpty()) {
				urlInput.addClass("cg-textInput-Error");
				urlErrorLabel.setVisible(true);
				valid = false;
			}
			if (baseInput.getText().isEmpty()) {
				baseInput.addClass("cg-textInput-Error");
				baseErrorLabel.setVisible(true);
				valid = false;
			}
			if (valid) {
				if (addingNew) {
					// The new endpoint keeps the untyped-in text as entered, but the clash test
					// trims and ignores case, so " Corp " and "corp" count as the same name.
					LdapEndPoint newEndPoint = new LdapEndPointV2(nameInput.getText(),
							urlInput.getText(), baseInput.getText(), usernameInput.getText(), passwordInput.getText(), groupSearchCheckBox.isChecked(), typeComboBox.getSelectedValue());
					boolean duplicate = false;
					for (LdapEndPoint savedEndPoint : LdapEndPointLoader.getEndPoints()) {
						if (savedEndPoint.getName().trim().equalsIgnoreCase(newEndPoint.getName().trim())) {
							duplicate = true;
							nameInput.addClass("cg-textInput-Error");
							nameErrorLabel.setInnerHTML(i18n.get("ldap_endpoint_alreadypresent1") + " "
									+ StringEscapeUtils.escapeHtml4(newEndPoint.getName()) + " "
									+ i18n.get("ldap_endpoint_alreadypresent2"));
							nameErrorLabel.setVisible(true);
							duplicateError = true;
							break;
						}
					}
					// Only a name with no clash is appended to the loader's list; that list is
					// written to disk only when Confirm is clicked.
					if (duplicate == false) {
						LdapEndPointLoader.addEndPoint(newEndPoint);
						duplicateError = false;
					}
				} else {
					updateSelectedEndPoint();
				}
				// After a clash the form stays open with the error showing so the name can be
				// changed; otherwise the form is reset and the table redrawn from the loader's
				// list.
				if (!duplicateError) {
					resetForm(false);
					for (DOMElement row : rowEndPoints.keySet()) {
						row.removeClass("ldap_addendpoint_selected");
					}
					populateEndPoints();
				}
			}
		});
		backButton.addClass("cg-button-secondary");
		backButton.addClass("ldap_addendpoint_backbutton");
		// Back closes the panel without calling saveToFile.
		backButton.onClick((e) -> {
			this.close();
		});
		// confirmbutton
		Button confirmButton = new Button("ldap_addendpoint_confirmbutton", mainContainerModal, view,
				() -> i18n.get("ldap_addendpoint_confirm"));
		// Confirm writes the loader's current list to file and then closes the panel.
		confirmButton.onClick(e -> {
			LdapEndPointLoader.saveToFile();
			this.close();
		});
		confirmButton.addClass("cg-button");
		confirmButton.addClass("ldap_addendpoint_confirmbutton");
		// The endpoints must be loaded before populateEndPoints reads them to build the table.
		LdapEndPointLoader.load();
		populateEndPoints();
		populateTypes();
		view.stopBuffering();
		// The container gets focus so that key presses reach the closeOnEsc handler registered on
		// it.
		mainContainer.focus();
		mainContainer.onKeyPress(closeOnEsc);
	}

	/**
	 * One option per LdapType constant in declaration order, labelled through its i18n key, with
	 * an id made from the constant's text plus "_option". selectFirst makes sure a type is always
	 * selected when a new endpoint is built.
	 */
	private void populateTypes() {
		typeComboBox.removeAllOptions();
		for (LdapType ldapType : LdapType.values()) {
			typeComboBox.addOption(ldapType,
					i18n.get(ldapType.getI18nLabel()),
					ldapType + "_option", "cg-combobox-items-with-bottom-ldap-type");
		}
		typeComboBox.setVisible(true);
		typeComboBox.selectFirst();
	}

	/**
	 * Removes the panel's main container, and with it every element built in the constructor.
	 */
	public void remove() {
		this.mainContainer.remove();
	}

	/**
	 * Rebuilds the table from the loader's list after clearing its inner HTML. Element ids come
	 * from the trimmed, lower-cased name passed through GUIUtils.cleanId, so "Main LDAP" and "main
	 * ldap" would give the same id; the case-insensitive name check on Save keeps such names from
	 * both being stored.
	 */
	private void populateEndPoints() {
		tableInnerContainer.setInnerHTML("");
		for (LdapEndPoint endPoint : LdapEndPointLoader.getEndPoints()) {
			String id = GUIUtils.cleanId(endPoint.getName().trim().toLowerCase());
			DivContainer row = new DivContainer(new StringBuilder("endpoint_row_").append(id).toString(), tableInnerContainer,
					view);
			row.addClass("ldap_addendpoint_row");
			// A row click switches to edit mode, moves the highlight to this row, copies the
			// endpoint's fields into the form and shows it.
			row.onClick(e -> {
				addButton.setDisable(false);
				addingNew = false;
				if (selectedRow != null) {
					selectedRow.removeClass("ldap_addendpoint_selected");
				}
				row.addClass("ldap_addendpoint_selected");
				nameInput.setText(endPoint.getName());
				urlInput.setText(endPoint.getUrl());
				baseInput.setText(endPoint.getBase());
				usernameInput.setText(endPoint.getUserName());
				passwordInput.setText(endPoint.getPassword());
				// Type and group search are read only from LdapEndPointV2 entries; for any other
				// endpoint the combo box and checkbox keep their previous state.
				if (endPoint instanceof LdapEndPointV2) {
					typeComboBox.setSelected(((LdapEndPointV2)endPoint).getLdapType());
					groupSearchCheckBox.setDisable(false);
					if (((LdapEndPointV2)endPoint).isGroupSearch()) {
						groupSearchCheckBox.check(true);
					} else {
						groupSearchCheckBox.uncheck(true);
					}
					// The checkbox was just enabled; this call disables and hides it again when
					// the endpoint's type is not grouped.
					enableGroupCheckBox(typeComboBox.getSelectedValue());
				}
				formContainer.setVisible(true);

				selectedEndPoint = endPoint;
				selectedRow = row;
			});
			DivContainer rowName = new DivContainer(new StringBuilder("ldap_addendpoint_name_").append(id).toString(), row,
					view);
			rowName.addClass("ldap_addendpoint_name");
			// The name is HTML-escaped because it is inserted with setInnerHTML.
			rowName.setInnerHTML(StringEscapeUtils.escapeHtml4(endPoint.getName()));
			Image deleteIcon = new Image(new StringBuilder("deleteIcon_").append(id).toString(), row, view);
			deleteIcon.addClass("ldap_addendpoint_deleteIcon");
			deleteIcon.setSource(trashIcon);
			deleteIcon.addJavaEventListener(DOMEvent.MOUSEENTER, evt -> {
				deleteIcon.setSource(trashHoverIcon);
			}, true);
			deleteIcon.addJavaEventListener(DOMEvent.MOUSELEAVE, evt -> {
				deleteIcon.setSource(trashIcon);
			}, true);
			// Delete removes the endpoint from the loader's list and the row map, redraws the
			// table and hides the form; the removal reaches the file only on Confirm.
			deleteIcon.onClick(e -> {
				rowEndPoints.get(row);
				LdapEndPointLoader.removeEndPoint(endPoint);
				rowEndPoints.remove(row);
				populateEndPoints();
				resetForm(false);
			});
			rowEndPoints.put(row, endPoint);
		}
	}

	/**
	 * Enables and shows the group search box only when the type reports isGrouped(); called on
	 * type change and on row click, and selectedItem must not be null.
	 */
	public void enableGroupCheckBox(LdapType selectedItem) {
		groupSearchCheckBox.setDisable(!selectedItem.isGrouped());
		groupSearchCheckBox.setVisible(selectedItem.isGrouped());
	}

	/**
	 * Empties the row map; the rows themselves stay in the DOM.
	 */
	public void resetCallbacks() {
		rowEndPoints.clear();
	}

	@Override
	protected void closeInternal() {
	}

	/**
	 * With true the empty form is shown and the add button disabled; with false the form is hidden
	 * and the add button enabled. The selected endpoint is cleared, but selectedRow and addingNew
	 * are left as they are.
	 */
	private void resetForm(boolean addButtonPressed) {
		nameInput.setText("");
		nameInput.removeClass("cg-textInput-Error");
		nameErrorLabel.setVisible(false);
		urlInput.setText("");
		urlInput.removeClass("cg-textInput-Error");
		urlErrorLabel.setVisible(false);
		baseInput.setText("");
		baseInput.removeClass("cg-textInput-Error");
		baseErrorLabel.setVisible(false);
		usernameInput.setText("");
		passwordInput.setText("");
		formContainer.setVisible(addButtonPressed);
		addButton.setDisable(addButtonPressed);
		groupSearchCheckBox.uncheck(true);
		groupSearchCheckBox.setDisable(true);
		groupSearchCheckBox.setVisible(false);
		typeComboBox.selectFirst();
		selectedEndPoint = null;
	}

	/**
	 * Writes the form back to the selected endpoint, but only if some field differs. Each
	 * comparison but the password's ignores case and surrounding spaces, so changing "Ldap" to
	 * "ldap" alone is not treated as a change.
	 */
	private void updateSelectedEndPoint() {
		// After resetForm the selection is null, so an update then changes nothing.
		if (selectedEndPoint != null) {
			boolean modified = false;
			boolean nameModified = false;

			/* Check modifiche */
			if (!nameInput.getText().trim().equalsIgnoreCase(selectedEndPoint.getName().trim())
					&& !nameInput.getText().isEmpty()) {
				modified = true;
				nameModified = true;
			}
			if (!urlInput.getText().trim().equalsIgnoreCase(selectedEndPoint.getUrl().trim())
					&& !urlInput.getText().isEmpty()) {
				modified = true;
			}
			if (!baseInput.getText().trim().equalsIgnoreCase(selectedEndPoint.getBase().trim())
					&& !baseInput.getText().isEmpty()) {
				modified = true;
			}
			// A null stored username or password skips its comparison, so changing only such a
			// field is not detected.
			if (selectedEndPoint.getUserName() != null && !usernameInput.getText().trim()
					.equalsIgnoreCase(selectedEndPoint.getUserName().trim())) {
				modified = true;
			}
			// The password is compared exactly, with case and spaces kept.
			if (selectedEndPoint.getPassword() != null && !passwordInput.getText()
					.equals(selectedEndPoint.getPassword())) {
				modified = true;
			}
			// Group search and type are read only from LdapEndPointV2, the type that Save creates.
			if (selectedEndPoint instanceof LdapEndPointV2
					&& groupSearchCheckBox.isChecked() != ((LdapEndPointV2)selectedEndPoint).isGroupSearch()) {
				modified = true;
			}
			if (selectedEndPoint instanceof LdapEndPointV2
					&& typeComboBox.getSelectedValue() != ((LdapEndPointV2)selectedEndPoint).getLdapType()) {
				modified = true;
			}
			// If nothing changed, there is nothing to save and no duplicate name.
			if (!modified) {
				duplicateError = false;
				return;
			}

			/* Check nome duplicato */
			boolean duplicate = false;

			// The clash test runs only when the name itself changed; the selected entry cannot
			// match the new name, because a match would have left nameModified false.
			if (nameModified) {
				for (LdapEndPoint savedEndPoint : LdapEndPointLoader.getEndPoints()) {
					if (savedEndPoint.getName().trim().equalsIgnoreCase(nameInput.getText().trim())) {
						duplicate = true;
						nameInput.addClass("cg-textInput-Error");
						nameErrorLabel
								.setInnerHTML(i18n.get("ldap_endpoint_alreadypresent1") + " "
										+ StringEscapeUtils.escapeHtml4(savedEndPoint.getName()) + " "
										+ i18n.get("ldap_endpoint_alreadypresent2"));
						nameErrorLabel.setVisible(true);
						duplicateError = true;
						break;
					}
				}
			}
			if (duplicate == false) {
				// The stored entry is found by the selected endpoint's name, ignoring case and
				// spaces, and updated in place. All text values but the password are saved trimmed.
				for (LdapEndPoint savedEndPoint : LdapEndPointLoader.getEndPoints()) {
					// Stored names are unique when compared this way, so the first match is the
					// selected entry.
					if (savedEndPoint.getName().trim().equalsIgnoreCase(selectedEndPoint.getName().trim())) {
						savedEndPoint.setName(nameInput.getText().trim());
						savedEndPoint.setUrl(urlInput.getText().trim());
						savedEndPoint.setBase(baseInput.getText().trim());
						savedEndPoint.setUserName(usernameInput.getText().trim());
						savedEndPoint.setPassword(passwordInput.getText());
						if (savedEndPoint instanceof LdapEndPointV2) {
							((LdapEndPointV2)savedEndPoint).setGroupSearch(groupSearchCheckBox.isChecked());
							((LdapEndPointV2)savedEndPoint).setLdapType(typeComboBox.getSelectedValue());
						}
						// duplicateError is cleared only when the selected entry is found in the
						// loader's list.
						duplicateError = false;
						break;
					}
				}
			}
		}
	}
}
