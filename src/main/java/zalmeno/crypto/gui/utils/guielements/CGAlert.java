package zalmeno.crypto.gui.utils.guielements;

import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;

/**
 * An alert is two sibling containers under parentId: a "dummy" layer that blocks the view, and the
 * alert itself. Both are removed together.
 */
public class CGAlert {

	public static enum AlertType {
		ERROR, INFORMATION, WARNING
	}

	private final DivContainer dummyContainer;
	private final DivContainer alertContainer;
	private final Image alertImage;
	private CGMenuBar menuBar;
	/**
	 * Static and shared by every alert. The last savePropertiesAndSetOnClose call decides the
	 * value that a third-button click saves.
	 */
	private static int expirationAlertCount = 0;

	private CGAlert(String id, String parentId, View view, String title, String text, AlertType type,
			CGAlertButton primaryButton, CGAlertButton secondaryButton, CGAlertCheckbox checkbox,
			Listener<Event> onClose, String customBodyClass, String customButtonContainerClass, CGAlertButton thirdButton) {

		// Creates the dummy container that blocks the view while an alert happens
		this.dummyContainer = new DivContainer(id + "_alertDummy", parentId, view);
		this.dummyContainer.addClass("dummy");

		// Creates the alert container in which the alert content lies
		this.alertContainer = new DivContainer(id + "_alert", parentId, view);
		this.alertContainer.addClass("cg_alert");

		if (customBodyClass != null && !customBodyClass.isEmpty()) {
			// Adds the alert custom class, for CSS changes
			this.alertContainer.addClass(customBodyClass);
		}

		// Creates and adds the menu bar to the alert with the given title
		this.menuBar = CGMenuBar.getMinimalMenuBarBuilder().setAppTitle(title).setIsMaximizable(false).setIsMinimizable(false)
				.setParent(alertContainer).setView(view).setOnExitClick(event -> {
					// Removes alert elements
					this.menuBar.close();
					// Exit and ESC close the menu bar and call onClose with a null event. Button
					// clicks only remove the containers and never call onClose.
					this.removeElements();
					if (onClose != null) {
						onClose.notify(null);
					}
				}).build();
		
		// Creates the alert actual container  in which the alert content lies
		DivContainer alertContentContainer = new DivContainer(id + "_alertContentContainer", this.alertContainer,
				view);

		// Adds the alert image
		this.alertImage = new Image(id + "_image", alertContentContainer, view);
		this.alertImage.addClass("cg_alert_image");
		// Based on the alert type different images are set
		switch (type) {
		case ERROR:
			this.alertImage.setSource(ImageHandler.retrieveBase64Image("error.svg"));
			break;
		case INFORMATION:
			this.alertImage.setSource(ImageHandler.retrieveBase64Image("info.svg"));
			break;
		case WARNING:
			this.alertImage.setSource(ImageHandler.retrieveBase64Image("warning.svg"));
			break;
		default:
			break;
		}

		// Creates and positions alert text
		DivContainer alertTextContainer = new DivContainer(id + "_alertTxt", alertContentContainer, view);
		// Inserted as HTML, so any markup in the text is rendered.
		alertTextContainer.setInnerHTML(text);
		alertTextContainer.addClass("cg_alert_alertTxt");

		if (checkbox != null) {
			// Adds and customizes alert checkbox container
			DivContainer checkboxContainer = new DivContainer(id + "_alertCheckboxContainer", alertContentContainer,
					view);
			checkboxContainer.addClass("cg_alert_CheckboxContainer");

			// Creates and position alert checkbox
			CGCheckBox cgCheckBox = new CGCheckBox(id + "_checkbox", checkboxContainer, view, checkbox.getText());
			cgCheckBox.addCbLabelClass("cg_alert_checkbox");
			cgCheckBox.onChange(checkbox.getOnCLick());
		}

		// The third button is built only inside this block, so it is not shown unless a primary or
		// secondary button is given.
		if (primaryButton != null || secondaryButton != null) {
			// Adds and customizes alert buttons container (both primary and secondary)
			DivContainer buttonsContainer = new DivContainer(id + "_alertButtonsContainer", alertContentContainer,
					view);
			buttonsContainer.addClass("cg_alert_ButtonsContainer");

			if (customButtonContainerClass != null && !customButtonContainerClass.isEmpty()) {
				// Adds a custom class to the buttons container
				buttonsContainer.addClass(customButtonContainerClass);
			}

			if (primaryButton != null) {
				// Creates and adds primary button
				Button alertPrimaryButton = new Button(id + "_alertPrimaryBtn", buttonsContainer, view,
						primaryButton::getText);
				alertPrimaryButton.onClick(event -> {
					// Removes alert elements
					this.removeElements();

					// Defines the primary action by notifying the given listener
					if (primaryButton.getOnCLick() != null) {
						primaryButton.getOnCLick().notify(event);
					}
				});
				alertPrimaryButton.addClass("cg_alert_button");
				alertPrimaryButton.addClass("cg-button");

				// The primary button gets focus unless the secondary is the default and the
				// primary is not.
				if (primaryButton.isDefaultSelected() || secondaryButton == null
						|| !secondaryButton.isDefaultSelected()) {
					// Focuses the button if the primary option is the default one, or the secondary
					// is not present
					alertPrimaryButton.focus();
				}
			}

			if (secondaryButton != null) {
				// Creates and adds secondary button
				Button alertSecondaryButton = new Button(id + "_alertSecondaryBtn", buttonsContainer, view,
						secondaryButton::getText);
				alertSecondaryButton.onClick(event -> {
					// Removes alert elements
					this.removeElements();

					// Defines the secondary action by notifying the given listener
					if (secondaryButton.getOnCLick() != null) {
						secondaryButton.getOnCLick().notify(event);
					}
				});
				alertSecondaryButton.addClass("cg-button-secondary");
				alertSecondaryButton.addClass("cg_alert_button");

				// Focused when the primary is absent, or when this button is the default and the
				// primary is not.
				if (primaryButton == null || (!primaryButton.isDefaultSelected() && secondaryButton.isDefaultSelected())) {
					// Focuses the button if the secondary option is the default one, or the primary
					// is not present
					alertSecondaryButton.focus();
				}
			}
			
			if (thirdButton != null) {
			// Creates and adds third button
			Button alertThirdBtn = new Button(id + "_alertThirdBtn", buttonsContainer, view,
					thirdButton::getText);
			alertThirdBtn.onClick(event -> {
				// Removes alert elements
				this.removeElements();

				// Saves the certificate expiration alert count property
				if (thirdButton.getOnCLick() != null) {
					// Saved only when the third button has a listener. The value is the shared
					// count at click time, stored with user priority.
					ClientProperties.getInstance().set(UserProperties.CERT_EXPIRATION_ALERT, String.valueOf(expirationAlertCount), ClientProperties.Priority.USER);
					// Defines the third action by notifying the given listener
					thirdButton.getOnCLick().notify(event);
				}
			});
			alertThirdBtn.addClass("cg-button-secondary");
			alertThirdBtn.addClass("cg_alert_button");

			if ((primaryButton == null || (!primaryButton.isDefaultSelected() && thirdButton.isDefaultSelected()))
					&& (secondaryButton == null || !secondaryButton.isDefaultSelected())) {
				// Focuses the button if the third option is the default one, or the primary
				// is not present, unless the secondary is the default
				alertThirdBtn.focus();
			}
			}

		}

		// Adds listener to ESCAPE button (closes the alert)
		Listener<Event> listener = keyPressEvent -> {
			// The key code arrives as a string; "27" is Escape.
			if (keyPressEvent.getKeyCode().equals("27")) {
				// Removes alert elements
				this.menuBar.close();
				this.removeElements();

				if (onClose != null) {
					onClose.notify(null);
				}
			}
		};

		this.alertContainer.onKeyPress(listener);
	}

	/**
	 * Utility method to close the alert, removing all of its components
	 */
	private void removeElements() {
		this.dummyContainer.remove();
		this.alertContainer.remove();
	}

	public static CGAlertBuilder builder(View view) {
		return new CGAlertBuilder(view);
	}

	public static class CGAlertBuilder {
		private String id;
		private String parentId;
		private final View view;
		private String title;
		private String text;
		private AlertType type;
		private CGAlertButton primaryButton;
		private CGAlertButton secondaryButton;
		private CGAlertButton thirdButton;
		private CGAlertCheckbox checkbox;
		private Listener<Event> onClose;
		private String customBodyClass;
		private String customButtonContainerClass;

		private CGAlertBuilder(View view) {
			this.view = view;
		}

		public CGAlertBuilder setAlertId(String id) {
			this.id = id;
			return this;
		}

		public CGAlertBuilder setParentId(String parentId) {
			this.parentId = parentId;
			return this;
		}

		public CGAlertBuilder setParent(DOMElement parentDom) {
			this.parentId = parentDom.getId();
			return this;
		}

		public CGAlertBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public CGAlertBuilder setBodyText(String text) {
			this.text = text;
			return this;
		}

		public CGAlertBuilder setType(AlertType type) {
			this.type = type;
			return this;
		}

		public CGAlertBuilder setPrimaryButton(CGAlertButton primaryButton) {
			this.primaryButton = primaryButton;
			return this;
		}

		public CGAlertBuilder setSecondaryButton(CGAlertButton secondaryButton) {
			this.secondaryButton = secondaryButton;
			return this;
		}
		
		public CGAlertBuilder setThirdButton(CGAlertButton thirdButton) {
			this.thirdButton = thirdButton;
			return this;
		}

		public CGAlertBuilder setCheckbox(CGAlertCheckbox checkbox) {
			this.checkbox = checkbox;
			return this;
		}

		public CGAlertBuilder setOnClose(Listener<Event> onClose) {
			this.onClose = onClose;
			return this;
		}

		public CGAlertBuilder setCustomBodyClass(String customClass) {
			this.customBodyClass = customClass;
			return this;
		}

		public CGAlertBuilder setCustomButtonContainerClass(String customClass) {
			this.customButtonContainerClass = customClass;
			return this;
		}

		/**
		 * No validation: any field left unset reaches the constructor as null.
		 */
		public CGAlert build() {
			return new CGAlert(id, parentId, view, title, text, type, primaryButton, secondaryButton, checkbox,
					onClose, customBodyClass, customButtonContainerClass, thirdButton);
		}
		
		/**
		 * Stores the expiration alert count (alertTimes + 1), saved when the third button is clicked,
		 * and sets the on close listener
		 * @param listener
		 * @param alertTimes: current number of expiration alerts
		 */
		public CGAlertBuilder savePropertiesAndSetOnClose(Listener<Event> listener, int alertTimes) {
			// Stored for the third button to save, e.g. alertTimes 2 saves "3".
			expirationAlertCount = alertTimes + 1;
			this.onClose = listener;
			return this;
		}
	}

	/**
	 * defaultSelected only affects which button receives focus when the alert opens.
	 */
	public static class CGAlertButton {
		private final String text;
		private final Listener<Event> onClickListener;
		private final boolean defaultSelected;

		public CGAlertButton(String text, boolean defaultButton, Listener<Event> onClickListener) {
			this.text = text;
			this.defaultSelected = defaultButton;
			this.onClickListener = onClickListener;
		}

		public String getText() {
			return text;
		}

		public Listener<Event> getOnCLick() {
			return onClickListener;
		}

		public boolean isDefaultSelected() {
			return this.defaultSelected;
		}
	}

	public static class CGAlertCheckbox {
		private final String text;
		private final Listener<Event> onClickListener;

		public CGAlertCheckbox(String text, Listener<Event> onClickListener) {
			this.text = text;
			this.onClickListener = onClickListener;
		}

		public String getText() {
			return text;
		}

		public Listener<Event> getOnCLick() {
			return onClickListener;
		}
	}
}
