/*
 * Extends File with the per-file state of a signing job: the source extension, the chosen output
 * name and extension, the signing outcome, PDF appearance settings, a hide flag and whether the
 * PDF is password protected. The extension is derived in the constructors from the last dot in the
 * name. The copy constructor carries over only the extension and the destination name and
 * extension, leaving the result, appearances and flags at their defaults.
 */
package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.pdf.CapiPDFApparence;

import java.io.File;
import java.util.List;

public class FileToSign extends File{

    private String destinationFileName = null;
    private String destinationFileExtension = null;
    private String fileExtension = null;
    private Status signResult = null;
    private List<CapiPDFApparence> pdfAppearances = null;
    private boolean hide = false;
    private boolean pdfPasswordProtected = false;


    public FileToSign(String pathname) {
        super(pathname);

        String fileName = new File(pathname).getName();

        // The extension keeps its leading dot, so "report.v2.pdf" gives ".pdf"; a name with no dot
        // gives an empty string, so these constructors never leave it null.
        if( fileName.contains(".") ) {
            // file has extension
            fileExtension = fileName.substring(fileName.lastIndexOf("."));
        }
        else{
            fileExtension = "";
        }
    }

    public FileToSign(File file){
        super(file.getAbsolutePath());
        String fileName = file.getName();

        if( fileName.contains(".") ) {
            // file has extension
            fileExtension = fileName.substring(fileName.lastIndexOf("."));
        }
        else{
            fileExtension = "";
        }

    }

    public FileToSign(FileToSign fileToSign){
        super(fileToSign.getAbsolutePath());
        this.fileExtension = fileToSign.getFileExtension();
        this.destinationFileName = fileToSign.getDestinationFileName();
        this.destinationFileExtension = fileToSign.getDestinationFileExtension();
    }

    public String getDestinationFileName() {
        return destinationFileName;
    }

    public void setDestinationFileName(String destinationFileName) {
        this.destinationFileName = destinationFileName;
    }

    public String getDestinationFileExtension() {
        return destinationFileExtension;
    }

    /**
     * A leading dot is added when missing, so "p7m" and ".p7m" both store ".p7m"; a null argument
     * throws NullPointerException.
     */
    public void setDestinationFileExtension(String destinationFileExtension) {
        if ( !destinationFileExtension.startsWith(".") ){

            destinationFileExtension = "." + destinationFileExtension;
        }
        this.destinationFileExtension = destinationFileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * The comparison ignores case and expects the argument in the stored form with its dot: ".PDF"
     * matches ".pdf", but "pdf" does not.
     */
    public boolean hasExtension(String fileExtension){
        return this.fileExtension.equalsIgnoreCase(fileExtension);
    }

    public Status getSignResult() {
        return signResult;
    }

    public void setSignResult(Status signResult) {

        this.signResult = signResult;
    }

    public List<CapiPDFApparence> getPdfAppereances() {
        return pdfAppearances;
    }

    /**
     * The list starts as null, so setPdfAppearances must supply a mutable list before this call,
     * or it throws NullPointerException.
     */
    public void addPdfAppereance(CapiPDFApparence capiPDFApparence) {
        this.pdfAppearances.add(capiPDFApparence);
    }

    public void setPdfAppearances(List<CapiPDFApparence> pdfAppearances) {
        this.pdfAppearances = pdfAppearances;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isPdfPasswordProtected() {
        return pdfPasswordProtected;
    }

    public void setPdfPasswordProtected(boolean pdfPasswordProtected) {
        this.pdfPasswordProtected = pdfPasswordProtected;
    }

}
