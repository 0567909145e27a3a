package zalmeno.example;

/**
 * The one short example: runs the library's jobs from the command line, doing only what the host
 * window (not part of this project) would do around them. Usage: Example JOB [ARGS...]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String job = args.length > 0 ? args[0] : "";
        switch (job) {
            // BEGIN rootupdater
            case "startup": {
                // Job 2: what the host window does at start-up. Settings point at a new temporary
                // folder; the trusted list is args[1] (default: the list shipped for the runs).
                java.nio.file.Path work = java.nio.file.Files.createTempDirectory("startup");
                zalmeno.crypto.gui.properties.ClientProperties props =
                        zalmeno.crypto.gui.properties.ClientProperties.getInstance(System.getProperties());
                zalmeno.crypto.gui.properties.ClientProperties.Priority user = zalmeno.crypto.gui.properties.ClientProperties.Priority.USER;
                props.set(zalmeno.crypto.gui.properties.AppProperties.BASE_FOLDER, work.toString(), user);
                props.set(zalmeno.crypto.gui.properties.AppProperties.TSL_FOLDER, work.resolve("tsl").toString(), user);
                props.set(zalmeno.crypto.gui.properties.AppProperties.CDB_FILE, work.resolve("tsl/cert_tsl.cdb").toString(), user);
                zalmeno.crypto.gui.utils.armp.ARMPThread.start("example-client", "example-secret", "", "1.0",
                        org.slf4j.LoggerFactory.getLogger("licence"));
                zalmeno.validator.ValidatorConfig config = zalmeno.crypto.gui.utils.GUIUtils.getValidatorConfig();
                config.setElement("customTSLItaUrl", args.length > 1 ? args[1] : "file:example/rootupdater-tsl.xml");
                zalmeno.crypto.gui.utils.startupconfiguration.StartupConfiguration.setNeedCertDBUpdate(true);
                zalmeno.crypto.gui.utils.startupconfiguration.StartupConfiguration.setNeedCustomConfigurationUpdate(true);
                zalmeno.desktop.View view = new zalmeno.desktop.View();
                try {
                    zalmeno.crypto.gui.utils.startupconfiguration.StartupConfiguration.startBlockingUpdate(config, view.getElementById("body"), view);
                    System.out.println("Client configuration downloaded");
                } catch (it.arubapec.armpclient.exception.ArubaLicensingException e) {
                    System.out.println("Client configuration refused: " + e.getMessage());
                }
                zalmeno.crypto.gui.utils.startupconfiguration.StartupConfiguration.waitUpdate();
                System.out.println("Certificate database " + work.resolve("tsl/cert_tsl.cdb") + ":");
                for (java.security.cert.X509Certificate c : zalmeno.crypto.gui.updater.UpdaterUtils.getCertDb().listCertificates()) {
                    System.out.println("  " + c.getSubjectX500Principal().getName());
                }
                System.out.print(java.nio.file.Files.readString(work.resolve("tsl/LastUpdateReport.txt")));
                break;
            }
            case "licence": {
                // Job 3: the licence thread and the calls behind it; the licence server stand-in refuses.
                org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("licence");
                zalmeno.crypto.gui.utils.armp.ARMPThread.start("example-client", "example-secret", "", "1.0",
                        new zalmeno.crypto.gui.utils.armp.UpdateNotifier(), log);
                try {
                    zalmeno.crypto.gui.utils.armp.ARMPThread.getCustomConfig(new java.io.ByteArrayOutputStream(), null);
                } catch (it.arubapec.armpclient.exception.ArubaLicensingException e) {
                    System.out.println("getCustomConfig: " + e.getMessage());
                }
                System.out.println("isValid: " + zalmeno.crypto.gui.utils.armp.ARMPThread.isValid());
                try {
                    System.out.println("getConfigurationUpdated: " + zalmeno.crypto.gui.utils.armp.ARMPThread.getConfigurationUpdated());
                } catch (it.arubapec.armpclient.exception.ArubaLicensingException e) {
                    System.out.println("getConfigurationUpdated: " + e.getMessage());
                }
                zalmeno.crypto.gui.utils.armp.ARMPThread.armpClientUpdate(null, null, null, null, log);
                System.out.println("armpClientUpdate: returned without updating");
                break;
            }
            // END rootupdater
            // BEGIN signing
            case "sign": {
                // Jobs 4, 5, 7: sign TYPE MODE LEVEL OPERATION FILE... (TYPE CADES|XADES|TSD, MODE
                // ENVELOPING|ENVELOPED|DETACHED|-, LEVEL BES|T|LT, OPERATION NEW_SIGN|ADD_SIGN|
                // COUNTER_SIGN:SIGNERPATH). The key is a PKCS#12 made for the run in the temporary
                // folder; the TSA comes from the server.TSA* settings (-D on the command line).
                zalmeno.crypto.gui.properties.ClientProperties props =
                        zalmeno.crypto.gui.properties.ClientProperties.getInstance(System.getProperties());
                java.io.File p12 = new java.io.File(System.getProperty("java.io.tmpdir"), "example-signer.p12");
                java.security.KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12");
                if (!p12.exists()) {
                    java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("RSA");
                    kpg.initialize(2048);
                    java.security.KeyPair keys = kpg.generateKeyPair();
                    org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=Example Signer");
                    long now = System.currentTimeMillis();
                    java.security.cert.X509Certificate cert = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
                            new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, java.math.BigInteger.valueOf(now),
                                    new java.util.Date(now - 60_000), new java.util.Date(now + 365L * 86_400_000L), name, keys.getPublic())
                                    .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
                    keyStore.load(null, null);
                    keyStore.setKeyEntry("signer", keys.getPrivate(), "example".toCharArray(), new java.security.cert.Certificate[]{cert});
                    try (java.io.OutputStream out = new java.io.FileOutputStream(p12)) {
                        keyStore.store(out, "example".toCharArray());
                    }
                    System.out.println("Key store made: " + p12);
                }
                try (java.io.InputStream in = new java.io.FileInputStream(p12)) {
                    keyStore.load(in, "example".toCharArray());
                }
                zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType type = zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType.valueOf(args[1]);
                String[] operation = args[4].split(":", 2);
                zalmeno.crypto.gui.model.SignatureRequest request = new zalmeno.crypto.gui.model.SignatureRequest();
                request.setSignatureType(type);
                request.setSignatureMode("-".equals(args[2]) ? null : it.actalis.ellips.capi.signature.SignatureMode.valueOf(args[2]));
                request.setSignatureLevel(it.actalis.ellips.capi.signature.SignatureLevel.valueOf(args[3]));
                request.setSigantureOpertation(it.actalis.ellips.capi.signature.SignatureOperation.valueOf(operation[0]));
                request.setSignerPath(operation.length > 1 ? operation[1] : null);
                request.setApplyTsd(type == zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType.TSD);
                request.setKeyStore(keyStore);
                request.setAlias("signer");
                request.setKeyStorePassword("example");
                it.actalis.ellips.capi.tsa.TSAData tsaData = new it.actalis.ellips.capi.tsa.TSAData();
                tsaData.setTSAUrl(props.get(zalmeno.crypto.gui.properties.ServerProperties.TSA_SERVER_ADDRESS, ""));
                tsaData.setTSAUser(props.get(zalmeno.crypto.gui.properties.ServerProperties.TSA_ACCOUNT, ""));
                tsaData.setTSAPassword(props.get(zalmeno.crypto.gui.properties.ServerProperties.TSA_PASSWORD, ""));
                tsaData.setTSAPolicy(props.get(zalmeno.crypto.gui.properties.ServerProperties.TSA_POLICY, ""));
                request.setTsaData(tsaData);
                if (request.getSignatureLevel() == it.actalis.ellips.capi.signature.SignatureLevel.LT) {
                    request.setCertDb(zalmeno.crypto.gui.updater.UpdaterUtils.getCertDb());
                }
                java.util.List<zalmeno.crypto.gui.model.FileToSign> files = new java.util.ArrayList<>();
                for (int i = 5; i < args.length; i++) {
                    zalmeno.crypto.gui.model.FileToSign file = new zalmeno.crypto.gui.model.FileToSign(new java.io.File(args[i]));
                    // A new signature is written beside the file as NAME.EXT + type extension; the
                    // other operations write the signed file back in place.
                    boolean inPlace = request.getSignatureOperation() != it.actalis.ellips.capi.signature.SignatureOperation.NEW_SIGN;
                    file.setDestinationFileName(inPlace ? file.getName().substring(0, file.getName().length() - file.getFileExtension().length()) : file.getName());
                    file.setDestinationFileExtension(inPlace ? file.getFileExtension() : type.getExtension());
                    files.add(file);
                }
                request.setFileToSign(files);
                zalmeno.crypto.gui.model.OperationResult result = zalmeno.crypto.gui.functionality.SignatureFacade.sign(request);
                for (zalmeno.crypto.gui.model.FileToSign file : result.getFiles()) {
                    System.out.println(file + " -> " + file.getDestinationFileName() + file.getDestinationFileExtension() + ": " + file.getSignResult());
                }
                System.out.println("Result: " + result.getStatus());
                break;
            }
            case "tsa":
                // The TSA stand-in: tsa PORT ACCOUNT PASSWORD [CERT.pem]
                zalmeno.stubs.tsa.LocalTsaServer.main(java.util.Arrays.copyOfRange(args, 1, args.length));
                break;
            // END signing
            // BEGIN pades
            case "pades":
            case "asic": {
                // Jobs 6, 8: pades [FIELD,PAGE,X,Y,W,H[,REASON[,LOCATION]]]... PDF... | asic S|E CADES|XADES FILE...
                // (ASiC-E: one container named after the last file). Key: the sign case's PKCS#12. Console
                // lines drive the password dialog of a protected PDF, each once the dialog is shown.
                var keys = java.security.KeyStore.getInstance("PKCS12");
                try (var in = new java.io.FileInputStream(new java.io.File(System.getProperty("java.io.tmpdir"), "example-signer.p12"))) {
                    keys.load(in, "example".toCharArray());
                }
                boolean pades = job.equals("pades");
                var type = zalmeno.crypto.gui.functionality.SignatureFacade.SignatureType.valueOf(pades ? "PADES" : "ASIC" + args[1]);
                var request = new zalmeno.crypto.gui.model.SignatureRequest();
                request.setSignatureType(type);
                request.setKeyStore(keys);
                request.setAlias("signer");
                request.setKeyStorePassword("example");
                var looks = new java.util.ArrayList<it.actalis.ellips.capi.pdf.CapiPDFApparence>();
                for (int i = pades ? 1 : 3; i < args.length; i++) {
                    String[] a = args[i].split(",");
                    if (a.length >= 6) {
                        var look = new it.actalis.ellips.capi.pdf.CapiPDFApparence(a[0], Integer.parseInt(a[1]), Float.parseFloat(a[2]),
                                Float.parseFloat(a[3]), Float.parseFloat(a[4]), Float.parseFloat(a[5]));
                        look.setReason(a.length > 6 ? a[6] : null);
                        look.setLocation(a.length > 7 ? a[7] : null);
                        looks.add(look);
                        continue;
                    }
                    var file = new zalmeno.crypto.gui.model.FileToSign(new java.io.File(args[i]));
                    file.setDestinationFileName(pades ? file.getName().replaceFirst("\\.[^.]*$", "-signed") : file.getName());
                    file.setDestinationFileExtension(type.getExtension());
                    file.setPdfAppearances(looks.isEmpty() ? null : looks);
                    request.getFileToSigns().add(file);
                    request.setAsiceFileToSign(new zalmeno.crypto.gui.model.FileToSign(file));
                }
                request.setAsicSignatureType(it.actalis.ellips.capi.asic.ASiCSignatureType.valueOf(pades ? "CADES" : args[2]));
                var view = new zalmeno.desktop.View();
                var result = new zalmeno.crypto.gui.model.OperationResult[1];
                Thread signing = new Thread(() -> result[0] = zalmeno.crypto.gui.functionality.SignatureFacade.sign(request, "body", view));
                signing.start();
                var console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
                while (signing.isAlive()) {
                    if (view.getElementById("cg_panel_next_pdfPassword") == null) {
                        Thread.sleep(50);
                        continue;
                    }
                    String line = console.readLine();
                    try {
                        view.command(line != null ? line : "click pdfPasswordPanel_document_sign_ignore_button");
                    } catch (IllegalArgumentException e) {
                        System.out.println(e.getMessage());
                    }
                }
                // ASiC-E sets no per-file result: its outcome is the one container
                result[0].getFiles().stream().filter(f -> f.getSignResult() != null).forEach(f -> System.out.println(
                        f + " -> " + f.getDestinationFileName() + type.getExtension() + ": " + f.getSignResult()));
                System.out.println("Result: " + result[0].getStatus());
                break;
            }
            // END pades
            // BEGIN screens
            case "screens": {
                // screens WHAT [SETTINGS_FILE [PROXY_TYPE]], WHAT a settings panel, a dialog or a log save (see README)
                String what = args.length > 1 ? args[1] : "General";
                java.io.File file = new java.io.File(args.length > 2 ? args[2] : "screens-gui.properties");
                var props = zalmeno.crypto.gui.properties.ClientProperties.getInstance(System.getProperties(), file);
                var view = new zalmeno.desktop.View();
                var main = new zalmeno.desktop.dom.DivContainer("main", "body", view);
                var log = it.actalis.ellips.capi.logging.EllipsLoggerFactory.getLogger(it.actalis.vol.utils.Constants.CAPI_LOGGER_NAME);
                if (what.startsWith("savelog")) log.error("screens example");
                zalmeno.crypto.gui.form.settings.SettingsPanel panel = null;
                zalmeno.desktop.Listener<zalmeno.desktop.Event> said = event -> System.out.println(what + ": " + event);
                switch (what) {
                    case "savelog-crypt": zalmeno.crypto.gui.utils.GUIUtils.saveCryptLog(log, view); break;
                    case "savelog-clear": zalmeno.crypto.gui.utils.GUIUtils.saveClearLog(log, view); break;
                    case "proxy":
                        var dialog = new zalmeno.crypto.gui.form.proxy.ProxyAuthenticationFormController("127.0.0.1:3128", null, null, args.length > 3 ? args[3] : "http");
                        new zalmeno.desktop.ViewBuilder(dialog).build().waitClosed();
                        System.out.println("Credentials given: " + (dialog.getPasswordAuthentication() != null));
                        break;
                    case "info": new zalmeno.crypto.gui.infopanel.InfoPanelController(main, "1.0.0", "example", view).onClose(main::remove); break;
                    case "widgets":
                        new zalmeno.crypto.gui.utils.guielements.CGRevealPasswordButton("eye", new zalmeno.desktop.dom.PasswordInput("pwd", main, view), main, view);
                        new zalmeno.crypto.gui.utils.guielements.CGSwitchButton("switch", main, view, "ON", "OFF").onChange(() -> System.out.println("switched"));
                        break;
                    case "alert":
                        var ok = new zalmeno.crypto.gui.utils.guielements.CGAlert.CGAlertButton("OK", true, said);
                        zalmeno.crypto.gui.utils.guielements.CGAlert.builder(view).setAlertId("alert").setParent(main).setTitle("Certificate")
                                .setBodyText("It expires soon").setType(zalmeno.crypto.gui.utils.guielements.CGAlert.AlertType.WARNING).setPrimaryButton(ok)
                                .setThirdButton(ok).setCheckbox(new zalmeno.crypto.gui.utils.guielements.CGAlert.CGAlertCheckbox("Hide", said))
                                .savePropertiesAndSetOnClose(said, Integer.parseInt(props.get(zalmeno.crypto.gui.properties.UserProperties.CERT_EXPIRATION_ALERT, "0"))).build();
                        break;
                    default:
                        var made = Class.forName("zalmeno.crypto.gui.form.settings.Settings" + what + "Panel").getConstructors()[0];
                        panel = (zalmeno.crypto.gui.form.settings.SettingsPanel) (made.getParameterCount() == 3 ? made.newInstance(main, view, main) : made.newInstance(main, view));
                }
                var in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
                for (String line = what.matches("proxy|savelog.*") ? null : in.readLine(); line != null && !line.equals("close"); line = in.readLine()) {
                    try { view.command(line); } catch (IllegalArgumentException e) { System.out.println(e.getMessage()); }
                }
                if (panel != null) panel.saveSettings(); else props.save();
                System.out.println(file + ":\n" + (file.isFile() ? java.nio.file.Files.readString(file.toPath()) : ""));
                break;
            }
            // END screens
            // BEGIN card-remote
            case "cards":
            case "remote": {
                // Test data made for this run: two software cards, or a remote signing account with
                // two certificates, in a new temporary folder.
                class Make {
                    static java.security.KeyPair keys() throws Exception {
                        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
                        generator.initialize(256);
                        return generator.generateKeyPair();
                    }

                    static java.security.cert.X509Certificate cert(String cn, long serial, java.security.KeyPair keys) throws Exception {
                        org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=" + cn + ",O=Example,C=IT");
                        long now = System.currentTimeMillis();
                        org.bouncycastle.cert.X509v3CertificateBuilder builder = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(
                                name, java.math.BigInteger.valueOf(serial), new java.util.Date(now - 86_400_000L),
                                new java.util.Date(now + 365 * 86_400_000L), name, keys.getPublic());
                        builder.addExtension(org.bouncycastle.asn1.x509.Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(
                                org.bouncycastle.asn1.x509.KeyUsage.nonRepudiation | org.bouncycastle.asn1.x509.KeyUsage.digitalSignature));
                        return new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(builder.build(
                                new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
                    }
                }
                java.io.File dir = java.nio.file.Files.createTempDirectory("card-remote").toFile();
                if (job.equals("cards")) {
                    String[][] cards = {{"CARD0001", "12345", "12345678", "Anna Rossi"}, {"CARD0002", "54321", "87654321", "Bruno Bianchi"}};
                    for (String[] card : cards) {
                        java.security.KeyPair keys = Make.keys();
                        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12");
                        keyStore.load(null, null);
                        keyStore.setKeyEntry(card[3], keys.getPrivate(), card[1].toCharArray(),
                                new java.security.cert.Certificate[] {Make.cert(card[3], System.nanoTime() & 0xFFFFFF, keys)});
                        try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(dir, card[0] + ".p12"))) {
                            keyStore.store(out, card[1].toCharArray());
                        }
                        java.util.Properties state = new java.util.Properties();
                        state.setProperty("pin", card[1]);
                        state.setProperty("puk", card[2]);
                        state.setProperty("pinTries", "3");
                        state.setProperty("pukTries", "10");
                        state.setProperty("minPin", "5");
                        state.setProperty("maxPin", "8");
                        state.setProperty("atr", "3BFF1800008131FE45");
                        state.setProperty("atrMessage", "Software card");
                        try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(dir, card[0] + ".properties"))) {
                            state.store(out, null);
                        }
                    }
                    System.setProperty(it.arubapec.ca.pkcs11.card.Card.FOLDER_PROPERTY, dir.getPath());
                    System.out.println("Cards in " + dir);
                    zalmeno.crypto.gui.utils.CardMonitor.reload();
                    for (zalmeno.crypto.gui.model.handlers.CardHandler handler
                            : zalmeno.crypto.gui.beans.CardCertificateListHandler.getInstance().getCardCerts()) {
                        for (zalmeno.crypto.gui.model.signer.CardSigner signer : handler.getCardSigners()) {
                            System.out.println("card " + handler.getCard().getSerial() + ": " + signer.getAlias() + ", serial "
                                    + signer.getValidatedCertificate().getCertSerial() + ", valid " + signer.getValidatedCertificate().isValid());
                        }
                    }
                    zalmeno.desktop.View view = new zalmeno.desktop.View();
                    zalmeno.crypto.gui.form.settings.SettingsPanel[] panel = {null};
                    zalmeno.desktop.swt.SWTView.runOnUIThread(() -> panel[0] = new zalmeno.crypto.gui.form.settings.SettingsCardManagementPanel(
                            new zalmeno.desktop.dom.DivContainer("settings_mainContainer", "body", view), view));
                    System.out.println(view.render());
                    System.out.println("Commands (click ID, type ID TEXT, select ID VALUE, show, close), one a line:");
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
                    for (String line = in.readLine(); line != null && !line.trim().equals("close"); line = in.readLine()) {
                        if (!line.trim().isEmpty()) {
                            view.command(line.trim());
                        }
                    }
                    zalmeno.desktop.swt.SWTView.runOnUIThread(panel[0]::close);
                    for (String[] card : cards) {
                        java.util.Properties state = new java.util.Properties();
                        try (java.io.InputStream stateIn = new java.io.FileInputStream(new java.io.File(dir, card[0] + ".properties"))) {
                            state.load(stateIn);
                        }
                        System.out.println("card " + card[0] + ": PIN " + state.getProperty("pin") + " (" + state.getProperty("pinTries")
                                + " tries left), PUK " + state.getProperty("puk") + " (" + state.getProperty("pukTries") + " tries left)");
                    }
                } else {
                    StringBuilder users = new StringBuilder("mario@firma.password=secret\nmario@firma.authMethods=ARUBACALL,SMS\n"
                            + "mario@firma.automaticTimeStamp=true\nmario@firma.certificates=sig1,sig2\n");
                    for (int i = 1; i <= 2; i++) {
                        java.nio.file.Files.writeString(new java.io.File(dir, "sig" + i + ".pem").toPath(), "-----BEGIN CERTIFICATE-----\n"
                                + java.util.Base64.getMimeEncoder().encodeToString(Make.cert("Mario Verdi " + i, 0x7700 + i, Make.keys()).getEncoded())
                                + "\n-----END CERTIFICATE-----\n");
                    }
                    java.nio.file.Files.writeString(new java.io.File(dir, "users.properties").toPath(), users);
                    System.out.println("Remote signing service data in " + dir);
                    zalmeno.crypto.gui.properties.ClientProperties properties = zalmeno.crypto.gui.properties.ClientProperties.getInstance();
                    properties.set(zalmeno.crypto.gui.properties.ServerProperties.REMOTE_SIGNATURE_SERVER_1, dir.getPath(),
                            zalmeno.crypto.gui.properties.ClientProperties.Priority.USER);
                    properties.set(zalmeno.crypto.gui.properties.ServerProperties.REMOTE_SIGNATURE_DOMAIN, "firma",
                            zalmeno.crypto.gui.properties.ClientProperties.Priority.USER);
                    String user = args.length > 1 ? args[1] : "mario";
                    String password = args.length > 2 ? args[2] : "secret";
                    try {
                        zalmeno.crypto.gui.utils.RemoteSignatureHandler.login(user, password);
                        System.out.println("Logged in as " + zalmeno.crypto.gui.utils.RemoteSignatureHandler.getLoggedUser());
                        for (zalmeno.crypto.gui.model.signer.RemoteSigner signer
                                : zalmeno.crypto.gui.beans.RemoteCertificateListHandler.getInstance().getRemoteCerts()) {
                            System.out.println("signer " + signer.getAlias() + ": " + signer.getValidatedCertificate().getCert().getName()
                                    + ", serial " + signer.getValidatedCertificate().getCertSerial() + ", valid "
                                    + signer.getValidatedCertificate().isValid() + ", automatic mark " + signer.isAutomaticMark());
                        }
                        System.out.println("SMS credential: " + zalmeno.crypto.gui.utils.RemoteSignatureHandler.sendCredentials(
                                zalmeno.crypto.gui.utils.RemoteSignatureHandler.CredentialType.SMS));
                    } catch (Exception e) {
                        System.out.println("Login refused: " + e.getMessage());
                    }
                    zalmeno.crypto.gui.utils.RemoteSignatureHandler.logout();
                    System.out.println("After logout: " + zalmeno.crypto.gui.beans.RemoteCertificateListHandler.getInstance()
                            .getRemoteCerts().size() + " signers");
                }
                break;
            }
            // END card-remote
            // BEGIN ldap
            case "ldap-server":
                // LDAP server stand-in for runs: ldap-server [PORT1 [PORT2 [OUT_DIR]]]
                zalmeno.stubs.ldap.LocalLdapServer.main(java.util.Arrays.copyOfRange(args, 1, args.length));
                break;
            case "ldap-endpoints":
            case "ldap-search": {
                // ldap-endpoints WORK_DIR | ldap-search WORK_DIR [CA_CERT]: the work folder holds
                // ldap.data, ldap_def.data and cert.cdb; CA_CERT is imported into cert.cdb as trusted.
                // Console commands come on standard input; "wait" waits for a search to finish.
                java.io.File work = new java.io.File(args.length > 1 ? args[1] : "ldap-work").getAbsoluteFile();
                work.mkdirs();
                zalmeno.crypto.gui.properties.ClientProperties props = zalmeno.crypto.gui.properties.ClientProperties.getInstance();
                zalmeno.crypto.gui.properties.ClientProperties.Priority user = zalmeno.crypto.gui.properties.ClientProperties.Priority.USER;
                props.set(zalmeno.crypto.gui.properties.AppProperties.WORK_FOLDER, work.getPath(), user);
                props.set(zalmeno.crypto.gui.properties.AppProperties.BASE_FOLDER, work.getPath(), user);
                props.set(zalmeno.crypto.gui.properties.AppProperties.CDB_FILE, new java.io.File(work, "cert.cdb").getPath(), user);
                props.set(zalmeno.crypto.gui.properties.AppProperties.DISABLE_GROUP_SEARCH_LDAP_OPTION, "false", user);
                if (args.length > 2) {
                    zalmeno.crypto.gui.updater.UpdaterUtils.getCertDb().importService(new zalmeno.tsl.X509ServiceDbItem(
                            new it.actalis.ellips.capi.core.Certificate(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(args[2]))).getInternalCert(),
                            zalmeno.tsl.TSLServiceTypeIdentifiers.User));
                }
                zalmeno.desktop.View view = new zalmeno.desktop.View();
                zalmeno.desktop.observable.ObservableObject<zalmeno.crypto.gui.form.settings.LdapCertificateResult> result = new zalmeno.desktop.observable.ObservableObject<>();
                result.addObserver(new zalmeno.desktop.observable.ObservableListener<zalmeno.crypto.gui.form.settings.LdapCertificateResult>() {
                    @Override
                    protected void run(zalmeno.crypto.gui.form.settings.LdapCertificateResult r) {
                        r.getSelected().forEach(c -> System.out.println("selected: " + c.getSubjectDN() + " serial " + c.getSerialNumber()));
                        r.getDeselected().forEach(c -> System.out.println("deselected: " + c.getSubjectDN() + " serial " + c.getSerialNumber()));
                    }
                });
                zalmeno.desktop.swt.SWTView.runOnUIThread(() -> {
                    zalmeno.crypto.gui.utils.ClosablePanel panel = job.equals("ldap-endpoints")
                            ? new zalmeno.crypto.gui.form.settings.LdapAddEndpointGroup((zalmeno.desktop.dom.DivContainer) view.getRoot(), view)
                            : new zalmeno.crypto.gui.form.settings.LdapModalControllerV2("body", org.slf4j.LoggerFactory.getLogger("ldap"), view,
                                    new java.util.ArrayList<>(), true, result);
                    panel.onClose(view::close);
                });
                String line;
                while (!view.isClosed() && (line = zalmeno.desktop.View.readConsoleLine()) != null) {
                    try {
                        if (line.trim().equals("wait")) {
                            zalmeno.desktop.dom.DOMElement loading = view.getElementById("ldap_stepContainer");
                            for (int i = 0; i < 200 && loading != null && loading.isVisible(); i++) {
                                Thread.sleep(50);
                            }
                        } else if (!line.isBlank()) {
                            view.command(line);
                        }
                    } catch (IllegalArgumentException e) {
                        System.out.println(e.getMessage());
                    }
                }
                java.io.File data = new java.io.File(work, "ldap.data");
                System.out.println(data + ": " + (data.exists() ? java.nio.file.Files.readString(data.toPath()) : "(none)"));
                break;
            }
            // END ldap
            // BEGIN updater
            case "update": {
                // Application update (job 14) against a local update server. Example update [FOLDER]:
                // FOLDER (default: a new temporary folder) gets server/ (release 2.1.0, published on
                // 127.0.0.1 with basic auth), installed/ (an installed 1.8.0) and stage/.
                java.io.File root = args.length > 1 ? new java.io.File(args[1]) : java.nio.file.Files.createTempDirectory("update").toFile();
                java.io.File srv = new java.io.File(root, "server");
                java.io.File work = new java.io.File(root, "installed");
                String stage = new java.io.File(root, "stage").getPath();
                zalmeno.stubs.update.LocalUpdateServer.writeFiles(srv, "app.jar", "app 2.1.0", "lib/core.jar", "core 1", "conf/new.cfg", "colour=blue",
                        "updateVersion.info", "version=2.1.0\nminComplianceVersion=2.0.0\nminVersion=1.5.0\n", "update_stable.conf", "2.0.3",
                        "runtime/win/jre32.tar.gz", "w32", "runtime/win/jre64.tar.gz", "w64", "runtime/linux/jre32.tar.gz", "l32",
                        "runtime/linux/jre64.tar.gz", "l64", "installer.info", "App@2.1.0@b7@setup\n", "App-2.1.0b7.exe", "installer 2.1.0");
                zalmeno.stubs.update.LocalUpdateServer.writeFiles(srv, "App-2.1.0b7.exe.md5", it.arubapec.ca.utils.FileUtils.getMD5(new java.io.File(srv, "App-2.1.0b7.exe")));
                zalmeno.stubs.update.LocalUpdateServer.writeFiles(work, "app.jar", "app 1.8.0", "lib/core.jar", "core 1", "old.txt", "gone in 2.1.0", "runtime.info", "none");
                zalmeno.stubs.update.LocalUpdateServer.writeUpdateInfo(work, "app.jar", "lib/core.jar", "old.txt", "runtime.info");
                zalmeno.crypto.gui.properties.ClientProperties props = zalmeno.crypto.gui.properties.ClientProperties.getInstance();
                props.set(zalmeno.crypto.gui.properties.ServerProperties.UPDATER_BASIC_AUTH_USER, "updater", zalmeno.crypto.gui.properties.ClientProperties.Priority.USER);
                props.set(zalmeno.crypto.gui.properties.ServerProperties.UPDATER_BASIC_AUTH_PSW, "update-secret", zalmeno.crypto.gui.properties.ClientProperties.Priority.USER);
                // The key UpdaterUtils derives for update.sign, as the code derives it.
                String hmacKey = zalmeno.crypto.gui.utils.CryptUtils.passwordCrypt("HMAC_KEY_PLACEHOLDER".toCharArray());
                try (zalmeno.stubs.update.LocalUpdateServer server = new zalmeno.stubs.update.LocalUpdateServer(srv, 0, "updater", "update-secret")) {
                    String url = server.getBaseUrl();
                    java.io.File runtimeInfo = new java.io.File(srv, "runtime.info");
                    zalmeno.crypto.gui.updater.UpdaterUtils.getRuntimeFile(new java.io.File(srv, "runtime").getPath(), url + "runtime", runtimeInfo.getPath());
                    zalmeno.crypto.gui.updater.UpdaterUtils.evaluateUpdateInfo(hmacKey,
                            zalmeno.stubs.update.LocalUpdateServer.writeUpdateInfo(srv, "app.jar", "lib/core.jar", "conf/new.cfg", "runtime.info"));
                    System.out.println("Update server: " + url + " (folder " + srv + ")");
                    System.out.println("Update level of 1.8.0: " + zalmeno.crypto.gui.updater.UpdaterUtils.haveNewVersion(url, "1.8.0"));
                    System.out.println("Stable version: " + zalmeno.crypto.gui.updater.UpdaterUtils.getStableVersion(url));
                    System.out.println("2.1.0RC1 against 2.1.0BETA2: " + zalmeno.crypto.gui.updater.UpdaterUtils.compareVersion("2.1.0RC1", "2.1.0BETA2"));
                    System.out.println("New version: " + zalmeno.crypto.gui.updater.UpdaterUtils.haveNewVersion(work.getPath(), url, null));
                    zalmeno.crypto.gui.updater.UpdaterUtils.getDownloadState().addObserver(new zalmeno.desktop.observable.ObservableListener<zalmeno.crypto.gui.updater.Updater.DownloadState>() {
                        @Override
                        protected void run(zalmeno.crypto.gui.updater.Updater.DownloadState state) {
                            System.out.println("  download state " + state);
                        }
                    });
                    for (zalmeno.crypto.gui.updater.UpdaterUtils.DownloadFile df : zalmeno.crypto.gui.updater.UpdaterUtils.prepareDownloadMap(work.getPath(), stage, url).values()) {
                        System.out.println("Download " + df.getStrUrl() + " -> " + df.getOutputFile() + ", SHA-1 " + df.getHash());
                        zalmeno.crypto.gui.updater.UpdaterUtils.downloadFileFromURL2(df, (done, total) -> System.out.println("  " + done + "/" + total + " bytes"), true);
                    }
                    System.out.print("Actions:\n" + java.nio.file.Files.readString(java.nio.file.Paths.get(stage, "action.info")));
                    System.out.println("Applied: " + zalmeno.crypto.gui.updater.UpdaterUtils.applyUpdate(work.getPath(), stage, null));
                    System.out.println("New version after the update: " + zalmeno.crypto.gui.updater.UpdaterUtils.haveNewVersion(work.getPath(), url, null));
                    // A new runtime is published: prepareImage stages it and downloads the runtime it names.
                    zalmeno.stubs.update.LocalUpdateServer.writeFiles(srv, "runtime/linux/jre64.tar.gz", "l64 new", "runtime/win/jre64.tar.gz", "w64 new");
                    zalmeno.crypto.gui.updater.UpdaterUtils.getRuntimeFile(new java.io.File(srv, "runtime").getPath(), url + "runtime", runtimeInfo.getPath());
                    zalmeno.crypto.gui.updater.UpdaterUtils.evaluateUpdateInfo(hmacKey,
                            zalmeno.stubs.update.LocalUpdateServer.writeUpdateInfo(srv, "app.jar", "lib/core.jar", "conf/new.cfg", "runtime.info"));
                    zalmeno.crypto.gui.updater.UpdaterUtils.prepareImage(work.getPath(), stage, url);
                    System.out.print("Runtime update, actions:\n" + java.nio.file.Files.readString(java.nio.file.Paths.get(stage, "action.info")));
                    System.out.println("Applied: " + zalmeno.crypto.gui.updater.UpdaterUtils.applyUpdate(work.getPath(), stage, null));
                    System.out.println("Installer check (Windows only): " + zalmeno.crypto.gui.updater.UpdaterUtils.haveNewInstallerVersion(work.getPath(), url));
                    for (zalmeno.crypto.gui.updater.UpdaterUtils.DownloadFile df : zalmeno.crypto.gui.updater.UpdaterUtils.prepareInstallerMap(work.getPath(), url, "64").values()) {
                        zalmeno.crypto.gui.updater.UpdaterUtils.downloadFileFromURL2(df, null, false);
                        System.out.println("Installer " + df.getOutputFile() + " (MD5 " + df.getHash() + ")");
                    }
                    try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(work.toPath())) {
                        files.filter(java.nio.file.Files::isRegularFile).sorted().forEach(p -> System.out.println("  " + work.toPath().relativize(p)));
                    }
                }
                break;
            }
            // END updater
            default:
                System.out.println("Usage: Example JOB [ARGS...]; see README.md");
        }
    }
}
