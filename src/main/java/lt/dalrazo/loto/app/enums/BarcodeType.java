/*
 * Classifies a scanned barcode string by its length alone and records, for each kind, whether a
 * separate secondary number must accompany it. fromBarcode returns the constant whose length
 * equals the string's, so a 28-character code maps to SCRATCH_OFF_PRIMARY.
 */
package lt.dalrazo.loto.app.enums;

/**
 * Enum class for barcode lengths
 */
public enum BarcodeType {

    TERMINAL_LOTTERY(20, false),
    SCRATCH_OFF_PRIMARY(28, true),
    SCRATCH_OFF_SECONDARY(4, false),
    SCRATCH_OFF_COMPLETE(32, false),
    /**
     * -1 never equals a string length, so UNKNOWN comes only from the null and no-match fallbacks
     * in fromBarcode.
     */
    UNKNOWN(-1, false);


    private final int length;
    private final boolean requiresSecondaryNumber;

    BarcodeType(int length, boolean requiresSecondaryNumber) {
        this.length = length;
        this.requiresSecondaryNumber = requiresSecondaryNumber;
    }

    public int length() {
        return length;
    }

    public boolean requiresSecondaryNumber() {
        return requiresSecondaryNumber;
    }

    public static BarcodeType fromBarcode(String barcode) {
        if (barcode == null) {
            return UNKNOWN;
        }
        for (BarcodeType type : values()) {
            if (type.length == barcode.length()) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
