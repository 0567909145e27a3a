/* Stand-in for the root updater's builder: home folder, validator configuration and logger. */
package it.actalis.ellips.capi.tsl.rootupdater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalmeno.validator.ValidatorConfig;

public class RootUpdaterBuilder {

    private final String homeFolder;
    private ValidatorConfig config = new ValidatorConfig();
    private Logger log = LoggerFactory.getLogger(RootUpdater.class);

    private RootUpdaterBuilder(String homeFolder) {
        this.homeFolder = homeFolder;
    }

    public static RootUpdaterBuilder get(String homeFolder) {
        return new RootUpdaterBuilder(homeFolder);
    }

    public RootUpdaterBuilder withConfig(ValidatorConfig config) {
        this.config = config;
        return this;
    }

    public RootUpdaterBuilder setLog(Logger log) {
        this.log = log;
        return this;
    }

    public RootUpdater build() {
        if (homeFolder == null || homeFolder.isEmpty()) {
            throw new IllegalArgumentException("No home folder for the root updater");
        }
        return new RootUpdater(homeFolder, config, log);
    }
}
