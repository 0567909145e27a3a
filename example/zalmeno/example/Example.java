/*
 * Runs one job of the signing client per invocation, chosen by the first command-line argument,
 * and passes the remaining arguments on to it. Most jobs first write what they need into fresh
 * temporary folders, such as key stores, software cards, service files or update trees, and point
 * the client settings at them through set. They then drive the client's panels or utility calls.
 * Interactive jobs open a View and feed it console lines through console and command until close
 * or end of input, then print the resulting state or files. request, add and run form the signing
 * path shared by sign, pades and asic, and keyStore and cert make the self-signed keys they use.
 */
package zalmeno.example;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.LoggerFactory;

import it.actalis.ellips.capi.asic.ASiCSignatureType;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOperation;
import it.actalis.ellips.capi.tsa.TSAData;
import it.actalis.vol.utils.Constants;
import it.arubapec.armpclient.exception.ArubaLicensingException;
import it.arubapec.ca.pkcs11.card.Card;
import it.arubapec.ca.utils.FileUtils;
import zalmeno.crypto.gui.beans.RemoteCertificateListHandler;
import zalmeno.crypto.gui.form.proxy.ProxyAuthenticationFormController;
import zalmeno.crypto.gui.form.settings.LdapAddEndpointGroup;
import zalmeno.crypto.gui.form.settings.LdapCertificateResult;
import zalmeno.crypto.gui.form.settings.LdapModalControllerV2;
import zalmeno.crypto.gui.form.settings.SettingsCardManagementPanel;
import zalmeno.crypto.gui.form.settings.SettingsFunctionalityPanel;
import zalmeno.crypto.gui.form.settings.SettingsGeneralPanel;
import zalmeno.crypto.gui.form.settings.SettingsPanel;
import zalmeno.crypto.gui.form.settings.SettingsSignaturePanel;
import zalmeno.crypto.gui.form.settings.SettingsTSAPanel;
import zalmeno.crypto.gui.form.settings.SettingsVerifyPanel;
import zalmeno.crypto.gui.functionality.SignatureFacade;
import zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType;
import zalmeno.crypto.gui.infopanel.InfoPanelController;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.properties.UserProperties;
import zalmeno.crypto.gui.updater.Updater;
import zalmeno.crypto.gui.updater.UpdaterUtils;
import zalmeno.crypto.gui.utils.CardMonitor;
import zalmeno.crypto.gui.utils.CryptUtils;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.crypto.gui.utils.Property;
import zalmeno.crypto.gui.utils.RemoteSignatureHandler;
import zalmeno.crypto.gui.utils.armp.ARMPThread;
import zalmeno.crypto.gui.utils.armp.UpdateNotifier;
import zalmeno.crypto.gui.utils.guielements.CGAlert;
import zalmeno.crypto.gui.utils.guielements.CGRevealPasswordButton;
import zalmeno.crypto.gui.utils.guielements.CGSwitchButton;
import zalmeno.crypto.gui.utils.startupconfiguration.StartupConfiguration;
import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.ViewBuilder;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.PasswordInput;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.desktop.observable.ObservableObject;
import zalmeno.desktop.swt.SWTView;
import zalmeno.stubs.ldap.LocalLdapServer;
import zalmeno.stubs.tsa.LocalTsaServer;
import zalmeno.stubs.update.LocalUpdateServer;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;

/** The one short example: does only the host window's part (not in this project) around each of the library's jobs. */
public class Example {

    public static void main(String[] args) throws Exception {
        // Drops the job name. With no arguments the start index is clamped to 0, because
        // copyOfRange(args, 1, 0) would throw IllegalArgumentException, so rest is then empty.
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        // A missing job name becomes the empty string, which no case matches, so the usage line is
        // printed.
        switch (args.length > 0 ? args[0] : "") {
            case "startup" -> startup(rest);
            case "licence" -> licence();
            case "tsa" -> LocalTsaServer.main(rest);
            case "sign" -> sign(rest);
            case "pades" -> pades(rest);
            case "asic" -> asic(rest);
            case "screens" -> screens(rest);
            case "cards" -> cards();
            case "remote" -> remote(rest);
            case "ldap-server" -> LocalLdapServer.main(rest);
            case "ldap-endpoints" -> ldap(rest, false);
            case "ldap-search" -> ldap(rest, true);
            case "update" -> update(rest);
            default -> System.out.println("Usage: Example JOB [ARGS...]; see README.md");
        }
    }

    // startup [TRUSTED_LIST_URL], with the settings in a new temporary folder.
    private static void startup(String[] args) throws Exception {
        // Everything this job writes goes under one new temporary folder, so a run never points
        // the settings at existing trusted-list data.
        Path work = Files.createTempDirectory("startup");
        // Kept so each printed certificate is labelled with the database file it was read from.
        Path cdb = work.resolve("tsl/cert_tsl.cdb");
        set(AppProperties.BASE_FOLDER, work.toString());
        set(AppProperties.TSL_FOLDER, work.resolve("tsl").toString());
        set(AppProperties.CDB_FILE, cdb.toString());
        // Started before the blocking update; a licensing refusal raised by the update is caught
        // below and only printed.
        ARMPThread.start("example-client", "example-secret", "", "1.0", LoggerFactory.getLogger("licence"));
        var config = GUIUtils.getValidatorConfig();
        // The trusted list comes from the first argument, or by default from the local file under
        // example/.
        config.setElement("customTSLItaUrl", args.length > 0 ? args[0] : "file:example/rootupdater-tsl.xml");
        // Both update flags are set before the update starts, since startBlockingUpdate is the
        // call that acts on the configuration.
        StartupConfiguration.setNeedCertDBUpdate(true);
        StartupConfiguration.setNeedCustomConfigurationUpdate(true);
        View view = new View();
        try {
            StartupConfiguration.startBlockingUpdate(config, view.getElementById("body"), view);
        } catch (ArubaLicensingException e) {
            System.out.println("Client configuration refused: " + e.getMessage());
        }
        // Waits even after a licensing refusal, so the listing below reads the database only once
        // the update has ended.
        StartupConfiguration.waitUpdate();
        for (var cert : UpdaterUtils.getCertDb().listCertificates()) {
            System.out.println(cdb + ": " + cert.getSubjectX500Principal().getName());
        }
    }

    // licence: the licence thread and the calls behind it; the licence server stand-in refuses.
    private static void licence() throws Exception {
        var log = LoggerFactory.getLogger("licence");
        // Unlike in startup, this start also passes an UpdateNotifier along with the logger.
        ARMPThread.start("example-client", "example-secret", "", "1.0", new UpdateNotifier(), log);
        try {
            // The configuration bytes go to a null stream, so only whether the call succeeds or
            // throws is reported.
            ARMPThread.getCustomConfig(OutputStream.nullOutputStream(), null);
        } catch (ArubaLicensingException e) {
            System.out.println("getCustomConfig: " + e.getMessage());
        }
        // Read after the refused configuration call, so it shows the licence state the thread
        // holds at that point.
        System.out.println("isValid: " + ARMPThread.isValid());
        try {
            // Called separately from getCustomConfig so each licensing outcome is printed on its
            // own line.
            System.out.println("getConfigurationUpdated: " + ARMPThread.getConfigurationUpdated());
        } catch (ArubaLicensingException e) {
            System.out.println("getConfigurationUpdated: " + e.getMessage());
        }
        // All four inputs are null; the next line is reached only if the call returns without
        // throwing.
        ARMPThread.armpClientUpdate(null, null, null, null, log);
        System.out.println("armpClientUpdate: returned without updating");
    }

    // sign CADES|XADES|TSD ENVELOPING|ENVELOPED|DETACHED|- BES|T|LT NEW_SIGN|ADD_SIGN|COUNTER_SIGN:PATH FILE...
    // A new signature is written beside the file, the other operations write the file back in place.
    private static void sign(String[] args) throws Exception {
        // Arguments by position: type, mode or "-", level, operation with an optional ":PATH",
        // then the files from index 4 on. An unknown name makes valueOf throw
        // IllegalArgumentException, and fewer than four arguments fail when args[3] is read.
        SignatureType type = SignatureType.valueOf(args[0]);
        // The limit of 2 splits only at the first colon, so a signer path that itself holds
        // colons, such as a Windows drive path, stays whole.
        String[] operation = args[3].split(":", 2);
        SignatureRequest request = request(type);
        // "-" leaves the mode null for signature types that take none.
        request.setSignatureMode(args[1].equals("-") ? null : SignatureMode.valueOf(args[1]));
        request.setSignatureLevel(SignatureLevel.valueOf(args[2]));
        request.setSigantureOpertation(SignatureOperation.valueOf(operation[0]));
        // Without ":PATH" the signer path stays null; COUNTER_SIGN:sig.p7m gives operation
        // COUNTER_SIGN and path sig.p7m.
        request.setSignerPath(operation.length > 1 ? operation[1] : null);
        // Timestamp-document application is tied to the TSD type rather than to a separate
        // argument.
        request.setApplyTsd(type == SignatureType.TSD);
        // Only the LT level is given the certificate database; BES and T run without it.
        if (request.getSignatureLevel() == SignatureLevel.LT) {
            request.setCertDb(UpdaterUtils.getCertDb());
        }
        for (int i = 4; i < args.length; i++) {
            String name = new File(args[i]).getName();
            // NEW_SIGN keeps the whole file name and appends the type's extension, so the
            // signature lands beside the file. Other operations split at the last dot:
            // contract.pdf.p7m gives the name contract.pdf and the extension .p7m, which together
            // name the input file itself, so it is rewritten in place. A name without a dot falls
            // back to the whole name plus the type's extension.
            int dot = operation[0].equals("NEW_SIGN") ? -1 : name.lastIndexOf('.');
            add(request, args[i], dot < 0 ? name : name.substring(0, dot), dot < 0 ? type.getExtension() : name.substring(dot));
        }
        run(request);
    }

    // pades [FIELD,PAGE,X,Y,W,H[,REASON[,LOCATION]]]... FILE.pdf... (a pass a field, given first; none: invisible)
    private static void pades(String[] args) throws Exception {
        SignatureRequest request = request(SignatureType.PADES);
        List<CapiPDFApparence> looks = new ArrayList<>();
        // Arguments are read in order: one with at least six comma-separated parts defines an
        // appearance, and any other is a PDF to sign.
        for (String arg : args) {
            String[] a = arg.split(",");
            if (a.length < 6) {
                // The last extension is replaced with -signed, so report.pdf is written as
                // report-signed.pdf. Each file takes the appearance list gathered so far, or null
                // for an invisible signature when no field came before it.
                add(request, arg, new File(arg).getName().replaceFirst("\\.[^.]*$", "-signed"), ".pdf")
                        .setPdfAppearances(looks.isEmpty() ? null : looks);
                continue;
            }
            // The parts are field name, page, x, y, width and height; a non-numeric page or
            // coordinate throws NumberFormatException.
            var look = new CapiPDFApparence(a[0], Integer.parseInt(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]),
                    Float.parseFloat(a[4]), Float.parseFloat(a[5]));
            // Reason and location are the optional seventh and eighth parts, and are null when
            // absent.
            look.setReason(a.length > 6 ? a[6] : null);
            look.setLocation(a.length > 7 ? a[7] : null);
            looks.add(look);
        }
        run(request);
    }

    // asic S|E CADES|XADES FILE... (ASiC-S: a container a file; ASiC-E: one, named after the last file)
    private static void asic(String[] args) throws Exception {
        // The first argument completes the type name: S gives ASICS and E gives ASICE, and
        // anything else throws IllegalArgumentException.
        SignatureType type = SignatureType.valueOf("ASIC" + args[0]);
        SignatureRequest request = request(type);
        // The second argument picks the signature format used inside the container.
        request.setAsicSignatureType(ASiCSignatureType.valueOf(args[1]));
        for (int i = 2; i < args.length; i++) {
            // Each file is added under its full name with the container type's extension. A
            // separate FileToSign wrapping the same path is what is passed to setAsiceFileToSign.
            request.setAsiceFileToSign(new FileToSign(add(request, args[i], new File(args[i]).getName(), type.getExtension())));
        }
        run(request);
    }

    // The key: example-signer.p12 in java.io.tmpdir (alias signer, password example); the TSA: the server.TSA* settings.
    private static SignatureRequest request(SignatureType type) throws Exception {
        // TSA values come from the settings built from -D options and set calls, with no settings
        // file.
        ClientProperties props = settings(null);
        SignatureRequest request = new SignatureRequest();
        request.setSignatureType(type);
        // Created on first use and reused afterwards. An existing store is loaded as it is, so
        // this alias and password must match the ones it was created with.
        request.setKeyStore(keyStore(new File(System.getProperty("java.io.tmpdir"), "example-signer.p12"), "signer", "example"));
        request.setAlias("signer");
        request.setKeyStorePassword("example");
        TSAData tsa = new TSAData();
        // Each TSA field defaults to the empty string, never null, when its setting is missing.
        tsa.setTSAUrl(props.get(ServerProperties.TSA_SERVER_ADDRESS, ""));
        tsa.setTSAUser(props.get(ServerProperties.TSA_ACCOUNT, ""));
        tsa.setTSAPassword(props.get(ServerProperties.TSA_PASSWORD, ""));
        tsa.setTSAPolicy(props.get(ServerProperties.TSA_POLICY, ""));
        request.setTsaData(tsa);
        return request;
    }

    /**
     * Appends a file to the request and returns it, so callers can set more on it, such as PDF
     * appearances or the ASiC-E container file. The output name is name followed by extension, and
     * the extension includes its dot.
     */
    private static FileToSign add(SignatureRequest request, String path, String name, String extension) {
        FileToSign file = new FileToSign(new File(path));
        file.setDestinationFileName(name);
        file.setDestinationFileExtension(extension);
        request.getFileToSigns().add(file);
        return file;
    }

    // Signs in a headless window; console lines answer a protected PDF's password dialog while it is shown.
    private static void run(SignatureRequest request) throws Exception {
        View view = new View();
        // A one-element array lets the lambda store the result, because a captured local must be
        // effectively final.
        OperationResult[] result = new OperationResult[1];
        // Signing runs off the main thread, so this thread stays free to answer the password
        // dialog while sign is still working.
        Thread signing = new Thread(() -> result[0] = SignatureFacade.sign(request, "body", view));
        signing.start();
        while (signing.isAlive()) {
            // The dialog element appearing in the view is the only signal that input is awaited;
            // otherwise the loop checks again every 50 ms.
            if (view.getElementById("cg_panel_next_pdfPassword") == null) {
                Thread.sleep(50);
            } else {
                String line = View.readConsoleLine();
                // At end of input the ignore button is clicked, so the dialog is dismissed rather
                // than left waiting for input that cannot come.
                command(view, line != null ? line : "click pdfPasswordPanel_document_sign_ignore_button");
            }
        }
        // isAlive returning false means the signing thread has ended, and its write to result[0]
        // happens-before that observation, so the result is visible here.
        for (FileToSign file : result[0].getFiles()) {
            if (file.getSignResult() != null) { // none for ASiC-E: its one container is the result
                System.out.println(file + " -> " + file.getDestinationFileName() + file.getDestinationFileExtension() + ": " + file.getSignResult());
            }
        }
        System.out.println("Result: " + result[0].getStatus());
    }

    // screens General|Signature|Verify|Functionality|TSA|proxy|alert|info|widgets|savelog-crypt|
    // savelog-clear [SETTINGS_FILE [PROXY_TYPE]]: console commands until "close", then the saved settings file.
    private static void screens(String[] args) throws Exception {
        // With no arguments the General panel is shown, and settings go to screens-gui.properties
        // in the working directory.
        String what = args.length > 0 ? args[0] : "General";
        File file = new File(args.length > 1 ? args[1] : "screens-gui.properties");
        // The chosen file becomes the settings file for this run, so the panels read and save
        // through it.
        ClientProperties props = settings(file);
        View view = new View();
        DivContainer main = page(view);
        var log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
        // One listener prints every event from the alert's buttons, checkbox and close, labelled
        // with the screen name.
        Listener<Event> said = event -> System.out.println(what + ": " + event);
        SettingsPanel panel = null;
        switch (what) {
            case "General" -> panel = new SettingsGeneralPanel(main, view, main);
            case "Signature" -> panel = new SettingsSignaturePanel(main, view);
            case "Verify" -> panel = new SettingsVerifyPanel(main, view, main);
            case "Functionality" -> panel = new SettingsFunctionalityPanel(main, view);
            case "TSA" -> panel = new SettingsTSAPanel(main, view);
            case "proxy" -> {
                // The dialog gets a fixed proxy address and the proxy type from the third
                // argument, http by default. waitClosed blocks until its window closes.
                var dialog = new ProxyAuthenticationFormController("127.0.0.1:3128", null, null, args.length > 2 ? args[2] : "http");
                new ViewBuilder(dialog).build().waitClosed();
                // Reports only whether credentials were entered, never the credentials themselves.
                System.out.println("Credentials given: " + (dialog.getPasswordAuthentication() != null));
            }
            case "alert" -> {
                // The same button object serves as primary and third button, so both report
                // through one listener.
                var ok = new CGAlert.CGAlertButton("OK", true, said);
                CGAlert.builder(view).setAlertId("alert").setParent(main).setTitle("Certificate").setBodyText("It expires soon")
                        .setType(CGAlert.AlertType.WARNING).setPrimaryButton(ok).setThirdButton(ok)
                        .setCheckbox(new CGAlert.CGAlertCheckbox("Hide", said))
                        .savePropertiesAndSetOnClose(said, Integer.parseInt(props.get(UserProperties.CERT_EXPIRATION_ALERT, "0"))).build();
            }
            // Closing the info panel removes it from the main container.
            case "info" -> new InfoPanelController(main, "1.0.0", "example", view).onClose(main::remove);
            case "widgets" -> {
                new CGRevealPasswordButton("eye", new PasswordInput("pwd", main, view), main, view);
                new CGSwitchButton("switch", main, view, "ON", "OFF").onChange(() -> System.out.println("switched"));
            }
            case "savelog-crypt", "savelog-clear" -> {
                // An error is logged first so the saved log holds at least one entry.
                log.error("an error for the log");
                // The job name's suffix picks an encrypted or a clear copy of the log.
                if (what.endsWith("crypt")) {
                    GUIUtils.saveCryptLog(log, view);
                } else {
                    GUIUtils.saveClearLog(log, view);
                }
            }
            default -> throw new IllegalArgumentException("unknown screen " + what);
        }
        // proxy has already blocked until its window closed and the save-log jobs take no input,
        // so only the other screens read console commands.
        if (!what.matches("proxy|savelog.*")) {
            console(view);
        }
        // A settings panel saves through its own saveSettings, and every other screen saves the
        // settings object directly.
        if (panel != null) {
            panel.saveSettings();
        } else {
            props.save();
        }
        // A settings file that still does not exist prints as an empty body.
        System.out.println(file + ":\n" + (file.isFile() ? Files.readString(file.toPath()) : ""));
    }

    // cards: two software cards made for the run, the card management panel, then each card's PIN and PUK.
    private static void cards() throws Exception {
        Path dir = Files.createTempDirectory("cards");
        // Each card is an id, PIN, PUK and holder name. The id names both of its files, and the
        // holder name is the key alias.
        String[][] cards = {{"CARD0001", "12345", "12345678", "Anna Rossi"}, {"CARD0002", "54321", "87654321", "Bruno Bianchi"}};
        for (String[] card : cards) {
            // Each card's key store is protected by that card's PIN.
            keyStore(dir.resolve(card[0] + ".p12").toFile(), card[3], card[1]);
            // The card's state file records PIN and PUK, 3 PIN and 10 PUK tries left, a PIN length
            // of 5 to 8, and an ATR with its message.
            Files.writeString(dir.resolve(card[0] + ".properties"), "pin=" + card[1] + "\npuk=" + card[2]
                    + "\npinTries=3\npukTries=10\nminPin=5\nmaxPin=8\natr=3BFF1800008131FE45\natrMessage=Software card\n");
        }
        // The card folder must be set before CardMonitor.reload so that the reload looks in this
        // folder.
        System.setProperty(Card.FOLDER_PROPERTY, dir.toString());
        set(AppProperties.CDB_FILE, dir.resolve("cert.cdb").toString());
        CardMonitor.reload();
        View view = new View();
        // A holder array lets the UI-thread lambda hand the panel back to this thread.
        SettingsPanel[] panel = {null};
        // The panel is built on the UI thread, and console commands then drive it from this
        // thread.
        SWTView.runOnUIThread(() -> panel[0] = new SettingsCardManagementPanel(page(view), view));
        console(view);
        // Closed on the UI thread as well, once the console loop has ended.
        SWTView.runOnUIThread(panel[0]::close);
        for (String[] card : cards) {
            // Each state file is read again after the panel closes, so the printed PIN, PUK and
            // tries are whatever the file holds now, not the values written above.
            Properties state = new Properties();
            try (InputStream in = Files.newInputStream(dir.resolve(card[0] + ".properties"))) {
                state.load(in);
            }
            System.out.println(card[0] + ": PIN " + state.getProperty("pin") + " (" + state.getProperty("pinTries")
                    + " tries left), PUK " + state.getProperty("puk") + " (" + state.getProperty("pukTries") + " tries left)");
        }
    }

    // remote [USER [PASSWORD]] against a service folder made for the run (user mario, password secret).
    private static void remote(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("remote");
        // Two signer certificates, sig1 and sig2, each with its own new RSA key pair; the private
        // keys are not kept.
        for (int i = 1; i <= 2; i++) {
            byte[] der = cert("Mario Verdi " + i, KeyPairGenerator.getInstance("RSA").generateKeyPair()).getEncoded();
            // Written as PEM: the DER bytes in MIME Base64, which breaks lines at 76 characters,
            // placed between the certificate markers.
            Files.writeString(dir.resolve("sig" + i + ".pem"), "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n");
        }
        // Users are keyed as name@domain, which is why the domain setting below is firma. The
        // certificates entry lists the PEM file names without .pem.
        Files.writeString(dir.resolve("users.properties"), "mario@firma.password=secret\nmario@firma.authMethods=ARUBACALL,SMS\n"
                + "mario@firma.automaticTimeStamp=true\nmario@firma.certificates=sig1,sig2\n");
        set(ServerProperties.REMOTE_SIGNATURE_SERVER_1, dir.toString());
        set(ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma");
        set(AppProperties.CDB_FILE, dir.resolve("cert.cdb").toString());
        try {
            // Defaults to the user and password written above; other values take the refusal path.
            RemoteSignatureHandler.login(args.length > 0 ? args[0] : "mario", args.length > 1 ? args[1] : "secret");
            // The logged user is printed only when the state is LOGGED.
            System.out.println(RemoteSignatureHandler.getState() == RemoteSignatureHandler.RemoteState.LOGGED
                    ? "Logged in as " + RemoteSignatureHandler.getLoggedUser() : "Not logged in");
            for (var signer : RemoteCertificateListHandler.getInstance().getRemoteCerts()) {
                System.out.println("signer " + signer.getAlias() + ": " + signer.getValidatedCertificate().getCert().getName()
                        + ", valid " + signer.getValidatedCertificate().isValid() + ", automatic mark " + signer.isAutomaticMark());
            }
            // Asks for an SMS credential and prints the returned value.
            System.out.println("SMS credential: " + RemoteSignatureHandler.sendCredentials(RemoteSignatureHandler.CredentialType.SMS));
        } catch (Exception e) {
            // Any exception inside the block, not only a refused login, is reported with this
            // message.
            System.out.println("Login refused: " + e.getMessage());
        }
        // Logout runs whether or not the login succeeded.
        RemoteSignatureHandler.logout();
        // The count after logout shows whether the signer list was emptied.
        System.out.println("After logout: " + RemoteCertificateListHandler.getInstance().getRemoteCerts().size() + " signers");
    }

    // ldap-endpoints WORK_DIR | ldap-search WORK_DIR [CA_CERT]: WORK_DIR holds ldap.data, ldap_def.data and
    // cert.cdb, where CA_CERT is added as trusted. Console commands ("wait" waits for a search), then ldap.data.
    private static void ldap(String[] args, boolean search) throws Exception {
        // Made absolute so every setting below holds a full path, whatever the working directory
        // is.
        File work = new File(args.length > 0 ? args[0] : "ldap-work").getAbsoluteFile();
        // Missing parents are created too; an existing folder is reused along with its data.
        work.mkdirs();
        set(AppProperties.WORK_FOLDER, work.getPath());
        set(AppProperties.BASE_FOLDER, work.getPath());
        set(AppProperties.CDB_FILE, new File(work, "cert.cdb").getPath());
        set(AppProperties.DISABLE_GROUP_SEARCH_LDAP_OPTION, "false");
        // With a second argument, that certificate, PEM or DER, is imported into the database as a
        // User service before any panel opens.
        if (args.length > 1) {
            try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
                var ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                UpdaterUtils.getCertDb().importService(new X509ServiceDbItem(ca, TSLServiceTypeIdentifiers.User));
            }
        }
        View view = new View();
        ObservableObject<LdapCertificateResult> result = new ObservableObject<>();
        // Prints each certificate the search dialog reports as selected or deselected.
        result.addObserver(new ObservableListener<LdapCertificateResult>() {
            @Override
            protected void run(LdapCertificateResult r) {
                r.getSelected().forEach(c -> System.out.println("selected: " + c.getSubjectDN() + " serial " + c.getSerialNumber()));
                r.getDeselected().forEach(c -> System.out.println("deselected: " + c.getSubjectDN() + " serial " + c.getSerialNumber()));
            }
        });
        SWTView.runOnUIThread(() -> {
            // ldap-search opens the search dialog, which reports into result; ldap-endpoints opens
            // the endpoint group form in the view's root.
            var panel = search
                    ? new LdapModalControllerV2("body", LoggerFactory.getLogger("ldap"), view, new ArrayList<>(), true, result)
                    : new LdapAddEndpointGroup((DivContainer) view.getRoot(), view);
            // Closing either panel closes the view, which ends the console loop.
            panel.onClose(view::close);
        });
        console(view);
        // ldap.data is printed after the session, or (none) if it was never written.
        File data = new File(work, "ldap.data");
        System.out.println(data + ": " + (data.exists() ? Files.readString(data.toPath()) : "(none)"));
    }

    // update [FOLDER]. FOLDER (default: a new temporary one) gets server/ (release 2.1.0, served on 127.0.0.1
    // with basic auth updater/update-secret), installed/ (an installed 1.8.0) and stage/.
    private static void update(String[] args) throws Exception {
        // A given folder is reused; without one, a fresh temporary folder is created.
        File root = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("update").toFile();
        File srv = new File(root, "server");
        File installed = new File(root, "installed");
        // The installed tree is also the work folder that the update calls read and change.
        String work = installed.getPath();
        String stage = new File(root, "stage").getPath();
        // Arguments come as path and content pairs: release files, version info with its minimum
        // versions, the stable version, one runtime archive per platform and word size, and the
        // installer with its info line.
        LocalUpdateServer.writeFiles(srv, "app.jar", "app 2.1.0", "lib/core.jar", "core 1", "conf/new.cfg", "colour=blue",
                "updateVersion.info", "version=2.1.0\nminComplianceVersion=2.0.0\nminVersion=1.5.0\n", "update_stable.conf", "2.0.3",
                "runtime/win/jre32.tar.gz", "w32", "runtime/win/jre64.tar.gz", "w64", "runtime/linux/jre32.tar.gz", "l32",
                "runtime/linux/jre64.tar.gz", "l64", "installer.info", "App@2.1.0@b7@setup\n", "App-2.1.0b7.exe", "installer 2.1.0");
        // Written only after the installer exists, because the MD5 is computed from that file.
        LocalUpdateServer.writeFiles(srv, "App-2.1.0b7.exe.md5", FileUtils.getMD5(new File(srv, "App-2.1.0b7.exe")));
        LocalUpdateServer.writeFiles(installed, "app.jar", "app 1.8.0", "lib/core.jar", "core 1", "old.txt", "gone", "runtime.info", "none");
        // Records the installed files in the installed tree's update info, including old.txt,
        // which the server release does not contain.
        LocalUpdateServer.writeUpdateInfo(installed, "app.jar", "lib/core.jar", "old.txt", "runtime.info");
        set(ServerProperties.UPDATER_BASIC_AUTH_USER, "updater");
        set(ServerProperties.UPDATER_BASIC_AUTH_PSW, "update-secret");
        // Port 0 lets the system pick a free port, and getBaseUrl reports it. The basic-auth pair
        // must equal the one just set in the settings. try-with-resources stops the server after
        // the job.
        try (LocalUpdateServer server = new LocalUpdateServer(srv, 0, "updater", "update-secret")) {
            String url = server.getBaseUrl();
            UpdaterUtils.getRuntimeFile(new File(srv, "runtime").getPath(), url + "runtime", new File(srv, "runtime.info").getPath());
            // update.sign keyed as UpdaterUtils derives its key
            UpdaterUtils.evaluateUpdateInfo(CryptUtils.passwordCrypt("HMAC_KEY_PLACEHOLDER".toCharArray()),
                    LocalUpdateServer.writeUpdateInfo(srv, "app.jar", "lib/core.jar", "conf/new.cfg", "runtime.info"));
            // Version checks against the server: the update level for 1.8.0, the stable version,
            // and a comparison of two pre-release tags of 2.1.0.
            System.out.println("Update level of 1.8.0: " + UpdaterUtils.haveNewVersion(url, "1.8.0") + ", stable version "
                    + UpdaterUtils.getStableVersion(url) + ", 2.1.0RC1 against 2.1.0BETA2: " + UpdaterUtils.compareVersion("2.1.0RC1", "2.1.0BETA2"));
            // Checked against the installed tree before anything is staged.
            System.out.println("New version: " + UpdaterUtils.haveNewVersion(work, url, null));
            // Builds the staged image in stage, including the action.info printed next.
            UpdaterUtils.prepareImage(work, stage, url);
            System.out.print("Actions:\n" + Files.readString(Path.of(stage, "action.info")));
            // Applies the staged image to the installed tree. app.jar is then read and the version
            // check repeated, to show the change.
            System.out.println("Applied: " + UpdaterUtils.applyUpdate(work, stage, null) + ", app.jar holds "
                    + Files.readString(new File(installed, "app.jar").toPath()) + ", new version: " + UpdaterUtils.haveNewVersion(work, url, null));
            // Added before the downloads so every state change they cause is printed.
            UpdaterUtils.getDownloadState().addObserver(new ObservableListener<Updater.DownloadState>() {
                @Override
                protected void run(Updater.DownloadState state) {
                    System.out.println("Download state " + state);
                }
            });
            // Installers for the 64 variant; each is downloaded and printed with its output file
            // and MD5.
            for (UpdaterUtils.DownloadFile file : UpdaterUtils.prepareInstallerMap(work, url, "64").values()) {
                UpdaterUtils.downloadFileFromURL2(file, null, true);
                System.out.println("Installer " + file.getOutputFile() + " (MD5 " + file.getHash() + ")");
            }
        }
    }

    // ---- shared by the jobs

    // The settings: -D options as the bottom layer, less the licence bypass (the check stays in force), FILE (or null) as the settings file.
    private static ClientProperties settings(File file) {
        // Cloned, so removing the bypass key leaves the real system properties untouched.
        Properties options = (Properties) System.getProperties().clone();
        // With that key removed, a -D option cannot turn the licence check off for these jobs.
        options.remove(AppProperties.SKIP_LICENSE_SERVER.getValue());
        return ClientProperties.getInstance(options, file);
    }

    /**
     * Every job writes its settings at USER priority, above the -D layer.
     */
    private static void set(Property key, String value) {
        settings(null).set(key, value, ClientProperties.Priority.USER);
    }

    /**
     * Each call makes a new container with the same id under body, used as the page's main
     * container.
     */
    private static DivContainer page(View view) {
        return new DivContainer("settings_mainContainer", "body", view);
    }

    // Runs a console command a line on the view until "close", the end of input or the window closing.
    private static void console(View view) throws InterruptedException {
        String line;
        // The conditions are checked in order: a closed view stops the loop before another line is
        // read, and null at end of input stops it before the close check.
        while (!view.isClosed() && (line = View.readConsoleLine()) != null && !line.trim().equals("close")) {
            // Polls at most 200 times 50 ms, about 10 seconds, while the LDAP step container is
            // visible; a view without that element returns at once.
            if (line.trim().equals("wait")) { // until the LDAP search ends
                var loading = view.getElementById("ldap_stepContainer");
                for (int i = 0; i < 200 && loading != null && loading.isVisible(); i++) {
                    Thread.sleep(50);
                }
            } else if (!line.isBlank()) {
                // Blank lines are skipped rather than sent as commands.
                command(view, line);
            }
        }
    }

    private static void command(View view, String line) {
        try {
            // An IllegalArgumentException from an unknown or malformed command is printed instead
            // of ending the session; other exceptions still propagate.
            view.command(line);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }

    // FILE as a PKCS#12 with one RSA key under ALIAS and a self-signed certificate; made if missing.
    private static KeyStore keyStore(File file, String alias, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // An existing store is loaded with the password and returned unchanged, whatever alias was
        // asked for; a wrong password makes load throw.
        if (file.exists()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                store.load(in, password.toCharArray());
            }
            return store;
        }
        // RSA at the provider's default key size.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // load(null, null) initialises an empty store; setKeyEntry would throw KeyStoreException
        // on an uninitialised one.
        store.load(null, null);
        // The chain holds only the self-signed certificate, whose CN is the alias.
        store.setKeyEntry(alias, keys.getPrivate(), password.toCharArray(), new X509Certificate[] {cert(alias, keys)});
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            store.store(out, password.toCharArray());
        }
        return store;
    }

    private static X509Certificate cert(String cn, KeyPair keys) throws Exception {
        // Issuer and subject are the same name, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=" + cn + ",O=Example,C=IT");
        long now = System.currentTimeMillis();
        // The serial comes from System.nanoTime, so certificates made in one run differ. Validity
        // runs from one day before now to 365 days after, where 86,400,000 ms is one day and 365 *
        // 86_400_000L = 31,536,000,000 ms is computed in long.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), name, keys.getPublic());
        // Key usage is marked critical and allows only non-repudiation and digital signature.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation | KeyUsage.digitalSignature));
        // Signed with the certificate's own private key using SHA256withRSA.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
