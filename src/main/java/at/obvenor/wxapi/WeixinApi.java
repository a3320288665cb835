package at.obvenor.wxapi;

import android.os.Handler;
import android.os.Message;

import at.obvenor.MyApplication;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.http.AuthHttpClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.apache.http.Header;

/**
 * WeChat requests that WXEntryActivity starts outside its own instance: the mini-program
 * parameters of a cloud file, the one-time subscribe message, and the authorization that yields
 * the code for the access token.
 */
class WeixinApi {

    private static final String SUBSCRIBE_TEMPLATE_ID = "YOUR_WECHAT_SUBSCRIBE_TEMPLATE_ID";

    /**
     * Asks the server for the mini-program parameters of a cloud file. The reply text goes to the
     * handler as message successWhat; a failure goes as message failWhat with the status code in
     * arg1 and the error in obj.
     */
    static void requestFileInfo(String cloudFileName, final Handler handler, final int successWhat, final int failWhat) {
        RequestParams params = new RequestParams();
        params.put("fileName", cloudFileName);
        new AuthHttpClient().request(ApiUrls.miniProgramParamUrl, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                handler.sendMessage(Message.obtain(handler, successWhat, new String(responseBody)));
            }

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                handler.sendMessage(Message.obtain(handler, failWhat, statusCode, 0, error));
            }
        });
    }

    /** Asks WeChat to show the one-time subscribe message; the answer comes back in onResp. */
    static void sendSubscribeMessage() {
        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.scene = 1;
        req.templateID = SUBSCRIBE_TEMPLATE_ID;
        MyApplication.api.sendReq(req);
    }

    /** Asks WeChat for the authorization whose code WXEntryActivity turns into the access token. */
    static void requestAccessToken() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "photocloud";
        MyApplication.api.sendReq(req);
    }
}
