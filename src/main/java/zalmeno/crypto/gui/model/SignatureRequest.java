/*
 * Gathers the settings for a signing operation in one mutable holder: signature type and mode, PDF
 * profile, level and operation, key store with alias and password, certificate database, TSA data,
 * the files to sign, an ASiC container file and the output folder. It holds data only and performs
 * no signing itself. Its defaults are the PAdES profile, BES level, NEW_SIGN operation, CAdES for
 * ASiC containers and applyTsd off.
 */
package zalmeno.crypto.gui.model;

import zalmeno.crypto.gui.functionality.SignatureFacade;
import zalmeno.tsl.CertDb;

import it.actalis.ellips.capi.asic.ASiCSignatureType;
import it.actalis.ellips.capi.asic.MutableASiCOptions;
import it.actalis.ellips.capi.asic.generator.ASiCGenerator;
import it.actalis.ellips.capi.asic.generator.ASiCGeneratorOptions;
import it.actalis.ellips.capi.pades.enums.PdfProfile;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOperation;
import it.actalis.ellips.capi.signature.SignatureOptions;
import it.actalis.ellips.capi.signature.TimeStampOptions;
import it.actalis.ellips.capi.tsa.TSAData;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public class SignatureRequest {

    /**
     * Signature type and mode have no default and stay null until their setters are called.
     */
    private SignatureFacade.SignatureType signatureType;
    private SignatureMode signatureMode;
    /**
     * Stays false unless setApplyTsd(true) is called.
     */
    private boolean applyTsd = false;


    /**
     * These three defaults apply when a caller never calls the matching setter.
     */
    private PdfProfile pdfProfile = PdfProfile.PADES;
    private SignatureLevel signatureLevel = SignatureLevel.BES;
    private SignatureOperation signatureOperation = SignatureOperation.NEW_SIGN;
    private CertDb certDb;
    private KeyStore keyStore;
    private String alias;
    private String keyStorePassword;
    private String signerPath;
    /**
     * Starts as an empty list, but setFileToSign replaces the reference, so passing null there
     * makes getFileToSigns return null.
     */
    private List<FileToSign> fileToSign = new ArrayList<>() ;
    
    /**
     * Kept apart from the list above as a single file for the ASiC case; null until set.
     */
    private FileToSign asiceFileToSign;
    private File destinationFolder;

    /**
     * Used as the ASiC signature type when setAsicSignatureType is never called.
     */
    private ASiCSignatureType asicSignatureType = ASiCSignatureType.CADES;
    private TSAData tsaData;

    /**
     * PDF password supplied by the caller; null until set.
     */
    private String pdfPassword;

    public TSAData getTsaData() {
        return tsaData;
    }

    public void setTsaData(TSAData tsaData) {
        this.tsaData = tsaData;
    }

    public void setAsiceFileToSign(FileToSign asiceFileToSign) {
        this.asiceFileToSign = asiceFileToSign;
    }

    public void setAsicSignatureType(ASiCSignatureType asicSignatureType) {

        this.asicSignatureType = asicSignatureType;
    }

    /**
     * This is the only setter for signatureOperation; getSignatureOperation reads the value back.
     */
    public void setSigantureOpertation(SignatureOperation signatureOperation) {
        this.signatureOperation = signatureOperation;
    }

    public void setSignatureType(SignatureFacade.SignatureType signatureType) {

        this.signatureType = signatureType;
    }

    public void setSignatureMode(SignatureMode signatureMode) {
        this.signatureMode = signatureMode;
    }
    public void setPdfProfile(PdfProfile pdfProfile) {
        this.pdfProfile = pdfProfile;
    }

    public void setSignatureLevel(SignatureLevel signatureLevel) {
        this.signatureLevel = signatureLevel;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setKeyStorePassword(String password) {
        this.keyStorePassword = password;
    }

    public void setSignerPath(String signerPath) {
        this.signerPath = signerPath;
    }

    public void setFileToSign(List<FileToSign> fileToSign) {
        this.fileToSign = fileToSign;
    }

    public void setDestinationFolder(File destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public FileToSign getAsiceFileToSign() {
        return asiceFileToSign;
    }

    public SignatureFacade.SignatureType getSignatureType() {
        return signatureType;
    }

    public SignatureMode getSignatureMode() {
        return signatureMode;
    }

    public PdfProfile getPdfProfile() {
        return pdfProfile;
    }

    public SignatureLevel getSignatureLevel() {
        return signatureLevel;
    }

    public SignatureOperation getSignatureOperation(){
        return this.signatureOperation;
    }

    public CertDb getCertDb() {
        return certDb;
    }

    public void setCertDb(CertDb certDb) {
        this.certDb = certDb;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getAlias() {
        return alias;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getSignerPath() {
        return signerPath;
    }

    /**
     * Returns the stored list, not a copy, so changes made by the caller show up in this request.
     */
    public List<FileToSign> getFileToSigns() {
        return fileToSign;
    }

    public File getDestinationFolder() {
        return destinationFolder;
    }

    public ASiCSignatureType getASiCSignatureType(){
        return this.asicSignatureType;
    }

    public ASiCGenerator getAsicGenerator(){
        return null;
    }

    public ASiCGeneratorOptions getASiCGeneratorOptions(){
        return null;
    }

    public MutableASiCOptions getMutableASiCOptions(){
        return null;
    }

    public SignatureOptions getSignatureOptions(){
        return null;
    }

    public SignatureGenerator getSignatureGenerator(){
        return null;
    }

    public TimeStampOptions getTstOpts(){
        return null;
    }

    public boolean isApplyTsd() {
        return applyTsd;
    }

    public void setApplyTsd(boolean applyTsd) {
        this.applyTsd = applyTsd;
    }

    public String getPdfPassword() {
        return pdfPassword;
    }

    public void setPdfPassword(String pdfPassword) {
        this.pdfPassword = pdfPassword;
    }
}
