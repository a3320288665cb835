/*
 * Records captured media in two local stores and reads back per-file code data. The two upload
 * methods measure the file, pack location and optional orientation angles as JSON, and insert a
 * row through FileCodeDbHelper with retries. They then add an upload row through PictureDbHelper,
 * tagged with the saved user name and a media type. The load methods query the same
 * "atimespace_codepic" helper by file name and read the first matching row. The parse methods
 * decode code_content, a JSON array whose first object holds fields such as antiFake, photoParams
 * and erCode, and return empty values when anything fails.
 */
package at.obvenor.Lvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;

import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Limagegroup.map.geo.MapPoint;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.camera2.Place;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.model.FileInfoRecord;
import at.obvenor.util.SinglePictureLoader;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件编码信息工具类。
 */
public class CodeUtils {

    /*保存拍照上传信息*/
    public static void uploadCameraInfo(Context context, String codeContent, Place place) {
        //获取文件字节大小
        FileCodeDbHelper fileCodeDbHelper = new FileCodeDbHelper(context, "atimespace_codepic", null);
        // Size stays 0 when the path does not exist or the stream cannot be opened. Otherwise it
        // is the byte count the stream reports as available, and it is stored later as a string.
        long length = 0;
        File file = new File(codeContent);
        if (file.exists()) {
            try (FileInputStream is = new FileInputStream(file)) {
                length = is.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //保存图片信息到本地数据库
        String file_name = ShareUrlParser.buildDisplayName(place.getDescription());
        //添加图片上传状态 photo_upload_status
        String photo_upload_status = "N";
        //code_content中存储字段值
        Map<String, String> code_content_map = new HashMap<String, String>();
        // Each value is written as a JSON string, so latitude appears as "39.9" rather than 39.9.
        // The coordinate key marks the pair as gcj02, and edgeVersion is written only by this
        // camera variant.
        code_content_map.put("latitude", String.valueOf(place.getLatitude()));
        code_content_map.put("longitude", String.valueOf(place.getLongitude()));
        code_content_map.put("location", place.getAddress());
        code_content_map.put("coordinate", "gcj02");
        code_content_map.put("edgeVersion", "1");
        Gson gson = new Gson();
        String code_content = gson.toJson(code_content_map);
        String code_photo_params = "";
        //判断是否有AR姿态信息
        double[] arPhotoParams = place.getPosition();
        // A value of -1000 in any of the three slots means no orientation, so code_photo_params
        // stays "". Reading index 2 needs an array of at least three entries.
        if (arPhotoParams[0] != -1000 && arPhotoParams[1] != -1000 &&
                arPhotoParams[2] != -1000) {
            //保存AR姿态信息数据
            Map<String, String> arPhotoParamsMap = new HashMap<String, String>();
            arPhotoParamsMap.put("rotationX", String.valueOf(arPhotoParams[0]));
            arPhotoParamsMap.put("rotationY", String.valueOf(arPhotoParams[1]));
            arPhotoParamsMap.put("rotationZ", String.valueOf(arPhotoParams[2]));
            code_photo_params = gson.toJson(arPhotoParamsMap);
        }
        //保存值文件url和对应文件编码路径到本地sqlite
        //insert是返回主键ID，当值为-1时，表示插入数据失败
        long res = fileCodeDbHelper.insertFile(file_name, place.getDescription(), "", String.valueOf(length), code_content, "", photo_upload_status,
                code_photo_params);
        //如果插入数据失败，尝试插入三次
        if (res == -1) {
            // After a first insert returns -1, up to three more attempts run, four in total, and
            // the loop stops at the first id that is not -1. A final -1 is not reported, and the
            // upload row below is still added.
            for(int i = 0; i<3; i++){
                res = fileCodeDbHelper.insertFile(file_name, place.getDescription(), "", String.valueOf(length), code_content, "", photo_upload_status,
                        code_photo_params);
                if(res != -1){
                    break;
                }
            }
        }

        //在数据库上传表中添加该记录
        SharedPreferences sharedPreferences = context.getSharedPreferences("at.obvenor",
                Context.MODE_PRIVATE);
        // An absent user name becomes "", which goes into the upload record unchanged.
        String userName = sharedPreferences.getString("userName", "");
        String file_display_name = ShareUrlParser.parseSuffix(file_name);
        // file_url is built from the same description as file_name, so both hold the same value.
        String file_url = ShareUrlParser.buildDisplayName(place.getDescription());
        String type = "1";
        // The type is chosen from file_name: "2" for video, else "5" for audio, else "1". The
        // video check runs first.
        if (MediaFiles.isVideoFile(file_name)) {
            type = "2";
        } else if (MediaFiles.isAudioFile(file_name)) {
            type = "5";
        }
        String latitude = String.valueOf(place.getLatitude());
        String longitude = String.valueOf(place.getLongitude());
        String location = place.getAddress();
        String notification = "N";
        String notificationMsg = file_display_name;
        PictureDbHelper pictureDbHelper = new PictureDbHelper(context);
        // The constructor takes longitude before latitude. The flag "N" and the display name as
        // the message are set before the row is added.
        FileInfoRecord fileInfoRecord = new FileInfoRecord(file_name, userName, file_display_name,
                longitude, latitude, location);
        fileInfoRecord.setFileUrl(file_url);
        fileInfoRecord.setType(type);
        fileInfoRecord.setNotification(notification);
        fileInfoRecord.setNotificationMsg(notificationMsg);
        pictureDbHelper.addUploadRecord(fileInfoRecord);

    }

    /**
     * 保存拍照上传相关信息。
     */
    public static void uploadPhotoInfo(Context context, String codeContent, PhotoInfo info) {
        //获取文件字节大小
        FileCodeDbHelper fileCodeDbHelper = new FileCodeDbHelper(context, "atimespace_codepic", null);
        long length = 0;
        File file = new File(codeContent);
        if (file.exists()) {
            try (FileInputStream is = new FileInputStream(file)) {
                length = is.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //保存图片信息到本地数据库
        String file_name = ShareUrlParser.buildDisplayName(info.label);
        //添加图片上传状态 photo_upload_status
        String photo_upload_status = "N";
        //code_content中存储字段值
        Map<String, String> code_content_map = new HashMap<String, String>();
        // Here latitude comes from posX, longitude from posY and location from text, and no
        // edgeVersion key is written.
        code_content_map.put("latitude", String.valueOf(info.posX));
        code_content_map.put("longitude", String.valueOf(info.posY));
        code_content_map.put("location", info.text);
        code_content_map.put("coordinate", "gcj02");
        Gson gson = new Gson();
        String code_content = gson.toJson(code_content_map);
        String code_photo_params = "";
        //判断是否有AR姿态信息
        if (info.scaleY != -1000 && info.angle != -1000 &&
                info.scaleX != -1000) {
            //保存AR姿态信息数据
            Map<String, String> arPhotoParamsMap = new HashMap<String, String>();
            // These are written only when none of the three values equals -1000. scaleX goes to
            // rotationZ, scaleY to rotationX and angle to rotationY.
            arPhotoParamsMap.put("rotationZ", String.valueOf(info.scaleX));
            arPhotoParamsMap.put("rotationX", String.valueOf(info.scaleY));
            arPhotoParamsMap.put("rotationY", String.valueOf(info.angle));
            code_photo_params = gson.toJson(arPhotoParamsMap);
        }
        //保存值文件url和对应文件编码路径到本地sqlite
        //insert是返回主键ID，当值为-1时，表示插入数据失败
        long res = fileCodeDbHelper.insertFile(file_name, info.label, info.category, String.valueOf(length), code_content, "", photo_upload_status,
                code_photo_params);
        //如果插入数据失败，尝试插入三次
        if (res == -1) {
            // This follows the same retry rule as the camera variant: at most three extra inserts
            // after an initial -1.
            for(int i = 0; i<3; i++){
                res = fileCodeDbHelper.insertFile(file_name, info.label, info.category, String.valueOf(length), code_content, "", photo_upload_status,
                        code_photo_params);
                if(res != -1){
                    break;
                }
            }
        }

        //在数据库上传表中添加该记录
        SharedPreferences sharedPreferences = context.getSharedPreferences("at.obvenor",
                Context.MODE_PRIVATE);
        String userName = sharedPreferences.getString("userName", "");
        // Unlike the camera variant, the picture is also saved through SinglePictureLoader with
        // the user name before the upload row is built.
        SinglePictureLoader.saveCodePicture(context, file_name, userName);
        String file_display_name = ShareUrlParser.parseSuffix(file_name);
        String file_url = ShareUrlParser.buildDisplayName(info.label);
        String type = "1";
        if (MediaFiles.isVideoFile(file_name)) {
            type = "2";
        } else if (MediaFiles.isAudioFile(file_name)) {
            type = "5";
        }
        // The upload row uses the same posX/posY pairing as code_content, so both stores agree.
        String latitude = String.valueOf(info.posX);
        String longitude = String.valueOf(info.posY);
        String location = info.text;
        String notification = "N";
        String notificationMsg = file_display_name;
        PictureDbHelper pictureDbHelper = new PictureDbHelper(context);
        FileInfoRecord fileInfoRecord = new FileInfoRecord(file_name, userName, file_display_name,
                longitude, latitude, location);
        fileInfoRecord.setFileUrl(file_url);
        fileInfoRecord.setType(type);
        fileInfoRecord.setNotification(notification);
        fileInfoRecord.setNotificationMsg(notificationMsg);
        pictureDbHelper.addUploadRecord(fileInfoRecord);

    }

    /*根据filePath获取文件code对应的信息*/
    public static Map<String, String> loadCodeRecord(Context context, String filePath) {
        // Returns the first row found for filePath, or a new empty map when none match. Any later
        // rows are ignored.
        Map<String, String> map = new HashMap<>();
        FileCodeDbHelper dbHelper = new FileCodeDbHelper(context, "atimespace_codepic", null);
        List<Map> maps = dbHelper.findByFileName(filePath);
        if (maps.size() == 0) {
            return map;
        }
        return maps.get(0);
    }

    /*根据filePath获取文件code内容code_content*/
    public static String loadCodeContent(Context context, String filePath) {
        FileCodeDbHelper dbHelper = new FileCodeDbHelper(context, "atimespace_codepic", null);
        List<Map> maps = dbHelper.findByFileName(filePath);
        if (maps.size() == 0) {
            return "";
        }
        // A row is expected to carry a code_content value. "" is returned only when no row
        // matches.
        return maps.get(0).get("code_content").toString();
    }

    /*根据filePath获取文件备注file_remarks*/
    public static String loadFileRemarks(Context context, String filePath) {
        FileCodeDbHelper dbHelper = new FileCodeDbHelper(context, "atimespace_codepic", null);
        List<Map> maps = dbHelper.findByFileName(filePath);
        if (maps.size() == 0) {
            return "";
        }
        // A missing or null file_remarks column gives "" rather than "null".
        Object values = maps.get(0).get("file_remarks");
        if (values == null) {
            return "";
        }
        return values.toString();
    }

    /*根据filePath获取本地字节文件大小file_size*/
    public static String loadFileSize(Context context, String filePath) {
        FileCodeDbHelper dbHelper = new FileCodeDbHelper(context, "atimespace_codepic", null);
        List<Map> maps = dbHelper.findByFileName(filePath);
        if (maps.size() == 0) {
            return "";
        }
        // The upload methods stored file_size as decimal text, so this returns that string, or "0"
        // if the file could not be measured.
        Object values = maps.get(0).get("file_size");
        if (values == null) {
            return "";
        }
        return values.toString();
    }

    /**
     * 生成防伪信息的Span Text对象
     *
     * @param code_content 原始的标签对象
     * @return 防伪信息 Span Text对象
     */
    public static SpannableStringBuilder buildAntiFakeSpan(String code_content) {
        SpannableStringBuilder antiSpan = new SpannableStringBuilder("");
        // An empty input returns an empty builder. A null input would throw here, outside the try.
        if (code_content.equals("")) {
            return antiSpan;
        }
        //存在防伪信息
        try {
            Gson gson = new Gson();
            // Gson maps the array to a List of Maps. The text of the antiFake entry is then parsed
            // a second time as a JSON object.
            List<Map> lists = gson.fromJson(code_content, List.class);
            if (lists.size() == 0) {
                return antiSpan;
            }
            String antiFakeStr = lists.get(0).get("antiFake").toString();
            Map antiFakeInfo = gson.fromJson(antiFakeStr, Map.class);
            if (antiFakeInfo == null) {
                return antiSpan;
            }
            // Without a latitude there is nothing to show. A missing longitude becomes "null",
            // which makes Double.valueOf throw below, and the catch returns the empty builder.
            if (antiFakeInfo.get("latitude") == null) {
                return antiSpan;
            }
            //存在防伪码信息
            String latitude = String.valueOf(antiFakeInfo.get("latitude"));
            String longitude =
                    String.valueOf(antiFakeInfo.get("longitude"));
            String location =
                    String.valueOf(antiFakeInfo.get("location"));
            if (location.equals("")) {
                return antiSpan;
            }
            //组合信息(纬度xx,经度xx 北京市xx)
            String latLongStr = "纬度" + latitude + ",经度" + longitude + "\n" + location;
            // Exactly 0,0 yields no text. For example, latitude 39.9, longitude 116.4 and location
            // X give two lines: 纬度39.9,经度116.4 and then X.
            if (Double.valueOf(latitude) == 0 && Double.valueOf(longitude) == 0) {
                return antiSpan;
            }
            antiSpan.append(latLongStr);
            String fontStr = "\n" + location;
            // The subclass turns on underlining in the paint each time the span is drawn.
            UnderlineSpan span = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };
            // The end index is where "\n"+location begins, which is the line break, so only the
            // coordinate line is underlined. In the example above, that is 纬度39.9,经度116.4.
            antiSpan.setSpan(span, 0, latLongStr.indexOf(fontStr),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        return antiSpan;
    }

    /**
     * 解析防伪信息位置坐标对象
     *
     * @param code_content 原始的标签对象
     * @return 生成的坐标对象
     */
    public static MapPoint parseAntiFakeLocation(String code_content) {
        if (code_content.equals("")) {
            //不存在防伪信息
            return new MapPoint();
        }
        try {
            Gson gson = new Gson();
            // There is no empty-list check here. An empty array, a missing antiFake or a null
            // location throws, and the catch returns an empty MapPoint.
            String antiFakeStr = ((Map) gson.fromJson(code_content, List.class).get(0)).get("antiFake").toString();
            Map antiFakeInfo = gson.fromJson(antiFakeStr, Map.class);
            //存在防伪码信息
            //坐标系 gcj02  bd09ll
            String latitude = String.valueOf(antiFakeInfo.get("latitude"));
            String longitude = String.valueOf(antiFakeInfo.get("longitude"));
            String location = antiFakeInfo.get("location").toString();
            String coordinate = "bd09ll";  // 默认没有的情况下为百度坐标
            if(antiFakeInfo.get("coordinate") != null) {
                coordinate = antiFakeInfo.get("coordinate").toString();
            }
            if (TextUtils.isEmpty(location)) {
                return new MapPoint();
            }
            double lat = Double.valueOf(latitude);
            double lng = Double.valueOf(longitude);
            // Both absolute values must be below 1e-8 for a reset. Latitude -33.8 with
            // longitude -70.6 is kept, as is -33.8 with 151.2.
            if (Math.abs(lat) < 0.00000001 && Math.abs(lng) < 0.00000001) {
                lat = 0;
                lng = 0;
                location = "";
            }
            // The coordinate passes through unchanged. Only near-zero pairs lose their location
            // text.
            return new MapPoint(lat, lng, location, coordinate);
        } catch (Exception e) {
        }
        return new MapPoint();
    }

    /*从code内容中获取拍照信息photoParams*/
    public static String extractPhotoParams(String code_content) {
        String result = "";
        try {
            Gson gson = new Gson();
            List<Map> lists = gson.fromJson(code_content, List.class);
            if (lists.size() == 0) {
                return result;
            }
            // A missing photoParams or unparsable input throws; the trace is printed and "" is
            // returned. Numeric values come back in Gson's Double form.
            result = lists.get(0).get("photoParams").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*上传删除文件*/
    public static void uploadAndDeleteFile(Context context, File file) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("at.obvenor",
                Context.MODE_PRIVATE);
        String userName = sharedPreferences.getString("userName", "");
        String filePath = file.getPath();
        //上传文件file_url
        String file_url = ShareUrlParser.buildFileName(filePath, userName);
        PictureDbHelper pictureDbHelper = new PictureDbHelper(context);
        FileInfoRecord fileInfoRecord = new FileInfoRecord(file_url, userName, "", "", "", "");
        fileInfoRecord.setNotification("N");
        // The delete record is added first and is kept even when the file is already gone. The
        // file is removed only if it exists.
        pictureDbHelper.addDeleteRecord(fileInfoRecord);
        if (file.exists()){
            file.delete();
        }
    }

    /*获取erCode*/
    public static String extractErCode(String code_content) {
        // The same rules as getFieldValue apply, so a missing erCode gives "".
        return getFieldValue(code_content, "erCode");
    }

    /*获去二维码指定Code字段信息，不存在时返回""*/
    public static String getFieldValue(String code_content, String field) {
        if (code_content.equals("")) {
            return "";
        }
        String result = "";
        try {
            Gson gson = new Gson();
            // Gson reads untyped numbers as Double, so {"erCode":5} in the first object yields
            // "5.0". A missing field throws inside the try and leaves "".
            List<Map> lists = gson.fromJson(code_content, List.class);
            if (lists.size() == 0) {
                return result;
            }
            result = lists.get(0).get(field).toString();
        } catch (Exception e) {
        }
        return result;
    }
}
