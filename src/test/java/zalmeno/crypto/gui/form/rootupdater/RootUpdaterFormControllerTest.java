package zalmeno.crypto.gui.form.rootupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import zalmeno.crypto.gui.model.StartupConfigurationModel;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;

class RootUpdaterFormControllerTest {

    @Test
    void windowShowsTheModelsTitleStatusProgressAndDetail() {
        StartupConfigurationModel model = new StartupConfigurationModel();
        model.updateTitle("Before load");
        View view = new ViewBuilder(new RootUpdaterFormController(model)).build();
        assertEquals("Before load", view.getElementById("rootUpdater_minimal_title").getText());
        model.updateStatus("Reading <list>");
        model.updateProgress(0.5);
        model.updateDetailArea("IT: 3 certificates");
        assertEquals("Reading <list>", view.getElementById("rootUpdater_minimal_status").getText());
        assertEquals("50%", view.getElementById("rootUpdater_minimal_progressBar").getStyle("width"));
        assertEquals("IT: 3 certificates", view.getElementById("rootUpdater_minimal_detail").getText());
    }
}
