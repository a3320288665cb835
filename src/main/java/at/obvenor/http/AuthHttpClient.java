package at.obvenor.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import at.obvenor.MyApplication;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AuthHttpClient extends AsyncHttpClient {
    public AuthHttpClient(){
        addHeader("Authorization", TokenHelper.loadToken());
    }

    @Override
    public RequestHandle get(String url, RequestParams requestParams, ResponseHandlerInterface responseHandler) {
        requestParams.put("accessUser", MyApplication.getAccessUser());
        requestParams.put("platform", MyApplication.getPlatform());
        requestParams.put("clientVersion", MyApplication.getVersionName());
        return super.get(url, requestParams, kept(responseHandler));
    }

    @Override
    public RequestHandle post(String url, RequestParams requestParams, ResponseHandlerInterface responseHandler) {
        requestParams.put("accessUser", MyApplication.getAccessUser());
        requestParams.put("platform", MyApplication.getPlatform());
        requestParams.put("clientVersion", MyApplication.getVersionName());
        return super.post(url, requestParams, kept(responseHandler));
    }

    // The names below are the callers' own for loopj calls: the pay "property" query is a get, as
    // LMyWalletActivity sends it; every other request is a post, as the same paths are sent elsewhere.
    // get and post are the overrides above, which add the common params.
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

    // loopj 1.4.4 lets its looper handler hold the response handler only weakly (mended in 1.4.5), so a
    // reply waiting in the main looper's queue was lost whenever the collector ran first. The handler is
    // held here until its finish message has been handled.
    private static final Set<ResponseHandlerInterface> KEPT = ConcurrentHashMap.newKeySet();

    private static ResponseHandlerInterface kept(ResponseHandlerInterface handler) {
        if (handler == null) {
            return null;
        }
        KEPT.add(handler);
        return (ResponseHandlerInterface) Proxy.newProxyInstance(ResponseHandlerInterface.class.getClassLoader(),
                new Class<?>[]{ResponseHandlerInterface.class}, (proxy, method, args) -> {
                    try {
                        return method.invoke(handler, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    } finally {
                        if (method.getName().equals("sendFinishMessage")) {
                            new Handler(Looper.getMainLooper()).post(() -> KEPT.remove(handler));
                        }
                    }
                });
    }
}
