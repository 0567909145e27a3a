/*
 * Launches a tray-resident window that fronts a root-certificate update. main builds the updater
 * from system properties, hands it a StartupConfigurationModel as its GUI, and gives the
 * constructor a callback that starts the update check on a new thread. The constructor builds the
 * view and tray item on the SWT UI thread and then runs that callback, even if building failed and
 * was only logged. The static view is shared by show and hide, which work only after the
 * constructor's UI task has set it.
 */
package zalmeno.crypto.gui;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.form.rootupdater.RootUpdaterFormController;
import zalmeno.crypto.gui.model.StartupConfigurationModel;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.service.theme.ThemeURLStreamHandlerFactory;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.Region;
import zalmeno.desktop.Tray;
import zalmeno.desktop.TrayItem;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.swt.SWTView;
import zalmeno.desktop.swt.ToolTip;

import it.actalis.ellips.capi.tsl.rootupdater.RootUpdater;
import it.actalis.ellips.capi.tsl.rootupdater.RootUpdaterBuilder;

import java.awt.SystemTray;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootUpdaterApp {
    private Logger logger = LoggerFactory.getLogger(RootUpdaterApp.class);

    /**
     * Assigned inside the UI-thread task, so it stays null until that task runs; show and hide
     * dereference it without a check.
     */
    private static View view = null;
    public static SystemTray systemTray;
    public static ToolTip tip;
    private StartupConfigurationModel startupConfigurationModel;


    public RootUpdaterApp(StartupConfigurationModel startupConfigurationModel, Runnable onLoadExecutable) {
        this.startupConfigurationModel = startupConfigurationModel;

        // The JVM allows the stream handler factory to be set once, and a second attempt throws an
        // Error, which is why Error is caught too; the factory lets the tray icon below open a
        // theme: URL.
        try {
            // Enable the theme protocol
            URL.setURLStreamHandlerFactory(new ThemeURLStreamHandlerFactory());
        } catch (Error | Exception e) {
            // Cannot set the factory -> not a problem
        }

        System.setProperty("zalmeno.swt.appname", "RootUpdater");
        
        SWTView.startUIThread(() -> {
            try{
                RootUpdaterFormController formController = new RootUpdaterFormController(startupConfigurationModel);
                view = new ViewBuilder(formController)
                        .setResizable(false)
                        .setViewArea(new Region(100,100,350,280))
                        .setImage(ImageHandler.retrieveByteArrayImage("icon.png"))
                        .build();
                view.onClose((event) -> {
                    // Closing the window only hides it; the app stays in the tray
                    view.setVisible(false);
                    // Cancelling the SWT event stops the window from being disposed, so the tray
                    // can bring the same view back.
                    event.getSwtEvent().doit(false);
                });
                // A tray failure is logged here on its own, so the window still works and the
                // update callback still runs.
                try{
                    final Tray tray = new Tray(0);
                    final TrayItem item = new TrayItem(tray, 0);
                    item.setImage(new URL("theme:images/icon.png").openStream());
                    item.setTooltipText("RootUpdater");
                    // Double-clicking the tray item toggles the window between shown and hidden.
                    item.onDoubleClick(() -> {
                        if (view.isVisible()) {
                            view.setVisible(false);
                        } else {
                            view.setVisible(true);
                        }
                    });
                    tip = new ToolTip(view, 0);

                    item.setTooltip(tip);
                    tip.setAutoHide(true);
                }catch(Exception | Error e){
                    logger.error(e.getMessage(), e);
                }


            }catch(Exception e){
                logger.error(e.getMessage(), e);
            }

            // Runs after the window and tray setup whether or not they succeeded, so the update
            // always starts.
            onLoadExecutable.run();

        });
    }

    /**
     * Updates the root certificates when needed, with the window as the update's GUI. Settings are
     * the -D system properties: appConfiguration.TSLFolder, appConfiguration.cdbFile,
     * appConfiguration.forceTSLUpdate, customTSLItaUrl, customTSLItaCert.
     */
    public static void main(String[] args) {
        ClientProperties properties = ClientProperties.getInstance(System.getProperties());
        RootUpdater updater = RootUpdaterBuilder.get(properties.get(AppProperties.TSL_FOLDER, ""))
                .withConfig(GUIUtils.getValidatorConfig()).build();
        // Only the exact lowercase string "true" forces the update; the default "false", or any
        // other value such as "TRUE", leaves it unforced.
        updater.setForcedUpdate("true".equals(properties.get(AppProperties.FORCE_TSL_UPDATE, "false")));
        updater.useCustomTSLDSIta(System.getProperty("customTSLItaUrl", ""), System.getProperty("customTSLItaCert", ""));
        StartupConfigurationModel model = new StartupConfigurationModel();
        updater.setGUI(model);
        // The check and the update run on their own thread so they do not block the SWT UI thread
        // that calls this callback.
        new RootUpdaterApp(model, () -> new Thread(() -> {
            if (updater.isUpdateNeeded())
                updater.doUpdate();
        }).start());
    }

    /**
     * Shows the view and then minimizes it; outside Linux the window is also hidden, so only the
     * tray item stays visible.
     */
    public static void show(){
        view.show();
        view.minimize(true);
        if (!Platform.isLinux())
            view.setVisible(false);
    }
    public static void hide(){
        view.minimize(true);
        if (!Platform.isLinux())
            view.setVisible(false);
    }


}
