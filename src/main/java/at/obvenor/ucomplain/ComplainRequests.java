package at.obvenor.ucomplain;

import android.os.Handler;
import android.os.Message;

import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.http.AuthHttpClient;

import com.loopj.android.http.c;
import com.loopj.android.http.f;

import org.apache.http.Header;

public class ComplainRequests {
    /**
     * Flag is sent under the key "groupName". Every argument is added as given, including the null
     * content passed by UComplainDetailActivity.
     */
    public static f buildComplainParams(String userName, String respondent, String content, String type, String ctId, String cdId,String flag) {
        f params = new f();
        params.a("userName", userName);
        params.a("respondent", respondent);
        params.a("content", content);
        params.a("type", type);
        params.a("ctId", ctId);
        params.a("cdId", cdId);
        params.a("groupName",flag);
        return params;
    }

    /**
     * Reports go to addReportUrl, and the outcome reaches the caller only through handler
     * messages.
     */
    public static void submitComplain(final ComplainItem item,final Handler handler,final int successWhat,final int onFailWhat){
        AuthHttpClient httpClient = new AuthHttpClient();
        f params = new f();
        params.a("type", String.valueOf(item.getType()));
        params.a("userName", item.getUserName());
        params.a("commentId", item.getCommentId());
        params.a("groupId", String.valueOf(item.getGroupId()));
        params.a("ctId", String.valueOf(item.getCtId()));
        params.a("cdId", String.valueOf(item.getCdId()));
        params.a("fileName",item.getFileName());
        // The same userName is sent a second time as accessUser.
        params.a("accessUser", item.getUserName());
        String url = ApiUrls.addReportUrl;
        httpClient.setTimeout(4000);
        httpClient.post(url, params, new c() {

            @Override
            public void a(int statusCode, Header[] headers, byte[] responseBody) {
                super.a(statusCode, headers, responseBody);
                String s = new String(responseBody);
                // The response body travels as the message obj under successWhat, whatever its
                // text.
                Message message = handler.obtainMessage(successWhat, s);
                handler.sendMessage(message);
            }

            @Override
            public void a(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.a(i, headers, bytes, throwable);
                // Carries neither status nor body, only onFailWhat.
                handler.sendEmptyMessage(onFailWhat);
            }
        });
    }
}
