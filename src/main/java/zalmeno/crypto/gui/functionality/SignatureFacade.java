/*
 * Signs the files of a SignatureRequest through the signing library, taking one of four paths
 * chosen by signature type: one ASiC-E container for all files, one ASiC-S container per file, a
 * CAdES, XAdES or TSD signature per file, or PAdES with rounds of password retries. Each per-file
 * step writes to a temporary file, moves it to a destination picked by resolveOutputFile, records
 * a Status on the FileToSign and returns whether it failed. Request-wide failures go into the
 * static lastStatus instead; this stops the per-file loops and becomes the overall status. sign
 * resets lastStatus and passwordPanelShown on each call, and both are static, so every call shares
 * them.
 */
package zalmeno.crypto.gui.functionality;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.model.handlers.FilesToSignHandler;
import zalmeno.crypto.gui.pdfpanel.CommonMapDocumentsWithPassword;
import zalmeno.crypto.gui.pdfpanel.PdfPasswordPanel;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.OfficeDocumentConverter;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.desktop.View;
import zalmeno.dts.util.IllegalParamException;

import it.actalis.ellips.capi.asic.ASiCFormat;
import it.actalis.ellips.capi.asic.MutableASiCOptions;
import it.actalis.ellips.capi.asic.generator.ASiCGenerator;
import it.actalis.ellips.capi.asic.generator.ASiCGeneratorOptions;
import it.actalis.ellips.capi.cms.CadesSignatureGenerator;
import it.actalis.ellips.capi.cms.CadesSignatureOptions;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.inputs.filter.Base64InputFilter;
import it.actalis.ellips.capi.datahandlers.inputs.filter.PEMInputFilter;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pades.PadesSignatureGenerator;
import it.actalis.ellips.capi.pades.PadesSignatureOptions;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.capi.signature.DigestAlgorithm;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOperation;
import it.actalis.ellips.capi.signature.SignatureOptions;
import it.actalis.ellips.capi.signature.TimeStampOptions;
import it.actalis.ellips.capi.tsa.ArubaDTSClient;
import it.actalis.ellips.capi.tsa.TSAData;
import it.actalis.ellips.capi.tsa.TSAException;
import it.actalis.ellips.capi.tsa.TSDUtils;
import it.actalis.ellips.capi.xades.XadesSignatureGenerator;
import it.actalis.ellips.capi.xades.XadesSignatureOptions;
import it.actalis.ellips.capi.xades.exception.XadesModeException;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Has only static members; sign is the entry point. The two nested enums describe the formats and
 * signature types offered, with their levels, extensions and display texts.
 */
@SuppressWarnings({"unchecked", "unused", "rawtypes", "FieldCanBeLocal", "RedundantSuppression", "CallToPrintStackTrace"})
public class SignatureFacade {

    // Logger from the signing library's factory, under the library's shared logger name. Every
    // caught exception is logged here before it becomes a Status.
    private static final EllipsLogger LOGGER = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    // Message bundle used by SignatureType to resolve full names and descriptions.
    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    // Null until a request-wide failure occurs. A per-file method sets it to ERROR when
    // isRequestWideError matches, and signAsice sets it on any failure; either makes the loops
    // stop early. sign fills it last with SUCCESS, WARNING or ERROR when nothing set it before.
    private static Status lastStatus = null;
    // Set by signPades when the password dialog was opened. sign then drops protected files that
    // still have no stored password from the returned list.
    private static boolean passwordPanelShown;

    // Without a title and view the PAdES password dialog is never opened. Protected PDFs with no
    // known password are then left unsigned and reported as errors.
    public static OperationResult sign(SignatureRequest signatureRequest) {
        return sign(signatureRequest, null, null);
    }

    // Validates the request, dispatches by type, then derives the overall level. Any exception
    // from validation or signing is caught and becomes an ERROR status carrying it. The result
    // holds the request's file list, which the PAdES path may have shortened, and the destination
    // folder.
    public static OperationResult sign(SignatureRequest signatureRequest, String title, View view) {

        // Reset per call, so the clean-up after the try only reacts to a dialog opened during this
        // call.
        passwordPanelShown = false;

        try {

            // Each missing required field is thrown as a CapiException with code 1001. The catch
            // below turns it into an ERROR status carrying that exception.
            if (signatureRequest.getSignatureType() == null) {
                throw new CapiException("SignatureType is required", 1001);
            }

            if (signatureRequest.getKeyStore() == null) {
                throw new CapiException("KeyStore is required", 1001);
            }

            if (signatureRequest.getAlias() == null) {
                throw new CapiException("Alias is required", 1001);
            }

            if (signatureRequest.getKeyStorePassword() == null) {
                throw new CapiException("KeyStorePassword is required", 1001);
            }

            // An empty file list is rejected here. A null list would throw on isEmpty and also end
            // as ERROR through the catch.
            if (signatureRequest.getFileToSigns().isEmpty()) {
                throw new CapiException("FileToSigns is required", 1001);
            }

            // ASiC-E puts every file into one container whose destination comes from the separate
            // AsiceFileToSign, so that entry is required for this type only.
            if (signatureRequest.getAsiceFileToSign() == null && SignatureType.ASICE.equals(signatureRequest.getSignatureType())) {
                throw new CapiException("AsicEFileToSigns is required if SignatureType is ASICE", 1001);
            }

            // LT with no certificate database returns ERROR directly rather than throwing, so
            // nothing is logged. The return is inside the try, so the finally block still clears
            // the converter cache.
            if (signatureRequest.getSignatureLevel().equals(SignatureLevel.LT) && signatureRequest.getCertDb() == null) {
                return new OperationResult(new Status(StatusLevel.ERROR, "CertDB is required with SignatureLevel LT"), signatureRequest.getFileToSigns(), signatureRequest.getDestinationFolder());
            }

            // Cleared only once validation has passed; a validation failure sets it in the catch
            // instead.
            lastStatus = null;
            // Combined with |= from every step, so one failed file keeps it true.
            boolean errors = false;
            switch (signatureRequest.getSignatureType()) {

                case ASICE:
                    errors |= signAsice(signatureRequest);
                    break;

                case ASICS:
                    // One generator and one pair of ASiC option objects serve every file.
                    // packAsics overwrites their format, signature type, entry options and output
                    // on each call.
                    ASiCGenerator asiCGenerator = new ASiCGenerator();
                    MutableASiCOptions mutableASiCOptions = new MutableASiCOptions();
                    ASiCGeneratorOptions asiCGeneratorOptions = new ASiCGeneratorOptions();
                    // Null for BES, so no time stamp is requested. Otherwise one TSA configuration
                    // is built here and shared by every file.
                    TimeStampOptions timeStampOptions = createTimeStampOptions(signatureRequest);
                    for (FileToSign fileToSign : signatureRequest.getFileToSigns()) {
                        errors |= packAsics(fileToSign, signatureRequest, timeStampOptions, asiCGeneratorOptions, mutableASiCOptions, asiCGenerator);
                        // Stops at the first request-wide error, and later files are not
                        // attempted. A plain per-file error lets the loop go on to the next file.
                        if (lastStatus != null && StatusLevel.ERROR.equals(lastStatus.getLevel())) {
                            break;
                        }
                    }
                    break;

                case CADES:
                case XADES:
                case TSD:
                    // Options and generator are built once per request. Each per-file call
                    // replaces the input, output and destination name on this shared options
                    // object.
                    SignatureOptions signatureOptions = createSignatureOptions(signatureRequest);
                    SignatureGenerator generator = createGenerator(signatureRequest);
                    for (FileToSign fileToSign : signatureRequest.getFileToSigns()) {
                        errors |= signFileWithTsd(fileToSign, signatureRequest, signatureOptions, generator);
                        if (lastStatus != null && StatusLevel.ERROR.equals(lastStatus.getLevel())) {
                            break;
                        }
                    }
                    break;

                case PADES:
                    // PAdES reuses the same variables. signPades walks the files itself, possibly
                    // over several rounds for password retries.
                    signatureOptions = createSignatureOptions(signatureRequest);
                    generator = createGenerator(signatureRequest);
                    errors |= signPades(generator, signatureOptions, signatureRequest, title, view);
                    break;

                default:
                    // Any type not handled above returns ERROR at once, before any file is
                    // touched.
                    return new OperationResult(new Status(StatusLevel.ERROR, "SignatureType not recognize"), signatureRequest.getFileToSigns(), signatureRequest.getDestinationFolder());
            }

            // Derives the level only when no request-wide status was set. The loop stops at the
            // first file whose result is SUCCESS. Example: three files where only the second
            // succeeded gives WARNING; three failed files give ERROR.
            if (errors && lastStatus == null) {
                boolean allWithErrors = true;
                Iterator i = signatureRequest.getFileToSigns().iterator();
                while (i.hasNext() && allWithErrors) {
                    if (!StatusLevel.SUCCESS.equals(((FileToSign) i.next()).getSignResult().getLevel())) {
                        allWithErrors = true;
                    } else {
                        allWithErrors = false;
                    }
                }
                if (allWithErrors) {
                    lastStatus = new Status(StatusLevel.ERROR, "");
                } else {
                    lastStatus = new Status(StatusLevel.WARNING, "");
                }
            } else if (lastStatus == null) {
                lastStatus = new Status(StatusLevel.SUCCESS, "");
            }
        } catch (Throwable ex) {
            LOGGER.error(ex.getMessage(), ex);
            lastStatus = new Status(StatusLevel.ERROR, ex);
        } finally {
            // Clears OfficeDocumentConverter's cache on every exit from the try, including the
            // early LT return.
            OfficeDocumentConverter.clearCache();
        }

        // Runs only when the dialog was shown. Removal goes through the iterator, so the request's
        // own list changes and the returned result no longer includes those files.
        if (SignatureType.PADES.equals(signatureRequest.getSignatureType()) && passwordPanelShown) {
            Iterator i = signatureRequest.getFileToSigns().iterator();
            while (i.hasNext()) {
                FileToSign fileToSign = (FileToSign) i.next();
                // Rimuove i documenti protetti per cui non è stata fornita una password
                if (fileToSign.isPdfPasswordProtected() && !CommonMapDocumentsWithPassword.containsKey(fileToSign.getAbsolutePath())) {
                    i.remove();
                }
            }
        }

        return new OperationResult(lastStatus, signatureRequest.getFileToSigns(), signatureRequest.getDestinationFolder());
    }


    // Signs the PAdES files in rounds. Each round tries every pending file with its known owner
    // password. Files that fail decryption are queued in currentAttemptsMapDocuments. If a title
    // and view were given, a dialog fills that map with passwords and the next round retries only
    // those files. Files that finish leave the pending list, and passwords that worked are saved
    // in CommonMapDocumentsWithPassword.
    private static boolean signPades(SignatureGenerator generator, SignatureOptions signatureOptions, SignatureRequest signatureRequest, String title, View view) throws IOException {

        boolean errors = false;
        // A mutable holder, so the second callback given to the dialog can set it from inside a
        // lambda and end the retry loop.
        AtomicBoolean passwordsOK = new AtomicBoolean();
        // Working copy of the pending files, so removals here leave the request's list intact.
        List<FileToSign> outputFiles = new ArrayList<>(signatureRequest.getFileToSigns());
        // Starts from passwords stored by earlier calls, keyed by absolute path. Dialog entries
        // are added to this local copy only.
        Map<String, String> mapDocumentsWithPassword = new HashMap<>(CommonMapDocumentsWithPassword.getMapDocumentsWithPassword());
        // Paths that failed decryption in this round, each with an empty password, handed to the
        // dialog to fill in.
        Map<String, String> currentAttemptsMapDocuments = new HashMap<>();

        do {
            // Assume this round ends the loop until some file fails decryption.
            passwordsOK.set(true);

            for (Iterator<FileToSign> i = outputFiles.iterator(); i.hasNext(); ) {

                FileToSign fileToSign = i.next();
                String absolutePath = fileToSign.getAbsolutePath();

                // A file still flagged as protected whose path has no known password is dropped
                // from the pending list without any attempt.
                if (fileToSign.isPdfPasswordProtected() && !mapDocumentsWithPassword.containsKey(absolutePath)) {
                    i.remove();
                } else {
                    // The flag and result are cleared before the attempt, and signFile sets them
                    // again if decryption fails. HashMap.get yields null for files with no known
                    // password.
                    fileToSign.setPdfPasswordProtected(false);
                    fileToSign.setSignResult(null);
                    ((PadesSignatureOptions) signatureOptions).setOwnerPassword(mapDocumentsWithPassword.get(absolutePath));
                    errors |= signFile(fileToSign, signatureRequest, signatureOptions, generator);

                    // signFile set the flag again, so the password was wrong or missing. The file
                    // stays pending and its path is queued for the dialog.
                    if (fileToSign.isPdfPasswordProtected()) {
                        passwordsOK.set(false);
                        currentAttemptsMapDocuments.put(absolutePath, "");
                    } else {
                        if (mapDocumentsWithPassword.containsKey(absolutePath)) {
                            // Memorizza le password con cui ho operato con successo
                            CommonMapDocumentsWithPassword.put(absolutePath, mapDocumentsWithPassword.get(absolutePath));
                        }
                        // Signed, or failed for a reason other than the password. Either way the
                        // file is not retried.
                        i.remove();
                        // A request-wide error stops this round at once; the check after the loop
                        // then ends the retries too.
                        if (lastStatus != null && StatusLevel.ERROR.equals(lastStatus.getLevel())) {
                            break;
                        }
                    }
                }
            }

            // A request-wide error ends the retry loop, and files still pending stay unsigned.
            if (lastStatus != null && StatusLevel.ERROR.equals(lastStatus.getLevel())) {
                break;
            } else {
                // A dialog is possible only with both title and view. Otherwise the else branch
                // counts the remaining failures and ends the loop.
                if (!passwordsOK.get() && title != null && view != null) {
                    // Created with no permits, so acquire below blocks until a release. The
                    // semaphore is handed to the dialog.
                    Semaphore semaphore = new Semaphore(0);
                    // mostra una dialog, raccoglie le password e poi rilancia l'operazione con esse
                    new PdfPasswordPanel(title, view, currentAttemptsMapDocuments, e -> {
                        // Rimuovi il documento dalla coda
                        FilesToSignHandler.getInstance().remove(new File(e));
                    }, semaphore, true,
                        () -> {
                            // This callback removes every queued document from the files-to-sign
                            // handler and sets passwordsOK. The loop then ends after the wait
                            // instead of retrying.
                            FilesToSignHandler.getInstance().removeAll(currentAttemptsMapDocuments.keySet().stream().map(File::new).collect(Collectors.toList()));
                            passwordsOK.set(true);
                        });
                    // Tells sign to drop protected files without a password from its result.
                    passwordPanelShown = true;
                    try {
                        // Blocks the calling thread until a permit is released. An interrupt is
                        // only logged, and the loop goes on with whatever the map holds.
                        semaphore.acquire();
                    } catch (InterruptedException ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    }
                    // Passwords from the dialog join the known ones, and the next round retries
                    // those paths with them. The queue is cleared so the next round collects only
                    // new failures.
                    mapDocumentsWithPassword.putAll(currentAttemptsMapDocuments);
                    currentAttemptsMapDocuments.clear();
                } else {
                    // Without a dialog, files still protected stay unsigned and count as errors.
                    errors |= !passwordsOK.get();
                    // Forces the loop to end after this round.
                    passwordsOK.set(true);
                }
            }
        } while (!passwordsOK.get());

        // Also true when any signFile call reported an error unrelated to passwords.
        return errors;
    }


    // CAdES and TSD share the CAdES generator. Any other type gets null; the ASiC paths never call
    // this method.
    private static SignatureGenerator createGenerator(SignatureRequest signatureRequest) {
        switch (signatureRequest.getSignatureType()) {
            case CADES:
            case TSD:
                return new CadesSignatureGenerator();
            case XADES:
                return new XadesSignatureGenerator();
            case PADES:
                return new PadesSignatureGenerator();
            default:
                return null;
        }
    }

    // Returns null for BES, meaning no time stamp. Any other level gets a TSA client built from
    // the request's TSA data and the client network settings, with the TSA certificate requested,
    // a SHA-256 digest and an empty policy.
    private static TimeStampOptions createTimeStampOptions(SignatureRequest signatureRequest) throws IllegalParamException {
        TimeStampOptions timeStampOptions;
        if (signatureRequest.getSignatureLevel().equals(SignatureLevel.BES)) {
            return null;
        } else {
            timeStampOptions = new TimeStampOptions();
            timeStampOptions.setTSACertReq(true);
            timeStampOptions.setTSAClient(new ArubaDTSClient(signatureRequest.getTsaData(), ClientProperties.getInstance().getNetworkConfig()));
            timeStampOptions.setTSADigestAlgorithm(DigestAlgorithm.SHA256);
            timeStampOptions.setTSAPolicy("");
        }
        return timeStampOptions;
    }

    // Builds the options for CAdES, TSD, XAdES or PAdES. The signature mode is set for the first
    // three; PAdES gets the PDF profile instead. Key store, alias, password, certificate database
    // and network settings are then set on all of them.
    private static SignatureOptions createSignatureOptions(SignatureRequest signatureRequest) throws IllegalParamException {

        SignatureOptions signatureOptions = null;
        switch (signatureRequest.getSignatureType()) {

            case CADES:
            case TSD:
                signatureOptions = new CadesSignatureOptions();
                signatureOptions.setSignatureMode(signatureRequest.getSignatureMode());
                break;

            case XADES:
                signatureOptions = new XadesSignatureOptions();
                signatureOptions.setSignatureMode(signatureRequest.getSignatureMode());
                break;

            case PADES:
                signatureOptions = new PadesSignatureOptions();
                ((PadesSignatureOptions) signatureOptions).setProfile(signatureRequest.getPdfProfile());
                break;

            default:
                break;
        }

        // Only non-BES levels get a time stamp and an explicit level, so BES options keep the
        // level they were created with.
        if (!signatureRequest.getSignatureLevel().equals(SignatureLevel.BES)) {
            TimeStampOptions timeStampOptions = new TimeStampOptions();
            timeStampOptions.setTSACertReq(true);
            timeStampOptions.setTSAClient(new ArubaDTSClient(signatureRequest.getTsaData(), ClientProperties.getInstance().getNetworkConfig()));
            timeStampOptions.setTSADigestAlgorithm(DigestAlgorithm.SHA256);
            timeStampOptions.setTSAPolicy("");
            signatureOptions.setTimeStampOptions(timeStampOptions);
            signatureOptions.setSignatureLevel(signatureRequest.getSignatureLevel());
        }

        // Passed through even when null; sign has already required it for LT.
        signatureOptions.setCertdb(signatureRequest.getCertDb());
        signatureOptions.setNetworkConfig(ClientProperties.getInstance().getNetworkConfig());
        signatureOptions.setKeyStore(signatureRequest.getKeyStore());
        signatureOptions.setAlias(signatureRequest.getAlias());
        signatureOptions.setKeyStorePassword(signatureRequest.getKeyStorePassword());

        return signatureOptions;
    }

    // PAdES signing of a single file. Office documents are first converted to PDF. Returns true if
    // any pass failed. A wrong PDF password sets the file's protected flag and an ERROR result,
    // and is not counted in the returned value.
    private static boolean signFile(FileToSign fileToSign, SignatureRequest signatureRequest, SignatureOptions signatureOptions, SignatureGenerator generator) throws IOException {
        boolean errors = false;
        boolean encrypted = false;
        int index = 0;

        // The appearances set the number of passes. A null or empty list means a single pass with
        // no appearance settings.
        boolean isPdfAppeared = fileToSign.getPdfAppereances() != null && !fileToSign.getPdfAppereances().isEmpty();
        int appCount = 0;
        if (isPdfAppeared) {
            appCount = fileToSign.getPdfAppereances().size();
        }

        // Resolved from the original file before any conversion, so the destination keeps the
        // original's name.
        File destinationFile = resolveOutputFile(fileToSign, signatureRequest);

        FileToSign inputFile = fileToSign;
        // A converted document is signed from the conversion output. It keeps the original
        // extension and destination name, with .pdf as the destination extension.
        if (OfficeDocumentConverter.needConversion(fileToSign)) {
            File outputFile = OfficeDocumentConverter.convert(fileToSign);
            inputFile = new FileToSign(outputFile);
            inputFile.setFileExtension(fileToSign.getFileExtension());
            inputFile.setDestinationFileName(fileToSign.getDestinationFileName());
            inputFile.setDestinationFileExtension(".pdf");
        }

        // Newest temp file first. At most two entries remain after each pass: this pass's output
        // and the one before it.
        Deque<File> tmpFiles = new ArrayDeque<>();
        String fileBaseName = inputFile.getName();

        // One pass per PDF appearance, each signing the output of the previous pass. With no
        // appearances there is exactly one pass, and the loop stops after the first error or
        // password failure.
        do {
            // The pass index selects the appearance. A null entry leaves unchanged the appearance
            // settings already on the shared options object.
            if (isPdfAppeared) {
                CapiPDFApparence pdfAppereance = fileToSign.getPdfAppereances().get(index);
                if (pdfAppereance != null) {
                    ((PadesSignatureOptions) signatureOptions).setApparence(pdfAppereance);
                    ((PadesSignatureOptions) signatureOptions).setLocation(pdfAppereance.getLocation());
                    ((PadesSignatureOptions) signatureOptions).setReason(pdfAppereance.getReason());
                    ((PadesSignatureOptions) signatureOptions).setFieldName(pdfAppereance.getFieldName());
                    ((PadesSignatureOptions) signatureOptions).setPreservePdfA(pdfAppereance.isPDFASignature());
                }
            }

            // Each pass writes a new temp file named after its input, using the input's
            // destination extension, which is .pdf for converted files and for every pass after
            // the first.
            File outputTempFile = Files.createTempFile(fileBaseName, inputFile.getDestinationFileExtension()).toFile();
            tmpFiles.addFirst(outputTempFile);

            try (InputHandler inputHandler = DataHandlerBuilder.get().setFile(inputFile).buildInput();
                 OutputHandler outputHandler = DataHandlerBuilder.get().setFile(outputTempFile).setReplace(Boolean.TRUE).buildOutput()) {

                signatureOptions.setInput(inputHandler);
                signatureOptions.setOutput(outputHandler);
                // Sets the destination name minus its last extension. Example: for report.pdf the
                // name set is report.
                inputFile.setDestinationFileName(destinationFile.getName().substring(0, destinationFile.getName().lastIndexOf(".")));

                try {
                    // New signatures use sign. A countersignature also sets the signer path, and
                    // every other operation adds a signature with addSign.
                    if (signatureRequest.getSignatureOperation() == SignatureOperation.NEW_SIGN) {
                        generator.sign(signatureOptions);
                        if (signatureRequest.getSignatureType().equals(SignatureType.TSD)) {
                            signatureOptions.getOutput().close();
                            TSDUtils.createTsd(DataHandlerBuilder.get().setFile(outputTempFile).buildInput(), DataHandlerBuilder.get().setFile(outputTempFile).setReplace(Boolean.TRUE).buildOutput(), signatureRequest.getTsaData(), fileToSign.getName(), "application/pkcs7-mime", ValidationFacade.getValidatorConfig(), false);
                        }
                    } else {
                        if (signatureRequest.getSignatureOperation() == SignatureOperation.COUNTER_SIGN) {
                            signatureOptions.setSignaturePath(signatureRequest.getSignerPath());
                        }
                        generator.addSign(signatureOptions);
                    }
                } catch (XadesModeException capiXadesModeException) {
                    // The exception may carry a mode that the library permits. The call is then
                    // retried once with that mode; otherwise it is rethrown to the outer catches.
                    if (capiXadesModeException.getPermit_mode() != null) {
                        signatureOptions.setSignatureMode(capiXadesModeException.getPermit_mode());
                        if (signatureRequest.getSignatureOperation() == SignatureOperation.NEW_SIGN) {
                            generator.sign(signatureOptions);
                        } else {
                            generator.addSign(signatureOptions);
                        }
                    } else {
                        throw capiXadesModeException;
                    }
                }
            } catch (CapiException capiEx) {
                LOGGER.error(capiEx.getMessage(), capiEx);
                // A password failure is recognised only by this exact message text. It flags the
                // file for a retry in signPades, marks it ERROR until then and leaves errors false.
                if (capiEx.getMessage().equals("Cannot decrypt PDF, the password is incorrect")) {
                    fileToSign.setPdfPasswordProtected(true);
                    fileToSign.setSignResult(new Status(StatusLevel.ERROR, capiEx));
                    encrypted = true;
                } else {
                    // Any other library error counts as a failure. Request-wide codes set
                    // lastStatus, which stops the loops in signPades and sign; other codes mark
                    // only this file.
                    errors = true;
                    if (isRequestWideError(capiEx)) {
                        lastStatus = new Status(StatusLevel.ERROR, capiEx);
                    } else {
                        fileToSign.setSignResult(new Status(StatusLevel.ERROR, capiEx));
                    }
                }
            } catch (Throwable ex) {
                // Any other failure, such as an I/O error or a failed conversion step, counts as
                // an error for this pass and stops any later passes.
                errors = true;
                LOGGER.error(ex.getMessage(), ex);
                if (isRequestWideError(ex)) {
                    lastStatus = new Status(StatusLevel.ERROR, ex);
                } else {
                    fileToSign.setSignResult(new Status(StatusLevel.ERROR, ex));
                }
            }
            // Checked after every pass. A successful pass marks the file OK, and a later failing
            // pass overwrites that with ERROR.
            if (fileToSign.getSignResult() == null) {
                fileToSign.setSignResult(new Status(StatusLevel.SUCCESS, "OK"));
            }

            // The next pass signs this pass's output, so signatures pile up on one document.
            inputFile = new FileToSign(outputTempFile);
            inputFile.setFileExtension(fileToSign.getFileExtension());
            inputFile.setDestinationFileExtension(".pdf");

            index++;
            // Drops the oldest temp file once three exist. Example with three appearances: after
            // pass three, the output of pass one, last read by pass two, is deleted.
            if (tmpFiles.size() > 2) {
                File oldFile = tmpFiles.pollLast();
                if (oldFile != null) {
                    Files.deleteIfExists(oldFile.toPath());
                }
            }
        } while (index < appCount && !errors && !encrypted);

        // Only a run with no error and no password failure moves the last output into place,
        // replacing any existing destination.
        if (!errors && !encrypted) {
            Files.move(inputFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // Removes the temp files still listed. A file that was moved no longer exists at its temp
        // path, so deleteIfExists skips it.
        for (File tmpFile : tmpFiles) {
            Files.deleteIfExists(tmpFile.toPath());
        }

        return errors;
    }


    // CAdES, XAdES and TSD signing of one file. With applyTsd a new signature goes to tmpFileTsd
    // and createTsd wraps it into tmpFile; other operations write tmpFile directly. tmpFile is
    // moved to the destination unless an exception occurred, and both temporary files are always
    // deleted.
    private static boolean signFileWithTsd(FileToSign fileToSign, SignatureRequest signatureRequest, SignatureOptions signatureOptions, SignatureGenerator generator) throws IOException {

        // skipMove is set whenever an exception is caught, so the finally block leaves the
        // destination untouched.
        boolean errors = false, skipMove = false;


        File destinationFile = resolveOutputFile(fileToSign, signatureRequest);
        // Temp file named after the input, with the destination extension.
        File tmpFile = Files.createTempFile(fileToSign.getName(), fileToSign.getDestinationFileExtension()).toFile();
        File tmpFileTsd = null;
        File signatureOutputFile = tmpFile;

        if (signatureRequest.isApplyTsd() && signatureRequest.getSignatureOperation() == SignatureOperation.NEW_SIGN) {
            tmpFileTsd = Files.createTempFile(fileToSign.getName(), fileToSign.getDestinationFileExtension()).toFile();
            signatureOutputFile = tmpFileTsd;
        }

        try (InputHandler inputHandler = DataHandlerBuilder.get().setFile(fileToSign).buildInput();
             OutputHandler outputHandler = DataHandlerBuilder.get().setFile(signatureOutputFile).setReplace(Boolean.TRUE).buildOutput()) {

            signatureOptions.setInput(inputHandler);
            signatureOptions.setOutput(outputHandler);
            // Destination name minus its last extension. Example: for doc.pdf.p7m the name set is
            // doc.pdf.
            fileToSign.setDestinationFileName(destinationFile.getName().substring(0, destinationFile.getName().lastIndexOf(".")));

            try {
                switch (signatureRequest.getSignatureOperation()) {
                    case NEW_SIGN:
                        generator.sign(signatureOptions);
                        // The TSA data here comes from client properties, each defaulting to an
                        // empty string. It does not come from the request's TSA data used by the
                        // time stamp options.
                        if (signatureRequest.isApplyTsd()) {
                            String documentName = fileToSign.getName();
                            File outputFile = tmpFile;
                            File inputFile = tmpFileTsd;
                            TSAData tsaData = new TSAData();
                            ClientProperties p = ClientProperties.getInstance();
                            tsaData.setTSAUser(p.get(ServerProperties.TSA_ACCOUNT, ""));
                            tsaData.setTSAUrl(p.get(ServerProperties.TSA_SERVER_ADDRESS, ""));
                            tsaData.setTSAPolicy(p.get(ServerProperties.TSA_POLICY, ""));
                            tsaData.setTSAPassword(p.get(ServerProperties.TSA_PASSWORD, ""));
                            try (InputHandler tsdInputHandler = DataHandlerBuilder.get().setFile(inputFile).buildInput();
                                OutputHandler tsdOutputHandler = DataHandlerBuilder.get().setFile(outputFile).setReplace(Boolean.TRUE).buildOutput()) {
                                // Closes the signature output first, so createTsd reads a finished
                                // tmpFileTsd and wraps it into tmpFile.
                                signatureOptions.getOutput().close();

                                TSDUtils.createTsd(tsdInputHandler, tsdOutputHandler, tsaData, documentName, "application/pkcs7-mime", ValidationFacade.getValidatorConfig(), false);
                            }
                        }
                        break;

                    // COUNTER_SIGN sets the signer path and falls through into ADD_SIGN.
                    case COUNTER_SIGN:
                        signatureOptions.setSignaturePath(signatureRequest.getSignerPath());
                    case ADD_SIGN:
                        // CAdES input: apply the decoding filter matching its first byte
                        if (signatureRequest.getSignatureType().equals(SignatureType.CADES)) {
                            signatureOptions.setInput(applyInputFilter(inputHandler));
                        }
                        generator.addSign(signatureOptions);

                }
            } catch (XadesModeException capiXadesModeException) {
                // Retries once with the mode the library permits, as in signFile; with no
                // permitted mode the exception is rethrown.
                if (capiXadesModeException.getPermit_mode() != null) {
                    signatureOptions.setSignatureMode(capiXadesModeException.getPermit_mode());
                    if (signatureRequest.getSignatureOperation() == SignatureOperation.NEW_SIGN) {
                        generator.sign(signatureOptions);
                    } else {
                        generator.addSign(signatureOptions);
                    }
                } else {
                    throw capiXadesModeException;
                }
            } catch (TSAException tsaException) {
                // TSA failures mark only this file and skip the move. ACCOUNT_BAD_CREDENTIALS gets
                // code 93003, any other TSA error gets 93004, both with empty text.
                errors = true;
                skipMove = true;
                Status status;
                if (tsaException.getCodeName().equals("ACCOUNT_BAD_CREDENTIALS")) {
                    status = new Status(StatusLevel.ERROR, "", 93003);
                } else {
                    status = new Status(StatusLevel.ERROR, "", 93004);
                }
                fileToSign.setSignResult(status);
            }
        } catch (Throwable ex) {
            // Also covers failures while building the handlers and a rethrown XadesModeException.
            // Request-wide CapiException codes set lastStatus; other failures mark the file.
            errors = true;
            skipMove = true;
            LOGGER.error(ex.getMessage(), ex);
            if (isRequestWideError(ex)) {
                lastStatus = new Status(StatusLevel.ERROR, ex);
            } else {
                fileToSign.setSignResult(new Status(StatusLevel.ERROR, ex));
            }

        } finally {
            // Moves only when no exception was caught. The delete below then removes tmpFile only
            // if it was not moved.
            if (!skipMove) {
                Files.move(tmpFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.deleteIfExists(tmpFile.toPath());
            if (tmpFileTsd != null) {
                Files.deleteIfExists(tmpFileTsd.toPath());
            }
        }

        // Files that no step above gave a result are marked SUCCESS.
        if (fileToSign.getSignResult() == null) {
            fileToSign.setSignResult(new Status(StatusLevel.SUCCESS, "OK"));
        }

        return errors;
    }


    // Reads the first byte from a new stream, closed after the read. 0x30 leaves the handler
    // without a filter, 0x2D adds the PEM filter, and any other value adds the Base64 filter,
    // including -1 for empty input. The filter is added to the same handler that is returned. If
    // the read throws an IOException, null is returned instead.
    private static InputHandler applyInputFilter(InputHandler inputHandler) {
        try (InputStream firstByte = inputHandler.getInputAsNewStream()) {
            int b = firstByte.read();
            boolean matchBase64 = b == 0x30;
            boolean matchPEM = b == 0x2D;

            if (!matchPEM && !matchBase64) {
                // default Base64
                inputHandler.addFilter(new Base64InputFilter());
            } else if (matchPEM) {
                inputHandler.addFilter(new PEMInputFilter());
            }

            return inputHandler;
        } catch (IOException ioe) {
            return null;
        }
    }

    // Packs one file into its own ASiC-S container (simple format) with a detached SHA-256
    // signature. Time stamp options, level and, for LT, the certificate database are set only for
    // non-BES levels. The temp-file, move and status handling match signFileWithTsd, but every
    // exception either marks the file or sets lastStatus.
    private static boolean packAsics(FileToSign fileToSign, SignatureRequest signatureRequest, TimeStampOptions timeStampOptions, ASiCGeneratorOptions asiCGeneratorOptions, MutableASiCOptions mutableASiCOptions, ASiCGenerator asiCGenerator) throws IOException {

        boolean errors = false;
        boolean skipMove = false;

        File destinationFile = resolveOutputFile(fileToSign, signatureRequest);

        File tmpFile = Files.createTempFile(fileToSign.getName(), fileToSign.getDestinationFileExtension()).toFile();

        try (InputHandler inputHandler = DataHandlerBuilder.get().setFile(fileToSign).buildInput();
             OutputHandler outputHandler = DataHandlerBuilder.get().setReplace(Boolean.TRUE).setFile(tmpFile).buildOutput()) {

            // New signature options for each file. Only the ASiC option objects and the generator
            // are shared across files.
            SignatureOptions signatureOptions = new SignatureOptions();
            signatureOptions.setInput(inputHandler);
            signatureOptions.setDigestAlgorithm(DigestAlgorithm.SHA256);
            signatureOptions.setSignatureMode(SignatureMode.DETACHED);
            signatureOptions.setKeyStore(signatureRequest.getKeyStore());
            signatureOptions.setKeyStorePassword(signatureRequest.getKeyStorePassword());
            signatureOptions.setAlias(signatureRequest.getAlias());
            signatureOptions.setNetworkConfig(ClientProperties.getInstance().getNetworkConfig());
            if (!signatureRequest.getSignatureLevel().equals(SignatureLevel.BES)) {
                signatureOptions.setTimeStampOptions(timeStampOptions);
                signatureOptions.setSignatureLevel(signatureRequest.getSignatureLevel());
                if (signatureRequest.getSignatureLevel().equals(SignatureLevel.LT)) {
                    signatureOptions.setCertdb(signatureRequest.getCertDb());
                }
            }

            List<SignatureOptions> signatureOptionsList = new ArrayList<>();
            signatureOptionsList.add(signatureOptions);

            // Set again on the shared objects for every file, with the same values each time.
            mutableASiCOptions.setFormat(ASiCFormat.SIMPLE);

            mutableASiCOptions.setSignatureType(signatureRequest.getASiCSignatureType());
            asiCGeneratorOptions.setAsicOpts(mutableASiCOptions);
            asiCGeneratorOptions.setSignEntriesOptions(signatureOptionsList);
            asiCGeneratorOptions.setOutDoc(outputHandler);
            fileToSign.setDestinationFileName(destinationFile.getName().substring(0, destinationFile.getName().lastIndexOf(".")));

            asiCGenerator.pack(asiCGeneratorOptions);
        } catch (Throwable ex) {
            errors = true;
            skipMove = true;
            // Only the message is logged here, not the stack trace.
            LOGGER.error(ex.getMessage());
            if (isRequestWideError(ex)) {
                lastStatus = new Status(StatusLevel.ERROR, ex);
            } else {
                fileToSign.setSignResult(new Status(StatusLevel.ERROR, ex));
            }

        } finally {
            // Same move rule as signFileWithTsd: the destination is written only when nothing was
            // thrown.
            if (!skipMove) {
                Files.move(tmpFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.deleteIfExists(tmpFile.toPath());
        }

        if (fileToSign.getSignResult() == null) {
            fileToSign.setSignResult(new Status(StatusLevel.SUCCESS, "OK"));
        }

        return errors;
    }

    // Signs every request file as an entry of one ASiC-E container (extended format), each with
    // detached SHA-256 options. The container goes to a temp file and is moved to the destination
    // resolved from AsiceFileToSign. Any failure is request-wide: it sets lastStatus, returns true
    // and sets no per-file results.
    private static boolean signAsice(SignatureRequest signatureRequest) throws IOException, IllegalParamException {
        boolean errors = false;
        boolean skipMove = false;
        File destinationFile = resolveOutputFile(signatureRequest.getAsiceFileToSign(), signatureRequest);
        File tmpFile;
        // The temp file's name begins with the destination file's name.
        tmpFile = Files.createTempFile(destinationFile.getName(), ".asice").toFile();
        ASiCGenerator asiCGenerator = new ASiCGenerator();
        MutableASiCOptions mutableASiCOptions = new MutableASiCOptions();
        ASiCGeneratorOptions asiCGeneratorOptions = new ASiCGeneratorOptions();
        List<SignatureOptions> signatureOptions = new ArrayList<>();
        // Built outside the try, so a failure here propagates to sign's catch instead of being
        // handled below.
        TimeStampOptions timeStampOptions = createTimeStampOptions(signatureRequest);

        try (OutputHandler outputHandler = DataHandlerBuilder.get().setFile(tmpFile).setReplace(Boolean.TRUE).buildOutput()) {
            for (FileToSign fileToSign : signatureRequest.getFileToSigns()) {
                SignatureOptions signOpt = new SignatureOptions();
                // Each entry's input handler stays open until the finally block, since pack reads
                // every entry.
                signOpt.setInput(DataHandlerBuilder.get().setFile(fileToSign).buildInput());
                signOpt.setDigestAlgorithm(DigestAlgorithm.SHA256);
                signOpt.setSignatureMode(SignatureMode.DETACHED);
                signOpt.setKeyStore(signatureRequest.getKeyStore());
                signOpt.setKeyStorePassword(signatureRequest.getKeyStorePassword());
                signOpt.setAlias(signatureRequest.getAlias());
                if (!signatureRequest.getSignatureLevel().equals(SignatureLevel.BES)) {
                    signOpt.setTimeStampOptions(timeStampOptions);
                    signOpt.setSignatureLevel(signatureRequest.getSignatureLevel());
                    if (signatureRequest.getSignatureLevel().equals(SignatureLevel.LT)) {
                        signOpt.setCertdb(signatureRequest.getCertDb());
                    }
                }

                signatureOptions.add(signOpt);
            }

            mutableASiCOptions.setFormat(ASiCFormat.EXTENDED);
            mutableASiCOptions.setSignatureType(signatureRequest.getASiCSignatureType());
            asiCGeneratorOptions.setAsicOpts(mutableASiCOptions);
            asiCGeneratorOptions.setSignEntriesOptions(signatureOptions);
            asiCGeneratorOptions.setOutDoc(outputHandler);
            asiCGenerator.pack(asiCGeneratorOptions);
        } catch (Throwable ex) {
            errors = true;
            skipMove = true;
            LOGGER.error(ex.getMessage());
            lastStatus = new Status(StatusLevel.ERROR, ex);
        } finally {
            // Closes every input created above, even when pack or the building of a later entry
            // failed.
            for (SignatureOptions options : signatureOptions) {
                if (options.getInput() != null) {
                    options.getInput().close();
                }
            }

            // Moves only after a successful pack, replacing any existing destination.
            if (!skipMove) {
                Files.move(tmpFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.deleteIfExists(tmpFile.toPath());
        }


        return errors;
    }

    // The folder is the request's destination folder, or the file's parent when none is set. New
    // signatures get their name from FileSystemUtils.renameFilesWithSameName. Other operations on
    // ASiC-E use that folder directly. All remaining operations write next to the source file and
    // ignore the destination folder, so the move replaces any file already there.
    private static File resolveOutputFile(FileToSign fileToSign, SignatureRequest signatureRequest) throws IOException {

        File outputFilePath = signatureRequest.getDestinationFolder();
        if (outputFilePath == null) {
            outputFilePath = fileToSign.getParentFile();
        }

        File destinationFile;
        if (signatureRequest.getSignatureOperation() == SignatureOperation.NEW_SIGN) {
            destinationFile = FileSystemUtils.renameFilesWithSameName(outputFilePath, fileToSign.getDestinationFileName(), fileToSign.getDestinationFileExtension());
        } else if (SignatureType.ASICE.equals(signatureRequest.getSignatureType())) {
            destinationFile = new File(outputFilePath + File.separator + fileToSign.getDestinationFileName() + fileToSign.getDestinationFileExtension());
        } else {
            destinationFile = new File(fileToSign.getParent() + File.separator + fileToSign.getDestinationFileName() + fileToSign.getDestinationFileExtension());
        }
        return destinationFile;
    }

    // True only for CapiException codes 2014, 2001 and 10013. Callers then set lastStatus, which
    // stops the per-file loops for the rest of the request. Any other throwable, including other
    // CapiException codes, is handled per file.
    private static boolean isRequestWideError(Throwable ex) {

        boolean res = false;
        if (ex instanceof CapiException) {
            CapiException e = (CapiException) ex;
            if (e.getErrorCode() == 2014 || e.getErrorCode() == 2001 || e.getErrorCode() == 10013) {
                res = true;
            }
        }

        return res;
    }

    // Pairs each format choice with a library signature level; TSD uses BES.
    public static enum SignatureFormat {
        T(SignatureLevel.T),
        LT(SignatureLevel.LT),
        TSD(SignatureLevel.BES);

        private final SignatureLevel level;

        SignatureFormat(SignatureLevel level) {
            this.level = level;
        }

        public final SignatureLevel getSignatureLevel() {
            return this.level;
        }
    }

    // Each constant carries a display name, its output extension and bundle keys for the full name
    // and description. ASiC-S, ASiC-E and TSD use a literal text as their full-name key.
    public static enum SignatureType {
        CADES("CAdES", ".p7m", "crypto_gui__cades_signature_fullName", "crypto_gui__cades_signature_description"),
        PADES("PAdES", ".pdf", "crypto_gui__pades_signature_fullName", "crypto_gui__pades_signature_description"),
        XADES("XAdES", ".xml", "crypto_gui__xades_signature_fullName", "crypto_gui__xades_signature_description"),
        ASICS("ASiC-S", ".asics", "ASiC-S", "crypto_gui__asic_signature_description"),
        ASICE("ASiC-E", ".asice", "ASiC-E", "crypto_gui__asic_signature_description"),
        TSD("TSD", ".tsd", "TSD", "");

        private final String extension;
        private final String name;
        private final String fullNameKey;
        private final String descriptionKey;

        SignatureType(String name, String extension, String fullNameKey, String descriptionKey) {
            this.name = name;
            this.extension = extension;
            this.fullNameKey = fullNameKey;
            this.descriptionKey = descriptionKey;
        }

        public final String getName() {
            return this.name;
        }

        public final String getExtension() {
            return extension;
        }

        /**
         * A value of the form ->key<- counts as a missing entry, and the key itself is returned.
         * Example: with no entry for ASiC-S, the full name is ASiC-S.
         */
        public final String getFullName() {
            String fullName = i18n.get(fullNameKey);
            if (fullName.equals("->" + fullNameKey + "<-")) {
                return fullNameKey;
            }
            return fullName;
        }

        /**
         * Same fallback as getFullName, applied to the description key.
         */
        public final String getDescription() {
            String description = i18n.get(descriptionKey);
            if (description.equals("->" + descriptionKey + "<-")) {
                return descriptionKey;
            }
            return description;
        }
    }
}
