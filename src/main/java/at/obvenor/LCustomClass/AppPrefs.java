/*
 * Static helpers that keep small pieces of app state in several SharedPreferences files. Lists and
 * maps are stored as Gson JSON strings, and flags, counts and ids are stored directly. Each write
 * goes through an editor and apply(), so later reads in the same process see the value at once
 * while the disk write finishes in the background. saveTimelineMessage and saveJointMessage parse
 * message JSON whose keys match what TimelineBroadcaster sends. The title and search histories are
 * capped JSON lists kept oldest first, and clearAllCaches resets most of the files in one call.
 */
package at.obvenor.LCustomClass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import at.obvenor.R;
import at.obvenor.LCustomClass.database.JointInviteDbHelper;
import at.obvenor.LCustomClass.database.TimeLineDbHelper;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPrefs {

    /**
     * Overwrites the whole list, which getCloudFilePast hands back only once.
     */
    public static void saveCloudFilePast(Context context, List<String> pastList) {
        SharedPreferences preferences = context.getSharedPreferences("picCache", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(pastList);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cloudFilePastJson", json);
        editor.apply();
    }

    /**
     * Reads the list saved by saveCloudFilePast and then blanks it, so a second call returns an
     * empty list.
     */
    public static ArrayList<String> getCloudFilePast(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("picCache", Context.MODE_PRIVATE);
        String json = preferences.getString("cloudFilePastJson", "");
        ArrayList<String> past = new ArrayList<>();
        try {
            // A parse error is swallowed and leaves the empty list. An empty stored string makes
            // Gson return null, which the check below turns into a new empty list.
            past = (ArrayList<String>) new Gson().fromJson(json, (Type) List.class);
        } catch (Exception e) {
        }

        // The value is blanked whether or not parsing succeeded, so a list that fails to parse is
        // lost too.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cloudFilePastJson", "");
        editor.apply();
        if (past == null) return new ArrayList<>();

        return past;
    }

    /**
     * Unlike the past list, this JSON is not cleared on read; getCloudFileName returns it raw and
     * the caller parses it, getting "" before any save.
     */
    public static void saveCloudFileName(Context context, List<Map> fileNameList) {
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences("picCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cloudFileNameJson", gson.toJson(fileNameList));
        editor.apply();
    }

    public static String getCloudFileName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("picCache", Context.MODE_PRIVATE);
        return preferences.getString("cloudFileNameJson", "");
    }

    public static void saveSearchLastPublic(Context context, String publicId) {
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences("picCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("searchLastPublic", publicId);
        editor.apply();
    }

    public static String getSearchLastPublic(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("picCache", Context.MODE_PRIVATE);
        return preferences.getString("searchLastPublic", "");
    }

    /**
     * Lives in "updateCache", which clearAllCaches only patches, so this flag survives that call.
     */
    public static void setUpdateCloudAlbum(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isUpdateCloudAlbum", b);
        editor.apply();
    }

    /**
     * Only builds the path: the returned File is not created, so the caller must make it before
     * use.
     */
    public static File getCacheFile(Context context, String uniqueName) {
        String cachePath;
        // The external branch is taken when storage is mounted or the primary volume is not
        // removable. Even then getExternalCacheDir can return null, so the inner check is still
        // needed.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() != null) {//如果外部存储可用就用外部存储获取，
                cachePath = context.getExternalCacheDir().getPath();
            } else {
                cachePath = context.getCacheDir().getPath();//如果获取不到就用系统提供的内部存储
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Generic form of the setters below: passing "isUpdateAllSnapShot" has the same effect as
     * setUpdateAllSnapShot.
     */
    public static void setUpdateFlag(Context context, String key, boolean b) {
        SharedPreferences pref = context.getSharedPreferences("updateCache", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, b);
        editor.apply();
    }

    public static void setUpdateGroupAnimation(Context context, boolean b) {
        SharedPreferences pref = context.getSharedPreferences("updateCache", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("updateGroupAnimation", b);
        editor.apply();
    }

    public static void setUpdateAllSnapShot(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isUpdateAllSnapShot", b);
        editor.apply();
    }

    public static void setShowNavigation(Context context, boolean b) {
        SharedPreferences preferences = context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isShowNavigation", b);
        editor.apply();
    }

    /**
     * The entity is JSON with the keys sendTimelineUpdate writes. Each of the nine fields read
     * here must be present and non-null, because toString on a missing entry throws and leaves the
     * method before anything is stored. Keys such as fromNick, toNick and vipLevel are ignored.
     */
    public static void saveTimelineMessage(Context context, String entity, String myName) {
        String JID, time, id, firstPic, content, groupName, creator, type;
        Map msgMap = new Gson().fromJson(entity, Map.class);
        type = msgMap.get("type").toString();
        JID = msgMap.get("fromUser").toString();
        id = msgMap.get("toUser").toString();
        groupName = msgMap.get("groupName").toString();
        creator = msgMap.get("creator").toString();
        content = msgMap.get("content").toString();
        time = msgMap.get("time").toString();
        String commentID = msgMap.get("commentID").toString();
        firstPic = msgMap.get("firstPic").toString();

        // A new helper is built on each call with database name "atimespace_timeline" and version
        // 2.
        TimeLineDbHelper timeHandler = new TimeLineDbHelper(context, "atimespace_timeline", null, 2);
        timeHandler.saveMsg(JID, id, groupName, creator, commentID, content, time, type, firstPic);
    }

    /**
     * Dispatches on JType. An invite is inserted, a deleted invite is removed by group name and
     * creator, and an edit sets an unread flag; any other JType value changes nothing. groupName,
     * creator, inviteTime and JType must all be present even for a delete, since they are read
     * before the check.
     */
    public static void saveJointMessage(Context context, String entity) {
        JointInviteDbHelper jointDbHelper = new JointInviteDbHelper(context, "atimespace_jpublish", null);
        Map msgMap = new Gson().fromJson(entity, Map.class);
        String groupName = msgMap.get("groupName").toString();
        String creator = msgMap.get("creator").toString();
        String inviteTime = msgMap.get("inviteTime").toString();
        String jType = msgMap.get("JType").toString();
        if (jType.equals("JType_invite")) {
            jointDbHelper.insertInvite(groupName, creator, inviteTime);
        } else if (jType.equals("JType_delete_invite")) {
            jointDbHelper.deleteInvite(groupName, creator);
        } else if (jType.equals("JType_edited")) {
            // inviteName is read only in this branch, and sendJointInviteWithName is the sender
            // that includes it.
            String inviteName = msgMap.get("inviteName").toString();
            SharedPreferences pref = context.getSharedPreferences("jointUnreadEdited", context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            // The key joins three fields with "&", so group "Trip", creator "u1" and invite name
            // "u2" give "Trip&u1&u2"; clearAllCaches removes every such flag.
            edit.putBoolean(groupName + "&" + creator + "&" + inviteName, true);
            edit.apply();
        }
    }

    /**
     * A topCount of -1 keeps the stored userTopCount. It is written here as an int, the same as
     * saveUserProperties writes it.
     */
    public static void saveUserRemainCount(Context context, double remainCount, double topCount) {
        SharedPreferences pref = context.getSharedPreferences("userPropertySP", context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Stored as a string with exactly two decimals, so 12.5 becomes "12.50"; DecimalFormat
        // uses the default locale's decimal separator.
        edit.putString("userRemainCount", new DecimalFormat("0.00").format(remainCount));
        if (topCount != -1) {
            // The cast drops the fraction, so 7.9 is stored as 7.
            edit.putInt("userTopCount", (int) topCount);
        }
        edit.apply();
    }

    /**
     * Writes every user property in one apply; a topCount of -1 keeps the stored userTopCount, as
     * in saveUserRemainCount.
     */
    public static void saveUserProperties(Context context, double remainCount, int topCount, int userConnectCount, int recordTime, int videoTime, int vipLevel) {
        SharedPreferences pref = context.getSharedPreferences("userPropertySP", context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("userRemainCount", new DecimalFormat("0.00").format(remainCount));
        if (topCount != -1) {
            edit.putInt("userTopCount", topCount);
        }
        edit.putInt("userConnectCount", userConnectCount);
        edit.putInt("recordTime", recordTime);
        edit.putInt("videoTime", videoTime);
        edit.putInt("userVIPLevel", vipLevel);
        edit.apply();
    }

    /**
     * Returns the two-decimal string written by the savers, or "0" before any save.
     */
    public static String getUserRemainCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("userPropertySP", context.MODE_PRIVATE);
        return pref.getString("userRemainCount", "0");
    }

    /**
     * Reads an int key of "userPropertySP" such as userTopCount, userConnectCount, recordTime,
     * videoTime or userVIPLevel, giving 0 when absent. userRemainCount is stored as a string, so
     * getInt throws ClassCastException for it.
     */
    public static int getUserIntProperty(Context context, String whichProperty) {
        SharedPreferences pref = context.getSharedPreferences("userPropertySP", context.MODE_PRIVATE);
        return pref.getInt(whichProperty, 0);
    }

    /**
     * One value per otherID, overwritten on each save. clearAllCaches does not clear
     * "otherSnapShotSP", so these values outlive it.
     */
    public static void saveOtherSnapShot(Context context, String otherID, String value) {
        SharedPreferences pref = context.getSharedPreferences("otherSnapShotSP", context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(otherID, value);
        edit.apply();
    }

    public static String getOtherSnapShot(Context context, String otherID) {
        SharedPreferences pref = context.getSharedPreferences("otherSnapShotSP", context.MODE_PRIVATE);
        return pref.getString(otherID, "");
    }

    /**
     * Clears six preference files outright. It only patches "updateCache" and does not touch
     * "historySP" or "otherSnapShotSP", so title and search histories survive.
     */
    public static void clearAllCaches(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();

        SharedPreferences userPropertySP = context.getSharedPreferences("userPropertySP", context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = userPropertySP.edit();
        editor2.clear();
        editor2.apply();

        SharedPreferences cloudShowPicSP = context.getSharedPreferences("cloudShowPicSP", context.MODE_PRIVATE);
        editor2 = cloudShowPicSP.edit();
        editor2.clear();
        editor2.apply();

        preferences = context.getSharedPreferences("picCache", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.clear();
        editor.apply();

        // Not cleared: both flags are forced to true while other keys such as albumSpanCount and
        // isShowNavigation keep their values.
        preferences = context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean("isUpdateAllSnapShot", true);
        editor.putBoolean("updateLocalFileFlag", true);
        editor.apply();

        SharedPreferences jointUnreadEdited = context.getSharedPreferences("jointUnreadEdited", context.MODE_PRIVATE);
        editor = jointUnreadEdited.edit();
        editor.clear();
        editor.apply();

        SharedPreferences normalGroupCache = context.getSharedPreferences("normalGroupCache", context.MODE_PRIVATE);
        editor = normalGroupCache.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Appends a title to a list of at most five kept oldest first; a null or empty title is
     * ignored.
     */
    public static void addTitleHistory(Context context, String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences("historySP", Context.MODE_PRIVATE);
        String json = preferences.getString("titleHistory", "");
        List<String> titleHistory = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            titleHistory.add(title);
        } else {
            titleHistory = gson.fromJson(json, List.class);
            // A title already present returns early without being moved, so its place in the list
            // is unchanged.
            if (titleHistory.contains(title)) {
                return;
            }
            titleHistory.add(title);

            // The list is capped by dropping the oldest entry, so with a to e stored, adding f
            // leaves b, c, d, e, f.
            if (titleHistory.size() > 5) {
                titleHistory.remove(0);
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("titleHistory", gson.toJson(titleHistory));
        editor.apply();
    }

    public static List<String> getTitleHistory(Context context) {
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences("historySP", Context.MODE_PRIVATE);
        String json = preferences.getString("titleHistory", "");
        List<String> titleHistory = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            titleHistory = gson.fromJson(json, List.class);
        }
        // Reverses only the freshly parsed copy, so callers get newest first while the stored JSON
        // stays oldest first for addTitleHistory's index-0 drop.
        Collections.reverse(titleHistory);
        return titleHistory;
    }

    /**
     * Removes the first equal entry and writes the list back even when the title was not present.
     */
    public static void removeTitleHistory(Context context, String title) {
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences("historySP", Context.MODE_PRIVATE);
        String json = preferences.getString("titleHistory", "");
        List<String> titleHistory = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return;
        }
        titleHistory = gson.fromJson(json, List.class);
        titleHistory.remove(title);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("titleHistory", gson.toJson(titleHistory));
        editor.apply();
    }

    /**
     * Appends a search entry whose values are all strings. A title search first removes an earlier
     * entry with the same text, so that text moves to the end. A location search does the same
     * unless its text contains the nearby string; then it is numbered after the highest existing
     * nearby entry. Other types are appended without any check.
     */
    public static void addSearchHistory(Context context, String type, String text, double latitude, double longitude, int radius) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences("historySP", Context.MODE_PRIVATE);
        Map newMap = new HashMap();
        newMap.put("type", type);
        newMap.put("historyText", text);
        newMap.put("latitude", String.valueOf(latitude));
        newMap.put("longitude", String.valueOf(longitude));
        newMap.put("radius", String.valueOf(radius));

        String json = preferences.getString("searchHistory", "");
        List<Map> history = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            history = gson.fromJson(json, List.class);
            int maxIndex = -1;  // 初始化为-1，表示尚未找到相同前缀

            for (int i = 0; i < history.size(); i++) {
                // Every stored entry must carry historyText or toString throws. Only the first
                // match is removed, because the loop breaks after a removal.
                String historyItemHistoryText = history.get(i).get("historyText").toString();
                if (type.equals("title") && historyItemHistoryText.equals(text)) {
                    history.remove(i);
                    break;
                }

                if (type.equals("location")) {   // 如果地址包含“附近” 取已有记录中最高的数+1
                    if (text.contains(context.getString(R.string.nearby))) {
                        if (historyItemHistoryText.contains(context.getString(R.string.nearby))) {
                            // 检查当前历史记录项是否包含相同的前缀
                            // 获取当前历史记录项的数字后缀
                            try {
                                // The suffix is taken from the fifth character onward. An entry
                                // with nothing there counts as 1, and one that is shorter than
                                // four characters or has a non-numeric suffix is skipped.
                                String currentSuffix = historyItemHistoryText.substring(4);
                                if (TextUtils.isEmpty(currentSuffix)) {
                                    currentSuffix = "1";
                                }
                                // 更新最大数字索引
                                int currentIndex = Integer.valueOf(currentSuffix);
                                if (currentIndex > maxIndex) {
                                    maxIndex = currentIndex;
                                }
                            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                            }
                        }
                    } else {
                        if (historyItemHistoryText.equals(text)) {
                            history.remove(i);
                            break;
                        }
                    }
                }
            }
            // 如果找到了相同的前缀，则将数字部分加1作为新内容的一部分
            if (maxIndex != -1) {
                // The first nearby search finds no nearby entry and is stored as typed. A later
                // one finds only suffixes 1 and 2 and is stored as text + "3".
                newMap.put("historyText", text + (maxIndex + 1));
            }
            history.add(newMap);
        } else {
            history.add(newMap);
        }

        // Only one entry is dropped per call, which holds the 50 cap because each call adds one.
        if (history.size() > 50) {
            history.remove(0);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("searchHistory", gson.toJson(history));
        editor.apply();
    }

    /**
     * Returned oldest first, unlike getTitleHistory, with the string values addSearchHistory
     * wrote.
     */
    public static List<Map> getSearchHistory(Context context) {
        List<Map> history = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences("historySP", Context.MODE_PRIVATE);
        String json = preferences.getString("searchHistory", "");
        if (!TextUtils.isEmpty(json)) {
            history = new Gson().fromJson(json, List.class);
        }
        return history;
    }

    /**
     * List.remove uses Map equality, so the argument must match every key and value of a stored
     * entry. That includes the string latitude, longitude and radius and any number appended to
     * historyText. Only the first equal entry goes.
     */
    public static void removeSearchHistory(Context context, Map<String, String> map) {
        SharedPreferences preferences = context.getSharedPreferences("historySP", Context.MODE_PRIVATE);
        String json = preferences.getString("searchHistory", "");
        if (TextUtils.isEmpty(json)) {
            return;
        }

        Gson gson = new Gson();
        List<Map> titleHistory = gson.fromJson(json, List.class);
        titleHistory.remove(map);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("searchHistory", gson.toJson(titleHistory));
        editor.apply();
    }

    /**
     * Writes an empty string instead of removing the key; the readers treat "" as an empty list.
     */
    public static void clearSearchHistory(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("historySP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("searchHistory", "");
        editor.apply();
    }

    public static void setAlbumSpanCount(Context context, int value) {
        SharedPreferences commonSP = context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = commonSP.edit();
        edit.putInt("albumSpanCount", value);
        edit.apply();
    }

    /**
     * Defaults to 3 when nothing was saved; clearAllCaches keeps the saved value.
     */
    public static int getAlbumSpanCount(Context context) {
        SharedPreferences commonSP = context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        return commonSP.getInt("albumSpanCount", 3);
    }

    public static void saveNormalGroupData(Context context, String jsonStr) {
        SharedPreferences pref = context.getSharedPreferences("normalGroupCache", Context.MODE_PRIVATE);
        pref.edit().putString("normal_group_data", jsonStr).apply();
    }

    /**
     * Defaults to "[]", an empty JSON array, so callers can parse the result before any save or
     * after clearAllCaches.
     */
    public static String getNormalGroupData(Context context) {
        SharedPreferences pref = context.getSharedPreferences("normalGroupCache", Context.MODE_PRIVATE);
        return pref.getString("normal_group_data", "[]");
    }
}
