/*
 * Builds an about-style panel under a parent container showing the Java version, the OS name and
 * version, the application version, the build and the browser name and version. The whole element
 * tree is built inside the constructor while the view is buffering. The panel closes either
 * through the menu bar's exit button, which closes the menu bar and then runs the inherited
 * onClose runnable if one is set, or through the inherited closeOnEsc key handler. remove() takes
 * the whole tree away through its root container.
 */
package zalmeno.crypto.gui.infopanel;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.ClosablePanel;
import zalmeno.crypto.gui.utils.guielements.CGMenuBar;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;

public class InfoPanelController extends ClosablePanel {
	
	/**
	 * Root of the panel: every other element is created under it, directly or through
	 * infoPanelContainer, so remove() only has to remove this one.
	 */
	private DivContainer mainContainer;
	private DivContainer infoPanelContainer;
	
	private DivContainer firstColumn;
	private DivContainer javaVersionLabel;
	private DivContainer javaVersionValue;
	private DivContainer osLabel;
	private DivContainer osValue;
	
	private DivContainer secondColumn;
	private DivContainer versionLabel;
	private DivContainer versionValue;
	private DivContainer buildLabel;
	private DivContainer buildValue;
	private DivContainer browserLabel;
	private DivContainer browserValue;
	
	private CGMenuBar menuBar;
	
	/**
	 * Shared, class-wide bundle: every label text below is looked up by key through it.
	 */
	private static final I18N messages = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
	
	
	public InfoPanelController(DivContainer parent, String version, String build, View view) {
		// Paired with stopBuffering at the end of the constructor, so every element below is
		// created while the view is buffering.
		view.startBuffering();
		
		mainContainer = new DivContainer("infoPanel_mainContainer", parent, view);
		mainContainer.addClass("infoPanel_mainContainer");
		
		DivContainer dummy = new DivContainer("infoPanel_dummy", mainContainer, view);
		dummy.addClass("dummy");

		
		infoPanelContainer = new DivContainer("infoPanel", mainContainer, view);
		infoPanelContainer.addClass("infoPanel");
		
		DivContainer windowArea = new DivContainer("infoPanel_windowArea", infoPanelContainer, view);
		windowArea.addClass("infoPanel_windowArea");

		
		// Creiamo un menu minimale con solo il pulsante di chiusura.
		menuBar = CGMenuBar.getMinimalMenuBarBuilder()
				.setAppTitle(messages.get("menu_bar_info"))
				.setIsMaximizable(false)
				.setIsMinimizable(false)
				.setParent(infoPanelContainer)
				.setView(view)
				.setOnExitClick((String idElement ) -> {
					// The lambda runs only on a click, after build() has returned and menuBar has
					// been assigned, so the field is set by then.
					menuBar.close();
					
					// Se definito un runnable su un evento di chiusura, avviamolo.
					if (onClose != null) onClose.run();
				})
				.build();
		
		
		
		Image mainImage = new Image("infoPanel_mainImage", infoPanelContainer, view);
		// The image is loaded as base64 data and set directly as the source, so no separate file
		// path is given to the view.
		mainImage.setSource(ImageHandler.retrieveBase64Image("splashImage.png"));
		mainImage.addClass("infoPanel_mainImage");
		
		Image mainImageLogo = new Image("infoPanel_mainPageLogo", infoPanelContainer, view);
		mainImageLogo.setSource(ImageHandler.retrieveBase64Image("splashImageLogo.png"));
		mainImageLogo.addClass("infoPanel_mainImageLogo");
		
		
		
		
		// Prima colonna
		firstColumn = new DivContainer("infoPanel_infoFirstColumn", infoPanelContainer, view);
		firstColumn.addClass("infoPanel_infoFirstColumn");
		
		javaVersionLabel = new DivContainer("infoPanel_infoJavaVersionLabel", firstColumn, view);
		javaVersionLabel.setInnerHTML(messages.get("infoPanel_infoJavaVersionLabel"));
		javaVersionLabel.addClass("infoPanel_label");
		
		javaVersionValue = new DivContainer("infoPanel_infoJavaVersionValue", firstColumn, view);
		// Reads the version of the JVM that is running the application.
		javaVersionValue.setInnerHTML(System.getProperty("java.version"));

		osLabel = new DivContainer("infoPanel_infoOSLabel", firstColumn, view);
		osLabel.setInnerHTML(messages.get("infoPanel_infoOSLabel"));
		osLabel.addClass("infoPanel_label");
		
		osValue = new DivContainer("infoPanel_infoOSValue", firstColumn, view);
		// Name and version joined by one space, e.g. "Linux" and "5.15" give "Linux 5.15".
		osValue.setInnerHTML(System.getProperty("os.name") + " " + System.getProperty("os.version"));
		
		
		
		// Seconda colonna
		secondColumn = new DivContainer("infoPanel_infoSecondColumn", infoPanelContainer, view);
		secondColumn.addClass("infoPanel_infoSecondColumn");
		
		versionLabel = new DivContainer("infoPanel_infoVersionLabel", secondColumn, view);
		versionLabel.addClass("infoPanel_label");
		versionLabel.setInnerHTML(messages.get("infoPanel_infoVersionLabel"));
				
		versionValue = new DivContainer("infoPanel_infoVersionValue", secondColumn, view);
		// IS_BETA falls back to "false" when it is not set, and only the exact, case-sensitive
		// string "true" adds the suffix; version "2.1" then shows as "2.1 BETA".
		if (ClientProperties.getInstance().get(AppProperties.IS_BETA, "false").equals("true"))
			versionValue.setInnerHTML(version + " BETA");
		else
			versionValue.setInnerHTML(version);
		
		buildLabel = new DivContainer("infoPanel_infoBuildLabel", secondColumn, view);
		buildLabel.setInnerHTML(messages.get("infoPanel_infoBuildValue"));
		buildLabel.addClass("infoPanel_label");
				
		buildValue = new DivContainer("infoPanel_infoBuildValue", secondColumn, view);
		buildValue.setInnerHTML(build);
		
		browserLabel = new DivContainer("infoPanel_infoBrowserLabel", secondColumn, view);
		browserLabel.setInnerHTML(messages.get("infoPanel_infoBrowserLabel"));
		browserLabel.addClass("infoPanel_label");
				
		browserValue = new DivContainer("infoPanel_infoBrowserValue", secondColumn, view);
		// Example: "BrowserName:Abc - FullVersion:1.2 - MajorVersion:1" gives "BrowserName:Abc"
		// (cut at 18-3=15) and "FullVersion:1.2" (cut at 36-3=33), which become "Abc1.2" once the
		// key names are removed.
		String browserInfo = view.getBrowserVersion();
		// Takes the text after "BrowserName:" up to "FullVersion:", then the text after
		// "FullVersion:" up to "MajorVersion:". The three characters before each following key are
		// dropped, and then the key names are removed. The keys must appear in that order; without
		// all three the browser counts as not recognized.
		if (browserInfo.contains("BrowserName:") && browserInfo.contains("FullVersion:") && browserInfo.contains("MajorVersion:"))
			browserValue.setInnerHTML(
					(browserInfo.substring(browserInfo.indexOf("BrowserName:"), browserInfo.indexOf("FullVersion:") - 3)
					+
					browserInfo.substring(browserInfo.indexOf("FullVersion:"), browserInfo.indexOf("MajorVersion:") - 3))
					.replace("BrowserName:", "")
					.replace("FullVersion:", ""));
		else
			browserValue.setInnerHTML(messages.get("infoPanel_infoBrowserNotRecognized"));
		
		
		
		
		
		mainContainer.focus();
		// closeOnEsc comes from ClosablePanel; it is attached to mainContainer, the element that
		// has just been focused.
		mainContainer.onKeyPress(this.closeOnEsc);

		view.stopBuffering();
	}
	
	

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}



	/**
	 * Left empty: the exit callback and remove() do all of the closing work for this panel.
	 */
	@Override
	protected void closeInternal() {}
	
	
	
	/**
	 * Impostiamo il runnable che verrà eseguito al click sul pulsante di chiusura.
	 * @param onClose		La procedura da avviare dopo aver chiuso il pannello.
	 */
	@Override
	public void onClose(Runnable onClose) {
		// Stores the runnable in the inherited field that the exit-click lambda reads; passing
		// null means nothing runs, because the lambda checks for null first.
		this.onClose = onClose;
	}



	public void remove() {
		// Removing the root takes the menu bar, images and both columns with it, because they were
		// all created beneath it.
		mainContainer.remove();
	}
	
}
