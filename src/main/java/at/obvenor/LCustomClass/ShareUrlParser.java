/*
 * Cuts fields out of share links by fixed markers, assuming the order Id=, Gname=, From= or Time=,
 * &Stamp=, &User=, &Other= and an optional trailing ?P, ?V or ?A type tag. The parsers catch
 * exceptions and return "" when a substring call fails, as with a missing end marker; a missing
 * start marker does not fail but shifts the cut. buildDisplayName makes user_time names that
 * getLocalFile maps to paths under the MediaFiles directories, and the rest mask or split plain
 * strings.
 */
package at.obvenor.LCustomClass;

import at.obvenor.LCustomClass.media.MediaFiles;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ShareUrlParser {

    public static String parseOther(String share_url) {
        String other = "";
        try {
            // The type tag is cut off the end, so "&Other=abc?V" gives "abc"; with no tag the
            // value runs to the end of the link.
            if (share_url.endsWith("?P")) {
                other = share_url.substring(share_url.indexOf("Other=") + "Other=".length(), share_url.indexOf("?P"));
            } else if (share_url.endsWith("?V")) {
                other = share_url.substring(share_url.indexOf("Other=") + "Other=".length(), share_url.indexOf("?V"));
            } else if (share_url.endsWith("?A")) {
                other = share_url.substring(share_url.indexOf("Other=") + "Other=".length(), share_url.indexOf("?A"));
            } else other = share_url.substring(share_url.indexOf("Other=") + "Other=".length());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return other;
    }

    public static String parseTime(String share_url) {
        String time = "";
        try {
            // Ends just before "&Stamp"; without that marker indexOf gives -1, substring throws
            // and "" is returned.
            time = share_url.substring(share_url.indexOf("Time=") + "Time=".length(), share_url.indexOf("&Stamp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String parseUser(String share_url) {
        String user = "";
        try {
            user = share_url.substring(share_url.indexOf("User=") + "User=".length(), share_url.indexOf("&Other"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    public static String parseStamp(String share_url) {
        String stamp = "";
        try {
            stamp = share_url.substring(share_url.indexOf("Stamp=") + "Stamp=".length(), share_url.indexOf("&User"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stamp;
    }

    public static String parseGroupName(String share_url) {
        String groupName = "";
        try {
            if (share_url.contains("From=")) {
                // The -1 drops the one separator character before the next marker, so
                // "Gname=trip&From=" gives "trip". From= is checked before Time=, and a link with
                // neither gives "".
                groupName = share_url.substring(share_url.indexOf("Gname=") + "Gname=".length(), share_url.indexOf("From=") - 1);
            } else if (share_url.contains("Time=")) {
                groupName = share_url.substring(share_url.indexOf("Gname=") + "Gname=".length(), share_url.indexOf("Time=") - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupName;
    }

    public static String parseId(String share_url) {
        String id = "";
        try {
            id = share_url.substring(share_url.indexOf("Id=") + "Id=".length(), share_url.indexOf("Gname") - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String parseGroupId(String share_url) {
        String id = "";
        try {
            if (share_url.contains("GroupId=")) {
                // The group id runs to the end of the link, so it must be the last field.
                id = share_url.substring(share_url.indexOf("GroupId=") + "GroupId=".length(), share_url.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**把远程文件名开头的AT及之前的部分换成前缀
     * @param remotePath 远程文件的路径
     * @param prefix 前缀
     */
    public static String buildFileName(String remotePath, String prefix) {
        // Given "/dir/ATxyz.jpg" and prefix "P", the result is "P_xyz.jpg". A name
        // MediaFiles.isVideoFile accepts is upper-cased first, extension included. With no "AT" in
        // the name, indexOf gives -1 and only the first character is dropped.
        File remoteFile = new File(remotePath);
        String fileName = remoteFile.getName();

        if(MediaFiles.isVideoFile(fileName))
            fileName = fileName.toUpperCase();

        fileName = fileName.substring(fileName.indexOf("AT") + "AT".length());

        return prefix + "_" + fileName;
    }

    /**用分享链接里的用户和时间拼出文件名，扩展名按结尾的?P、?V、?A决定
     * */
    public static String buildDisplayName(String remotePath) {
        // With user "u1", time "123" and a trailing ?V the name is "u1_123.MP4". ?P and untagged
        // links give .JPG and ?A gives .m4a; a field that fails to parse is left empty.
        String user = parseUser(remotePath);
        String time = parseTime(remotePath);

        String displayName = "";
        try {
            if (remotePath.endsWith("?P")) {
                displayName = user + "_" + time + ".JPG";
            } else if (remotePath.endsWith("?V")) {
                displayName = user + "_" + time + ".MP4";
            } else if (remotePath.endsWith("?A")) {
                displayName = user + "_" + time + ".m4a";
            } else {
                displayName = user + "_" + time + ".JPG";
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return displayName;
    }

    /**
     * Reverses buildDisplayName: the text after the first "_" gets an "AT" prefix, so a video
     * "u1_123.MP4" maps to cameraDir/"AT123.mp4". Audio goes to recordingsDir and images to
     * cameraDir. A name matching none of the checks, or a null name, gives new File("").
     */
    public static File getLocalFile(String displayName) {
        File browseFile = null;

        try {
            String atID = displayName.substring(displayName.indexOf("_") + 1);
            if (MediaFiles.isAudioFile(displayName)) {
                browseFile = new File(MediaFiles.recordingsDir, "AT"+atID);
            } else if (MediaFiles.isVideoFile(displayName)) {
                browseFile = new File(MediaFiles.cameraDir, "AT"+ atID.toLowerCase());
            } else if (MediaFiles.isImageFile(displayName)) {
                browseFile = new File(MediaFiles.cameraDir, "AT"+atID);
            }else browseFile = new File("");
        }catch (Exception e){
            browseFile = new File("");
        }

        return browseFile;
    }

    public static String parseDateText(String share_url) {
        String dateText = "";
        try {
            // Reads the year from characters 0 to 3, the month from 4 and 5 and the day from 6 and
            // 7, joined with 年, 月 and 日; a time shorter than 8 characters gives "".
            String rawTimeText = share_url.substring(share_url.indexOf("Time=") + "Time=".length(), share_url.indexOf("&Stamp"));
            dateText = rawTimeText.substring(0, 4) + "年" + rawTimeText.substring(4, 6)
                    + "月" + rawTimeText.substring(6, 8) + "日";
        }catch (Exception e){
            e.printStackTrace();
        }

        return dateText;
    }

    /**
     * 显示星期几和时分秒
     */
    public static String parseDateWithWeekday(String share_url) {
        String timeString = "";
        try {
            String rawTimeText = share_url.substring(share_url.indexOf("Time=") + "Time=".length(), share_url.indexOf("&Stamp"));
            String year = rawTimeText.substring(0, 4);
            String month = rawTimeText.substring(4, 6);
            String day = rawTimeText.substring(6, 8);
            String hour = rawTimeText.substring(8, 10);
            String minute = rawTimeText.substring(10, 12);
            String second = rawTimeText.substring(12, 14);
            // The time of day comes from characters 8 to 13, so a shorter time fails before this
            // line and "" is returned.
            timeString = hour + ":" + minute + ":" + second;

            String dateString = year + "-" + month + "-" + day;
            // 创建SimpleDateFormat对象，定义日期字符串的格式
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
            Calendar cal = Calendar.getInstance();
            // 将日期字符串解析为Date对象
            try {
                // If parsing fails the exception is only printed and the calendar keeps the
                // current date, so the weekday shown is today's.
                cal.setTime(sdf.parse(dateString));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 获取指定日期是星期几
            int wek = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (wek < 0) {
                wek = 0;
            }

            return weekDays[wek] + " " + timeString;

        }catch (Exception e){
            e.printStackTrace();
        }

        // Reached only after an exception, returning "" or, if the failure came later, the bare
        // time of day.
        return timeString;
    }

    /**
     * 比如，"AUD_20200626150325.m4a"
     * 此方法返回"AUD"
     */
    public static String parseTypePrefix(String fileName) {
        String typePrefix = "";
        try {
            // A name without "_" makes indexOf return -1, substring throws and "" is returned.
            typePrefix = fileName.substring(0, fileName.indexOf("_"));
        }catch (Exception e){}
        return typePrefix;
    }

    /**
     * 比如，"AUD_20200626150325.m4a"
     * 此方法返回"20200626150325" //去掉后缀
     */
    public static String parseSuffix(String fileName) {
        String suffix = "";
        try {
            // If "." is missing or comes before "_", substring throws and "" is returned; a name
            // with no "_" gives everything before the first ".".
            suffix = fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf("."));
        }catch (Exception e){}
        return suffix;
    }

    public static String maskPhone(String phone){
        try {
            // Keeps the first three and last four characters, so "12345678901" becomes
            // "123****8901". Input shorter than seven characters, or null, makes substring throw
            // and is returned unchanged.
            String toBeMasked = phone.substring(3, phone.length() - 4);
            phone = phone.replace(toBeMasked, "****");
        }catch (Exception e){
        }
        return phone;
    }

    public static String maskEmail(String email){
        try {
            String username = email.substring(0,email.indexOf("@"));
            // The end index email.indexOf("@") equals the username length, so the second half of
            // the username is masked; a six-character username keeps its first three. Without "@"
            // the input is returned unchanged.
            String toBeMasked = username.substring(username.length()/2, email.indexOf("@"));
            email = email.replace(toBeMasked, "****");
        }catch (Exception e){

        }
        return email;
    }

    public static String maskName(String name){
        try {
            // Keeps two characters from each end, so "abcdef" becomes "ab***ef" and "abc" becomes
            // "ab***bc"; a name shorter than two characters is returned unchanged.
            String first2 = name.substring(0, 2);
            String last2 = name.substring(name.length() - 2, name.length());
            name = first2 + "***" + last2;
        }catch (Exception e){
        }
        return name;
    }

    /**去掉点和后面的内容，如“.mp4”，“.zip”，“.m3u8”等*/
    public static String stripExtension(String fileName){
        String strippedName = "";
        try {
            // Cuts at the first ".", so "a.b.mp4" gives "a"; a null name throws inside the try and
            // "" is returned.
            if(!fileName.contains("."))
                return fileName;
            else strippedName = fileName.substring(0, fileName.indexOf("."));
        }catch (Exception e){
        }
        return strippedName;
    }
}
