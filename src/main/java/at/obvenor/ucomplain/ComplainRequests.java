/*
 * Builds form parameters for complaint and report posts and sends reports. buildComplainParams
 * only assembles a RequestParams for the caller to post. submitComplain copies a ComplainItem into
 * parameters and posts them to the report URL. It hands the outcome back to the caller's Handler
 * under the caller-chosen message codes: the response body as a string on success, an empty
 * message on failure.
 */
package at.obvenor.ucomplain;

import android.os.Handler;
import android.os.Message;

import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.http.AuthHttpClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ComplainRequests {
    public static RequestParams buildComplainParams(String userName, String respondent, String content, String type, String ctId, String cdId,String flag) {
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("respondent", respondent);
        params.put("content", content);
        params.put("type", type);
        params.put("ctId", ctId);
        params.put("cdId", cdId);
        // The flag argument is sent under the key "groupName".
        params.put("groupName",flag);
        return params;
    }

    public static void submitComplain(final ComplainItem item,final Handler handler,final int successWhat,final int onFailWhat){
        AuthHttpClient httpClient = new AuthHttpClient();
        RequestParams params = new RequestParams();
        params.put("type", String.valueOf(item.getType()));
        params.put("userName", item.getUserName());
        params.put("commentId", item.getCommentId());
        params.put("groupId", String.valueOf(item.getGroupId()));
        params.put("ctId", String.valueOf(item.getCtId()));
        params.put("cdId", String.valueOf(item.getCdId()));
        params.put("fileName",item.getFileName());
        // The same user name is also sent as "accessUser".
        params.put("accessUser", item.getUserName());
        String url = ApiUrls.addReportUrl;
        // Timeout in milliseconds: 4000 is four seconds.
        httpClient.setTimeout(4000);
        httpClient.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                // The body is decoded with the platform default charset.
                String response = new String(responseBody);
                // The response string rides in the message's obj field.
                Message message = handler.obtainMessage(successWhat, response);
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(i, headers, bytes, throwable);
                // A failure carries no body or status, only the failure code.
                handler.sendEmptyMessage(onFailWhat);
            }
        });
    }
}
