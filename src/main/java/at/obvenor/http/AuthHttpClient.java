package at.obvenor.http;

import android.content.Context;

import at.obvenor.MyApplication;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;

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

    // The names below are the callers' own for loopj calls: the pay "property" query is a get, as
    // LMyWalletActivity sends it; every other request is a post, as the same paths are sent elsewhere.
    // get and post go through a and b above, which add the common params.
    public void request(String url, RequestParams params, ResponseHandlerInterface handler) {
        post(url, params, handler);
    }

    public void send(String url, RequestParams params, ResponseHandlerInterface handler) {
        post(url, params, handler);
    }

    public void sendRequest(String url, RequestParams params, ResponseHandlerInterface handler) {
        post(url, params, handler);
    }

    public void sendPayRequest(String url, RequestParams params, ResponseHandlerInterface handler) {
        get(url, params, handler);
    }

    public void sendAnalysisRequest(String url, RequestParams params, ResponseHandlerInterface handler) {
        post(url, params, handler);
    }

    public void requestWithParams(String url, RequestParams params, ResponseHandlerInterface handler) {
        post(url, params, handler);
    }

    public void postRequest(String url, RequestParams params, ResponseHandlerInterface handler) {
        post(url, params, handler);
    }

    public void requestWithEntity(Context context, String url, HttpEntity entity, String contentType, ResponseHandlerInterface handler) {
        post(context, url, entity, contentType, handler);
    }

    public void addParam(String name, String value) {
        addHeader(name, value);
    }

    public void setTimeouts(int retries, int timeout) {
        setMaxRetriesAndTimeout(retries, timeout);
    }

    public void setTimeout(int retries, int timeout) {
        setMaxRetriesAndTimeout(retries, timeout);
    }

    public void setRetryAndTimeout(int retries, int timeout) {
        setMaxRetriesAndTimeout(retries, timeout);
    }

    public void setRetryPolicy(int retries, int timeout) {
        setMaxRetriesAndTimeout(retries, timeout);
    }
}
