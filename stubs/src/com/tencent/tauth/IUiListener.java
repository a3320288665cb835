// Stand-in for the QQ open SDK (com.tencent.tauth, not served): IUiListener under its own name. The app
// passes it where the shrunk name b is expected, so it is a b whose a(..) hand on to the onX methods.
package com.tencent.tauth;

public interface IUiListener extends b {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    @Override
    default void a(Object response) {
        onComplete(response);
    }

    @Override
    default void a(d error) {
        onError(error instanceof UiError ? (UiError) error : new UiError(error.a, error.b, error.c));
    }

    @Override
    default void a() {
        onCancel();
    }
}
