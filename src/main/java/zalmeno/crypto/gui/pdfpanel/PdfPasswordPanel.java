/*
 * Shows a dialog that lists each document path from a caller-supplied map next to a password
 * field, and writes the typed passwords back into that same map. The constructor buffers view
 * updates and builds the menu bar, the titles, the file table (buildFileTable) and two buttons.
 * The Next handler stores each non-empty password as the map value for its path, and closes only
 * when none of the checked fields was empty. A row's trash icon removes that path, notifies the
 * listener, and closes the panel once no paths remain. Ignore and the menu bar's exit go through
 * dismiss, which runs onFinish and empties the map. Each of these close routes ends in
 * closeInternal, which removes the panel's DOM and releases one permit on the caller's semaphore.
 */
package zalmeno.crypto.gui.pdfpanel;

import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGRevealPasswordButton;
import zalmeno.crypto.gui.utils.guielements.CGTooltip;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.JsUtils;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.Paragraph;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.dom.SpanContainer;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The filePaths map belongs to the caller and is changed in place. Its values are replaced by
 * passwords, and its keys are removed by trash clicks or by dismiss.
 */
public class PdfPasswordPanel extends ClosablePanel {
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	private View view;
	private CGMenuBar menuBar;
	private DivContainer mainContainer;
	private DivContainer windowArea;
	/**
	 * Both icons are loaded once and shared by every row, and the trash image switches between
	 * them on mouse enter and leave.
	 */
	private final static String trashIcon = ImageHandler.retrieveBase64Image("trash.svg");
	private final static String trashHoverIcon = ImageHandler.retrieveBase64Image("trash_hover.svg");

	private DivContainer fileToSignColumn;
	private DivContainer passwordFileColumn;

	private DivContainer buttonArea;
	private Button ignoreButton;
	private Button nextButton;
	/**
	 * Keys are file paths. After a successful Next, each value holds the password typed for that
	 * path.
	 */
	private Map<String, String> filePaths;
	/**
	 * Keyed by the same paths as filePaths. A trash click does not remove the path's entry here,
	 * but Next only iterates filePaths, so a removed path is never read.
	 */
	private Map<String, PasswordInput> passwordInputs = new HashMap<>();
	/**
	 * Released in closeInternal, after the panel's container has been removed.
	 */
	private Semaphore completionSemaphore;
	private boolean signing;
	private Runnable onFinish;
	private Listener<String> listener;

	/**
	 * Uses the parent element's id as the address that the main container is attached to.
	 */
	public PdfPasswordPanel(DOMElement parent, View view, Map<String, String> filePaths, Listener<String> listener,
			Semaphore completionSemaphore, boolean isSigning, Runnable onFinish) {
		this(parent.getId(), view, filePaths, listener, completionSemaphore, isSigning, onFinish);
	}

	public PdfPasswordPanel(String address, View view, final Map<String, String> filePaths, Listener<String> listener,
			Semaphore completionSemaphore, boolean isSigning, Runnable onFinish) {

		this.view = view;
		this.filePaths = filePaths;
		this.completionSemaphore = completionSemaphore;
		this.signing = isSigning;
		this.onFinish = onFinish;
		this.listener = listener;

		// Paired with stopBuffering at the end of the constructor, so the whole panel is built
		// between the two calls.
		this.view.startBuffering();

		mainContainer = new DivContainer("pdfPasswordPanel_mainContainer", address, this.view);
		mainContainer.addClass("outcomePanel_mainContainer");

		DivContainer dummy = new DivContainer("pdfPasswordPanel_dummy", mainContainer, this.view);
		dummy.addClass("dummy");

		DivContainer pdfPasswordPanel = new DivContainer("pdfPasswordPanel", mainContainer, this.view);
		pdfPasswordPanel.addClass("outcomePanel");

		this.menuBar = CGMenuBar.getMinimalMenuBarBuilder()//
				.setParent(pdfPasswordPanel)//
				.setView(this.view)//
				.setIsMaximizable(false)//
				.setIsMinimizable(false)//
				.setOnExitClick(click -> this.dismiss())//
				.build();

		menuBar.setTitle(i18n.get("pdf_password_panel__menubar_title__label"));

		Paragraph title1 = new Paragraph("pdfPasswordPanel_title_text1", pdfPasswordPanel, this.view,
				() -> i18n.get("pdf_password_panel__document_title__label"));
		title1.addClass("pdfPasswordText");
		title1.addClass("pdfPasswordTextPaddingTop");

		// The subtitle wording depends on isSigning: signing or validation.
		Paragraph title2 = new Paragraph("pdfPasswordPanel_title_text2", pdfPasswordPanel, this.view, () -> {
			if (isSigning) {
				return i18n.get("pdf_password_panel__document_title2_sign__label");
			} else {
				return i18n.get("pdf_password_panel__document_title2_validation__label");
			}
		});

		title2.addClass("pdfPasswordText");

		this.windowArea = new DivContainer("pdfPasswordPanel_windowArea", pdfPasswordPanel, this.view);
		this.windowArea.addClass("pdfPassword_windowArea");

		// Must run after windowArea exists and before buttonArea is created, so the table's
		// container is added to windowArea ahead of the buttons.
		this.buildFileTable();

		this.buttonArea = new DivContainer("pdfPasswordPanel_buttonArea", this.windowArea, this.view);

		this.ignoreButton = new Button("pdfPasswordPanel_document_sign_ignore_button", this.buttonArea, this.view,
				() -> {
					if (isSigning) {
						return i18n.get("pdf_password_panel__document_sign_ignore__button");
					} else {
						return i18n.get("pdf_password_panel__document_ignore__button");
					}
				});
		this.ignoreButton.addClass("cg-button-secondary");
		this.ignoreButton.addClass("pdfPassword_ignoreButton");
		this.ignoreButton.onClick(event -> {
			this.dismiss();

		});

		this.nextButton = new Button("cg_panel_next_pdfPassword", this.buttonArea, this.view,
				() -> i18n.get("pdf_password_panel_next__button"));
		this.nextButton.addClass("cg-button");
		this.nextButton.addClass("cg_panel_next");
		this.nextButton.addClass("pdfPassword_nextButton");
		this.nextButton.onClick(event -> {
			// Double-checked guard: the outer test skips a click while another one is being
			// handled, and the inner test repeats the check under BUTTON_LOCK. The finally block
			// clears the flag so later clicks still work if the handler throws.
			if (!isButtonLocked) {
				synchronized (BUTTON_LOCK) {
					if (!isButtonLocked) {
						try {
							isButtonLocked = true;
							// With an empty map nothing is checked or closed, and the panel stays
							// open.
							if (!filePaths.isEmpty()) {
								// Stays true only when no checked field was empty. A single empty
								// field keeps the panel open.
								boolean allPasswordsFilled = true;
								for (Map.Entry<String, String> entry : filePaths.entrySet()) {
									String path = entry.getKey();
									// Paths with no input field are skipped and do not count as
									// empty.
									if (passwordInputs.containsKey(path)) {
										PasswordInput password = passwordInputs.get(path);
										String passwordValue = passwordInputs.get(path).getText();
										// The row suffix comes from the input id. For
										// "pdfPasswordPanel_passwordTextInput_3", lastIndexOf("_")
										// gives "_3", so the label id is
										// "pdfPasswordPanel_name_errorLabel_3", the id
										// buildFileTable gave that row's error label.
										String errorLabelId = "pdfPasswordPanel_name_errorLabel"
												+ password.getId().substring(password.getId().lastIndexOf("_"));
										if (passwordValue.isEmpty()) {
											// The 55 is only an initial capacity for the fixed
											// script text; the builder grows if the id is longer.
											StringBuilder sb = new StringBuilder(errorLabelId.length() + 55);
											sb.append("document.getElementById(\"")//
													.append(JsUtils.escapeJs(errorLabelId))//
													.append("\").style.display = \"").append("\";");
											// Setting an empty inline display lets the label fall
											// back to its stylesheet display, which makes the
											// hidden error label visible again.
											view.execute(sb.toString());
											allPasswordsFilled = false;
										} else {
											StringBuilder sb = new StringBuilder(errorLabelId.length() + 55);
											sb.append("document.getElementById(\"")//
													.append(JsUtils.escapeJs(errorLabelId))//
													.append("\").style.display = \"")//
													.append("none").append("\";");
											view.execute(sb.toString());

											// Writes through the entry view into the caller's map.
											// Only values change, so iterating the entry set stays
											// valid. Filled fields keep their value even when
											// another field is empty and the panel stays open.
											entry.setValue(passwordValue);
										}
									}
								}

								if (allPasswordsFilled) {
									this.closeInternal();
								}
							}
						} finally {
							isButtonLocked = false;
						}
					}
				}
			}
		});

		this.view.stopBuffering();

	}

	/**
	 * Builds a header row and two parallel columns. For each path it adds one cell to each column,
	 * both using the same index suffix, so a trash click can remove the matching pair by id.
	 */
	private void buildFileTable() {

		DivContainer documentNameArea = new DivContainer("pdfPasswordPanel_documentNameArea", this.windowArea,
				this.view);
		documentNameArea.addClass("pdfPassword_documentNameArea");

		DivContainer fileTableHeadContainer = new DivContainer("pdfPasswordPanel_fileTableHead_container",
				documentNameArea, this.view);
		fileTableHeadContainer.addClass("pdfPassword_fileTableHead");
		fileTableHeadContainer.addClass("fileTableHead_container");
		fileTableHeadContainer.addClass("fileTableHead");

		DivContainer fileTableHeadCellDocuments = new DivContainer("pdfPasswordPanel_fileTableHeadCellDocuments",
				fileTableHeadContainer, this.view);
		fileTableHeadCellDocuments.addClass("pdfPassword_fileTableHeadCell");
		fileTableHeadCellDocuments.setInnerHTML(i18n.get("pdf_password_panel__document_nameDocument__label"));

		DivContainer fileTableHeadCellOutput = new DivContainer("pdfPasswordPanel_fileTableHeadCellOutput",
				fileTableHeadContainer, this.view);
		fileTableHeadCellOutput.addClass("pdfPassword_fileTableHeadCell");
		fileTableHeadCellOutput.setInnerHTML(i18n.get("pdf_password_panel__document_insertPassword__label"));

		DivContainer fileTableBody = new DivContainer("pdfPasswordPanel_fileTableBody", documentNameArea, this.view);
		fileTableBody.addClass("pdfPassword_fileTableBody");

		fileToSignColumn = new DivContainer("pdfPasswordPanel_fileToSignColumn", fileTableBody, this.view);
		passwordFileColumn = new DivContainer("pdfPasswordPanel_passwordFileColumn", fileTableBody, this.view);
		fileToSignColumn.addClass("pdfPassword_tableColumn");
		passwordFileColumn.addClass("pdfPassword_tableColumn");

		int index = 0;
		for (String path : this.filePaths.keySet()) {
			// Copy captured by the click lambdas. Indices follow keySet iteration order and are
			// not renumbered when a row is removed.
			final int i = index;
			// FILE TABLE
			final DivContainer fileToSignCell = new DivContainer("pdfPasswordPanel_fileToSignCell_" + i,
					this.fileToSignColumn, this.view);
			fileToSignCell.addClass("pdfPassword_cellContent");

			final Image iconFile = new Image("pdfPasswordPanel_iconFile_" + i, fileToSignCell, this.view);
			iconFile.addClass("icon_iconFile");
			iconFile.addClass("pdfPassword_icon_iconFile");

			try {
				// If the system icon cannot be loaded, the error is logged and the row is still
				// built without it.
				iconFile.setSource(ImageHandler.retrieveSystemIcon(new File(path), "pdf"));
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}

			final File file = new File(path);

			DivContainer filesName = new DivContainer("pdfPasswordPanel_filesName_" + i, fileToSignCell, this.view);
			filesName.addClass("pdfPassword_filesName_div");
			// The file name is inserted as HTML, so it is escaped first.
			filesName.setInnerHTML(StringEscapeUtils.escapeHtml4(file.getName()));

			DivContainer tooltipForInfoImageDiv = new DivContainer("pdfPasswordPanel_tooltipDiv_" + i, fileToSignCell,
					this.view);
			Image info = new Image("pdfPasswordPanel_filesToSignTable_info_" + i, tooltipForInfoImageDiv, this.view);
			info.addClass("icon_info");
			info.addClass("pdfPassword_icon_info");
			info.setSource(ImageHandler.retrieveBase64Image("info.svg"));

			String text = "";

			try {
				// Uses the default locale's date and time pattern for both timestamps.
				SimpleDateFormat sdf = new SimpleDateFormat();
				BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
				String creationTime = sdf.format(attr.creationTime().toMillis());
				String modificationTime = sdf.format(attr.lastModifiedTime().toMillis());
				text = i18n.get("pdf_password_panel__document__file_tooltip", creationTime, modificationTime);
			} catch (IOException ex) {
				// tooltip stays empty when the file attributes cannot be read
				text = "";
			}

			SpanContainer tooltipDiv = new SpanContainer("pdfPasswordPanel_tooltipContainer_" + i,
					tooltipForInfoImageDiv, this.view);
			final String finalText = text;
			CGTooltip tooltip = new CGTooltip("pdfPasswordPanel_file_tooltip_" + i, tooltipDiv, this.view, () -> {
				return finalText;
			});
			tooltip.addClass("info_tooltip");

			info.addJavascriptEventListener("mouseover", "function() {showCGTooltip(\"" + info.getId() + "\", \""
					+ tooltip.getId() + "\");}");
			info.addJavascriptEventListener("mouseleave", "function() {hideCGTooltip(\"" + tooltip.getId() + "\");}");

			this.view.execute("showCGTooltip(\"" + info.getId() + "\", \"" + tooltip.getId() + "\");");
			this.view.execute("hideCGTooltip(\"" + tooltip.getId() + "\");");

			final Image trash = new Image("pdfPasswordPanel_trash_" + i, fileToSignCell, this.view);
			trash.addClass("pdfPassword_icon_trash");
			trash.setSource(trashIcon);
			trash.addJavaEventListener(DOMEvent.MOUSEENTER, event -> {
				trash.setSource(trashHoverIcon);

			}, true);
			trash.addJavaEventListener(DOMEvent.MOUSELEAVE, event -> {
				trash.setSource(trashIcon);

			}, true);
			// Removes both cells of this row by their shared index, drops the path from
			// CommonMapDocumentsWithPassword and from filePaths, then notifies the listener. A
			// listener failure is only logged. Unlike dismiss, this route never runs onFinish.
			trash.onClick(event -> {
				this.fileToSignColumn.removeChild("pdfPasswordPanel_fileToSignCell_" + i);
				this.passwordFileColumn.removeChild("pdfPasswordFileCell_" + i);

				CommonMapDocumentsWithPassword.remove(path);

				this.filePaths.remove(path);
				if (this.listener != null) {
					try {
						this.listener.notify(path);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
				// Removing the last row closes the panel, and the emptied map is what the caller
				// sees.
				if (this.filePaths.isEmpty()) {
					this.closeInternal();
				}
			});

			// PASSWORD TABLE
			final DivContainer passwordFileCell = new DivContainer("pdfPasswordFileCell_" + i, this.passwordFileColumn,
					this.view);
			passwordFileCell.addClass("pdfPassword_cellContent");
			passwordFileCell.addClass("pdfPassword_cellPasswordContent");

			final DivContainer fileCellContainer = new DivContainer("passwordFileCellContainer_" + i, passwordFileCell,
					this.view);
			fileCellContainer.addClass("pdfPassword_cellPasswordContainerContent");

			final PasswordInput passwordTextInput = new PasswordInput("pdfPasswordPanel_passwordTextInput_" + i,
					fileCellContainer, this.view);
			passwordTextInput.addClass("cg-textInput");
			passwordTextInput.addClass("pdfPasswordTextInput");

			DivContainer errorLabel = new DivContainer("pdfPasswordPanel_name_errorLabel_" + i, passwordFileCell,
					this.view);
			errorLabel.addClass("pdfPassword_inputText_errorLabel");
			errorLabel.setInnerHTML(i18n.get("pdf_password_panel__document__password_error__label"));
			// Stays hidden until a Next click finds this field empty.
			errorLabel.setVisible(false);

			passwordTextInput.addJavascriptEventListener("keyup", "function(){refreshErrorTextInput(\""
					+ passwordTextInput.getId() + "\", \"" + errorLabel.getId() + "\");}");

			new CGRevealPasswordButton("pdfPasswordPanel_HideIcon_" + i, passwordTextInput, fileCellContainer,
					this.view, "pdfPassword_showHideIcon");

			// Lets the Next handler find this field by its path.
			this.passwordInputs.put(path, passwordTextInput);

			index++;
		}

	}

	/**
	 * Runs onFinish first; an exception from it is logged so the map is still emptied and the
	 * panel still closes.
	 */
	private void dismiss() {
		try {
			this.onFinish.run();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		filePaths.entrySet().removeIf(entry -> {
			return CommonMapDocumentsWithPassword.containsKey(entry.getKey());
		});
		// After this the caller's map is empty, so a dismissed panel returns no paths and no
		// passwords.
		filePaths.clear();
		this.closeInternal();
	}

	@Override
	protected void closeInternal() {
		// The DOM is removed before the permit is released, so a thread waiting on the semaphore
		// resumes only after the panel is gone.
		this.mainContainer.remove();
		this.completionSemaphore.release();
	}
}
