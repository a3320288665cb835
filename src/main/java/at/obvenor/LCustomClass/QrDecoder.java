/*
 * Reads a QR code from an image file and turns it into a QrResult delivered to a callback. The
 * constructor starts the work at once through SafeAsyncTask. The code text is then either passed
 * on as scanned, sent to finishWithCode (which fills in data from a stored record via CodeUtils or
 * from a server lookup by file name), or rejected. Every outcome is posted to ResultHandler as
 * message 0 (failure, with a toast) or message 1 (a map of code_content, subtitle, file_public and
 * file_security). The handler builds the QrResult and holds the decoder only weakly.
 */
package at.obvenor.LCustomClass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.R;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QrDecoder {
    private Context context;
    private QrCallback callback;
    private String imagePath = "";
    private String fileName = "";
    /**
     * The part of fileName before the first underscore, compared with the user in a scanned stamp
     * code; for example, "u42_7.jpg" gives "u42". A name without an underscore makes substring
     * throw in the constructor.
     */
    private String codePrefix = "";
    private ResultHandler handler;

    public QrDecoder(Context context, String imagePath, String fileName, QrCallback callback) {
        this.context = context;
        this.imagePath = imagePath;
        this.fileName = fileName;
        this.callback = callback;
        codePrefix = fileName.substring(0, fileName.indexOf("_"));
        // Created in the constructor, so it binds to the constructing thread's looper, and the
        // callback runs on that thread.
        handler = new ResultHandler(this);
        startDecode();
    }

    @SuppressLint("StaticFieldLeak")
    private void startDecode() {
        new SafeAsyncTask<Void, Void, String, QrDecoder>(this) {
            @Override
            protected String runInBackground(QrDecoder realThis, Void... params) {
                Bitmap bm = BitmapFactory.decodeFile(imagePath);
                if (bm != null) {
                    String ercode = ImageUtils.decodeQrText(bm);
                    if (!TextUtils.isEmpty(ercode)) {
                        // Only stamp-format codes go further; any other readable code fails with
                        // message 0.
                        boolean isStampMessage = UrlFilter.isStampMessage(ercode);
                        if (isStampMessage) {
                            String user = ShareUrlParser.parseUser(ercode);
                            // A code that belongs to this file's user is completed from the record
                            // or the server. A code that belongs to another user is returned as
                            // scanned, with an empty subtitle and no public or security data.
                            if (user.equals(codePrefix)) {
                                finishWithCode(ercode);
                            } else {
                                Map<String,String> codeMap = new HashMap<>();
                                codeMap.put("code_content",ercode);
                                codeMap.put("subtitle","");
                                handler.sendMessage(Message.obtain(handler,1,codeMap));
                            }
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        // When no code can be read, or the file cannot be decoded, finishWithCode
                        // still runs with an empty string so that a stored or server code can be
                        // used instead.
                        finishWithCode("");
                    }
                } else {
                    finishWithCode("");
                }
                return null;
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void finishWithCode(String scanCode) {
        Map<String,String> codeMap = new HashMap<>();
        codeMap = CodeUtils.loadCodeRecord(context, fileName);
        // A non-empty local record wins, and no request is made.
        if (codeMap.size() != 0) {
            //本地存有该文件的二维码记录
            if(TextUtils.isEmpty(scanCode)) {
                scanCode = codeMap.get("code_content");
            }
            // ShareUrlParser.parseTime(scanCode) gives the text to replace, and every occurrence
            // of that text becomes the file name's suffix.
            scanCode = scanCode.replace(ShareUrlParser.parseTime(scanCode),ShareUrlParser.parseSuffix(fileName));
            codeMap.put("code_content",scanCode);
            handler.sendMessage(Message.obtain(handler,1,codeMap));
        } else {
            String getQrcodeUrl = ApiUrls.getMainUrl("getSnapshot");
            OrderedStringMap params = new OrderedStringMap();
            params.putEntry("fileName", fileName);
            HttpPoster poster = new HttpPoster();
            String qrcodeResult = poster.post(getQrcodeUrl, params);
            // "networkError" is HttpPoster's failure sentinel, not data from the server.
            if (!qrcodeResult.equals("networkError")) {
                Gson gson = new Gson();
                // Gson parses the raw List into maps whose numbers come back as Double, so a
                // publicFlag of 1 is stored as "1.0". Only the first entry is used.
                List<Map<String, Object>> qrList = gson.fromJson(qrcodeResult, List.class);
                if (qrList.size() == 0) {
                    handler.sendEmptyMessage(0);
                } else {
                    codeMap = new HashMap<>();
                    if(TextUtils.isEmpty(scanCode)) {
                        scanCode = qrList.get(0).get("erCode").toString();
                    }
                    scanCode = scanCode.replace(ShareUrlParser.parseTime(scanCode),ShareUrlParser.parseSuffix(fileName));

                    codeMap.put("code_content",scanCode);
                    Object subtitle = qrList.get(0).get("subtitle");
                    if(subtitle!=null) {
                        codeMap.put("subtitle", subtitle.toString());
                    }else {
                        codeMap.put("subtitle","");
                    }
                    // publicFlag and antiFake are copied only when present; antiFake holds JSON
                    // that the handler later parses for edgeVersion.
                    if(qrList.get(0).get("publicFlag")!=null)
                        codeMap.put("file_public", qrList.get(0).get("publicFlag").toString());
                    if(qrList.get(0).get("antiFake")!=null)
                        codeMap.put("file_security", qrList.get(0).get("antiFake").toString());
                    handler.sendMessage(Message.obtain(handler,1,codeMap));

                }
            } else {
                handler.sendEmptyMessage(0);
            }
        }
    }

    public interface QrCallback {
        void finish(QrResult result);
    }
    private void notifyResult(QrResult result) {
        if(callback!=null) {
            callback.finish(result);
        }
    }
    public static class QrResult {
        private boolean success = false;
        private String content = "";
        private String subtitle = "";
        private String filePublic = "";
        private String edgeVersion = "";

        public QrResult(boolean success, String content, String subtitle, String filePublic, String edgeVersion) {
            this.success = success;
            this.content = content;
            this.subtitle = subtitle;
            this.filePublic = filePublic;
            this.edgeVersion = edgeVersion;
        }

        public boolean getSuccess() {
            return success;
        }

        public String getContent() {
            return content;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getFilePublic() {
            return filePublic;
        }

        public String getEdgeVersion() {
            return edgeVersion;
        }
    }

    /**
     * Static, with a weak reference, so a pending message does not keep the decoder and its
     * context alive; if the decoder is gone, the message is dropped.
     */
    static class ResultHandler extends Handler {
        private WeakReference<QrDecoder> owner;

        public ResultHandler(QrDecoder host) {
            owner = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            QrDecoder host = owner.get();
            if(host==null) return;
            switch (msg.what) {
                case 0: {
                    // Failure results carry empty strings, including an empty edgeVersion, unlike
                    // the "0" default used for message 1.
                    host.notifyResult(new QrResult(false,"","","",""));
                    ToastUtil.showToast(host.context, R.string.file_error_erceoder, Toast.LENGTH_SHORT);
                    break;
                }
                case 1: {
                    Map<String,String> codeMap = (Map<String, String>) msg.obj;
                    String scanCode = codeMap.get("code_content").toString();
                    String subtitle = "";
                    if(codeMap.get("subtitle")!=null) {
                        subtitle = codeMap.get("subtitle").toString();
                    }
                    String filePublic = "";
                    if(codeMap.get("file_public")!=null) {
                        filePublic = codeMap.get("file_public").toString();
                    }
                    // edgeVersion stays "0" when file_security is missing or empty, or when its
                    // JSON has no edgeVersion key.
                    String security = MapUtil.getString(codeMap, "file_security", "");
                    String version = "0";
                    if (!security.equals("")) {
                        Map<String, String> stringStringMap = JsonParser.toMap(security, new Gson());
                        version = MapUtil.getString(stringStringMap, "edgeVersion", "0");
                    }
                    // Success depends only on a non-empty code. For example, a record with an
                    // empty code_content gives success false but keeps the subtitle and other
                    // fields.
                    if(TextUtils.isEmpty(scanCode)) {
                        host.notifyResult(new QrResult(false,scanCode,subtitle,filePublic,version));
                    }else {
                        host.notifyResult(new QrResult(true,scanCode,subtitle,filePublic,version));
                    }

                    break;
                }
            }
        }
    }
}
