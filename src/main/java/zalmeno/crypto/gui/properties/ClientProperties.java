/*
 * Holds application settings as four stacked Properties layers (FILE, CUSTOM, CMD_LINE, USER),
 * where each layer falls back to the one below it, so a read through USER yields the
 * highest-priority value for a key. One lazily created instance loads the FILE layer from disk. It
 * then seeds a NetworkConfig from the proxy, LDAP proxy and timeout keys, and registers listeners
 * that keep it in step when those keys change. Writes go to a chosen layer and start each listener
 * for the key on its own thread; keys flagged secure are encrypted on set and decrypted on get. A
 * snapshot of all layers can be taken, restored or dropped, and save writes the FILE and USER
 * layers back to the file.
 */
package zalmeno.crypto.gui.properties;

import zalmeno.crypto.gui.utils.CryptUtils;
import zalmeno.crypto.gui.utils.Property;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import secretstoreutils.SecretStore;

/**
 * The layer maps and restore snapshots are static fields shared by every instance, while the
 * observer map, file and NetworkConfig belong to the instance; with a private constructor,
 * getInstance is the only way to obtain one.
 */
public class ClientProperties {

    /** The logger. */
    private static EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /** The properties file. */
    private File propertiesFile = null;

    /** The listeners. */
    private final Map<String, List<Runnable>> observers = new HashMap<>();

    /** The network config. */
    private NetworkConfig networkConfig;

    /** The instance. */
    private static ClientProperties instance = null;

    /**
     * Gets the single instance of ClientProperties.
     *
     * @return single instance of ClientProperties
     */
    public static ClientProperties getInstance() {
        // Only the first getInstance call of any overload builds the object; arguments passed to
        // later calls are ignored, so the command line and file must be supplied on the first
        // call.
        if (instance == null) {
            instance = new ClientProperties(null, null);
        }
        return instance;
    }

    /**
     * Gets the single instance of ClientProperties.
     *
     * @param propertiesFile the properties file
     * @return single instance of ClientProperties
     */
    public static ClientProperties getInstance(File propertiesFile) {
        // With no command-line Properties, the bottom of the defaults chain is empty, so lookups
        // end at the FILE layer.
        if (instance == null) {
            instance = new ClientProperties(null, propertiesFile);
        }
        return instance;
    }

    /**
     * Gets the single instance of ClientProperties.
     *
     * @param cmdLine the cmd line
     * @return single instance of ClientProperties
     */
    public static ClientProperties getInstance(Properties cmdLine) {
        // Without a file nothing is loaded from disk, and save() returns at once because
        // propertiesFile stays null.
        if (instance == null) {
            instance = new ClientProperties(cmdLine, null);
        }
        return instance;
    }

    /**
     * Gets the single instance of ClientProperties.
     *
     * @param cmdLine        the cmd line
     * @param propertiesFile the properties file
     * @return single instance of ClientProperties
     */
    public static ClientProperties getInstance(Properties cmdLine, File propertiesFile) {
        if (instance == null) {
            instance = new ClientProperties(cmdLine, propertiesFile);
        }
        return instance;
    }

    /**
     * Instantiates a new client properties.
     *
     * @param cmdLine        the cmd line
     * @param propertiesFile the properties file
     */
    private ClientProperties(Properties cmdLine, File propertiesFile) {
        Properties previous = cmdLine;
        // The snapshot chain is built the same way over a new Properties holding the command-line
        // entries, so restore layers have the same fallback shape as the live ones.
        Properties restorePointPrevious = new Properties();
        if (cmdLine != null) {
            restorePointPrevious.putAll(cmdLine);
        }
        // Each pass wraps the previous Properties as defaults of a new one in enum order, so FILE
        // defaults to cmdLine, CUSTOM to FILE, CMD_LINE to CUSTOM and USER to CMD_LINE. Example:
        // with x=1 in FILE and x=2 in CMD_LINE, USER.getProperty("x") gives 2; removing x from
        // CMD_LINE makes it give 1.
        for (Priority priority : Priority.values()) {
            previous = new Properties(previous);
            valuesByPriority.put(priority, previous);
            restorePointPrevious = new Properties(restorePointPrevious);
            restorePoint.put(priority, restorePointPrevious);
        }
        this.propertiesFile = propertiesFile;
        // A missing file is skipped and a read error is only logged, leaving the FILE layer empty.
        // Loading must come before the NetworkConfig reads below, which see the FILE layer through
        // the USER chain.
        if (this.propertiesFile != null && this.propertiesFile.exists()) {
            try (FileInputStream in = new FileInputStream(this.propertiesFile)) {
                valuesByPriority.get(Priority.FILE).load(in);
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        networkConfig = new NetworkConfig();
        //inizializzo valore corretto per la lista dei proxy custom
        String[] customproxyarray = get(NetworkProperties.NO_PROXY_HOSTS, "").split(";");
        // Splitting on semicolons turns "a.com;b.com" into two entries; an empty setting gives a
        // one-element array holding an empty string.
        networkConfig.setProxynohosts(customproxyarray);

        // Listeners read the value back through get, so they see whichever layer now wins, not
        // only the layer that was written.
        observe(NetworkProperties.NO_PROXY_HOSTS, () -> {
            String[] newCustomproxyarray = get(NetworkProperties.NO_PROXY_HOSTS, "").split(";");
            networkConfig.setProxynohosts(newCustomproxyarray);
        });
        //inizializzo i valori di configurazione duplicati
        String modeProxyGeneric = get(NetworkProperties.PROXY_GENERIC_MODE, "noProxy");
        // Any mode other than "automatic", including the "noProxy" default and unknown text, turns
        // discovery off before the switch below refines it.
        if ("automatic".equals(modeProxyGeneric)) {
            networkConfig.setAutomaticProxyDiscovery(true);
        } else {
            networkConfig.setAutomaticProxyDiscovery(false);
        }

        String proxyGenericType = get(NetworkProperties.PROXY_GENERIC_TYPE, "direct");
        switch(modeProxyGeneric) {
            case "manual":
                //NTLM forza l'inizializzazione su provider specifico
                if ("ntlm".equals(proxyGenericType)) {
                    // For NTLM the provider is set on NetworkConfig and also as a JVM-wide system
                    // property, which any other code reading that property will see.
                    System.setProperty("zalmeno.urlutils.defaultprovider", "ApacheHttpClientProvider");
                    networkConfig.setProvidername("ApacheHttpClientProvider");
                }
                networkConfig.setProxyType(proxyGenericType);
                networkConfig.setProxy(get(NetworkProperties.PROXY_GENERIC_HOST, ""));
                networkConfig.setProxyPort(get(NetworkProperties.PROXY_GENERIC_PORT, ""));
                networkConfig.setUserProxy(get(NetworkProperties.PROXY_GENERIC_USER, ""));
                networkConfig.setPasswordProxy(get(NetworkProperties.PROXY_GENERIC_PSW, ""));
                networkConfig.setAutomaticProxyDiscovery(false);
                break;
            case "automatic":
                networkConfig.setAutomaticProxyDiscovery(true);
                // Automatic mode copies the credentials but does not set host, port or proxy type
                // on NetworkConfig.
                networkConfig.setUserProxy(get(NetworkProperties.PROXY_GENERIC_USER, ""));
                networkConfig.setPasswordProxy(get(NetworkProperties.PROXY_GENERIC_PSW, ""));
                if ("ntlm".equals(proxyGenericType)) {
                    System.setProperty("zalmeno.urlutils.defaultprovider", "ApacheHttpClientProvider");
                    networkConfig.setProvidername("ApacheHttpClientProvider");
                }
                break;
            default:
                // Any other mode copies the configured type, default "direct", and blanks host,
                // port and credentials.
                networkConfig.setProxyType(proxyGenericType);
                networkConfig.setProxy("");
                networkConfig.setProxyPort("");
                networkConfig.setUserProxy("");
                networkConfig.setPasswordProxy("");
                break;
        }

        // At runtime, switching to manual or automatic only toggles discovery; host, port, type
        // and credentials are refreshed by their own listeners, so a mode change alone does not
        // reload them. Any other mode forces type "direct" and clears them.
        observe(NetworkProperties.PROXY_GENERIC_MODE, () -> {
            String newModeProxyGeneric = get(NetworkProperties.PROXY_GENERIC_MODE, "noProxy");
            switch (newModeProxyGeneric) {
                case "manual":
                    networkConfig.setAutomaticProxyDiscovery(false);
                    break;
                case "automatic":
                    networkConfig.setAutomaticProxyDiscovery(true);
                    break;
                default:
                    networkConfig.setProxyType("direct");
                    networkConfig.setProxy("");
                    networkConfig.setProxyPort("");
                    networkConfig.setUserProxy("");
                    networkConfig.setPasswordProxy("");
                    break;
            }
        } );

        observe(NetworkProperties.PROXY_GENERIC_HOST, () -> networkConfig.setProxy(get(NetworkProperties.PROXY_GENERIC_HOST, "")));
        observe(NetworkProperties.PROXY_GENERIC_PORT, () -> networkConfig.setProxyPort(get(NetworkProperties.PROXY_GENERIC_PORT, "")));
        // Choosing NTLM switches the provider, but choosing another type later leaves the provider
        // and the system property as they were.
        observe(NetworkProperties.PROXY_GENERIC_TYPE, () -> {
            String newProxyGenericType = get(NetworkProperties.PROXY_GENERIC_TYPE, "direct");
            //nel caso NTLM, setto il provider a ApacheHttpClientProvider
            if ("ntlm".equals(newProxyGenericType)) {
                System.setProperty("zalmeno.urlutils.defaultprovider", "ApacheHttpClientProvider");
                networkConfig.setProvidername("ApacheHttpClientProvider");
            }
            networkConfig.setProxyType(newProxyGenericType);
        });
        observe(NetworkProperties.PROXY_GENERIC_USER, () -> networkConfig.setUserProxy(get(NetworkProperties.PROXY_GENERIC_USER, "")));
        observe(NetworkProperties.PROXY_GENERIC_PSW, () -> networkConfig.setPasswordProxy(get(NetworkProperties.PROXY_GENERIC_PSW, "")));



        //Inizializzo la configurazione dei proxy ldap
        String modeProxyLdap = get(NetworkProperties.PROXY_LDAP_MODE, "noProxy");
        //Manual copy configurazione LDAP
        switch(modeProxyLdap) {
            // "manual" reads the LDAP-specific keys, "generic" copies the general proxy keys, and
            // any other mode, including the "noProxy" default, means a direct connection.
            case "manual":
                networkConfig.setLdapProxyType(get(NetworkProperties.PROXY_LDAP_TYPE, "direct"));
                networkConfig.setLdapProxy(get(NetworkProperties.PROXY_LDAP_HOST, ""));
                networkConfig.setLdapProxyPort(get(NetworkProperties.PROXY_LDAP_PORT, ""));
                networkConfig.setLdapUserProxy(get(NetworkProperties.PROXY_LDAP_USER, ""));
                networkConfig.setLdapPasswordProxy(get(NetworkProperties.PROXY_LDAP_PSW, ""));
                break;
            // These general values are copied only here: no listener in this constructor passes
            // later general-proxy changes into the LDAP fields, and PROXY_LDAP_MODE itself has no
            // listener.
            case "generic":
                networkConfig.setLdapProxyType(get(NetworkProperties.PROXY_GENERIC_TYPE, "direct"));
                networkConfig.setLdapProxy(get(NetworkProperties.PROXY_GENERIC_HOST, ""));
                networkConfig.setLdapProxyPort(get(NetworkProperties.PROXY_GENERIC_PORT, ""));
                networkConfig.setLdapUserProxy(get(NetworkProperties.PROXY_GENERIC_USER, ""));
                networkConfig.setLdapPasswordProxy(get(NetworkProperties.PROXY_GENERIC_PSW, ""));
                break;
            default:
                networkConfig.setLdapProxyType("direct");
                networkConfig.setLdapProxy("");
                networkConfig.setLdapProxyPort("");
                networkConfig.setLdapUserProxy("");
                networkConfig.setLdapPasswordProxy("");
                break;
        }

        //Observe valori modifica da GUI
        observe(NetworkProperties.PROXY_GENERIC_MODE, () -> {
            // This second listener on the general mode starts on its own thread next to the one
            // above, in no fixed order; only the exact value "noProxy" clears the LDAP fields.
            String mode = get(NetworkProperties.PROXY_GENERIC_MODE, "noProxy");
            switch (mode) {
                case "noProxy":
                    networkConfig.setLdapProxyType("direct");
                    networkConfig.setLdapProxy("");
                    networkConfig.setLdapProxyPort("");
                    networkConfig.setLdapUserProxy("");
                    networkConfig.setLdapPasswordProxy("");
                    break;
            }
        });
        observe(NetworkProperties.PROXY_LDAP_HOST, () -> networkConfig.setLdapProxy(get(NetworkProperties.PROXY_LDAP_HOST, "")));
        observe(NetworkProperties.PROXY_LDAP_PORT, () -> networkConfig.setLdapProxyPort(get(NetworkProperties.PROXY_LDAP_PORT, "")));
        // Unlike the initial read, this listener falls back to an empty type rather than "direct"
        // when the key is absent.
        observe(NetworkProperties.PROXY_LDAP_TYPE, () -> networkConfig.setLdapProxyType(get(NetworkProperties.PROXY_LDAP_TYPE, "")));
        observe(NetworkProperties.PROXY_LDAP_USER, () ->  networkConfig.setLdapUserProxy(get(NetworkProperties.PROXY_LDAP_USER, "")));
        observe(NetworkProperties.PROXY_LDAP_PSW, () -> networkConfig.setLdapPasswordProxy(get(NetworkProperties.PROXY_LDAP_PSW, "")));


        //inizializzo valori dei timeout dal file di properties
        String ctimeout = get(NetworkProperties.CONNECTION_TIMEOUT, "20000");
        // The check skips only a value stored explicitly as empty text; an absent key yields the
        // default "20000", so NetworkConfig is set in that case.
        if (!ctimeout.equals("")) {
            logger.debug("CONNECTION TIMEOUT: uso valore custom {}", ctimeout);
            networkConfig.setConnectionTimeOut(ctimeout);
        }
        String rtimeout = get(NetworkProperties.READ_TIMEOUT, "25000");
        if (!rtimeout.equals("")) {
            logger.debug("READ TIMEOUT: uso valore custom {}", rtimeout);
            networkConfig.setReadTimeOut(rtimeout);
        }
        // The listeners pass the stored text as is, an empty string included.
        observe(NetworkProperties.CONNECTION_TIMEOUT, () ->  networkConfig.setConnectionTimeOut(get(NetworkProperties.CONNECTION_TIMEOUT, "20000")));
        observe(NetworkProperties.READ_TIMEOUT, () ->  networkConfig.setReadTimeOut(get(NetworkProperties.READ_TIMEOUT, "25000")));
    }

    /**
     * Sets the.
     *
     * @param key      the key
     * @param newValue the new value
     */
    public void set(Property key, String newValue, Priority priority) {
        // Secure keys are kept encrypted inside the layer, so save writes their ciphertext, not
        // the plain text.
        String value = newValue;
        if (key.isSecure()) {
            // The custom-store path is taken when DISABLE_SYMMETRIC_ENCRYPT_SETTINGS reads "false"
            // in any case through the CUSTOM chain (which also sees FILE and cmdLine) or through
            // the USER chain (which sees every layer); absent, it defaults to "true" and
            // SecretStore is used. get runs the same test, so the flag must match between writing
            // and reading a secure value.
            if (valuesByPriority.get(Priority.CUSTOM).getProperty(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS.getValue(), "true").equalsIgnoreCase("false")
               || valuesByPriority.get(Priority.USER).getProperty(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS.getValue(), "true").equalsIgnoreCase("false")) {
                // Only the key and whether the result is non-blank are logged, never the value.
                logger.debug("set pre-encrypted key: " + key);
                value = CryptUtils.get().encryptByCustomStore(newValue);
                logger.debug("with a value: " + StringUtils.isNotBlank(value));
            } else {
                value = SecretStore.CryptByPassword(zalmeno.crypto.gui.utils.Constants.USER_NAME,
                        zalmeno.crypto.gui.utils.Constants.CRYPT_SALT, newValue);
            }
        }
        String keyValue = key.getValue();
        // The layer is written before listeners start, so each listener's get sees the new value
        // unless a higher layer overrides it.
        valuesByPriority.get(priority).setProperty(keyValue, value);
        //controllo presenza listener
        if (observers.containsKey(keyValue)) {
            List<Runnable> currentListeners = observers.get(keyValue);
            for (Runnable task : currentListeners) {
                // Each listener runs on a new thread, so set returns before they finish, and
                // several listeners for one key may run in any order or at once.
                new Thread(task).start();
            }
        }
    }

    /**
     * Sets the all.
     *
     * @param updates the updates
     */
    public void setAll(Properties updates, Priority priority) {
        // Unlike set, values are stored exactly as given with no encryption of secure keys; every
        // key and value must be a String or the casts throw ClassCastException.
        Properties priorityProperties = valuesByPriority.get(priority);
        List<Runnable> toStart = new ArrayList<>();
        //setto i valori passati nel file di properties
        for (Map.Entry<Object, Object> updatePair : updates.entrySet()) {
            String key = (String) updatePair.getKey();
            String value = (String) updatePair.getValue();
            priorityProperties.setProperty(key, value);
            // Listeners are gathered while writing and started only after every entry is stored,
            // so each sees the whole batch; a listener registered under two updated keys is
            // started twice.
            if (observers.containsKey(key)) {
                toStart.addAll(observers.get(key));
            }
        }
        for (Runnable task : toStart) {
            new Thread(task).start();
        }
    }

    /**
     * Gets the.
     *
     * @param key the key
     * @return the string
     */
    public String get(Property key) {
        // The lookup starts at USER, which falls back through CMD_LINE, CUSTOM, FILE and the
        // command-line Properties in that order; null means no layer holds the key.
        String dataValue = valuesByPriority.get(Priority.USER).getProperty(key.getValue());
        // Absent keys and non-secure values are returned untouched.
        if (dataValue != null && key.isSecure()) {
            try {
                if (valuesByPriority.get(Priority.CUSTOM).getProperty(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS.getValue(), "true").equalsIgnoreCase("false") 
                    ||valuesByPriority.get(Priority.USER).getProperty(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS.getValue(), "true").equalsIgnoreCase("false")) {
                    logger.debug("pre-encrypted key: " + key);
                    dataValue = CryptUtils.get().decryptByCustomStore(dataValue);
                    logger.debug("has a value: " + StringUtils.isNotBlank(dataValue));
                } else {
                    dataValue = SecretStore.DecryptByPassword(zalmeno.crypto.gui.utils.Constants.USER_NAME,
                            zalmeno.crypto.gui.utils.Constants.CRYPT_SALT, dataValue);
                }
            } catch (Exception e) {
                // On any decryption failure the stored text is passed to set as plaintext. set
                // re-encrypts it into the USER layer and fires listeners. The value is then read
                // back through get, which decrypts it with the same store that set used.
                this.set(key, dataValue, Priority.USER);
                dataValue = get(key);
            }
        }
        return dataValue;
    }

    /**
     * Gets the.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the string
     */
    public String get(Property key, String defaultValue) {
        // The default is used only after every layer misses, and it then goes through the same
        // decryption as a stored value.
        String dataValue = valuesByPriority.get(Priority.USER).getProperty(key.getValue(), defaultValue);
        if (dataValue != null && key.isSecure()) {
            try {
                if (valuesByPriority.get(Priority.CUSTOM).getProperty(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS.getValue(), "true").equalsIgnoreCase("false")
                    || valuesByPriority.get(Priority.USER).getProperty(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_SETTINGS.getValue(), "true").equalsIgnoreCase("false")) {
                    logger.debug("pre-encrypted key: " + key);
                    dataValue = CryptUtils.get().decryptByCustomStore(dataValue);
                    logger.debug("has a value: " + StringUtils.isNotBlank(dataValue));
                } else {
                    dataValue = SecretStore.DecryptByPassword(zalmeno.crypto.gui.utils.Constants.USER_NAME,
                            zalmeno.crypto.gui.utils.Constants.CRYPT_SALT, dataValue);
                }
            } catch (Exception e) {
                // On failure the text, which may be defaultValue itself, is stored encrypted in
                // the USER layer and listeners for the key start before the recursive call reads
                // it back.
                this.set(key, dataValue, Priority.USER);
                dataValue = get(key, defaultValue);
            }
        }
        return dataValue;
    }

    /**
     * Removes the.
     *
     * @param key the key
     * @return the removed value
     */
    public String remove(Property key, Priority priority) {
        // Only the given layer loses the key; get then returns a lower layer's value if one holds
        // it. Returns null when this layer had no own entry, and no listeners are notified.
        return (String) valuesByPriority.get(priority).remove(key.getValue());
    }

    public void removeAll(Priority priority) {
        // Clears only this layer's own entries; lower layers stay visible through it, and no
        // listeners run.
        valuesByPriority.get(priority).clear();
    }

    /**
     * Gets the properties file.
     *
     * @return the properties file
     */
    public File getPropertiesFile() {
        // Null when the instance was created without a file.
        return this.propertiesFile;
    }

    /**
     * Adds a listener.
     *
     * @param key      the key
     * @param listener the listener
     */
    public void observe(Property key, Runnable listener) {
        observe(key.getValue(), listener);
    }

    /**
     * Adds a listener.
     *
     * @param key      the key
     * @param listener the listener
     */
    public void observe(String key, Runnable listener) {
        // A list is created on first use for each key and never removed; the same listener can be
        // added twice and will then run once per registration.
        if (!observers.containsKey(key)) {
            observers.put(key, new ArrayList<Runnable>());
        }
        observers.get(key).add(listener);
    }

    /**
     * Stops observation.
     *
     * @param key      the key
     * @param listener the listener
     */
    public void stopObserving(Property key, Runnable listener) {
        stopObserving(key.getValue(), listener);
    }

    /**
     * Stops observation.
     *
     * @param key      the key
     * @param listener the listener
     */
    public void stopObserving(String key, Runnable listener) {
        if (observers.containsKey(key)) {
            // List.remove drops one registration matched by equals; the constructor's lambdas
            // cannot be removed, since no reference to them leaves the constructor.
            observers.get(key).remove(listener);
        }
    }

    /**
     * Restore.
     */
    public void restore() {
        // Without a snapshot nothing happens. Otherwise each layer is emptied and refilled with
        // the snapshot's own entries, and no listeners run, so NetworkConfig keeps the values it
        // had before the restore.
        if (hasRestorePoint) {
            for (Map.Entry<Priority, Properties> entry : restorePoint.entrySet()) {
                valuesByPriority.get(entry.getKey()).clear();
                valuesByPriority.get(entry.getKey()).putAll(entry.getValue());
            }
        }
    }

    /**
     * Deletes the restore point.
     */
    public void deleteRestorePoint() {
        if (hasRestorePoint) {
            for (Map.Entry<Priority, Properties> entry : restorePoint.entrySet()) {
                // Snapshot layers are emptied in place rather than replaced, which keeps their
                // defaults chain for the next createRestorePoint.
                restorePoint.get(entry.getKey()).clear();
            }
            hasRestorePoint = false;
        }
    }

    /**
     * Save.
     *
     * @param outStream the out stream
     * @param comments  the comments
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void save(OutputStream outStream, String comments) throws IOException {
        // Save only user-modifiable properties
        Properties toStore = new Properties();
        // USER entries overwrite FILE entries with the same key, and only each layer's own entries
        // are copied; CUSTOM and CMD_LINE are not written. Example: FILE port=80 and USER
        // port=8080 store port=8080.
        toStore.putAll(valuesByPriority.get(Priority.FILE));
        toStore.putAll(valuesByPriority.get(Priority.USER));
        toStore.store(outStream, comments);
    }

    /**
     * Save.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public synchronized void save() throws IOException {
        // With no file configured, save does nothing and the restore point is left unchanged.
        if (propertiesFile == null) {
            return;
        }
        if (!propertiesFile.exists()) {
            propertiesFile.createNewFile();
        }
        // An IOException from writing is logged and not rethrown; only createNewFile above can
        // make this method throw.
        try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
            save(out, "");
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        // An active snapshot is then replaced by the current state of every layer, so a later
        // restore returns to this point even when the write failed.
        if (hasRestorePoint) {
            for (Map.Entry<Priority, Properties> entry : restorePoint.entrySet()) {
                restorePoint.get(entry.getKey()).clear();
            }
            for (Map.Entry<Priority, Properties> entry : valuesByPriority.entrySet()) {
                restorePoint.get(entry.getKey()).putAll(entry.getValue());
            }
        }
    }

    /**
     * Gets the network config.
     *
     * @return the network config
     */
    public NetworkConfig getNetworkConfig() {
        // Returns the object the listeners keep updating, so callers see later changes through it.
        return this.networkConfig;
    }

    /**
     * The Enum Priority.
     */
    public enum Priority {
        /** The file. */
        FILE,
        /** The custom. */
        CUSTOM,
        /** The cmd line. */
        CMD_LINE,
        /** The user. */
        USER
    }

    /** The values by priority. */
    private static final HashMap<Priority, Properties> valuesByPriority = new HashMap<>();

    /**
     * Snapshot layers keyed by priority and chained like valuesByPriority; filled by
     * createRestorePoint and save, read by restore.
     */
    private static HashMap<Priority, Properties> restorePoint = new HashMap<>();

    /**
     * Set by createRestorePoint and cleared by deleteRestorePoint; restore and the snapshot
     * refresh in save do nothing while it is false.
     */
    private boolean hasRestorePoint = false;

    public void createRestorePoint() {
        // Own entries of each layer are added over what the snapshot already holds without
        // clearing it, so two calls without deleteRestorePoint between them merge both states.
        this.hasRestorePoint = true;
        for (Map.Entry<Priority, Properties> entry : valuesByPriority.entrySet()) {
            restorePoint.get(entry.getKey()).putAll(entry.getValue());
        }
    }

}
