// Stand-in for the QQ open SDK (com.tencent.tauth, not served): IUiListener, which hears how a sign-in
// or share ended.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
