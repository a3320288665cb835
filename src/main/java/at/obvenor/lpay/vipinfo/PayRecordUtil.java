/*
 * Fetches a user's property record from the pay server by username, copies the VIP level and
 * several counts into AppPrefs, then, if the home screen's static handler exists, sends it an
 * empty message 5. A failed request is ignored and leaves the stored properties as they were.
 */
package at.obvenor.lpay.vipinfo;

import android.content.Context;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;

public class PayRecordUtil {
    public static void queryUserProperty(final Context context, String str) {
        String url = ApiUrls.getPayUrl("property");
        RequestParams params = new RequestParams();
        params.put("username", str);

        new AuthHttpClient().sendPayRequest(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int setupDate, Header[] headers, byte[] auser) {
                super.onSuccess(setupDate, headers, auser);
                // Gson parses into an untyped Map, so JSON numbers come out as Double. That is why
                // remainCount can be cast to double.
                Map nui = new Gson().fromJson(new String(auser), Map.class);

                // -1 marks a response without vipLevel. The count fields fall back to 0 instead.
                int vipLevel = MapUtil.getInt(nui, "vipLevel", -1);
                MapUtil.getString(nui, "vipDeadline", null);
                int remainRecord = MapUtil.getInt(nui, "connectCount", 0);
                int remainVideo = MapUtil.getInt(nui, "topCount", 0);
                int baseDayRecord = MapUtil.getInt(nui, "maxVideoTime", 0);
                int baseDayVideo = MapUtil.getInt(nui, "maxRecordTime", 0);
                // Read directly rather than through MapUtil; a missing or null remainCount
                // is stored as 0 like the other count fields.
                double vipPicRemain = nui.get("remainCount") != null ? (double) nui.get("remainCount") : 0;
                AppPrefs.saveUserProperties(context, vipPicRemain, remainVideo, remainRecord, baseDayVideo, baseDayRecord, vipLevel);
                // The handler is static and null when the home screen has not set it, so the
                // notification is skipped then while the properties are still saved.
                if (UHomeActivity.messageHandler != null) {
                    UHomeActivity.messageHandler.sendEmptyMessage(5);
                }
            }

            @Override
            public void onFailure(int setupDate, Header[] headers, byte[] auser, Throwable ttf) {
                super.onFailure(setupDate, headers, auser, ttf);
            }
        });
    }
}
