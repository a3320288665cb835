package at.obvenor.usetting;

/**
 * One row of the Code table (CodeDatabaseHelper): a scanned code's content, scan time, the
 * scanner's mode (sweep_type: 1 when written from the connect modes, else 0), the barcode format
 * name as zxing gives it (code_type, e.g. "QR_CODE", "EAN_13"), and the code's role
 * (code_function_type: "permanent_code", "anti_fake_code" or "").
 * The static checks sort a format name the way the callers branch on it: QR codes; retail codes
 * (EAN/UPC, also the short "EAN" that chat messages carry); other linear barcodes; and the
 * two-dimensional formats.
 */
public class ScanRecord {
    private int id;
    private String content;
    private String time;
    private int sweepType;
    private String codeType;
    private String typeName;

    public ScanRecord(int id, String userAccount, String content, String time, String address,
                      int sweepType, String codeType, String typeName) {
        this.id = id;
        this.content = content;
        this.time = time;
        this.sweepType = sweepType;
        this.codeType = codeType;
        this.typeName = typeName;
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public int getSweepType() {
        return sweepType;
    }

    public String getCodeType() {
        return codeType;
    }

    public String getTypeName() {
        return typeName;
    }

    public static boolean isQrCodeType(String format) {
        return format != null && format.contains("QR_CODE");
    }

    /** Any format other than a QR code, as UChatActivity splits message types "3" and "9". */
    public static boolean isSpecialCode(String format) {
        return !isQrCodeType(format);
    }

    public static boolean isEanCode(String format) {
        return format != null && (format.startsWith("EAN") || format.startsWith("UPC"));
    }

    /** Linear barcodes that are not retail codes. */
    public static boolean isExternalFormat(String format) {
        return format != null && (format.startsWith("CODE_") || format.startsWith("RSS_")
                || format.equals("ITF") || format.equals("CODABAR"));
    }

    /** All linear barcodes: the ones a goods picture can be looked up for. */
    public static boolean isBarcodeType(String format) {
        return isEanCode(format) || isExternalFormat(format);
    }

    /** The two-dimensional formats, which can carry a card's text. */
    public static boolean isCardFormat(String format) {
        return isQrCodeType(format) || "DATA_MATRIX".equals(format) || "AZTEC".equals(format)
                || "PDF_417".equals(format) || "MAXICODE".equals(format);
    }
}
