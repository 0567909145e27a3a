/* Stand-in for the validator's profiles: each names the key usages a signing certificate must have (any one). */
package zalmeno.validator.constants;

public enum ValidationProfile {

    /** Digital signature or non-repudiation (key usage bits 0 and 1). */
    ADVANCED_ELECTRONIC_SIGNATURE_PROFILE(0, 1),
    /** Non-repudiation (key usage bit 1), the bit of qualified signature keys. */
    QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE(1);

    private final int[] keyUsageBits;

    ValidationProfile(int... keyUsageBits) {
        this.keyUsageBits = keyUsageBits;
    }

    /**
     * True when the key usage (X509Certificate.getKeyUsage) has one of the profile's bits. A
     * certificate without the extension (null) is unrestricted (RFC 5280) and passes.
     */
    public boolean accepts(boolean[] keyUsage) {
        if (keyUsage == null) {
            return true;
        }
        for (int bit : keyUsageBits) {
            if (bit < keyUsage.length && keyUsage[bit]) {
                return true;
            }
        }
        return false;
    }
}
