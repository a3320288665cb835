package at.obvenor.http;

import at.obvenor.MyApplication;

public class AuthHttpClient extends com.loopj.android.http.a {
    public AuthHttpClient(){
        a("Authorization", TokenHelper.loadToken());
    }

    @Override
    public com.loopj.android.http.e a(String url, com.loopj.android.http.f requestParams, com.loopj.android.http.g responseHandler) {
        requestParams.a("accessUser", MyApplication.getAccessUser());
        requestParams.a("platform", MyApplication.getPlatform());
        requestParams.a("clientVersion", MyApplication.getVersionName());
        return super.a(url, requestParams, responseHandler);
    }

    @Override
    public com.loopj.android.http.e b(String url, com.loopj.android.http.f requestParams, com.loopj.android.http.g responseHandler) {
        requestParams.a("accessUser", MyApplication.getAccessUser());
        requestParams.a("platform", MyApplication.getPlatform());
        requestParams.a("clientVersion", MyApplication.getVersionName());
        return super.b(url, requestParams, responseHandler);
    }
}
