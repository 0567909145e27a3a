/*
 * The builder only collects settings. build passes it to the private constructor, which reads
 * every setting once and creates the bar, the title and the buttons under the parent. Builder
 * changes after build do not reach that bar. All element ids derive from the parent's id, or from
 * "page" when there is no parent.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;

/**
 * The title bar of a panel or dialog: its title and the minimise, maximise and exit buttons. The
 * exit listener receives the id of the clicked button. Ids derive from the parent's id
 * (parentId_menuBar, parentId_menuBar_exit, ...).
 */
public class CGMenuBar {

	private final DivContainer bar;
	private final DivContainer title;

	private CGMenuBar(MinimalMenuBarBuilder builder) {
		final DOMElement parent = builder.parent;
		final View view = builder.view;
		// Example: a parent with id "signPanel" gives a bar "signPanel_menuBar", a title
		// "signPanel_menuBar_title" and an exit button "signPanel_menuBar_exit".
		String barId = (parent != null ? parent.getId() : "page") + "_menuBar";
		this.bar = new DivContainer(barId, parent, view);
		this.bar.addClass("cg-menubar");
		this.title = new DivContainer(barId + "_title", this.bar, view);
		this.title.addClass("cg-menubar-title");
		// A null title becomes empty. Any other title goes in as HTML, so markup in it is
		// rendered.
		this.title.setInnerHTML(builder.appTitle == null ? "" : builder.appTitle);
		if (builder.minimizable) {
			Button minimize = new Button(barId + "_minimize", this.bar, view, () -> "_");
			minimize.addClass("cg-menubar-button");
			// Minimise acts on the whole view, not only on the panel holding the bar.
			minimize.onClick(event -> view.minimize(true));
		}
		// Maximise toggles the cg-maximized class on the parent, so without a parent no button is
		// made even when maximizable was set.
		if (builder.maximizable && parent != null) {
			Button maximize = new Button(barId + "_maximize", this.bar, view, () -> "[ ]");
			maximize.addClass("cg-menubar-button");
			maximize.onClick(event -> {
				if (parent.hasClass("cg-maximized")) {
					parent.removeClass("cg-maximized");
				} else {
					parent.addClass("cg-maximized");
				}
			});
		}
		final String exitId = barId + "_exit";
		Button exit = new Button(exitId, this.bar, view, () -> "X");
		exit.addClass("cg-menubar-button");
		exit.addClass("cg-menubar-exit");
		// The listener is read into a local here, so the click handler keeps the value the builder
		// held at build time.
		final Listener<String> onExitClick = builder.onExitClick;
		exit.onClick(event -> {
			// Without a listener, the exit button does nothing; the bar never removes itself.
			if (onExitClick != null) {
				onExitClick.notify(exitId);
			}
		});
	}

	/**
	 * Each call returns a fresh builder with no title, no buttons except exit, and no parent, view
	 * or listener.
	 */
	public static MinimalMenuBarBuilder getMinimalMenuBarBuilder() {
		return new MinimalMenuBarBuilder();
	}

	public void setTitle(String text) {
		this.title.setInnerHTML(text);
	}

	/** Removes the bar from the page. */
	public void close() {
		// Only the bar's own element is removed; the parent stays on the page.
		this.bar.remove();
	}

	public static class MinimalMenuBarBuilder {
		private String appTitle;
		private boolean maximizable;
		private boolean minimizable;
		private DOMElement parent;
		private View view;
		private Listener<String> onExitClick;

		public MinimalMenuBarBuilder setAppTitle(String appTitle) {
			this.appTitle = appTitle;
			return this;
		}

		public MinimalMenuBarBuilder setIsMaximizable(boolean maximizable) {
			this.maximizable = maximizable;
			return this;
		}

		public MinimalMenuBarBuilder setIsMinimizable(boolean minimizable) {
			this.minimizable = minimizable;
			return this;
		}

		public MinimalMenuBarBuilder setParent(DOMElement parent) {
			this.parent = parent;
			return this;
		}

		public MinimalMenuBarBuilder setView(View view) {
			this.view = view;
			return this;
		}

		public MinimalMenuBarBuilder setOnExitClick(Listener<String> onExitClick) {
			this.onExitClick = onExitClick;
			return this;
		}

		/**
		 * Each build creates new elements, so building twice for the same parent produces elements
		 * with the same ids.
		 */
		public CGMenuBar build() {
			return new CGMenuBar(this);
		}
	}
}
