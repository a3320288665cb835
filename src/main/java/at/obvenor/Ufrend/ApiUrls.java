/*
 * Builds the server endpoint addresses once, when the class is first loaded. Four base URLs are
 * chosen from EnvConfig.serverType, and each endpoint constant is one of those bases plus a fixed
 * path. The whole app therefore switches environment through that single flag.
 */
package at.obvenor.Ufrend;

import at.obvenor.config.EnvConfig;

public class ApiUrls {
    /**
     * These base URLs are set only in the static block below; port holds a complete scheme, host
     * and port prefix, not a port number.
     */
    private static String serverUrl;
    private static String port;
    private static String payServerUrl;
    private static String errorLogUploadUrl;

	static{
		// A serverType equal to 1 selects the first host in each pair and any other value selects
		// the second; in the second set, port points at a different host from the other three
		// bases.
		serverUrl = (EnvConfig.serverType ==1)? "https://www.appserver.example/":"http://203.0.113.10/";
		port = (EnvConfig.serverType ==1)? "https://www.appserver.example:8080/":"https://www.appserver-cn.example:8080/";
		payServerUrl = (EnvConfig.serverType ==1)? "https://www.appserver.example:8083/":"http://203.0.113.10:8083/";
		errorLogUploadUrl = (EnvConfig.serverType ==1)? "https://www.appserver.example:8081/loganalysis":"http://203.0.113.10:8081/loganalysis";
	}
    /**
     * These constants must stay below the static block. Java runs static initializers in source
     * order, so a field declared above it would join a still-null base and produce a string
     * starting with null. errorLogUploadUrl has no trailing slash, which is why each path here
     * begins with one.
     */
    public static final String feedbackUrl = errorLogUploadUrl +"/fd/feedback";
    public static final String helpQuestionUrl = errorLogUploadUrl +"/help/getHelpQuestion";
    static final String friendTimelineUrl = errorLogUploadUrl + "/comment/searchFriendTimeLine";
    static final String myTimelineUrl = errorLogUploadUrl + "/comment/searchMyTimeLine";
    static final String addScreenUrl = errorLogUploadUrl + "/screen/addScreen";
    static final String delScreenUrl = errorLogUploadUrl + "/screen/delScreen";
    public static final String complaintTypeUrl = errorLogUploadUrl + "/complaint/searchComplaintType";
    public static final String addComplaintUrl = errorLogUploadUrl + "/complaint/addComplaint";
    public static final String addErrorUrl = errorLogUploadUrl + "/error/addError";
    public static final String checkApkUpdateUrl = errorLogUploadUrl + "/apk/checkApkUpdate";
    public static final String recallChatUrl = errorLogUploadUrl + "/chat/recallChat";
    public static final String latestApkDetailUrl = errorLogUploadUrl + "/apk/getLatestApkDetail";
    public static final String addReportUrl = errorLogUploadUrl + "/addReport";
    public static final String SHARE_RECORD_URL = errorLogUploadUrl + "/addShareRecord";
    public static final String uploadErrorLogUrl = errorLogUploadUrl + "/error/uploadErrorLog";
    public static final String loopActivityUrl = errorLogUploadUrl + "/getLoopActivity";
    public static final String miniProgramParamUrl = errorLogUploadUrl + "/getMiniProgramParam";
    /**
     * serverUrl, port and payServerUrl end with a slash, so the paths appended to them start
     * without one; for example, payLoginUrl is payServerUrl followed directly by pay/login.
     */
    public static final String apkDownloadUrl = serverUrl + "download/app.apk";
    public static final String payLoginUrl = payServerUrl + "pay/login";
    public static final String cryptographicPasswdUrl = port + "getCryptographicPasswd";
    static final String friendRequestListUrl = port + "getFriendRequestList";
    /**
     * Ends in a query parameter name, so callers append the file name; friendsInfoUrl and
     * friendDetailUrl likewise end in a question mark so callers can add their own query strings.
     */
    static final String compressedPictureUrl = port + "getCompressedPicture?fileName=";
    static final String friendsInfoUrl = port + "getFriendsInfo?";
    static final String friendDetailUrl = port + "getFriendDetail?";
    static final String addBeizhuUrl = port + "addBeizhu";
    static final String singlePictureUrl = port + "viewSinglePicture";
    static final String addMessageUrl = port + "addMessage";
    static final String chatHistoryUrl = port + "getChatHistoty";
    static final String bigHeadPortraitUrl =  port + "getBigHeadPortraitWithoutPassword";
    public static final String smallHeadPortraitUrl =  port + "getSmallHeadPortraitWithoutPassword";
    public static final String updateHeadPortraitUrl = port + "updateHeadPortrait";
    static final String searchUserUrl = port + "searchUser";
    static final String addFriendRequestUrl = port + "addFriendRequestMessage";
    static final String toAddFriendRequestListUrl = port + "getToAddFriendRequestList";
    static final String friendRequestMessageUrl = port + "getFriendRequestMessage";
    public static final String allowLoginUrl = port + "allowLogin";
    public static final String currentTimeUrl = port + "getCurrentTime";
    public static final String isSameUniqueIdUrl = port + "isSameUniqueId";
    public static final String guestLoginUrl = port + "guestLogin";
    public static final String guestLoginAuthUrl = port + "guestLoginAuth";
}
