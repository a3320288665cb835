// Stand-in for the QQ open SDK (com.tencent.tauth, not served): UiError under the shrunk name
// com.tencent.tauth.d. a is the error code, b the message, c the detail (the field the app shows).
package com.tencent.tauth;

public class d {
    public int a;
    public String b;
    public String c;

    public d(int errorCode, String errorMessage, String errorDetail) {
        a = errorCode;
        b = errorMessage;
        c = errorDetail;
    }
}
