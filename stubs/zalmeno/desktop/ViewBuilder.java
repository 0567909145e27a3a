/* Stand-in for the desktop framework's ViewBuilder: builds a window (View) for a controller, loads its page and starts the console. */
package zalmeno.desktop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalmeno.desktop.swt.SWTView;

public class ViewBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(ViewBuilder.class);
	private final BaseController controller;
	private Region region;
	private boolean resizable = true;
	private byte[] image;

	public ViewBuilder(BaseController controller) {
		this.controller = controller;
	}

	public ViewBuilder setResizable(boolean resizable) {
		this.resizable = resizable;
		return this;
	}

	public ViewBuilder setViewArea(Region region) {
		this.region = region;
		return this;
	}

	public ViewBuilder setImage(byte[] image) {
		this.image = image;
		return this;
	}

	/**
	 * Makes the window, loads the controller's template into it and runs documentOnLoad on the UI
	 * thread, then lets the console drive the window.
	 */
	public View build() {
		View view = new View(region);
		SWTView.runOnUIThread(() -> controller.load(view));
		LOG.info("window built ({}x{}, resizable {}, icon {} bytes)", view.getInnerCurrentWidth(),
				view.getInnerCurrentHeight(), resizable, image != null ? image.length : 0);
		View.opened(view);
		return view;
	}
}
