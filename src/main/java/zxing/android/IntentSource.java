package zxing.android;

/**
 * Where a scan request came from. CaptureActivity is only ever started from the app's own
 * screens, so it always resets this to NONE.
 */
enum IntentSource {
    NONE
}
