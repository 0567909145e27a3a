/*
 * Builds the root updater window from its HTML page. Once the page loads, a styled container is
 * made in its body and a StartupConfigurationMinimalPanel is drawn into it. Two listeners turn the
 * model's show and close values into RootUpdaterApp show and hide calls.
 */
package zalmeno.crypto.gui.form.rootupdater;

import zalmeno.crypto.gui.RootUpdaterApp;
import zalmeno.crypto.gui.model.StartupConfigurationModel;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.observable.ObservableListener;

/**
 * The RootUpdaterApp window: shows the model's title, status, progress and detail; the model's
 * show value shows or hides the window, and closing the model hides it.
 */
public class RootUpdaterFormController extends BaseController {

	private final StartupConfigurationModel model;

	public RootUpdaterFormController(StartupConfigurationModel model) {
		super("/zalmeno/crypto/gui/form/rootupdater/rootUpdater.html", null);
		this.model = model;
	}

	@Override
	protected void documentOnLoad() {
		DivContainer container = new DivContainer("rootUpdater_container", "rootUpdater_body", view);
		container.addClass("rootUpdater_minimal_container");

		new StartupConfigurationMinimalPanel(model, new ObservableListener<Boolean>() {
			@Override
			protected void run(Boolean show) {
				// Boolean.TRUE.equals treats null like false, so a null show value hides the
				// window.
				if (Boolean.TRUE.equals(show)) {
					RootUpdaterApp.show();
				} else {
					RootUpdaterApp.hide();
				}
			}
		}, new ObservableListener<Boolean>() {
			@Override
			protected void run(Boolean close) {
				RootUpdaterApp.hide();
			}
		}).draw(container, view);
	}
}
