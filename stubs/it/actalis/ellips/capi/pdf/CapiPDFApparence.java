/* Stand-in for the crypto library's visible PDF signature appearance: the page (1 = first), the rectangle in
   PDF points from the lower-left corner, the signature field name, location, reason and the PDF/A flag. */
package it.actalis.ellips.capi.pdf;

public class CapiPDFApparence {

    private int page = 1;
    private float x;
    private float y;
    private float width;
    private float height;
    private String fieldName;
    private String location;
    private String reason;
    private boolean pdfASignature;

    public CapiPDFApparence() {
    }

    public CapiPDFApparence(String fieldName, int page, float x, float y, float width, float height) {
        this.fieldName = fieldName;
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setRectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isPDFASignature() {
        return pdfASignature;
    }

    public void setPDFASignature(boolean pdfASignature) {
        this.pdfASignature = pdfASignature;
    }
}
