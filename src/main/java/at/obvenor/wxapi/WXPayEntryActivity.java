package at.obvenor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.MyApplication;
import at.obvenor.R;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.Map;

/**
 * WeChat Pay. The pay screens start it for a result with "payReqJson", the order that the pay
 * server prepared (appid, partnerid, prepayid, package, noncestr, timestamp, sign). It hands the
 * order to WeChat, which answers here (the SDK calls this class by name), and gives the answer's
 * errCode back as "resultCode": 0 paid, -2 cancelled, anything else failed.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.api == null || !MyApplication.api.isWXAppInstalled()) {
            ToastUtil.showToast(this, R.string.NotInstalledWeixin, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        String payReqJson = getIntent().getStringExtra("payReqJson");
        if (payReqJson != null) {
            Map order = new Gson().fromJson(payReqJson, Map.class);
            PayReq req = new PayReq();
            req.appId = valueOf(order, "appid");
            req.partnerId = valueOf(order, "partnerid");
            req.prepayId = valueOf(order, "prepayid");
            req.packageValue = valueOf(order, "package");
            req.nonceStr = valueOf(order, "noncestr");
            req.timeStamp = valueOf(order, "timestamp");
            req.sign = valueOf(order, "sign");
            if (!MyApplication.api.sendReq(req)) {
                finish();
                return;
            }
        }
        MyApplication.api.handleIntent(getIntent(), this);
    }

    private static String valueOf(Map order, String key) {
        Object value = order.get(key);
        if (value instanceof Double && ((Double) value) == Math.floor((Double) value)) {
            // Gson reads every JSON number as a double; WeChat wants the plain digits.
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? "" : value.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        MyApplication.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent result = new Intent();
            result.putExtra("resultCode", baseResp.errCode);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
