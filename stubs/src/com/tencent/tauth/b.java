// Stand-in for the QQ open SDK (com.tencent.tauth, not served): its IUiListener under the shrunk name
// com.tencent.tauth.b. a(Object) is onComplete, a(d) onError, a() onCancel.
package com.tencent.tauth;

public interface b {
    void a(Object response);

    void a(d error);

    void a();
}
