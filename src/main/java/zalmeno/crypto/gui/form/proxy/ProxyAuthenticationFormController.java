/*
 * Drives a dialog that asks for proxy credentials, fills in the given user name and password, and
 * keeps the answer as a PasswordAuthentication. documentOnLoad builds the form and its button
 * handlers. Cancel leaves the result null and closes the view. Next, given a non-empty password,
 * may first store the credentials in the user-level client properties and then closes. The caller
 * reads getPasswordAuthentication after the view closes, and null means the user did not confirm.
 */
package zalmeno.crypto.gui.form.proxy;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.NetworkProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGRevealPasswordButton;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.Event;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.TextInput;

import java.io.IOException;
import java.net.PasswordAuthentication;

public class ProxyAuthenticationFormController extends BaseController {

	private String proxyName;
	private String username;
	private String password;
	private String connectionType;
	/**
	 * Stays null unless Next is accepted, so closing the window any other way reads as cancelled.
	 */
	private PasswordAuthentication passwordAuthentication = null;

	private final static I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	public ProxyAuthenticationFormController
                (String proxyName, String username, String password, String connectionType) {
		super("/zalmeno/crypto/gui/form/proxy/proxyAuthentication.html", null);
		this.proxyName = proxyName;
		this.username = username;
		this.password = password;
		this.connectionType = connectionType;
	}

	@Override
	protected void documentOnLoad() {
		final DivContainer mainContainer = new DivContainer("proxyAuthentication_mainContainer",
				"proxyAuthentication_body", view);

		new Paragraph("proxyAuthentication_title", mainContainer, view, () -> i18n.get("proxy_auth_insert_password"));
		new Paragraph("proxyAuthentication_proxyName_label", mainContainer, view, () -> proxyName);


		DivContainer dataContainer = new DivContainer("proxyAuthentication_dataContainer", mainContainer, view);
		new Paragraph("proxyAuthentication_userName_label", dataContainer, view, () -> i18n.get("proxy_auth_username"));
		final TextInput userNameInput = new TextInput("proxyAuthentication_userName_input", dataContainer, view);
		userNameInput.addClass("cg-textInput");
		new Paragraph("proxyAuthentication_password_label", dataContainer, view, () -> i18n.get("proxy_auth_password"));
		final PasswordInput passwordInput = new PasswordInput("proxyAuthentication_password_input", dataContainer, view);
		passwordInput.addClass("cg-textInput");

		new CGRevealPasswordButton("passwordInput_HideIcon", passwordInput, dataContainer, view, "proxy_showHideIcon");

		// A null user name or password is shown as an empty field rather than passed to the input.
		if (username != null) {
			userNameInput.setText(username);
		} else {
			userNameInput.setText("");
		}

		if (password != null) {
			passwordInput.setText(password);
		} else {
			passwordInput.setText("");
		}


		DivContainer functionalityContainer = new DivContainer("proxyAuthentication_functionalityContainer", mainContainer, view);

		CGCheckBox saveCredentials = new CGCheckBox("proxyAuthentication_saveCredentials_cb", functionalityContainer, view,
				i18n.get("proxy_save_credentials"));
		saveCredentials.addClass("proxy_align_bottom_item");

		Button cancelButton = new Button("proxyAuthentication_cancel_button",
				functionalityContainer, view, () -> i18n.get("proxy_save_cancel"));
		cancelButton.addClass("cg-button-secondary");
		cancelButton.addClass("proxy_align_bottom_item");
		cancelButton.onClick((event) -> {
			passwordAuthentication = null;
			view.close();
		});

		Button saveButton = new Button("proxyAuthentication_next_button",
				functionalityContainer, view, () -> i18n.get("proxy_save_next"));
		saveButton.addClass("cg-button");
		saveButton.addClass("proxy_align_bottom_item");
		saveButton.onClick((event) -> {

			// With an empty password, Next does nothing and the dialog stays open; an empty user
			// name is accepted.
			if(userNameInput.getText()!= null && passwordInput.getText()!= null &&
					!passwordInput.getText().isEmpty()) {
				// Saving happens only when the box is checked, but the credentials are returned
				// either way.
				if(saveCredentials.isChecked()){
					ClientProperties clientProperties = ClientProperties.getInstance();

					// A type starting with "ldap" writes the LDAP proxy keys, and any other type,
					// including null, writes the generic ones. When both connections share one
					// proxy, the other pair of keys gets the same values.
					if(connectionType!= null && connectionType.startsWith("ldap")) {

						clientProperties.set(NetworkProperties.PROXY_LDAP_USER, userNameInput.getText(),
								ClientProperties.Priority.USER);
						clientProperties.set(NetworkProperties.PROXY_LDAP_PSW, passwordInput.getText(),
								ClientProperties.Priority.USER);

						if (clientProperties.getNetworkConfig().isSameProxy()) {
							clientProperties.set(NetworkProperties.PROXY_GENERIC_USER, userNameInput.getText(),
									ClientProperties.Priority.USER);
							clientProperties.set(NetworkProperties.PROXY_GENERIC_PSW, passwordInput.getText(),
									ClientProperties.Priority.USER);
						}

					} else {

						clientProperties.set(NetworkProperties.PROXY_GENERIC_USER, userNameInput.getText(),
								ClientProperties.Priority.USER);
						clientProperties.set(NetworkProperties.PROXY_GENERIC_PSW, passwordInput.getText(),
								ClientProperties.Priority.USER);

						if (clientProperties.getNetworkConfig().isSameProxy()) {
							clientProperties.set(NetworkProperties.PROXY_LDAP_USER, userNameInput.getText(),
									ClientProperties.Priority.USER);
							clientProperties.set(NetworkProperties.PROXY_LDAP_PSW, passwordInput.getText(),
									ClientProperties.Priority.USER);
						}

					}

					// A failed save is only logged; the credentials are still returned and the
					// dialog still closes.
					try {
						clientProperties.save();
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
				}
				passwordAuthentication = new PasswordAuthentication(userNameInput.getText(),
						passwordInput.getText().toCharArray());
				view.close();
			}
		});

	}

	/**
	 * The Next handler reads this field when it is clicked, so a change made before then decides
	 * which proxy keys are written.
	 */
	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public PasswordAuthentication getPasswordAuthentication() {
		return passwordAuthentication;
	}
}
