// Stand-in for the QQ open SDK (com.tencent.tauth, not served): UiError under its own name, the same
// error as the shrunk d (the app reads its detail as c).
package com.tencent.tauth;

public class UiError extends d {
    public UiError(int errorCode, String errorMessage, String errorDetail) {
        super(errorCode, errorMessage, errorDetail);
    }
}
