/*
 * Builds and drives a modal panel for searching LDAP directories for certificates and letting the
 * user pick some of them. The constructor lays out the DOM tree, loads the endpoints into a
 * combobox and builds the search fields. Changing the endpoint rebuilds those fields, and the
 * search button runs the lookup on a background thread that fills the result table with one row
 * per accepted certificate. Each row's select button moves its certificate between the selected
 * and deselected lists, measured against the initial selection passed in. Confirm publishes both
 * lists through the observable and closes; back or the exit icon close without publishing.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.ldap.LdapCertificateFinder;
import zalmeno.crypto.gui.ldap.LdapEndPoint;
import zalmeno.crypto.gui.ldap.LdapEndPointLoader;
import zalmeno.crypto.gui.ldap.LdapEndPointV2;
import zalmeno.crypto.gui.ldap.LdapFieldType;
import zalmeno.crypto.gui.ldap.LdapType;
import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.CertificateUtils;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGCheckBox;
import zalmeno.crypto.gui.utils.guielements.CGComboBox;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.guielements.CGTooltip;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.dom.SpanContainer;
import zalmeno.desktop.dom.TextInput;
import zalmeno.desktop.observable.ObservableObject;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class LdapModalControllerV2 extends ClosablePanel {

	/**
	 * Icons are loaded once as base64 sources and shared by every result row.
	 */
	private static final String infoImage = ImageHandler.retrieveBase64Image("info.svg");
	private static final String certificateImage = ImageHandler.retrieveBase64Image("certificate.svg");
	
	private DivContainer stepContainer;
	private String mainContainerId;
	/**
	 * Set when a search starts and cleared at the end of the search thread; a click on search
	 * while it is true does nothing.
	 */
	private boolean searching = false;
	/**
	 * Reset to true at the start of each search and cleared by the first row added; if it is still
	 * true after the loop, the empty-result panel is shown.
	 */
	private boolean noResults = true;
	
	private DivContainer mainContainer;
	private DivContainer selectLabelContainer;
	private CGComboBox<LdapEndPoint> endPointComboBox;
	private DivContainer searchContainer;
	private DivContainer tableContainer;
	
	private Button searchButton;
	/**
	 * Every element created by rebuildSearchFields: container and label divs, text inputs and the
	 * search button. They are kept so the next rebuild can remove them together, and the text
	 * inputs among them are what collectInputValues reads.
	 */
	private List<Object> inputComponents;
	/**
	 * Certificates the user selected in this panel; the row buttons keep this list and
	 * deselectedCertificates disjoint.
	 */
	private final List<SourcedCertificate> selectedCertificates;
	/**
	 * Certificates the user deselected, which matters for entries of initialSelection that would
	 * otherwise start out shown as selected.
	 */
	private final List<SourcedCertificate> deselectedCertificates;
	
	/**
	 * Selection the caller already holds; it is only read, to decide how rows start out.
	 */
	private final List<SourcedCertificate> initialSelection;
	
	/**
	 * Mirrors the only-valid checkbox; it stays false when validateCertificates is off, because
	 * the checkbox is then never built.
	 */
	private boolean onlyValid;
	private final boolean validateCertificates;
	
	private CGMenuBar menuBar;
	
	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private final static I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
	
	private final View view;
	/**
	 * Formats the validity dates shown in each row as two-digit day, two-digit month and
	 * four-digit year.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Receives an LdapCertificateResult only when confirm is clicked.
	 */
	private final ObservableObject<LdapCertificateResult> resultObservable;
	
	/**
	 * Delegates to the id-based constructor with the container's id, which becomes the parent id
	 * of this panel's root div.
	 */
	public LdapModalControllerV2(DivContainer mainContainer, Logger logger, View view,
			List<SourcedCertificate> initialSelection, boolean validateCertificates, ObservableObject<LdapCertificateResult> result){
		this(mainContainer.getId(), logger,view,initialSelection,validateCertificates, result);
	}
	
	/**
	 * Builds the whole panel in DOM order, then enables Esc to close, fills the endpoint combobox
	 * and creates the search fields. loadEndPoints must run before rebuildSearchFields because the
	 * set of fields depends on the combobox selection.
	 */
	public LdapModalControllerV2(String mainContainerId, Logger logger, View view, 
			List<SourcedCertificate> initialSelection, boolean validateCertificates, ObservableObject<LdapCertificateResult> result){
		this.view = view;
		
		this.selectedCertificates = new ArrayList<>();
		this.deselectedCertificates = new ArrayList<>();
		this.initialSelection = initialSelection;
		this.validateCertificates = validateCertificates;
	
		this.resultObservable = result;
		
		
		// The root div is attached under the given parent id and everything else hangs below it,
		// so remove() on it takes the whole panel away.
		mainContainer = new DivContainer("ldap_mainContainer", mainContainerId, view);
		mainContainer.addClass("ldap_mainContainer");

		DivContainer dummyContainer = new DivContainer("ldap_dummy", mainContainer, view);
        dummyContainer.addClass("dummy");
		
		
		// The field is not assigned before this point, so it takes the root div's id and the
		// loading overlay is placed inside this panel.
		if(this.mainContainerId == null){
			this.mainContainerId = mainContainer.getId();
		}
		
		// Hidden overlay holding a loading image; showLoading and hideLoading toggle it, and the
		// add-endpoint dialogs are built inside it.
		stepContainer = new DivContainer("ldap_stepContainer", this.mainContainerId, view);
		Image img = new Image("ldapLoadingImage", stepContainer, view);
		img.setSource(ImageHandler.retrieveBase64Image("loader_as20.gif"));
		stepContainer.addClass("loading_stepContainer_OperationPanel");
		img.addClass("loadingImage_settings");
		stepContainer.setVisible(false);
		
		
		DivContainer mainContainerModal =  new DivContainer("ldap_mainContainerModal", mainContainer, view);
		mainContainerModal.addClass("ldap_mainContainerModal");
		
		// The exit icon closes the menu bar and then the panel, without setting the observable.
		menuBar = CGMenuBar.getMinimalMenuBarBuilder()
				.setAppTitle(i18n.get("ldap_modal_title"))
				.setIsMaximizable(false)
				.setIsMinimizable(true)
				.setParent(mainContainerModal)
				.setOnExitClick(event ->{
						menuBar.close();
						close();
				})
				.setView(view).build();
		

		
		DivContainer topContainer = new DivContainer("ldap_topContainer", mainContainerModal, view);
		
		topContainer.addClass("ldap_topContainer");
		
		selectLabelContainer = new DivContainer("ldap_topContainer_label", topContainer, view);
		selectLabelContainer.setInnerHTML(i18n.get("ldap_modal_select_certificates") + " ");
		selectLabelContainer.addClass("ldap_topContainer_label");
		
		endPointComboBox = new CGComboBox<>("ldap_combobox", topContainer, view, mainContainerId);
		endPointComboBox.addComboBoxClass("ldap_comboboxv2");
		endPointComboBox.replaceSelectedComboboxClass("ldap_combobox_selected");
		
		final String plusIcon = ImageHandler.retrieveBase64Image( "plusicon.svg");
		
		// The label comes from a supplier that puts the plus icon before the localized text.
		Button addButton = new Button("ldap_add", topContainer, view, () -> {
		return new StringBuilder().append("<img src=").append(plusIcon).append(" style =\"width: 13px; margin-right: 10px;\"></img>").append(i18n.get("ldap_addendpoint_add_button")).toString();
		});
		addButton.addClass("cg-button-secondary");
		addButton.addClass("ldap_add");
		// While an add dialog is open, the loading overlay stays visible and Esc is detached, so
		// Esc cannot close this panel underneath the dialog.
		addButton.onClick(event -> {
			showLoading();
			removeCloseOnEscListener();

			// The property defaults to false, so the grouped add dialog is used unless
			// DISABLE_LDAP_ADD_ENDPOINT_GROUP holds something other than false, in any letter
			// case.
			if(ClientProperties.getInstance().get(AppProperties.DISABLE_LDAP_ADD_ENDPOINT_GROUP, "false").equalsIgnoreCase("false")) {
				LdapAddEndpointGroup addEndpoint = new LdapAddEndpointGroup(stepContainer, view);
				logger.debug("LOADED GROUP MODAL");
				// On close the dialog is removed, the endpoint list is reloaded so a newly added
				// endpoint appears, and the overlay and Esc handling are restored; the other
				// branch does the same.
				addEndpoint.onClose(()->{
					addEndpoint.resetCallbacks();
					addEndpoint.remove();
					loadEndPoints();
					hideLoading();
					addCloseOnEscListener();
				});
			}else {
				LdapAddEndpoint addEndpoint = new LdapAddEndpoint(stepContainer, view);
				addEndpoint.onClose(()->{
					addEndpoint.resetCallbacks();
					addEndpoint.remove();
					loadEndPoints();
					hideLoading();
					addCloseOnEscListener();
				});
			}

		});
		
		
		DivContainer secondContainer = new DivContainer("ldap_secondContainer", mainContainerModal, view);
		
		secondContainer.addClass("ldap_secondContainer");
		
		DivContainer descriptionSection = new DivContainer("ldap_descriptionSection", secondContainer, view);
		descriptionSection.setInnerHTML(i18n.get("ldap_search_label"));
		descriptionSection.addClass("ldap_descriptionSection");
		
		// Checkbox
		onlyValid = false;
		// With validation off, onlyValid stays false and no certificate reaches ValidationFacade.
		if(validateCertificates) {
			
			DivContainer validCheckboxContainer = new DivContainer("ldap_validCheckboxContainer", topContainer, view);

			CGCheckBox onlyValidCheckbox = new CGCheckBox("ldap_validCheckbox",validCheckboxContainer,view,i18n.get("ldap_modal_only_valid"));
			onlyValidCheckbox.addCbLabelClass("ldap_validCheckbox");
			onlyValidCheckbox.addCbInnerDivClass("ldap_validCheckbox_inner");
			
			onlyValidCheckbox.onChange(() ->{
				onlyValid = onlyValidCheckbox.isChecked();
			});
			
		}
		
		
		searchContainer = new DivContainer("ldap_searchContainer", mainContainerModal, view);
		searchContainer.addClass("ldap_searchContainer");
		
		DivContainer tableContainerContainer = new DivContainer("ldap_tableContainer", mainContainerModal, view);
		tableContainerContainer.addClass("ldap_tableContainer");

		DivContainer tableHeader = new DivContainer("ldap_tableHeader", tableContainerContainer, view);
        tableHeader.addClass("ldap_tableHeader");
        tableHeader.setInnerHTML(i18n.get("ldap_cert_found"));		
		
		tableContainer = new DivContainer("ldap_table", tableContainerContainer, view);
		tableContainer.addClass("ldap_table");
		
		
		DivContainer bottomButtonsContainer = new DivContainer("ldap_bottom_buttons_div", mainContainerModal, view);
		bottomButtonsContainer.addClass("ldap_bottom_buttons_div");
		
		
		Button backButton = new Button("ldap_back", bottomButtonsContainer, view,() ->{ 
			return i18n.get("ldap_addendpoint_back");
		});
		backButton.addClass("cg-button-secondary");
		backButton.addClass("ldap_back");
		// Back drops every pending change and closes without setting the observable.
		backButton.onClick(event -> {
			selectedCertificates.clear();
			deselectedCertificates.clear();
			close();
		});
		
		Button confirmButton = new Button("ldap_confirm", bottomButtonsContainer, view,() ->{ 
			return i18n.get("ldap_addendpoint_confirm");
		});
		confirmButton.addClass("cg-button");
		confirmButton.addClass("ldap_confirm");
		confirmButton.onClick(event -> {
			// The two lists are handed over as they stand at this moment, and then the panel
			// closes.
			resultObservable.setValue(new LdapCertificateResult(selectedCertificates, deselectedCertificates));
			close();
		});
		
		addCloseOnEscListener();
		loadEndPoints();
		rebuildSearchFields();
		
	}
	
	/**
	 * Detaches the inherited closeOnEsc handler from the root div; used together with
	 * addCloseOnEscListener around the add dialogs.
	 */
	public void removeCloseOnEscListener(){
		mainContainer.removeJavaEventListener(DOMEvent.KEYPRESS, closeOnEsc);
	}
	
	public void addCloseOnEscListener(){
		// The root div is focused first so that its keypress handler receives key events.
		mainContainer.focus();
		mainContainer.onKeyPress(closeOnEsc);
	}
	
	/**
	 * Replaces the search fields with one labelled text input per field type of the current search
	 * mode, followed by a fresh search button. It runs at construction and on every combobox
	 * selection change.
	 */
	private void rebuildSearchFields(){
		
		if(inputComponents == null){
			inputComponents = new ArrayList<>();
		}
		
		// Removes the previous inputs and button before building new ones; otherwise a second set
		// would be appended to searchContainer. DivContainer, TextInput and Button cover every
		// kind of element this method adds.
		if(!inputComponents.isEmpty()){
			for(Object o : inputComponents){
				if(o instanceof DivContainer){
					DivContainer divCont = (DivContainer) o;
					divCont.remove();
				} else if (o instanceof TextInput){
					TextInput textI = (TextInput) o;
					textI.remove();
				} else if (o instanceof Button) {
					Button button = (Button) o;
					button.remove();
				}
			}
			inputComponents = new ArrayList<>();
		}
		
		// Group mode is chosen when nothing is selected, when the selected endpoint is named FAKE
		// in any letter case, or when its URL is blank. The fields then follow LdapType.BDI,
		// whatever type the FAKE entry carries.
		if(this.endPointComboBox.getSelectedValue() == null || this.endPointComboBox.getSelectedValue().getName().equalsIgnoreCase("FAKE") ||  StringUtils.isBlank(this.endPointComboBox.getSelectedValue().getUrl())) {
			for(LdapFieldType fieldType: LdapType.BDI.getParams()) {
				
				
				// Null field types get no input, so they also contribute no value to
				// collectInputValues.
				if(fieldType == null) continue;
				
				String labelKey = fieldType.getI18nLabel();
				// Element names embed the field type's string form, so a type whose string form is
				// CN gives ldap_CNContainer, ldap_label_CNContainer and ldap_CNTextInput.
				String containerName = "ldap_" + fieldType + "Container";
				String labelName = "ldap_label_" + fieldType + "Container" ;
				String inputName = "ldap_" + fieldType + "TextInput";
				DivContainer container = new DivContainer(containerName, searchContainer, view);
				container.addClass("ldap_textInputContainer");
				
				inputComponents.add(container);
				
				DivContainer label = new DivContainer(labelName, container, view);
				label.setInnerHTML(i18n.get(labelKey));
				
				inputComponents.add(label);
				
				TextInput textInput = new TextInput(inputName, container, view);
				textInput.addClass("cg-textInput");
				textInput.addClass("ldap_textBox");
				
				// Releasing any key in a field enables search. The button starts disabled, so a
				// search needs at least one keystroke first; the handler reads searchButton when
				// the event fires, after the button exists.
				textInput.onKeyUp(event -> {
					searchButton.setDisable(false);
				});
				
				inputComponents.add(textInput);
			}
		}else {

			// The selected endpoint is expected to be an LdapEndPointV2, whose LdapType decides
			// which fields appear.
			LdapEndPointV2 selectedEndpoint = (LdapEndPointV2)this.endPointComboBox.getSelectedValue();
			
			for(LdapFieldType fieldType: selectedEndpoint.getLdapType().getParams()) {
				
				if(fieldType == null) continue;
				
				String labelKey = fieldType.getI18nLabel();
				String containerName = "ldap_" + fieldType + "Container";
				String labelName = "ldap_label_" + fieldType + "Container" ;
				String inputName = "ldap_" + fieldType + "TextInput";
				DivContainer container = new DivContainer(containerName, searchContainer, view);
				container.addClass("ldap_textInputContainer");
				
				inputComponents.add(container);
				
				DivContainer label = new DivContainer(labelName, container, view);
				label.setInnerHTML(i18n.get(labelKey));
				
				inputComponents.add(label);
				
				TextInput textInput = new TextInput(inputName, container, view);
				textInput.addClass("cg-textInput");
				textInput.addClass("ldap_textBox");
				
				textInput.onKeyUp(event -> {
					searchButton.setDisable(false);
				});
				
				inputComponents.add(textInput);
			}
		
		}
		
		// The button is recreated on every rebuild and starts disabled until a key is typed in one
		// of the fields.
		searchButton = new Button("ldap_search", searchContainer, view, () -> {
			return i18n.get("ldap_cert_search");
		});
		searchButton.addClass("ldap_search");
		searchButton.addClass("cg-button-secondary");
		searchButton.setDisable(true);
		searchButton.onClick(event -> {
			if(!searching){	
				searching = true;
				showLoading();
				// The lookup and the table filling run off the event thread; the flag and the
				// overlay are reset only at the end of this runnable.
				Thread searchThread = new Thread(() ->{
					
					tableContainer.setInnerHTML("");
					noResults = true;
					int i = 0;
					
					List<SourcedCertificate> foundCerts = new ArrayList<>();
					// Same group-mode test as when the fields were built, read again at click
					// time. In group mode every loaded endpoint that is an LdapEndPointV2 with
					// group search set is queried in one call.
					if(this.endPointComboBox.getSelectedValue() == null || this.endPointComboBox.getSelectedValue().getName().equalsIgnoreCase("FAKE") ||  StringUtils.isBlank(this.endPointComboBox.getSelectedValue().getUrl())) {
						List<LdapEndPoint> eps = LdapEndPointLoader.getEndPoints();
						List<LdapEndPoint> grEps = new ArrayList<>();
						for(LdapEndPoint ep: eps) {
							if(ep instanceof LdapEndPointV2) {
								LdapEndPointV2 ep2 = (LdapEndPointV2)ep;
								if(ep2.isGroupSearch())
									grEps.add(ep);
							}
						}
						
						// Input values are passed in field order, as built by rebuildSearchFields.
						foundCerts = LdapCertificateFinder.findMultipleCertificateFromMultipleSources(grEps, this.collectInputValues(),validateCertificates);
					}else {
						LdapEndPointV2 selectedEndpoint = (LdapEndPointV2)this.endPointComboBox.getSelectedValue();
			
						foundCerts = LdapCertificateFinder.findMultipleCertificate(selectedEndpoint,this.collectInputValues(),validateCertificates);
					}
					
					// i counts every found certificate, shown or not, and goes into the row ids,
					// so ids stay distinct within one search. If the second of three certificates
					// is skipped, rows ldap_row0 and ldap_row2 are built.
					for(SourcedCertificate sCert : foundCerts){
						if(validateCertificates){
							int count = i;
							
							// Required key usages: digital signature and key encipherment
							boolean digitalSignature = true;
							boolean contentCommitment = false;
							boolean keyEncipherment = true;
							boolean dataEncipherment = false;
							boolean keyAgreement = false;
							boolean keyCertSign = false;
							boolean cRLSign = false;
							boolean encipherOnly = false;
							boolean decipherOnly = false;	
							
							boolean[] ku = sCert.getInternalCert().getKeyUsage();

							// Each flag set to true names a key usage the certificate must have,
							// and ku is read in the same order as the flags (index 0 digital
							// signature through 8 decipher only). Only digitalSignature and
							// keyEncipherment are true, so a ku starting true,false,true passes,
							// while one starting true,false,false is KO. A certificate without
							// the key usage extension (ku null) is not restricted, so it passes.
							boolean KO = ku != null && ((digitalSignature && !ku[0])
									|| (contentCommitment && !ku[1])
									|| (keyEncipherment && !ku[2])
									|| (dataEncipherment && !ku[3])
									|| (keyAgreement && !ku[4])
									|| (keyCertSign && !ku[5])
									|| (cRLSign && !ku[6])
									|| (encipherOnly && !ku[7])
									|| (decipherOnly && !ku[8]));
								
							// Three outcomes. A KO certificate is never shown; a non-KO one is
							// shown directly when onlyValid is off; only when onlyValid is on is
							// it checked by ValidationFacade. For example, with onlyValid off and
							// KO false, the row is added with no validation call.
							if(!onlyValid || KO){
								if(!KO){
									addCertificateRow(count, sCert);
									noResults = false;
								}
							} else{
								try{
									
									// Checked against the advanced electronic signature profile;
									// the row is added only when validity, trust and time validity
									// all hold and the certificate is not corrupted.
									ValidatedCertificate result = ValidationFacade.verifyCertificate(sCert, 
											ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE,
											null);
									
									try {
										
										if(result.isValid() && 
											result.isCertTrusted() &&
											result.isCertTimeValid() &&
											!result.isCertCorrupted()){
											
											logger.debug("Good Certificate {}", sCert.getSubjectDN());
											
											addCertificateRow(count, sCert);
											noResults = false;
										}else{
											if (logger.isDebugEnabled()) {
												logger.debug("Invalid Certificate {}" , sCert.getSubjectDN());
												logger.debug("getCertValid {}", result.isValid());
												logger.debug("getCerTrust {}", result.isCertTrusted());
												logger.debug("getCertTimeValid {}", result.isCertTimeValid());
												logger.debug("getCertCorrupted {}", result.isCertCorrupted());
											}
										}
									
									} catch (CapiException e) {
										logger.error(e.getMessage());
										
										// On failure the overlay is hidden and the loop moves on
										// to the next certificate; the end of the thread hides the
										// overlay again.
										hideLoading();
									}
									
									
								} catch (InterruptedException | ExecutionException e) {
									// Same handling as above when the validation call itself
									// fails.
									logger.error(e.getMessage());
									hideLoading();
								}
								
							}
						} else{
							addCertificateRow(i, sCert);
							noResults = false;
						}
						i++;
					}
					
					// Shows an empty-state panel whose button clears every search field, disables
					// search and empties the table.
					if(noResults){
						DivContainer emptyPanel = new DivContainer(
								"ldap_emptyPanel", tableContainer, view);
						emptyPanel.addClass("ldap_emptyPanel");

						DivContainer dummyEmptyPanel = new DivContainer(
								"ldap_emptyPanel_dummy", tableContainer, view);
						dummyEmptyPanel.addClass("ldap_emptyPanel_dummy");

						DivContainer centeredEmptyPanel = new DivContainer(
								"ldap_emptyPanel_centered", tableContainer, view);
						centeredEmptyPanel.addClass("ldap_emptyPanel_centered");

						Image img = new Image("ldap_emptyPanel_image",
								centeredEmptyPanel, view);
						img.addClass("ldap_emptyPanel_image");
						img.setSource(ImageHandler
								.retrieveBase64Image("search_empty_icon.svg"));

						DivContainer emptyLabel = new DivContainer(
								"ldap_emptyPanel_text", centeredEmptyPanel, view);
						emptyLabel.addClass("ldap_emptyPanel_text");
						emptyLabel.setInnerHTML(i18n
								.get("ldap_cert_no_found_filters"));

						Button clearFiltersButton = new Button(
								"ldap_emptyPanel_button", centeredEmptyPanel,
								view, () -> {
									return i18n.get("ldap_cert_delete_filters");
								});
						clearFiltersButton.addClass("cg-button-secondary");
						clearFiltersButton.addClass("ldap_emptyPanel_button");
						clearFiltersButton.onClick(event2 -> {
							inputComponents.forEach(o -> {
								if(o instanceof TextInput){
									((TextInput) o).setText("");
								}
							});
							searchButton.setDisable(true);
							tableContainer.setInnerHTML("");
						});
					}

					// Calls the page-side ldap_loadTooltip function after the rows are added.
					view.execute("ldap_loadTooltip();");
					
					hideLoading();
					// Reset last, so a click during the search is ignored until the table is
					// complete.
					searching = false;
				});
				searchThread.start();
			}
		});
		inputComponents.add(searchButton);
	}
	
	/**
	 * Returns the text of each search field in the order the fields were built, that is
	 * getParams() order with null types skipped. Divs and the button add nothing, and with no
	 * fields the array is empty.
	 */
	private String[] collectInputValues(){
		
		List<String> inputs = new ArrayList<>();
		
		inputComponents.forEach(o -> {
			if(o instanceof TextInput){
				TextInput ti = (TextInput) o;
				inputs.add(ti.getText());
			}
		});
		
		String[] result = new String[inputs.size()];
		return inputs.toArray(result);
	}
	
	@Override
	protected void closeInternal() {
		
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		System.out.println("ldap finalize");
	}
	
	private void showLoading() {
		this.stepContainer.setVisible(true);
	}

	/**
	 * Returns null for null. Escapes the five HTML-special characters, e.g. a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void hideLoading() {
		this.stepContainer.setVisible(false);
	}
	
	/**
	 * Removes the root div and with it the whole panel.
	 */
	public void remove() {
		this.mainContainer.remove();
	}
	
	 /**
	  * Reloads the endpoints from LdapEndPointLoader into the combobox and selects the first
	  * option; called at construction and after an add dialog closes.
	  */
	 private void loadEndPoints() {
		this.endPointComboBox.removeAllOptions();
		
		LdapEndPointLoader.load();

		final List<LdapEndPoint> endPoints = LdapEndPointLoader.getEndPoints();
		
		for (LdapEndPoint ep : endPoints) {
			this.endPointComboBox.addOption(ep, ep.getName(),ep.getName() + "_option", "cg-combobox-items-with-bottom-ldap");
		}
		
		// The group-search entry is added only when DISABLE_GROUP_SEARCH_LDAP_OPTION is set to
		// false; its default is true. The entry is a placeholder LdapEndPointV2 named FAKE with no
		// URL, which the rest of the class treats as group mode. Its type comes from
		// LDAP_GROUP_SEARCH_TYPE, defaulting to BDI, and a value that is not an LdapType constant
		// makes valueOf throw IllegalArgumentException.
		if(ClientProperties.getInstance().get(AppProperties.DISABLE_GROUP_SEARCH_LDAP_OPTION, "true").equalsIgnoreCase("false"))
			this.endPointComboBox.addOption(new LdapEndPointV2("FAKE",null,null,null,null,false, LdapType.valueOf(ClientProperties.getInstance().get(AppProperties.LDAP_GROUP_SEARCH_TYPE, "BDI"))), i18n.get("ldap_group_search"),"ldap_group_search_option", "cg-combobox-items-with-bottom-ldap");
		
		// With no options the combobox and its label are hidden; otherwise the first option is
		// selected, which sets the mode for the fields built next.
		if (this.endPointComboBox.getOptionIDs().isEmpty()) {
			this.endPointComboBox.setVisible(false);
			this.selectLabelContainer.setVisible(false);
		} else {
			this.endPointComboBox.setVisible(true);
			this.selectLabelContainer.setVisible(true);
			this.endPointComboBox.selectFirst();
		}
		
		// Each selection change rebuilds the search fields to match the type of the new endpoint.
		this.endPointComboBox.onChange(() -> {
			rebuildSearchFields();
		});
		
		
	}
	
	 /**
	  * Appends one result row for a certificate: icon, escaped name and issuer, validity dates, an
	  * info tooltip, a selected marker, an export button and a select toggle. DOM changes are
	  * buffered between startBuffering and stopBuffering, and i makes each element id unique
	  * within the table.
	  */
	 private void addCertificateRow(int i, SourcedCertificate sCert) {
			view.startBuffering();
			DivContainer certificateRow = new DivContainer("ldap_row" + i, tableContainer, view);
			certificateRow.addClass("ldap_row");

			Image certificateImg = new Image("ldap_certImage" + i, certificateRow, view);
			certificateImg.setSource(certificateImage);
			certificateImg.addClass("ldap_certImage");

			DivContainer certificateName = new DivContainer("ldap_name" + i, certificateRow, view);
			certificateName.setInnerHTML(escapeHtml(sCert.getName()));
			certificateName.addClass("ldap_name");

			DivContainer issuerName = new DivContainer("ldap_origin"
					+ i, certificateRow, view);

			// The issuer's common name is preferred; if reading it throws CapiException, the
			// escaped issuer DN is shown instead.
			try {
				issuerName.setInnerHTML(escapeHtml(sCert.getIssuerCommonName()));
				issuerName.setAttribute("Title", sCert.getIssuerCommonName());
			} catch (CapiException e) {
				logger.debug(e.getMessage());
				issuerName.setInnerHTML(escapeHtml(sCert.getIssuerDN()));
				e.printStackTrace();
			}

			issuerName.addClass("ldap_name");
			
			
			
			// Handle Dates
			DivContainer validFrom = new DivContainer("ldap_startDate" + i, certificateRow, view);
			// A date that cannot be read or formatted shows as a dash placeholder rather than
			// stopping the row from being built.
			try{
				validFrom.setInnerHTML(dateFormat.format(sCert.getInternalCert().getNotBefore()));
			}catch(Exception ex){
				logger.debug(ex.getMessage());
				validFrom.setInnerHTML("--------");
				ex.printStackTrace();
			}
			validFrom.addClass("ldap_date");
			
			DivContainer validTo = new DivContainer("ldap_endDate" + i, certificateRow, view);
			try{
				validTo.setInnerHTML(dateFormat.format(sCert.getInternalCert().getNotAfter()));
			}catch(Exception ex){
				logger.debug(ex.getMessage());
				validTo.setInnerHTML("--------");
				ex.printStackTrace();
			}
			validTo.addClass("ldap_date");
			
			

			// Subject and issuer DNs are escaped, while the dates are appended in their default
			// string form rather than through dateFormat.
			final String tooltipText = "Issued to: " + escapeHtml(sCert.getSubjectDN()) + "\nIssued by: " + escapeHtml(sCert.getIssuerDN()) + "\nvalid from " + sCert.getInternalCert().getNotBefore() + " to " + sCert.getInternalCert().getNotAfter();
			
			DivContainer tooltipDiv = new DivContainer("ldap_tooltipDiv" + i, certificateRow, view);
			tooltipDiv.addClass("ldap_tooltip");
			
			SpanContainer spanTooltip = new SpanContainer("ldap_tooltipContainer_"+ i, tooltipDiv, view);
			spanTooltip.addClass("ldap_tooltipContainer"); 
			
			Image infoImg = new Image("ldap_infoImg" + i, spanTooltip, view);
			infoImg.addClass("ldap_infoImg");
			infoImg.setSource(infoImage);

			CGTooltip infoTooltip = new CGTooltip("ldap_tooltip_"+i,spanTooltip, view, () -> {
				return tooltipText;
			});
			infoTooltip.addClass("info_tooltip");
			infoTooltip.addClass("ldap_certificateInfo_tooltip");
		    
			// The tooltip appears while the pointer is over the info icon and hides when the
			// pointer leaves it.
			infoImg.addJavascriptEventListener("mouseover", "function() {showCGTooltip(\"" + infoImg.getId() + "\", \"" + infoTooltip.getId() +"\");}");
			infoImg.addJavascriptEventListener("mouseleave", "function() {hideCGTooltip(\"" + infoTooltip.getId() + "\");}");
			

			  
			  // Show followed by hide runs both page functions once on the new elements and leaves
			  // the tooltip hidden.
			  view.execute("showCGTooltip(\"" + infoImg.getId() + "\", \"" + infoTooltip.getId() +"\");");
			  view.execute("hideCGTooltip(\"" + infoTooltip.getId() +"\");");
		
			
			
			
			
			DivContainer selected = new DivContainer("ldap_selected" + i, certificateRow, view);
			selected.addClass("ldap_selected");
			selected.setInnerHTML(i18n.get("ldap_cert_selected"));

			Button exportButton = new Button("ldap_exportButton" + i, certificateRow, view, () -> {
				return i18n.get("ldap_cert_export");
			});
			exportButton.addClass("cg-button-secondary");
			exportButton.addClass("ldap_exportButton");
			exportButton.onClick(event -> {
				CertificateUtils.exportCertificate(sCert, view);
			});

			Button selectButton = new Button("ldap_selectButton" + i, certificateRow, view);

			// Membership uses contains, so SourcedCertificate equality decides which rows start
			// out selected: those of the initial selection not deselected since, and those
			// selected since, so a new search shows the changes that confirm will publish.
			if(!this.selectedCertificates.contains(sCert) && (!this.initialSelection.contains(sCert) || this.deselectedCertificates.contains(sCert))){
				selected.setStyle("visibility","hidden");
				selectButton.setInnerHTML(i18n.get("ldap_cert_select"));
			} else {
				selectButton.setInnerHTML(i18n.get("ldap_cert_deselect"));
			}
			selectButton.addClass("cg-button-secondary");
			selectButton.addClass("ldap_selectButton");
			selectButton.onClick(event -> {
				// The marker's visibility is the row's state, with hidden meaning not selected.
				// Selecting adds the certificate to selectedCertificates once and drops it from
				// deselectedCertificates, and deselecting does the reverse, so a certificate is in
				// at most one list. For example, selecting and then deselecting one leaves it only
				// in deselectedCertificates.
				if(selected.getStyle("visibility") != null && selected.getStyle("visibility").equals("hidden")){
					selected.setStyle("visibility", "visible");
					selectButton.setInnerHTML(i18n.get("ldap_cert_deselect"));
					if(!this.selectedCertificates.contains(sCert)){
						this.selectedCertificates.add(sCert);
					}
					this.deselectedCertificates.remove(sCert);
				} else {
					selected.setStyle("visibility", "hidden");
					selectButton.setInnerHTML(i18n.get("ldap_cert_select"));
					if(!this.deselectedCertificates.contains(sCert)){
						this.deselectedCertificates.add(sCert);
					} 
					this.selectedCertificates.remove(sCert);
				}
			});
			
			view.stopBuffering();
		    }
	
	
}
