/*
 * Draws a compact progress view and keeps it in step with the model. draw creates the title,
 * status, progress bar and detail elements, then subscribes each one to its observable value. bind
 * shows a value that is already present at once and every later non-null one, so the panel can be
 * drawn before or after the model starts reporting. The optional show and close listeners are
 * attached only in draw, so they hear nothing until it has run.
 */
package zalmeno.crypto.gui.form.rootupdater;

import zalmeno.crypto.gui.model.StartupConfigurationModel;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.desktop.observable.ObservableObject;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Shows the root update's progress from the model: title, status, a progress bar and the detail
 * text. The listeners given run when the model's show and close values change.
 */
public class StartupConfigurationMinimalPanel {

  private final StartupConfigurationModel model;
  private final ObservableListener<Boolean> onShow;
  private final ObservableListener<Boolean> onClose;

  /**
   * @param model   the update's model
   * @param onShow  runs with each new show value (may be null)
   * @param onClose runs when the model is closed (may be null)
   */
  public StartupConfigurationMinimalPanel(StartupConfigurationModel model, ObservableListener<Boolean> onShow,
                                          ObservableListener<Boolean> onClose) {
    this.model = model;
    this.onShow = onShow;
    this.onClose = onClose;
  }

  public void draw(DivContainer container, View view) {
    DivContainer title = new DivContainer("rootUpdater_minimal_title", container, view);
    title.addClass("rootUpdater_minimal_title");
    DivContainer status = new DivContainer("rootUpdater_minimal_status", container, view);
    status.addClass("rootUpdater_minimal_status");
    DivContainer progress = new DivContainer("rootUpdater_minimal_progress", container, view);
    progress.addClass("rootUpdater_minimal_progress");
    // The bar sits inside the progress element and fills it by percentage width.
    DivContainer bar = new DivContainer("rootUpdater_minimal_progressBar", progress, view);
    bar.addClass("rootUpdater_minimal_progressBar");
    DivContainer detail = new DivContainer("rootUpdater_minimal_detail", container, view);
    detail.addClass("rootUpdater_minimal_detail");

    bindText(model.getTitle(), title);
    bindText(model.getStatus(), status);
    bindText(model.getEntry(), detail);
    bind(model.getStepRatio(), ratio -> {
      // The ratio is clamped to the range 0 to 1 before scaling: 0.456 gives 46, 1.3 gives 100 and
      // -0.2 gives 0.
      long percent = Math.round(Math.max(0, Math.min(1, ratio)) * 100);
      bar.setStyle("width", percent + "%");
      bar.setInnerHTML(percent + " %");
    });
    if (onShow != null) {
      model.getShow().addObserver(onShow);
    }
    if (onClose != null) {
      model.getClose().addObserver(onClose);
    }
  }

  private static void bindText(ObservableObject<String> value, DivContainer target) {
    // Text is stripped and HTML-escaped before insertion, so "<b>ok</b> " shows literally as
    // <b>ok</b> instead of in bold.
    bind(value, text -> target.setInnerHTML(StringEscapeUtils.escapeHtml4(text.strip())));
  }

  /** Shows the current value, if any, then every new one. */
  private static <T> void bind(ObservableObject<T> value, java.util.function.Consumer<T> show) {
    value.addObserver(new ObservableListener<T>() {
      @Override
      protected void run(T newValue) {
        // Null values are skipped, which leaves the last shown text in place.
        if (newValue != null) {
          show.accept(newValue);
        }
      }
    });
    // The observer is registered before the current value is shown.
    if (value.getValue() != null) {
      show.accept(value.getValue());
    }
  }
}
