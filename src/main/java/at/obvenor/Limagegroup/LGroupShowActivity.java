/*
 * Shows one picture group as a single RecyclerView: a header row, one row per picture, an action
 * row with flag icons and comment/favour tabs, then either the comment list or the favour list.
 * onCreate picks a load path from the "lookGroupUserType" extra: local groups fetch detail by id,
 * while scanned, timeline and bind-code groups call a scan endpoint. Network work is queued on one
 * single-thread executor, and results come back as numbered messages to MessageHandler, which
 * updates shared fields such as pictureInfo, commentList, zanList and listMode before the list is
 * rebuilt or notified. finish hands counts, both lists and, after changes, updated group data back
 * to the caller.
 */
package at.obvenor.Limagegroup;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.TimelineBroadcaster;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LCustomClass.dialog.BarCodeDialog;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.LMyViewClass.ExpandableTextView;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.LMyViewClass.PopupHelper;
import at.obvenor.Limagegroup.LImageShowActivity;
import at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity;
import at.obvenor.Limagegroup.LEditComPublishActivity;
import at.obvenor.Limagegroup.listener.FlagInfoListener;
import at.obvenor.Limagegroup.listener.LookMyConnectListener;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.DateFormatter;
import at.obvenor.Ufrend.EmojiAdapter;
import at.obvenor.Ufrend.EmojiItem;
import at.obvenor.Ufrend.EmotionLoader;
import at.obvenor.Ufrend.ExpressionHelper;
import at.obvenor.Ufrend.FriendAvatarLoader;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UFriendInfoActivity;
import at.obvenor.Ufrend.UStrangerInfoActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.Ufrend.VipBadgeUtils;
import at.obvenor.cleanup.DraftDbHelper;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;
import at.obvenor.display.DensityUtil;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.lpay.LRefreshConnectActivity;
import at.obvenor.ucomplain.UComplainActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

import zxing.android.CaptureActivity;
import zxing.qrcode.QrCodeEncoder;

/**
 * All screen state lives in fields of this activity, and the inner adapter, listeners and
 * MessageHandler read and write those fields directly, so an assignment in one callback is what
 * later binds see.
 */
public class LGroupShowActivity extends UBaseActivity {
    /**
     * modeA/modeB and modeC/modeD each hold 0 and 1. modeB is assigned to layoutMode when mix mode
     * was saved, and modeC is listMode's start value, which means the comment list.
     */
    private final int modeA = 0;
    private final int modeB = 1;
    private final int modeC = 0;
    private final int modeD = 1;
    /**
     * -1 means the id is not known yet. loadComments and scanGroup pick a different endpoint for
     * -1, showReplyInput sends groupId only when it is set, and parseGroupJson builds pictureInfo
     * itself only while it is still -1.
     */
    private int groupId=-1;
    /**
     * Used only in grid mode (setupLayoutManager adds it only for modeE). Every grid cell is
     * screenWidth/3 wide while the item is narrower, and these left offsets line the three columns
     * up with a 15dp margin and itemGap between them. With screenWidth 1080, density 3 and itemGap
     * 6 the item is 326 px: column one gets left 45, column two 17, column three -11, giving edges
     * 45–371, 377–703 and 709–1035.
     */
    private RecyclerView.ItemDecoration itemDecoration= new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            // Row 0 is the header and rows after pictureInfo.size() are the action row and list
            // rows, so only picture rows are shifted.
            if (position > 0 && position <= pictureInfo.size()) {
                // Picture index is position-1, so position % 3 of 1, 2 and 0 mean the first,
                // second and third column.
                if(position % gridLayoutManager.getSpanCount() == 1) {
                    outRect.left = (int) (15*density);
                } else if(position % gridLayoutManager.getSpanCount()==2) {
                    outRect.left = (int) ((screenWidth/3 - (screenWidth - 30* density -2*itemGap)/3)/2);
                } else if(position % gridLayoutManager.getSpanCount()==0){
                    outRect.left = - (int) ((screenWidth - 30* density -2*itemGap)/3 + 15*density - screenWidth/3);
                }
                // Every picture row gets itemGap below it, which matches the horizontal gap
                // between columns.
                outRect.bottom = (int) itemGap;
            }
        }
    };
    /**
     * Cloud file names in display order; index 0 supplies firstPic, and the whole list goes to the
     * image viewer and is matched by index when saving descriptions.
     */
    private ArrayList<String> pictureNames = new ArrayList<>();
    private ArrayList<String> secondaryNames = new ArrayList<>();
    /**
     * Height/width ratio per picture index, written by loadThumbnail on the worker thread and read
     * when binding list-mode rows. A 0 entry means no bitmap has arrived yet; refreshList(true)
     * reallocates the array, so known ratios are dropped on every adapter rebuild.
     */
    private float[] imageRatios;
    /**
     * Raw first map from searchGroupDetail. finish copies createTime and pictureGroupSlots out of
     * it, and the edit screen receives it whole, so it must stay in the server's shape.
     */
    private Map<String,Object> groupInfoMap=new HashMap<>();
    private String creator="";
    private String groupName="";
    private String groupContent="";
    private String scanUser="";
    private String qrContent="";
    private String createTime="";
    /**
     * publicFlag, publishFlag and bindFlag hold the server's "Y"/"N" strings and stay empty until
     * a load fills them; bindActions and showMoreMenu compare them with equals, so empty behaves
     * like neither value.
     */
    private String publicFlag="";
    private String publishFlag="";
    private String bindFlag="";
    private String startTime="";
    private String endTime="";
    private String jointPublish="";
    private String latestUpdateTime="";
    private String creatorNickname="";
    /**
     * Row index of this group in the caller's list; it is only echoed back by finish so the caller
     * can update that row.
     */
    private int position=-1;
    private String firstPic="";
    private String reportCommentId;
    private PopupWindow copyMenu;
    /**
     * 1 or 2 makes setupLayoutManager open the comment or favour list and scroll to it; it is
     * reset to 0 there so only the first adapter setup acts on it.
     */
    private int goGroupType=0;
    private double latitude=0;
    private double longitude=0;
    private String frequencyBand="";
    private int vipLevel=0;
    int[] locationBuf=new int[2];
    int curIndex=0;
    private PopupWindow commentMenu;
    private List<EmojiItem> emotionList = new ArrayList<>();
    /**
     * Alternation of every emoji text with square brackets escaped, each followed by "|", built
     * once by loadEmotions and passed to ExpressionHelper to find emoji codes in names and
     * comments.
     */
    private String emotionRegex = "";
    /**
     * Height given to the emoji panel so it takes the same space as the soft keyboard; read from
     * input settings with a fallback in initViews.
     */
    private int keyboardHeight;
    private boolean emotionPanelHidden = true;
    /**
     * True when the current user has favoured this group. bindActions sets it from zanList, the
     * favour callbacks flip it, and finish reports it as "Y"/"N".
     */
    private boolean favoured=false;
    private RecyclerView recyclerView;
    private GroupDetailAdapter adapter;
    private RelativeLayout tipLayout;
    private PopupWindow moreMenu;
    RelativeLayout rootLayout;
    /**
     * When true, finish adds the updated group info and operateType to the result so the caller
     * knows to refresh.
     */
    private boolean groupChanged = false;
    private boolean pendingFlag=false;
    private RelativeLayout replyBottomLayout;
    private EditText replyEdit;
    private TextView sendReplyTv;
    DiskBitmapCache imageCache;
    ExecutorService executor;
    MessageHandler handler;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private String bindingCode="";
    private String bindingCodeType="";
    private LoadingDialog2 progressDialog;
    private GridView emotionGrid;
    private String selfAccount;
    private ImageView groupPicIv;
    private int gapSmall=0;
    private int gapLarge=0;
    private SharedPreferences cloudPrefs;
    DraftDbHelper picDraftDb;
    /**
     * Last touch-down and move coordinates recorded by dispatchTouchEvent; showCopyMenu places its
     * popup from touchDownX and touchDownY.
     */
    private int touchDownX=0;
    private int touchDownY=0;
    private int touchLastY=0;
    /**
     * Reported by finish only when groupChanged is true; deleteGroup's success path is the only
     * place that sets 1.
     */
    private int operateType=0;// 0，表示无操作；1，表示删除组；
    private boolean localMode=false;
    /**
     * modeE (0) is the three-column grid and modeF (1) the single-column list; layoutMode is saved
     * as the "groupMixMode" boolean, true for modeF.
     */
    private final int modeE=0;
    private final int modeF=1;
    private int layoutMode=modeE;
    ImageView shareIv;
    ImageView editIv;
    ImageView moreIv;
    /**
     * Which entry path opened the screen; besides routing onCreate it changes how the header and
     * action rows are bound, and "lookGroupBindCode" hides content and creation time.
     */
    String lookType;
    String groupType="normalGroup";
    String userName="";
    String userNickname="";
    /**
     * Friends of the current user plus the user's own record, searched by resolveNickname for
     * remark names.
     */
    List<Map> friendMaps=new ArrayList<>();
    float density=0;
    int screenHeight =0;
    int screenWidth=0;
    FriendDbHelper friendDao;
    int reserved=0;
    /**
     * Spacing in pixels between grid cells, set once by computeItemGap.
     */
    private float itemGap=0;
    /**
     * -1 until an intent supplies it; shown in the action row only on the bind-code path.
     */
    int scanCount=-1;
    ImageView reportIv;
    String scanCountText="";
    /**
     * zanList and commentList are replaced wholesale by loadComments and otherwise edited in place
     * by broadcasts and the user's own actions. The adapter indexes the tail rows into whichever
     * one listMode selects, so every change must be followed by a notify.
     */
    List<Map> zanList=new ArrayList<>();
    List<Map> commentList=new ArrayList<>();
    BroadcastReceiver timelineReceiver;
    /**
     * One map per picture with at least "pictureName" and optionally "description"; its size fixes
     * where the action row and list rows start.
     */
    private List<Map> pictureInfo=new ArrayList<>();
    boolean isLocation=false;
    private boolean initDone=false;
    /**
     * Blocks a second add-favour request while one is pending; cleared in both the success and
     * failure callbacks.
     */
    private boolean zanBusy=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initViews loads userName and creates the executor and handler before
        // the intent is read, because readScanIntent compares creator with userName,
        // hideActionIcons needs the views, and the load methods queue work on the executor.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_activity_group_show);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFullScreenUi();
        registerTimelineReceiver();
        initViews();
        Intent intent=getIntent();
        lookType = intent.getStringExtra("lookGroupUserType");
        // lookType must be present, since switching on a null String throws NullPointerException.
        // Scan and timeline entries share one path; the bind-code path reads different extras but
        // then runs the same scan request.
        switch (lookType) {
            case "lookGroupUserLocal": //本地浏览
                readLocalIntent(intent);
                loadGroupDetail();
                localMode=true;
                break;
            case "lookGroupUserScan": //扫描-搜索
            case "lookGroupUserTimeline": // 从时间轴进入
                readScanIntent(intent);
                // Viewers who arrive by scan, timeline or bind code see only the report icon, not
                // share, edit or more.
                hideActionIcons();
                scanGroup();
                break;
            case "lookGroupBindCode":
                readIntentGroup(intent);
                hideActionIcons();
                scanGroup();
                break;
        }
        // The cache is set after the loads are queued, but it is only read by loadThumbnail, which
        // runs when rows are bound after a handler message; those messages are processed on the
        // main looper after onCreate returns.
        initImageCache();

    }

    /**
     * Creates the cache folder if needed and opens a disk cache limited to 500 * 1024 * 1024 =
     * 524,288,000 bytes; the L suffix keeps that product in long arithmetic.
     */
    private void initImageCache() {
        File cacheDir = AppPrefs.getCacheFile(this, "cloudAlbumImageShow");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        imageCache = DiskBitmapCache.create(this, cacheDir, 500 * 1024 * 1024L);
    }

    /**
     * On API 21 and above lets the layout extend under the status bar and asks for dark status bar
     * icons; older devices keep the default window.
     */
    private void setFullScreenUi() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
        }
    }

    /**
     * Bind-code entry: groupId comes as a String extra and is parsed with Integer.valueOf, so a
     * non-numeric value throws; an empty or absent value leaves groupId at -1.
     */
    private void readIntentGroup(Intent intent) {
        groupName = intent.getStringExtra("groupName");
        creator = intent.getStringExtra("creator");
        qrContent = intent.getStringExtra("codeContent");
        scanCount=intent.getIntExtra("scanCount",0);
        String intentId=intent.getStringExtra("groupId");
        if(!TextUtils.isEmpty(intentId))groupId=Integer.valueOf(intentId);
    }

    /**
     * Listens for in-app timeline broadcasts whose "message" extra is a JSON object;
     * RECEIVER_NOT_EXPORTED limits delivery to this app. Gson turns the JSON into a Map that
     * onTimelineUpdate applies to the open group.
     */
    private void registerTimelineReceiver(){
        timelineReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                if(action.equals("com.xmpp.smack.timeline.update")){
                    String message=intent.getStringExtra("message");
                    Gson gson=new Gson();
                    Map data=gson.fromJson(message,Map.class);
                    onTimelineUpdate(data);
                }
            }
        };
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.xmpp.smack.timeline.update");
        ContextCompat.registerReceiver(this,timelineReceiver,filter,ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Applies another user's favour or comment event to the local lists. Every key read with
     * toString except fromNick and vipLevel must be present, since a null there throws; fromNick
     * falls back to "". Events are matched by the groupName and creator pair, not by groupId.
     */
    private void onTimelineUpdate(Map data){
        String type=data.get("type").toString();
        String fromUser=data.get("fromUser").toString();
        String toUser=data.get("toUser").toString();
        String g_name=data.get("groupName").toString();
        String g_creator=data.get("creator").toString();
        String content=data.get("content").toString();
        String datetime=data.get("time").toString();
        String commentID=data.get("commentID").toString();
        String vip=MapUtil.getString(data, "vipLevel", "");
        String fromNick="";
        try{
            fromNick=data.get("fromNick").toString();
        }catch(Exception e){

        }
        // Events sent by the current user are skipped because the local action that broadcast them
        // has already updated zanList or commentList.
        if(fromUser.equals(userName))return;
        if(g_name.equals(groupName)&&g_creator.equals(creator)){
            switch(type){
                // Builds a favour entry with the same keys bindFavourItem and resolveNickname
                // read; datetime is a plain string, so bindFavourItem shows it as text.
                case "type_zan":
                    Map<String,String> zanItem=new HashMap<>();
                    zanItem.put("userName",fromUser);
                    zanItem.put("nickname",fromNick);
                    zanItem.put("vipLevel",vip);
                    zanItem.put("datetime",datetime);
                    zanList.add(zanItem);
                    if(adapter!=null)adapter.notifyDataSetChanged();
                    break;
                // Removes only the first favour of that user, which matches one favour per user.
                case "type_cancel_zan":
                    removeZanUser(fromUser);
                    if(adapter!=null)adapter.notifyDataSetChanged();
                    break;
                case "type_comment":
                    Map<String,String> item=new HashMap<>();
                    item.put("fromUser",fromUser);
                    item.put("toUser",toUser);
                    item.put("content",content);
                    item.put("datetime",datetime);
                    item.put("id",commentID);
                    item.put("vipLevel",vip);
                    commentList.add(item);
                    if(adapter!=null)adapter.notifyDataSetChanged();
                    break;
                // Removes the first comment whose "id" equals commentID and notifies only when one
                // was actually found.
                case "type_delete_comment":
                    int ind=-1;
                    if(commentList.size()==0)break;
                    for(int i=0;i<commentList.size();i++){
                        String curId=commentList.get(i).get("id").toString();
                        if(curId.equals(commentID)){
                            ind=i;
                            commentList.remove(i);
                            break;
                        }
                    }
                    if(ind!=-1&&adapter!=null)adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Stops at the first match; each entry must carry a String "userName" or the cast and equals
     * throw.
     */
    private void removeZanUser(String user){
        for(int i=0;i<zanList.size();i++){
            String curUser=(String)zanList.get(i).get("userName");
            if(curUser.equals(user)){
                zanList.remove(i);
                break;
            }
        }
    }

    /**
     * Fetches comments and favours on the executor: by groupName and creator when groupId is -1,
     * otherwise by groupId. The response is a list whose first element holds "comment" and
     * "favours" arrays; each present array replaces its list. listMode is forced only when exactly
     * one list is non-empty, so with both or neither the current tab stays. Message 4 then
     * rebuilds the adapter; failure sends 7, which only hides the loading tip.
     */
    private void loadComments(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String mUrl="";
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                if(groupId==-1){
                    String url="loganalysis/comment/searchPicGroupComFav";
                    mUrl=ApiUrls.getFallbackUrl(url);
                    params.put("groupname",groupName);
                    params.put("creator",creator);
                }else{
                    String url="loganalysis/myPicGroups/searchCommentAndFavours";
                    mUrl=ApiUrls.getFallbackUrl(url);
                    params.put("groupId",String.valueOf(groupId));
                }
                AuthHttpClient client=new AuthHttpClient();
                client.setTimeouts(5,5000);
                client.post(mUrl,params,new com.loopj.android.http.AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);
                        // The body is decoded with the platform default charset.
                        String jsonString=new String(bytes);
                        Gson gson=new Gson();
                        List<Map> listInfo=gson.fromJson(jsonString,List.class);
                        if(listInfo==null||listInfo.size()==0){
                            handler.sendEmptyMessage(4); //刷新RecyclerView
                            return;
                        }
                        Map mapResult=listInfo.get(0);//{"comment":[],"favours":[]}
                        Object commentObj=mapResult.get("comment");
                        Object zanObj=mapResult.get("favours");
                        if(zanObj!=null){
                            zanList.clear();
                            zanList=(List<Map>)zanObj;
                        }
                        if(commentObj!=null){
                            commentList.clear();
                            commentList=(List<Map>)commentObj;
                        }
                        // Only favours → favour tab (1); only comments → comment tab (0). For
                        // example 0 comments and 3 favours opens the favour list.
                        if(commentList.size()==0&&zanList.size()!=0){
                            listMode=1;
                        }
                        if(commentList.size()!=0&&zanList.size()==0){
                            listMode=0;
                        }
                        handler.sendEmptyMessage(4); //刷新RecyclerView
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                        handler.sendEmptyMessage(7);
                    }
                });
            }
        });
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * alive. release clears the reference, after which every message is dropped by the null check
     * in handleMessage.
     */
    public static class MessageHandler extends Handler {
        private WeakReference<LGroupShowActivity> activityRef;
        public MessageHandler(LGroupShowActivity activity){
            activityRef=new WeakReference<LGroupShowActivity>(activity);
        }
        public void release(){
            activityRef.clear();
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LGroupShowActivity activity = activityRef.get();
            if (activity == null) return;
            // msg.obj types by code: 3 and 31 an Integer, 5, 6 and 15 a String body, 8 and 9 the
            // favour ImageView, 16 the HTTP status code, 29 a Map with bitmap, imageView and
            // cloudFileName.
            switch (msg.what){
                case 1://发布成功
                    Toast.makeText(activity,R.string.l_publish_success, Toast.LENGTH_SHORT).show();
                    AppPrefs.setUpdateGroupAnimation(activity,true);
                    activity.publishFlag="Y";
                    activity.adapter.notifyDataSetChanged();
                    activity.operateType=0;
                    activity.groupChanged=true;
                    break;
                case 2: //网络异常
                    ToastUtil.showToast(activity,"网络异常",Toast.LENGTH_SHORT);
                    break;
                case 3:
                    // 1 saves the QR code image; any other value opens friend selection to share
                    // it.
                    int viewPos=(int)msg.obj;
                    if(viewPos==1){
                        activity.saveQrCode();
                    }else{
                        activity.shareQrCodeToFriends();
                    }
                    break;
                case 4: // 刷新RecyclerView
                    activity.refreshList(true);
                    activity.hideTip();
                    break;
                case 5: //成功查询
                    String result=(String)msg.obj;
                    // A body containing the no-permission text is shown as a tip instead of being
                    // parsed; otherwise group data is parsed first so loadComments sees the
                    // groupId it may contain.
                    if(result.contains("您没有权限查看该组照片")){
                        activity.showScanTip(result);
                    }else{
                        activity.parseGroupJson(result);
                        activity.loadComments();
                    }
                    break;
                // scanWithQrcode wraps its answer as a list whose first map has "result" and
                // "message": "0" carries group JSON in message, "1" shows message as a tip, "2"
                // shows it as a toast and closes the screen. An empty list does nothing.
                case 6://成功查询 -- 条形码或者二维码
                    Gson gson=new Gson();
                    String resultStr=(String)msg.obj;
                    List<Map> imageList=JsonParser.parseList(resultStr, gson);
                    if(imageList.size()==0)break;
                    Map info=imageList.get(0);
                    String resultCode=info.get("result").toString();
                    String message=info.get("message").toString();
                    if(resultCode.equals("0")){
                        activity.parseGroupJson(message);
                        activity.loadComments();
                    }else if(resultCode.equals("1")){
                        activity.showScanTip(message);
                    }else if(resultCode.equals("2")){
                        ToastUtil.showToast(activity,message,Toast.LENGTH_SHORT);
                        activity.finish();
                    }
                    break;
                case 7: //网络异常，获取评论列表或者点赞列表失败
                    activity.hideTip();
                    break;
                case 8: //显示点赞红色
                    View likedView=(View)msg.obj;
                    activity.toggleZanView(likedView,true);
                    break;
                case 9: //显示点赞白色
                    View unlikedView=(View)msg.obj;
                    activity.toggleZanView(unlikedView,false);
                    break;
                case 10: //刷新点赞评论列表
                    activity.refreshComments(true);
                    break;
                case 12: //刷新点赞评论列表
                    activity.refreshComments(false);
                    break;
                case 13: //dismiss progress Dialog
                    if(activity.progressDialog!=null)activity.progressDialog.dismiss();
                    break;
                case 14://隐藏表情盘
                    activity.emotionGrid.setVisibility(View.GONE);
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    break;
                case 15:
                    String jsonData=(String)msg.obj;
                    activity.handleBindResult(jsonData);
                    break;
                case 16:
                    int rCode=(int)msg.obj;
                    if(rCode==500){
                        ToastUtil.showToast(activity, R.string.l_bind_done_code_late, Toast.LENGTH_SHORT);
                    }else {
                        ToastUtil.showToast(activity, R.string.l_bind_failed, Toast.LENGTH_SHORT);
                    }
                    if(activity.progressDialog!=null)activity.progressDialog.dismiss();
                    break;
                case 22:
                    // Sent after group detail loads (successful or not), so comments are fetched
                    // only after pictures are known.
                    activity.loadComments(); //读取组时，先加载图片，再加载评论列表
                    break;
                case 23:
                    activity.loadPictureDescriptions(); //读取图片名字，用于存储图片的Description
                    break;
                case 27:
                    activity.progressDialog.dismiss();
                    ToastUtil.showToast(activity.getApplicationContext(),activity.getString(R.string.l_thank_submit_report), Toast.LENGTH_SHORT);
                    break;
                // The bitmap is applied only if the ImageView's tag still equals the file name; a
                // recycled row has been tagged with another file by then. Size is width = screen
                // width − 30dp and height by the bitmap's ratio: 1080 px at density 3 gives 990,
                // and a 400×300 bitmap gives 742.
                case 28:
                    activity.progressDialog.dismiss();
                    ToastUtil.showToast(activity.getApplicationContext(),activity.getString(R.string.l_net_error1),Toast.LENGTH_SHORT);
                    break;
                case 29:
                    Map<String,Object> item=(Map<String,Object>)msg.obj;
                    Bitmap bmp=(Bitmap)item.get("bitmap");
                    ImageView iv=(ImageView)item.get("imageView");
                    String curFilename=(String)item.get("cloudFileName");
                    if(curFilename.equals(iv.getTag()))iv.setImageBitmap(bmp);
                    LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)iv.getLayoutParams();
                    params.width=(int)(MyApplication.screenWidth-30*MyApplication.density);
                    params.height=(int)(1.0f*params.width*bmp.getHeight()/bmp.getWidth());
                    iv.setLayoutParams(params);
                    break;
                // Scrolls the list to the row index in msg.obj; senders compute it from
                // pictureInfo.size() plus the header and action rows.
                case 31:
                    DebugLog.logError("scroll",String.valueOf(msg.obj));
                    activity.recyclerView.scrollToPosition((int)msg.obj);
                    break;
                case 32://删除赞成功
                    activity.adapter.notifyDataSetChanged();
                    break;
            }

        }
    }

    /**
     * Replaces the loading tip with a text explaining why the group cannot be shown.
     */
    private void showScanTip(String message) {
        hideTip();
        TextView tipTv=(TextView)findViewById(R.id.tip_scanResult);
        tipTv.setText(message);
        tipTv.setVisibility(View.VISIBLE);
    }

    /**
     * Returns early if already hidden so a second call does not restart the 500 ms fade.
     */
    private void hideTip() {
        if(tipLayout.getVisibility()==View.GONE)return;
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        tipLayout.setAnimation(alphaAnimation);
        tipLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the "scanInfo" JSON; groupName, createUser and scanUser are required, since toString
     * on an absent key throws. id is optional and its parse errors are swallowed. Flags and time
     * slot are only read when the viewer is the creator; for others they stay empty.
     */
    private void readScanIntent(Intent intent) {
        String scanInfo=intent.getStringExtra("scanInfo");
        position=intent.getIntExtra("position",-1);
        goGroupType=intent.getIntExtra("goGroupType",0);
        this.scanCount=intent.getIntExtra("scanCount",-1);
        scanCountText=intent.getStringExtra("scanCountR");
        qrContent=intent.getStringExtra("codeContent");
        Gson gson=new Gson();
        Map map=gson.fromJson(scanInfo,Map.class);
        groupName=map.get("groupName").toString();
        creator=map.get("createUser").toString();
        scanUser=map.get("scanUser").toString();
        try{
            Object intentId=map.get("id");
            String idStr=intentId.toString();
            if(!TextUtils.isEmpty(idStr))groupId=Integer.valueOf(idStr);
        }catch(Exception e){

        }
        if(creator.equals(userName)){
            Object pFlag=map.get("publicFlag");
            if(pFlag!=null){
                publicFlag=pFlag.toString();
            }
            // If the slot list is absent or empty the wide 2000–3000 range is used, and
            // bindActions hides the time icon for a start of 2000-01-01 00:00:00, so no icon
            // appears.
            try{
                Object slots=map.get("pictureGroupSlots");
                List<Map> slotList=(List<Map>)slots;
                Map slotMap=slotList.get(0);
                startTime=slotMap.get("startTimeStr").toString();
                endTime=slotMap.get("endTimeStr").toString();
            }catch(Exception e){
                startTime="2000-01-01 00:00:00";
                endTime="3000-01-01 00:00:00";
            }
            Object bFlag=map.get("bindFlag");
            if(bFlag!=null){
                bindFlag=bFlag.toString();
            }
            Object pubFlag=map.get("publishFlag");
            if(pubFlag!=null){
                publishFlag=pubFlag.toString();
            }
        }
        // Joint publishing is read for every viewer, since the action row shows its icon to
        // anyone.
        Object JointPub=map.get("jointPublish");
        if(JointPub!=null){
            jointPublish=JointPub.toString();
        }
    }

    /**
     * Visitor view: hides the owner actions and shows the report icon instead.
     */
    private void hideActionIcons() {
        shareIv.setVisibility(View.GONE);
        editIv.setVisibility(View.GONE);
        moreIv.setVisibility(View.GONE);
        reportIv.setVisibility(View.VISIBLE);
    }

    /**
     * Local entry passes groupId as an int extra, unlike the bind-code path's String; position
     * defaults to 0 here but -1 on the scan path.
     */
    private void readLocalIntent(Intent intent) {
        groupType=intent.getStringExtra("groupType");
        position=intent.getIntExtra("position",0);
        groupId=intent.getIntExtra("groupId",-1);
    }


    /**
     * Binds views, loads the logged-in user's account, nickname and VIP level, and creates the
     * helpers every later step needs: the friend database, the executor, MessageHandler, the
     * description draft store and the emoji panel.
     */
    private void initViews() {
        rootLayout=(RelativeLayout) findViewById(R.id.root_rl);
        moreIv=(ImageView)findViewById(R.id.groupMore_iv);
        shareIv=(ImageView)findViewById(R.id.share_iv);
        editIv=(ImageView)findViewById(R.id.editGroup_iv);
        tipLayout=(RelativeLayout)findViewById(R.id.loading_tip_rl);
        tipLayout.setVisibility(View.VISIBLE);
        groupPicIv=(ImageView)findViewById(R.id.groupPic_iv);
        // Shows a loading animation in the group picture slot until data arrives.
        Glide.with(this).load(R.drawable.pic_loading_white).into(groupPicIv);//设置加载图
        density= ImageUtils.getDensity(this);
        screenHeight= ImageUtils.getScreenHeight(this);
        screenWidth= ImageUtils.getScreenWidth(this);
        // Runs after density is read, because the gap is derived from it.
        computeItemGap();
        replyBottomLayout=(RelativeLayout)findViewById(R.id.reply_bottom_rl);
        replyEdit=(EditText)findViewById(R.id.reply_et);
        sendReplyTv=(TextView)findViewById(R.id.send_reply_tv);
        reportIv =(ImageView)findViewById(R.id.iv_report);
        emotionGrid=(GridView)findViewById(R.id.emotion_gv);
        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        SharedPreferences spUserInfo=getSharedPreferences("at.obvenor",Context.MODE_PRIVATE);
        userName=spUserInfo.getString("userName","");
        userNickname=spUserInfo.getString("userNameOther","");
        vipLevel= AppPrefs.getUserIntProperty(this,"userVIPLevel");
        friendDao=new FriendDbHelper(this);
        friendMaps=friendDao.getFriends(userName);
        // Adds the user's own record so the remark lookup in resolveNickname also covers the
        // user's own name.
        friendMaps.add(friendDao.getSelfInfo());
        // One thread means group loads, comment loads, favour changes and every thumbnail fetch
        // run one after another in the order queued.
        executor = Executors.newSingleThreadExecutor();
        handler =new MessageHandler(this);
        picDraftDb=new DraftDbHelper(this,"atimespace_picInfo_draft",null,1);
        List<EmojiItem> emotions=EmotionLoader.loadEmotions(this);
        EmojiAdapter emoticonAdapter=new EmojiAdapter(this,emotions);
        emotionGrid.setAdapter(emoticonAdapter);
        emotionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView imageView=(ImageView)view.findViewById(R.id.iv_emoji);
                EmojiItem item=(EmojiItem) imageView.getTag();
                insertEmotion(item);
            }
        });
        SharedPreferences sp=getSharedPreferences("at.inputSetting",Context.MODE_PRIVATE);
        // Falls back to 3/8 of the screen height when no keyboard height was saved; a 2400 px
        // screen gives 900.
        keyboardHeight=sp.getInt("inputHeight",UiTool.screenHeight(getApplicationContext())*3/8);
        selfAccount=getSharedPreferences("at.obvenor",Context.MODE_PRIVATE).getString("userName","");
        cloudPrefs = getSharedPreferences("cloudShowPicSP", MODE_PRIVATE);
        boolean groupMixModeOn=cloudPrefs.getBoolean("groupMixMode",false);
        loadEmotions();
        gapSmall=(int)(19*density);
        gapLarge=(int)(43*density);
        // modeB equals 1, the same value as modeF, so a saved mix mode starts in the single-column
        // list.
        if(groupMixModeOn)layoutMode=modeB;
    }

    /**
     * Finds the first multiple of 3 that is not below 2×density. Density 3: 0→3→6 and 6 is not
     * below 6, so 6; density 2.75: 3→6; density 1: 3; density 0 stops at once with 0.
     */
    private void computeItemGap() {
        float tmpGap=0;
        while(true){
            if(tmpGap<2*density){
                tmpGap+=3;
            }else{
                break;
            }
        }
        itemGap=tmpGap;
    }
    /**
     * Each emoji text has its brackets escaped and gets a trailing "|", so a code such as "[a]"
     * contributes "\[a\]|" to the alternation.
     */
    private void loadEmotions() {
        emotionList = EmotionLoader.loadEmotions(this);
        for(EmojiItem item:emotionList){
            String text=item.getText();
            text=text.replace("[","\\[").replace("]","\\]");
            emotionRegex=emotionRegex+text+"|";
        }
    }

    /**
     * Looks up the drawable id by reflection on R.drawable using the emoji's resource name, sizes
     * it to 4/3 of the text size (42 px text gives 56 px) and inserts the emoji's text at the
     * cursor with an ImageSpan over it, so the field's text still contains the code that is sent.
     * If the name has no field the exception is printed and nothing is inserted.
     */
    private void insertEmotion(EmojiItem item){
        int index = replyEdit.getSelectionStart();
        try {
            Field field=R.drawable.class.getDeclaredField(item.getResourceName());
            int resourceId=field.getInt(R.drawable.class);
            // 在用户哪里输入，就插入到哪里
            Drawable drawable = getResources().getDrawable(resourceId);
            int textSize = (int) replyEdit.getTextSize();
            if (drawable != null) {
                drawable.
                        setBounds(0, 0, textSize + textSize /3, textSize + textSize /3);
            }
            String text = item.getText();
            SpannableString spanString = new SpannableString(text);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            spanString.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            replyEdit.getText().insert(index, spanString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for logged-out users, for the "atimespace" creator or for an empty creator.
     * Non-friend creators other than the user open the stranger page; friends and the user open
     * the friend page.
     */
    public void onClickUserName(View v){
        if(userName.equals("")||creator.equals("atimespace"))return;
        if(creator==null||creator.equals(""))return;
        if(!creator.equals(selfAccount)&&new FriendDbHelper(getApplicationContext()).getFriendCount(creator)==0){
            Intent intent = new Intent(this, UStrangerInfoActivity.class);
            intent.putExtra("account", creator);
            intent.putExtra("request_from", "request_from_timeline");
            startActivity(intent);
        }else{
            Intent intent = new Intent(this, UFriendInfoActivity.class);
            intent.putExtra("userName", creator);
            intent.putExtra("isFromChat", true);
            startActivity(intent);
        }
    }

    public void onClickBack(View v){
        onBackPressed();
    }

    /**
     * Always returns both lists as JSON and their sizes as strings. Group info is added only when
     * groupChanged is true and both groupName and qrContent are known; createTime and
     * pictureGroupSlots come from groupInfoMap, which only loadGroupDetail fills.
     */
    @Override
    public void finish() {
        Intent intent=new Intent();
        Gson gson=new Gson();
        intent.putExtra("zanPeopleList", gson.toJson(zanList));
        intent.putExtra("replyList", gson.toJson(commentList));
        intent.putExtra("position",position);
        intent.putExtra("favoursCount",String.valueOf(zanList.size()));
        intent.putExtra("commentCount",String.valueOf(commentList.size()));
        intent.putExtra("favourFlag",favoured?"Y":"N");
        if(groupChanged){
            if(!groupName.equals("")&&!qrContent.equals("")){
                Map map=new HashMap();
                map.put("id",groupId);
                map.put("groupName",groupName);
                map.put("groupContent",groupContent);
                map.put("createTime",groupInfoMap.get("createTime"));
                map.put("qrContent",qrContent);
                if(pictureNames.size()==0){
                    map.put("firstPic","");
                }else{
                    map.put("firstPic",pictureNames.get(0));
                }
                map.put("jointPublish",jointPublish);
                map.put("pictureGroupSlots",groupInfoMap.get("pictureGroupSlots"));
                map.put("bindFlag",bindFlag);
                map.put("publicFlag",publicFlag);
                map.put("publishFlag",publishFlag);
                intent.putExtra("groupInfo",gson.toJson(map));
            }
            intent.putExtra("operateType",operateType);
        }
        setResult(RESULT_OK,intent);
        super.finish();
    }

    /**
     * finish runs first, and then the handler drops its activity reference so late network replies
     * are ignored.
     */
    @Override
    public void onBackPressed() {
        finish();
        handler.release();
    }
    /**
     * Dispatches the toolbar icons by id. For editing, jointPublish "N" opens the group creation
     * screen with the current data; any other value opens the edit/publish screen.
     */
    public void onClick(View v){
        switch(v.getId()){
            case R.id.groupMore_iv:
                showMoreMenu();
                break;
            case R.id.share_iv:
                shareGroup();
                break;
            case R.id.editGroup_iv:
                if(jointPublish.equals("N")){
                    LCreateGroupInfo2Activity.Companion.startWithGroup(this,0,groupInfoMap,qrContent,pictureNames);
                }else{
                    openEditGroup();
                }
                break;
            case R.id.iv_report:
                showReportMenu();
                break;
        }
    }

    /**
     * Flips between grid and list, rebuilds the adapter and saves the choice. A new adapter is
     * needed because onCreateViewHolder inflates different layouts per mode, so existing holders
     * cannot be reused.
     */
    private void toggleListMode(){
        if(layoutMode ==modeE){
            layoutMode =modeF;
            refreshList(true);
            SharedPreferences.Editor editor = cloudPrefs.edit();
            editor.putBoolean("groupMixMode",true);
            editor.apply();
        }else if(layoutMode ==modeF){
            layoutMode =modeE;
            refreshList(true);
            SharedPreferences.Editor editor = cloudPrefs.edit();
            editor.putBoolean("groupMixMode",false);
            editor.apply();
        }
    }
    /**
     * 0 shows comments and 1 favours below the action row; it decides getItemCount, which binder
     * the tail rows use and which list resolveNickname reads.
     */
    private int listMode =modeC;
    /**
     * Creates both layout managers once. With setAdapter true it builds a new adapter, resets
     * imageRatios to pictureInfo's size and reapplies decoration and span sizes; with false it
     * only swaps the layout manager and notifies.
     */
    private void refreshList(boolean setAdapter) {
        if(gridLayoutManager==null||linearLayoutManager==null){
            gridLayoutManager = new GridLayoutManager(this, 3);
            linearLayoutManager = new LinearLayoutManager(this);
        }
        if(setAdapter){
            adapter=new GroupDetailAdapter();
            imageRatios=new float[pictureInfo.size()];
            if(layoutMode ==modeE){
                recyclerView.setLayoutManager(gridLayoutManager);
            }else if(layoutMode ==modeF){
                recyclerView.setLayoutManager(linearLayoutManager);
            }
            recyclerView.setAdapter(adapter);
            setupLayoutManager();
        }else {
            if(layoutMode ==modeE){
                recyclerView.setLayoutManager(gridLayoutManager);
                adapter.notifyDataSetChanged();
            }else if(layoutMode ==modeF){
                recyclerView.setLayoutManager(linearLayoutManager);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes the decoration before adding it back in grid mode so it is never applied twice.
     * Picture rows (type 2) take one of three spans; header, action and list rows take all three.
     */
    private void setupLayoutManager() {
        recyclerView.removeItemDecoration(itemDecoration);
        if(layoutMode ==modeE){
            recyclerView.addItemDecoration(itemDecoration);
        }
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type=recyclerView.getAdapter().getItemViewType(position);
                if(type==2){
                    return 1;
                }else{
                    return gridLayoutManager.getSpanCount();
                }
            }

        });
        // Scrolls to pictureInfo.size()+2, the first list row: with 5 pictures rows 0–6 are
        // header, pictures and action row, so row 7.
        if(goGroupType ==1){
            listMode =0;
            handler.sendMessage(Message.obtain(handler,31,pictureInfo.size()+2));
        }else if(goGroupType ==2){
            listMode =1;
            handler.sendMessage(Message.obtain(handler,31,pictureInfo.size()+2));
        }
        goGroupType=0;
    }

    /**
     * Opens the share dialog for the whole group: one info map with URL-encoded content, an empty
     * image name and groupId + ".atg" as the local name.
     */
    private void shareGroup() {
        ArrayList<String> imageNameList=new ArrayList<>();
        ArrayList<String> localNameList=new ArrayList<>();
        List<Map<String, Object>> infoList=new ArrayList<>();
        Map<String,Object> info=new HashMap<>();
        info.put("groupId",groupId);
        info.put("groupName",groupName);
        info.put("groupContent", MessageCodec.urlEncode(groupContent));
        info.put("firstPic",firstPic);
        infoList.add(info);
        imageNameList.add("");
        localNameList.add(groupId+".atg");
        ShareDialog shareDialog=new ShareDialog(this,this,infoList,imageNameList,localNameList,false);
        shareDialog.show();
    }

    private String contentTypeId,contentDetailId;
    /**
     * Posts the content type and detail ids returned by the complaint screen, with the group's
     * identity, to SHARE_RECORD_URL; messages 27 and 28 dismiss the progress dialog that
     * onActivityResult showed and report the outcome.
     */
    private void sendShareRecord() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AuthHttpClient client=new AuthHttpClient();
                com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                params.put("type","0");
                params.put("userName",userName);
                params.put("groupId",groupId+"");
                params.put("groupName",groupName);
                params.put("creator",creator);
                params.put("fromUser","");
                params.put("ctId",contentTypeId);
                params.put("cdId",contentDetailId);
                String url= at.obvenor.Ufrend.ApiUrls.SHARE_RECORD_URL;
                client.setTimeout(4000);
                client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);
                        handler.sendEmptyMessage(27);
                    }
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                        handler.sendEmptyMessage(28);
                    }
                });
            }
        });
    }

    private void openEditGroup() {
        LEditComPublishActivity.start(LGroupShowActivity.this, 1, creator, groupName);
    }
    /**
     * Blocking call, run only inside loadThumbnail's executor task. A "networkError" result gives
     * an empty string; any other result is passed to CodeUtils.extractErCode.
     */
    private String fetchSnapshotUrl(String cloudFileName) {
        String url = ApiUrls.getMainUrl("getSnapshot");
        OrderedStringMap params = new OrderedStringMap();
        params.putEntry("fileName", cloudFileName);
        HttpPoster poster = new HttpPoster();
        String result = poster.post(url, params);
        if (!result.equals("networkError")) {
            return CodeUtils.extractErCode(result);
        }
        return "";
    }

    /**
     * Opens friend selection with the group's QR content as the only item.
     */
    public void shareQrCodeToFriends(){
        ArrayList<String> codeList=new ArrayList<>();
        codeList.add(qrContent);
        Intent intent=new Intent(this,LSelectFriendShareActivity.class);
        intent.putExtra("type","qrcode");
        intent.putStringArrayListExtra("codeContent",codeList);
        startActivity(intent);
    }

    /**
     * A touch anywhere above the open reply box closes it. Touch positions are recorded for the
     * copy popup, and the event is always passed on so normal handling still runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(replyBottomLayout!=null&&replyBottomLayout.getVisibility()==View.VISIBLE){
            int[] curLocation=new int[2];
            replyBottomLayout.getLocationInWindow(curLocation);
            // Compares the box's top in window coordinates with the touch's raw screen Y.
            if(curLocation[1]>ev.getRawY()){
                hideReplyBox();
            }
        }
        if(ev.getAction()==MotionEvent.ACTION_DOWN){
            touchDownX=(int)ev.getX();
            touchDownY=(int)ev.getY();
            touchLastY=touchDownY;
        }else if(ev.getAction()==MotionEvent.ACTION_MOVE){
            touchLastY=(int)ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Resets the emoji toggle, hides the panel and the keyboard, and restores adjust-resize, which
     * the emoji panel switches to adjust-nothing.
     */
    private void hideReplyBox() {
        ImageView emojiButton=(ImageView) findViewById(R.id.emoji_iv);
        emojiButton.setImageResource(R.drawable.u_chat_bot_emotion_selector);
        emotionPanelHidden =true;
        replyBottomLayout.setVisibility(View.GONE);
        if(emotionGrid.getVisibility()==View.VISIBLE)emotionGrid.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        UiTool.hideKeyboard(this);
    }

    /**
     * Visitor popup: report is hidden for the creator and for logged-out users, and the other item
     * offers the layout mode not currently shown. Report opens the complaint screen with request
     * 5, handled in onActivityResult.
     */
    private void showReportMenu() {
        View view= LayoutInflater.from(this).inflate(R.layout.l_bar_code_report_layout,null);
        int[] pos=new int[2];
        reportIv.getLocationOnScreen(pos);
        moreMenu=new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        Drawable drawable=getDrawable(R.drawable.l_elevation_shadow);
        moreMenu.setBackgroundDrawable(drawable);
        moreMenu.setOutsideTouchable(true);
        moreMenu.setElevation(20);
        moreMenu.setAnimationStyle(R.style.popupAnimation2);
        // Offsets shift the popup 90dp left and 12dp up from the icon's bottom-left.
        moreMenu.showAsDropDown(reportIv,(int)(-90*density),(int)(-12 * density));
        TextView tv_report=(TextView)view.findViewById(R.id.tv_report);
        TextView tv_change=(TextView)view.findViewById(R.id.change_mode_tv);
        if(userName.equals(creator) || TextUtils.isEmpty(userName)){
            tv_report.setVisibility(View.GONE);
            tv_change.setBackgroundResource(R.drawable.text_selector);
        }else{
            tv_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreMenu.dismiss();
                    startActivityForResult(new Intent(LGroupShowActivity.this, UComplainActivity.class).putExtra("activity_type", "activity_report"), 5);
                }
            });
        }
        if(layoutMode ==0){
            tv_change.setText(R.string.l_change_mix_mode);
        }else if(layoutMode ==1){
            tv_change.setText(R.string.l_change_list_mode);
        }
        tv_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleListMode();
                moreMenu.dismiss();
            }
        });

    }

    /**
     * Creator popup offering delete, save QR code, layout switch, code binding, publish (only
     * while unpublished) and the group log.
     */
    private void showMoreMenu() {
        View view= LayoutInflater.from(this).inflate(R.layout.l_create_group_pop_menu,null);
        int[] pos=new int[2];
        ImageView moreIv=(ImageView)findViewById(R.id.groupMore_iv);
        moreIv.getLocationOnScreen(pos);
        moreMenu=new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        Drawable drawable=getDrawable(R.drawable.l_elevation_shadow);
        moreMenu.setBackgroundDrawable(drawable);
        moreMenu.setOutsideTouchable(true);
        moreMenu.setElevation(20);
        moreMenu.setAnimationStyle(R.style.popupAnimation2);
        moreMenu.showAsDropDown(moreIv,(int)(-100*density),0);
        TextView deleteTv=(TextView)view.findViewById(R.id.delete_group_pop);
        deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog deleteDialog=new MessageDialog(LGroupShowActivity.this,
                        R.style.l_Dialog, "您确定要删除此印集吗？", new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dlg, boolean confirm) {
                        if(confirm){
                            // A group bound to a code gets a second warning dialog before
                            // deletion; unbound groups are deleted at once.
                            if(bindFlag.equals("Y")){
                                MessageDialog warnDialog=new MessageDialog(LGroupShowActivity.this,
                                        R.style.l_Dialog, getResources().getString(R.string.cloud_remove_group_code_tip), new MessageDialog.OnDialogClickListener() {
                                    @Override
                                    public void onClick(Dialog dlg, boolean confirm) {
                                        if(confirm) {
                                            deleteGroup();
                                            dlg.dismiss();
                                            moreMenu.dismiss();
                                        }
                                    }
                                },R.layout.l_dialog_layout);
                                warnDialog.show();
                            }else{ //不存在关联二维码，直接删除
                                deleteGroup();
                            }
                            // The first dialog closes in both branches; the warning dialog closes
                            // itself only on confirm.
                            dlg.dismiss();
                        }
                    }
                },R.layout.l_dialog_layout);
                deleteDialog.show();
            }
        });
        TextView saveTv=(TextView)view.findViewById(R.id.save_qrcode_pop);
        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQrCode();
            }
        });
        TextView changeModeTv=(TextView)view.findViewById(R.id.change_mode_tv);
        if(layoutMode ==0){
            changeModeTv.setText(R.string.l_change_mix_mode);
        }else if(layoutMode ==1){
            changeModeTv.setText(R.string.l_change_list_mode);
        }
        changeModeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleListMode();
                moreMenu.dismiss();
            }
        });

        TextView connectTv = (TextView)view.findViewById(R.id.connect_code_tv);
        connectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bound group opens its binding list with request 3; an unbound one opens the
                // scanner in connect mode with request 2, whose result starts binding.
                if(bindFlag.equals("Y")){
                    Intent intent=new Intent(LGroupShowActivity.this,LLookMyConnectActivity.class);
                    intent.putExtra("codeContent",qrContent);
                    startActivityForResult(intent,3);
                    moreMenu.dismiss();
                }else{
                    Intent intent = new Intent(LGroupShowActivity.this, CaptureActivity.class);
                    intent.putExtra("scanType", "typeConnect");
                    startActivityForResult(intent, 2);
                    moreMenu.dismiss();
                }
            }
        });
        TextView publishTv=(TextView)view.findViewById(R.id.publish_tv);
        TextView gapPubTv=(TextView)view.findViewById(R.id.publish_gap_tv);
        if(publishFlag.equals("Y")){
            publishTv.setVisibility(View.GONE);
            gapPubTv.setVisibility(View.GONE);
        }else{
            publishTv.setVisibility(View.VISIBLE);
            publishTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    publishGroup();
                    moreMenu.dismiss();
                }
            });
        }
        TextView checkLogTv=(TextView) view.findViewById(R.id.look_groupLog_pop);
        checkLogTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LGroupShowActivity.this, LGroupLogActivity.class);
                intent.putExtra("groupId", String.valueOf(groupId));
                startActivity(intent);
                moreMenu.dismiss();
            }
        });

    }

    /**
     * Deletes by creator and groupName. Success is decided by the body containing "OK"; it then
     * sets operateType 1 and groupChanged so finish reports the deletion, and closes the screen.
     */
    private void deleteGroup() {
        String url = ApiUrls.getMainUrl("deleteGroup");
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("userName", creator);
        params.put("groupName", groupName);
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeouts(5, 5000);
        client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                super.onSuccess(i, headers, bytes);
                String jsonString = new String(bytes);
                if (!jsonString.contains("OK")) {
                    Toast.makeText(LGroupShowActivity.this, "删除异常", Toast.LENGTH_SHORT).show();
                    return;
                }
                AppPrefs.setUpdateGroupAnimation(LGroupShowActivity.this, true);
                operateType = 1;
                groupChanged = true;
                onBackPressed();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(i, headers, bytes, throwable);
                handler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * Writes the QR code to DCIM/Camera as GQR_<creator>_<groupName>.JPG. The name is refused when
     * its canonical path leaves that folder, for example a groupName containing "../", and a
     * failed encode also stops with a toast.
     */
    private void saveQrCode() {
        String rootPath= Environment.getExternalStorageDirectory()+"/DCIM/Camera/";
        String cameraPath = rootPath+ "GQR_" +creator  +"_"+groupName +".JPG";
        if(!isInsideFolder(new File(rootPath), new File(cameraPath))){
            ToastUtil.showToast(this,"保存失败",Toast.LENGTH_SHORT);
            return;
        }
        Bitmap qrcodeBitmap=null;
        try {
            qrcodeBitmap= QrCodeEncoder.encodeQrBitmap(qrContent);// 创建二维码
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if(qrcodeBitmap==null){
            ToastUtil.showToast(this,"保存失败",Toast.LENGTH_SHORT);
            return;
        }
        ImageUtils.saveJpeg(qrcodeBitmap, cameraPath); // 保存到本地
        ImageUtils.scanMediaFile(this,cameraPath);
        moreMenu.dismiss();
        Toast.makeText(LGroupShowActivity.this,"印集二维码已保存至本地!",Toast.LENGTH_SHORT).show();
    }

    /**
     * Compares canonical paths with a trailing separator so a sibling folder sharing the prefix
     * does not match: "/s/DCIM/Camera2/x" does not start with "/s/DCIM/Camera/". An IOException
     * counts as outside.
     */
    private boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rows: 0 header, 1..n pictures, n+1 action row, then one row per comment or favour. With 4
     * pictures, the action row is 5 and list rows start at 6.
     */
    class GroupDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if(viewType==typeGroup) {
                if (layoutMode ==modeF) {
                    View groupView = LayoutInflater.from(LGroupShowActivity.this).inflate(R.layout.l_group_detail_linear1, null);
                    return new GroupViewHolder(groupView);
                } else {
                    View groupView = LayoutInflater.from(LGroupShowActivity.this).inflate(R.layout.l_group_detail_group, null);
                    return new GroupViewHolder(groupView);
                }
            }else if(viewType==typePicture){
                if (layoutMode ==modeF) {
                    View picView = LayoutInflater.from(LGroupShowActivity.this).inflate(R.layout.l_group_detail_picture_linear1, null);
                    return new PictureViewHolder(picView);
                } else {
                    View picView = LayoutInflater.from(LGroupShowActivity.this).inflate(R.layout.l_group_detail_picture, null);
                    return new PictureViewHolder(picView);
                }
            }else if(viewType==typeAction){
                View actionView=LayoutInflater.from(LGroupShowActivity.this).inflate(R.layout.l_group_detail_zan_reply_layout,null);
                return new ActionViewHolder(actionView);
            }else if(viewType==typeComment){
                View commentView=LayoutInflater.from(LGroupShowActivity.this).inflate(R.layout.l_reply_list_item_layout,null);
                return new CommentViewHolder(commentView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Log.e("getView",String.valueOf(position));
            if (holder instanceof GroupViewHolder) {
                GroupViewHolder groupHolder=(GroupViewHolder)holder;

                // Bind-code viewers see the name with a prefix, in a 14-unit text size and without
                // the start margin.
                if(lookType.equals("lookGroupBindCode")){
                    groupHolder.titleView.setText("原始内容:"+groupName);
                    groupHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.toPixels(LGroupShowActivity.this,14));
                    RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) groupHolder.titleView.getLayoutParams();
                    layoutParams.setMarginStart(0);
                    groupHolder.titleView.setLayoutParams(layoutParams);
                }else{
                    groupHolder.titleView.setText(groupName);
                }
                // The user sees their own nickname, or their account when the nickname is empty;
                // for others the friend database supplies the display name.
                String displayUserName=creator.equals(userName)?(TextUtils.isEmpty(userNickname)?userName:userNickname):friendDao.getDisplayName(creator);

                // For a non-friend the server's nickname is used only if non-empty; otherwise the
                // view keeps whatever text it already had.
                if(friendDao.getFriendCount(creator)==0&&!creator.equals(userName)){ //查找非好友昵称
                    if(!TextUtils.isEmpty(creatorNickname))groupHolder.userNameView.setText(creatorNickname);
                }else{
                    groupHolder.userNameView.setText(displayUserName);
                }
                // List mode uses the plain groupContentView and hides it when empty; grid mode
                // uses the ExpandableTextView contentView.
                if(layoutMode ==modeF){
                    if(lookType.equals("lookGroupBindCode"))
                    {
                        groupHolder.groupContentView.setText(getString(R.string.l_group_not_open));
                    }else{
                        groupHolder.groupContentView.setVisibility(TextUtils.isEmpty(groupContent)?View.GONE:View.VISIBLE);
                        groupHolder.groupContentView.setText(groupContent);
                        groupHolder.groupContentView.setOnLongClickListener(new CopyLongClickListener(groupContent));
                    }

                    LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)groupHolder.gapView.getLayoutParams();
                    params.width=(int)(screenWidth - 30*density);
                    groupHolder.gapView.setLayoutParams(params);
                }else{
                    if(lookType.equals("lookGroupBindCode")){
                        groupHolder.contentView.setText(getString(R.string.l_group_not_open));
                    }else{
                        groupHolder.contentView.setText(groupContent);
                        groupHolder.contentView.setTextLongClickListener(new ExpandListener());//设置回调监听
                    }
                }
                if(lookType.equals("lookGroupBindCode")){
                    groupHolder.createTimeView.setVisibility(View.GONE);
                }else{
                    groupHolder.createTimeView.setText(getString(R.string.l_create_time)+" "+createTime);
                    // The update time is shown only when known and when the inflated layout has
                    // that view.
                    if(!TextUtils.isEmpty(latestUpdateTime)&&groupHolder.lastUpdateView!=null){
                        groupHolder.lastUpdateView.setText(getString(R.string.l_group_latest_update_time)+" "+ ShareUrlParser.stripExtension(latestUpdateTime));
                        groupHolder.lastUpdateView.setVisibility(View.VISIBLE);
                    }
                }
                groupHolder.countView.setText("共"+pictureInfo.size()+"个文件");
            }else if(holder instanceof PictureViewHolder){
                PictureViewHolder picHolder=(PictureViewHolder)holder;
                // Picture rows map to pictureInfo index position-1.
                String pictureName=pictureInfo.get(position-1).get("pictureName").toString();
                String description="";
                Object obj=pictureInfo.get(position-1).get("description");
                if(obj!=null)description=obj.toString();
                if(layoutMode ==modeF){
                    // A known ratio pre-sizes the view before the bitmap arrives so the row keeps
                    // its height; 990 px wide with ratio 0.75 gives 742.
                    if(imageRatios[position-1]!=0){
                        int width=(int)(MyApplication.screenWidth -30*density);
                        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)picHolder.imageView.getLayoutParams();
                        params.width=width;
                        params.height=(int)(width*imageRatios[position-1]);
                        picHolder.imageView.setLayoutParams(params);
                    }
                    loadThumbnail(pictureName,picHolder.imageView,position-1);
                    if(!TextUtils.isEmpty(description)){
                        description=MessageCodec.urlDecode(description);
                        // The two leading characters are covered by the ImageSpan over 0..2, so an
                        // icon appears before the description.
                        SpannableString ss=new SpannableString(new String("箭头"+description));
                        Drawable d = getResources().getDrawable(R.drawable.l_group_description_iv);
                        d.setBounds(0, 0, 50, 50);
                        ImageSpan span = new ImageSpan(d);
                        ss.setSpan(span, 0,2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        picHolder.descriptionView.setText(ss);
                        picHolder.descriptionView.setOnLongClickListener(new CopyLongClickListener(description));
                        picHolder.descriptionView.setVisibility(View.VISIBLE);
                    }else{
                        picHolder.descriptionView.setVisibility(View.GONE);
                    }
                }else{
                    // Grid cells are square with side (screen width − 30dp − 2×itemGap)/3, 326 px
                    // for 1080 px at density 3 with itemGap 6, and images load at 200×200.
                    int height=(int)((MyApplication.screenWidth -30*density-2*itemGap)/3);
                    ImageLoader2.getInstance(LGroupShowActivity.this).display(picHolder.imageView,pictureName, R.drawable.camera_default, 200,200);
                    picHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(height,height));
                }
                picHolder.imageView.setOnClickListener(new PictureClickListener(position-1));
            }else if(holder instanceof ActionViewHolder){
                ActionViewHolder actionHolder=(ActionViewHolder)holder;
                bindActions(actionHolder);
                if(lookType.equals("lookGroupBindCode")){
                    actionHolder.scanCountTv.setText(scanCount+getString(R.string.l_person_scan));
                }else{
                    if(!TextUtils.isEmpty(scanCountText)){
                        actionHolder.scanCountTv.setText(scanCountText+getString(R.string.l_person_scan));
                    }
                }
            }else if(holder instanceof CommentViewHolder){
                CommentViewHolder commentHolder=(CommentViewHolder)holder;
                // List rows map to index position − 2 − pictureInfo.size(); with 4 pictures row 6
                // is item 0.
                if(listMode ==0){
                    int post=position-2-pictureInfo.size();
                    bindCommentItem(commentHolder,post);
                }else{
                    int post=position-2-pictureInfo.size();
                    bindFavourItem(commentHolder,post);
                }
            }
        }

        /**
         * Binds one favour row. datetime is either Gson's map with a numeric "time" in epoch
         * milliseconds, formatted here, or a plain string from broadcasts and local adds, shown as
         * is. Listeners are cleared first because a recycled holder may carry comment-row
         * listeners.
         */
        private void bindFavourItem(CommentViewHolder holder, int position) {
            String favourUserName=(String)zanList.get(position).get("userName");
            String fromNick=resolveNickname(favourUserName,position,true);
            if(TextUtils.isEmpty(fromNick))fromNick=favourUserName;
            String vipFrom=MapUtil.getString(zanList.get(position), "vipLevel", null);
            VipBadgeUtils.setSmallVipIcon(holder.vipView, vipFrom);
            SpannableString nickText=ExpressionHelper.buildExpressionString(LGroupShowActivity.this, fromNick, emotionList, emotionRegex,
                    (int)holder.contentView.getTextSize());
            holder.nameView.setText(nickText);
            holder.nameView.setOnClickListener(new UserClickListener(favourUserName));
            FriendAvatarLoader frendIcon =new FriendAvatarLoader(LGroupShowActivity.this, holder.headView, favourUserName);
            frendIcon.load();
            holder.headView.setOnClickListener(new UserClickListener(favourUserName));
            Object objTime=zanList.get(position).get("datetime");
            if(objTime!=null){
                try{
                    Map mapTime=(Map)objTime;
                    double timestamp=(double)mapTime.get("time");
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date=new Date((long)timestamp);
                    String time=sdf.format(date);
                    holder.dateView.setText(time);
                }catch(Exception e){
                    String dttime=objTime.toString();
                    holder.dateView.setText(dttime);
                }
            }else{
                holder.dateView.setText("");
            }
            SpannableString spannableString=new SpannableString(getString(R.string.l_favour_this_photo));
            // Greys the text from its fourth character to the end.
            spannableString.setSpan(new ForegroundColorSpan(Color.rgb(153, 153, 153)),3,spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.contentView.setText(spannableString);//点赞
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            holder.contentView.setOnLongClickListener(null);
            // Only the group creator can long-press a favour to delete it.
            if(creator.equals(userName)){
                View.OnLongClickListener listener=new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The favour is read again at long-press time using the index captured at
                        // bind; its favourId and userName must both be present for the menu to
                        // appear.
                        Object objID = zanList.get(position).get("favourId");
                        Object objUserName=zanList.get(position).get("userName");
                        if (objID != null&&objUserName!=null) {
                            String favourId = objID.toString();
                            String userName=objUserName.toString();
                            View menuView= LayoutInflater.from(LGroupShowActivity.this).inflate(R.layout.l_reply_item_pop_layout,null);
                            commentMenu= PopupHelper.show(LGroupShowActivity.this,v,menuView,LGroupShowActivity.this.userName,"",userName,true);
                            TextView copyTv=(TextView)menuView.findViewById(R.id.copy_tv);
                            TextView reportTv=(TextView)menuView.findViewById(R.id.tv_report);
                            TextView deleteTv=(TextView)menuView.findViewById(R.id.delete_tv);
                            copyTv.setVisibility(View.GONE);
                            reportTv.setVisibility(View.GONE);
                            deleteTv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MessageDialog reportDialog=new MessageDialog(LGroupShowActivity.this,R.style.l_Dialog, getString(R.string.l_del_comfirm_favour), new MessageDialog.OnDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dlg, boolean confirm) {
                                            if(confirm){
                                                dlg.dismiss();
                                                progressDialog=new LoadingDialog2(LGroupShowActivity.this,"正在删除");
                                                progressDialog.show();
                                                executor.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Blocking post on the executor. "networkError"
                                                        // shows the network toast; any other result removes
                                                        // the favour with that id from zanList and message
                                                        // 32 refreshes the list.
                                                        String url= ApiUrls.getFallbackUrl("loganalysis/favour/deleteFavour");
                                                        OrderedStringMap params=new OrderedStringMap();
                                                        params.putEntry("favourId",favourId);
                                                        HttpPoster poster=new HttpPoster();
                                                        String result=poster.post(url,params);
                                                        if(result.equals("networkError")){
                                                            if(progressDialog!=null)progressDialog.dismiss();
                                                            handler.sendEmptyMessage(2);
                                                        }else{
                                                            if(zanList.size()!=0){
                                                                for(int i=0;i<zanList.size();i++){
                                                                    String curId=zanList.get(i).get("favourId").toString();
                                                                    if(curId.equals(favourId)){
                                                                        zanList.remove(i);//删除赞
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if(progressDialog!=null)progressDialog.dismiss();
                                                            handler.sendEmptyMessage(32);
                                                        }
                                                    }
                                                });
                                                commentMenu.dismiss();
                                            }
                                        }
                                    },R.layout.l_dialog_layout);
                                    reportDialog.show();
                                }
                            });
                        }
                        return true;
                    }
                };
                holder.itemView.setOnLongClickListener(listener);
                holder.contentView.setOnLongClickListener(listener);
            }
        }

        /**
         * Binds one comment row. When toUser is non-empty and differs from fromUser the text
         * becomes reply label + toNick + ":" + content, with the first occurrence of toNick made
         * clickable; otherwise only the decoded content is shown. Emoji codes become images in
         * both cases.
         */
        private void bindCommentItem(CommentViewHolder holder, int position) {
            String fromUser=commentList.get(position).get("fromUser").toString();
            String fromNick=resolveNickname(fromUser,position,true);
            String vipLevelFrom=MapUtil.getString(commentList.get(position), "vipLevel", null);
            VipBadgeUtils.setSmallVipIcon(holder.vipView, vipLevelFrom);
            SpannableString nickText=ExpressionHelper.buildExpressionString(LGroupShowActivity.this, fromNick, emotionList, emotionRegex,
                    (int)holder.contentView.getTextSize());
            holder.nameView.setText(nickText);
            holder.nameView.setOnClickListener(new UserClickListener(fromUser));
            FriendAvatarLoader frendIcon =new FriendAvatarLoader(LGroupShowActivity.this, holder.headView, fromUser);
            frendIcon.load();
            holder.headView.setOnClickListener(new UserClickListener(fromUser));
            Object objTime=commentList.get(position).get("datetime");
            if(objTime!=null){
                try{
                    Map mapTime=(Map)objTime;
                    double timestamp=(double)mapTime.get("time");
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date=new Date((long)timestamp);
                    String time=sdf.format(date);
                    holder.dateView.setText(time);
                }catch(Exception e){
                    String dttime=objTime.toString();
                    holder.dateView.setText(dttime);
                }
            }
            String toUser=commentList.get(position).get("toUser").toString();
            String toNick=resolveNickname(toUser,position,false);
            if(!toUser.equals("")&&!toUser.equals(fromUser)){
                Object obj=commentList.get(position).get("content");
                String text="";
                if(obj!=null){
                    String replyText=obj.toString();
                    replyText=MessageCodec.urlDecode(replyText);
                    replyText=getString(R.string.l_reply)+toNick+":"+replyText;
                    text = replyText;
                }
                SpannableStringBuilder builder=new SpannableStringBuilder(text);
                NameClickSpan span= new NameClickSpan(toUser);
                int loc=text.indexOf(toNick);
                builder.setSpan(span,loc,loc+toNick.length(),  Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ExpressionHelper.applyExpressions(LGroupShowActivity.this, builder, (int)holder.contentView.getTextSize(), emotionList, emotionRegex);
                holder.contentView.setText(builder);
                holder.contentView.setHighlightColor(getResources().getColor(R.color.l_bar_code_bg1));
                // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
                holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                Object obj=commentList.get(position).get("content");
                if(obj!=null){
                    String replyText=obj.toString();
                    replyText=MessageCodec.urlDecode(replyText);
                    SpannableString ss= ExpressionHelper.buildExpressionString(LGroupShowActivity.this, replyText, emotionList, emotionRegex,
                            (int)holder.contentView.getTextSize());
                    holder.contentView.setText(ss);
                }
            }
            bindCommentClick(holder,position);
        }

        /**
         * Tap replies to the comment's author; long press opens the comment menu, but only when
         * id, content, fromUser and toUser are all present.
         */
        private void bindCommentClick(CommentViewHolder holder,int commentPos) {
            View itemView=holder.itemView;
            View.OnClickListener listener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCommentClick(commentPos,v);
                }
            };
            itemView.setOnClickListener(listener);
            holder.contentView.setOnClickListener(listener);

            View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Object objId=commentList.get(commentPos).get("id");
                    Object objContent=commentList.get(commentPos).get("content");
                    Object objFromUser=commentList.get(commentPos).get("fromUser");
                    Object objToUser=commentList.get(commentPos).get("toUser");
                    if(objId!=null&&objContent!=null&&objFromUser!=null&&objToUser!=null){
                        String commentId=objId.toString();
                        String content=objContent.toString();
                        content=MessageCodec.urlDecode(content);
                        String fromUser=objFromUser.toString();
                        String toUser=objToUser.toString();
                        showCommentMenu(itemView,groupName,creator,commentId,content,fromUser,toUser);
                    }
                    return true;
                }
            };
            itemView.setOnLongClickListener(longClickListener);
            holder.contentView.setOnLongClickListener(longClickListener);
        }

        /**
         * Logged-out users get a toast and the user's own comments are ignored; any other comment
         * opens the reply box addressed to its author.
         */
        private void onCommentClick(int position,View view) {
            if(TextUtils.isEmpty(userName)){
                ToastUtil.showToast(LGroupShowActivity.this,R.string.l_not_logged,Toast.LENGTH_SHORT);
                return;
            }
            String fromUser=commentList.get(position).get("fromUser").toString();
            if(userName.equals(fromUser))return;
            String fromNick=resolveNickname(fromUser,position,true);
            showReplyInput(fromUser,fromNick,true);
        }

        /**
         * Copy is offered to everyone and report to everyone but the author. Report stores
         * reportCommentId and opens the complaint screen with request 5; delete is shown to the
         * comment's author and the group creator.
         */
        private void showCommentMenu(View anchor,String groupName,String creator,String commentId,final String text,final String fromUser,String toUser) {
            View menuView= LayoutInflater.from(LGroupShowActivity.this).inflate(R.layout.l_reply_item_pop_layout,null);
            commentMenu= PopupHelper.show(LGroupShowActivity.this,anchor,menuView,userName,creator,fromUser,false);
            TextView copyTv=(TextView)menuView.findViewById(R.id.copy_tv);
            copyTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.text.ClipboardManager cmb=(android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(text);
                    ToastUtil.showToast(LGroupShowActivity.this,R.string.l_copy_succ,Toast.LENGTH_SHORT);
                    commentMenu.dismiss();
                    anchor.setBackgroundResource(R.color.c_white);
                }
            });
            TextView reportTv=(TextView) menuView.findViewById(R.id.tv_report);
            if(fromUser.equals(userName))reportTv.setVisibility(View.GONE);
            reportTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentMenu.dismiss();
                    reportCommentId=commentId;
                    startActivityForResult(new Intent(LGroupShowActivity.this, UComplainActivity.class).putExtra("activity_type", "activity_report"), 5);
                }
            });
            TextView deleteTv=(TextView)menuView.findViewById(R.id.delete_tv);
            if (fromUser.equals(userName) || LGroupShowActivity.this.creator.equals(userName)) {
                deleteTv.setVisibility(View.VISIBLE);
                deleteTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageDialog reportDialog = new MessageDialog(LGroupShowActivity.this, R.style.l_Dialog, getString(R.string.l_del_comment_confirm), new MessageDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dlg, boolean confirm) {
                                if (confirm) {
                                    dlg.dismiss();
                                    progressDialog = new LoadingDialog2(LGroupShowActivity.this,"正在删除");
                                    progressDialog.show();
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            String url = ApiUrls.getFallbackUrl("loganalysis/comment/delComment");
                                            OrderedStringMap params = new OrderedStringMap();
                                            params.putEntry("id", commentId);
                                            HttpPoster poster = new HttpPoster();
                                            String result = poster.post(url, params);
                                            if (result.equals("networkError")) {
                                                if (progressDialog != null) progressDialog.dismiss();
                                                handler.sendEmptyMessage(2);
                                            } else {
                                                // Broadcasts the deletion so other screens drop the
                                                // comment; this screen ignores its own broadcast
                                                // because fromUser equals userName, so it removes
                                                // the comment here.
                                                TimelineBroadcaster.sendTimelineUpdate(LGroupShowActivity.this, userName, userNickname, "", toUser, "",
                                                        groupName, creator, "", text, commentId, DateFormatter.now(), "type_delete_comment");
                                                if (commentList.size() != 0) {
                                                    for (int i = 0; i < commentList.size(); i++) {
                                                        String curId = commentList.get(i).get("id").toString();
                                                        if (curId.equals(commentId)) {
                                                            commentList.remove(i);//删除评论
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (progressDialog != null) progressDialog.dismiss();
                                                // Message 12 refreshes without switching tab or
                                                // scrolling.
                                                handler.sendEmptyMessage(12);
                                            }
                                        }
                                    });
                                    commentMenu.dismiss();
                                    anchor.setBackgroundResource(R.color.c_white);
                                }
                            }
                        }, R.layout.l_dialog_layout);
                        reportDialog.show();
                    }
                });
            } else {
                deleteTv.setVisibility(View.GONE);
            }
        }

        /**
         * Order: friend remark, when it differs from the account; then the nickname from the list
         * listMode selects (fromNick/toNick for comments, nickname for favours); then the account.
         * Any exception returns the account, so a locally added comment, which has no "fromNick"
         * key, shows the account name.
         */
        private String resolveNickname(String userName,int position,boolean mine) {
            try{
                String remark=friendDao.getRemarkFromList(userName,friendMaps);
                if(!remark.equals(userName))return remark;
                if(listMode ==modeC){
                    String nickName;
                    if(mine){
                        nickName=commentList.get(position).get("fromNick").toString();
                    }else{
                        nickName=commentList.get(position).get("toNick").toString();
                    }
                    if(nickName.equals(""))return userName;
                    return nickName;
                }else{
                    Object objNickname=zanList.get(position).get("nickname");
                    String nickName=objNickname.toString();
                    if(nickName.equals(""))return userName;
                    return nickName;
                }
            }catch(Exception e){
                return userName;
            }
        }

        /**
         * Icons appear for joint publishing "Y", not public "N", a time range whose start is
         * neither empty nor 2000-01-01 00:00:00, published "Y" and bound "Y". Local viewers tap
         * the bound icon to open their bindings with request 3; others get an info listener.
         */
        private void bindActions(ActionViewHolder actHolder) {
            if(jointPublish.equals("Y")){
                actHolder.jointFlagIv.setVisibility(View.VISIBLE);
                actHolder.jointFlagIv.setOnClickListener(new FlagInfoListener(LGroupShowActivity.this));
            }else{
                actHolder.jointFlagIv.setVisibility(View.GONE);
            }
            if(publicFlag.equals("N")){
                actHolder.publicFlagIv.setVisibility(View.VISIBLE);
                actHolder.publicFlagIv.setOnClickListener(new FlagInfoListener(LGroupShowActivity.this));
            }else{
                actHolder.publicFlagIv.setVisibility(View.GONE);
            }
            if((startTime.contains("2000-01-01 00:00:00")||TextUtils.isEmpty(startTime))){
                actHolder.rightTimeFlagIv.setVisibility(View.GONE);
            }else{
                actHolder.rightTimeFlagIv.setVisibility(View.VISIBLE);
                actHolder.rightTimeFlagIv.setOnClickListener(new FlagInfoListener(LGroupShowActivity.this));
            }
            if(publishFlag.equals("Y")){
                actHolder.publishFlagIv.setVisibility(View.VISIBLE);
                actHolder.publishFlagIv.setOnClickListener(new FlagInfoListener(LGroupShowActivity.this));
            }else{
                actHolder.publishFlagIv.setVisibility(View.GONE);
            }
            if(bindFlag.equals("Y")){
                actHolder.connectFlagIv.setVisibility(View.VISIBLE);
                if(lookType.equals("lookGroupUserLocal")){
                    actHolder.connectFlagIv.setOnClickListener(new LookMyConnectListener(LGroupShowActivity.this, qrContent, 3));
                }else {
                    actHolder.connectFlagIv.setOnClickListener(new FlagInfoListener(LGroupShowActivity.this));
                }
            }else{
                actHolder.connectFlagIv.setVisibility(View.GONE);
            }
            // Marks the favour icon red and sets favoured when the user appears in zanList; each
            // entry needs a String "userName".
            for (int i = 0; i < zanList.size(); i++) {
                if (((String) zanList.get(i).get("userName")).equals(userName)) {
                    actHolder.zanIv.setImageResource(R.drawable.az_ic_favorites_clicked);
                    favoured = true;
                    break;
                }
            }
            actHolder.zanIv.setOnClickListener(new ZanClickListener());
            actHolder.replyIv.setOnClickListener(new ReplyClickListener());
            // The active tab is green and the cursor sits under it; listMode 1 moves the cursor to
            // the end with a 25dp margin.
            if(listMode ==0){
                actHolder.titleCommentTv.setTextColor(getResources().getColor(R.color.c_title_green));
                actHolder.countTv.setTextColor(getResources().getColor(R.color.c_title_green));
                actHolder.titleZanTv.setTextColor(getResources().getColor(R.color.c_bar_code_bot_text));
                actHolder.zanCountTv.setTextColor(getResources().getColor(R.color.c_bar_code_bot_text));
            }else{
                actHolder.titleZanTv.setTextColor(getResources().getColor(R.color.c_title_green));
                actHolder.zanCountTv.setTextColor(getResources().getColor(R.color.c_title_green));
                actHolder.titleCommentTv.setTextColor(getResources().getColor(R.color.c_bar_code_bot_text));
                actHolder.countTv.setTextColor(getResources().getColor(R.color.c_bar_code_bot_text));
                RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)actHolder.cursorIv.getLayoutParams();
                params.setMarginStart(0);
                params.setMarginEnd((int)(25*density));
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                actHolder.cursorIv.setLayoutParams(params);
            }
            // Switching to comments also moves the cursor back. When there are no favours but
            // there are comments it scrolls to pictureInfo.size()+3, which with 4 pictures is row
            // 7.
            View.OnClickListener commentListener=new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(listMode ==1){
                        listMode =0;
                        adapter.notifyDataSetChanged();
                        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)actHolder.cursorIv.getLayoutParams();
                        params.setMarginStart((int)(25*density));
                        params.addRule(RelativeLayout.ALIGN_PARENT_START);
                        params.setMarginEnd(0);
                        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                        actHolder.cursorIv.setLayoutParams(params);
                        if(zanList.size()==0&&commentList.size()!=0){
                            handler.sendMessage(Message.obtain(handler,31,pictureInfo.size()+2+1));
                        }
                    }
                }
            };
            actHolder.titleCommentTv.setOnClickListener(commentListener);
            View.OnClickListener zanListener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listMode ==0){
                        listMode =1;
                        adapter.notifyDataSetChanged();
                        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)actHolder.cursorIv.getLayoutParams();
                        params.setMarginStart(0);
                        params.setMarginEnd((int)(25*density));
                        params.addRule(RelativeLayout.ALIGN_PARENT_END);
                        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                        actHolder.cursorIv.setLayoutParams(params);
                        // The favour-tab listener mirrors the comment one: with 4 pictures, no
                        // comments and some favours it scrolls to row 7.
                        if(commentList.size()==0&&zanList.size()!=0){
                            handler.sendMessage(Message.obtain(handler,31,pictureInfo.size()+2+1));
                        }
                    }
                }
            };
            actHolder.titleZanTv.setOnClickListener(zanListener);
            actHolder.countTv.setText(String.valueOf(commentList.size()));
            actHolder.countTv.setOnClickListener(commentListener);
            actHolder.zanCountTv.setText(String.valueOf(zanList.size()));
            actHolder.zanCountTv.setOnClickListener(zanListener);
        }

        /**
         * Clears the bitmap so a recycled picture row does not show the old image while its next
         * load is pending.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if(holder instanceof PictureViewHolder){
                PictureViewHolder pictureHolder= (PictureViewHolder)holder;
                pictureHolder.imageView.setImageBitmap(null);
            }
        }

        /**
         * Header and action rows plus pictures plus the selected list: 4 pictures and 3 comments
         * give 9 rows.
         */
        @Override
        public int getItemCount() {
            if(listMode ==0){//图片+1+1+评论列表
                return pictureInfo.size()+1+1+commentList.size();
            }else{//图片+1+1+点赞列表
                return pictureInfo.size()+1+1+zanList.size();
            }
        }
        private final int typeGroup=1;
        private final int typePicture=2;
        private final int typeAction=3;
        private final int typeComment=4;
        /**
         * The action-row test comes before the picture test. With 4 pictures: 0 header, 1–4
         * pictures, 5 action, 6 and up list; with no pictures the action row is 1.
         */
        @Override
        public int getItemViewType(int position) {
            if(position==0){
                return typeGroup;
            }else if(position==pictureInfo.size()+1){
                return typeAction;
            }else if(position<=pictureInfo.size()){
                return typePicture;
            }else{
                return typeComment;
            }
        }

        /**
         * One holder serves both header layouts; contentView is used only in grid mode and
         * groupContentView and gapView only in list mode.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder{
            TextView titleView,userNameView,groupContentView,createTimeView,lastUpdateView,countView;
            ExpandableTextView contentView;
            View gapView;

            GroupViewHolder(View itemView) {
                super(itemView);
                titleView=(TextView)itemView.findViewById(R.id.groupTitle_tv);
                userNameView=(TextView)itemView.findViewById(R.id.userName_tv);
                contentView=(ExpandableTextView) itemView.findViewById(R.id.normal_content_tv);
                groupContentView=(TextView)itemView.findViewById(R.id.groupContent_tv);
                createTimeView=(TextView)itemView.findViewById(R.id.createTime_tv);
                lastUpdateView=(TextView)itemView.findViewById(R.id.lastUpdate_tv);
                countView=(TextView)itemView.findViewById(R.id.pictureCount_tv);
                gapView=itemView.findViewById(R.id.gap);
            }
        }

        /**
         * The same holder serves grid and list picture layouts; descriptionView is used only in
         * list mode.
         */
        class PictureViewHolder extends RecyclerView.ViewHolder{
            ImageView imageView;
            TextView descriptionView;

            PictureViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.cloudImage_iv);
                descriptionView=(TextView)itemView.findViewById(R.id.textView);
            }
        }
        /**
         * The action row holds the flag icons, the favour and reply buttons, both tab titles with
         * counts, the tab cursor and the scan count.
         */
        class ActionViewHolder extends RecyclerView.ViewHolder{
            ImageView jointFlagIv,publicFlagIv,rightTimeFlagIv,publishFlagIv,connectFlagIv,replyIv,zanIv;
            TextView titleCommentTv,titleZanTv,zanCountTv,countTv,scanCountTv;
            ImageView cursorIv;
            ActionViewHolder(View itemView) {
                super(itemView);
                jointFlagIv=(ImageView)itemView.findViewById(R.id.joint_flag_iv);
                publicFlagIv=(ImageView)itemView.findViewById(R.id.public_flag_iv);
                rightTimeFlagIv=(ImageView)itemView.findViewById(R.id.rightTime_flag_iv);
                publishFlagIv=(ImageView)itemView.findViewById(R.id.publish_flag_iv);
                connectFlagIv=(ImageView)itemView.findViewById(R.id.connect_flag_iv);
                replyIv=(ImageView)itemView.findViewById(R.id.reply_iv);
                zanIv=(ImageView)itemView.findViewById(R.id.zan_iv);
                titleCommentTv=(TextView)itemView.findViewById(R.id.title_comment_tv);
                titleZanTv=(TextView)itemView.findViewById(R.id.title_zan_tv);
                zanCountTv=(TextView)itemView.findViewById(R.id.zan_count_tv);
                cursorIv=(ImageView)itemView.findViewById(R.id.cursor);
                countTv=(TextView)itemView.findViewById(R.id.count_tv);
                scanCountTv=(TextView)itemView.findViewById(R.id.scan_count_tv);
            }
        }
        /**
         * The same holder serves comment and favour rows; binders reset their listeners because
         * holders move between the two lists.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder{
            CircleImageView headView;
            ImageView vipView;
            TextView nameView,contentView,dateView;

            public CommentViewHolder(View view) {
                super(view);
                headView=(CircleImageView)view.findViewById(R.id.head_iv);
                vipView=(ImageView)view.findViewById(R.id.iv_vip);
                dateView=(TextView)view.findViewById(R.id.tv_date);
                nameView=(TextView)view.findViewById(R.id.friendName_tv);
                contentView=(TextView)view.findViewById(R.id.reply_content_tv);
            }
        }
    }
    /**
     * Opens a user's page when the name or avatar in a list row is tapped; logged-out users are
     * ignored. The friend count is checked at tap time: non-friends other than the user get the
     * stranger page, everyone else the friend page.
     */
    class UserClickListener implements View.OnClickListener {
        String account="";

        UserClickListener(String user){
            account=user;
        }
        @Override
        public void onClick(View v) {
            int count = friendDao.getFriendCount(account);
            if(userName.equals("")){
                return;
            }
            if(count==0&&!account.equals(userName)){
                Intent intent = new Intent(LGroupShowActivity.this, UStrangerInfoActivity.class);
                intent.putExtra("account", account);
                intent.putExtra("request_from", "request_from_timeline");
                MyApplication.getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(LGroupShowActivity.this, UFriendInfoActivity.class);
                intent.putExtra("userName", account);
                intent.putExtra("isFromChat", true);
                MyApplication.getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Same routing as UserClickListener for the name inside a reply, but logged-out users get a
     * toast.
     */
    class NameClickSpan extends ClickableSpan {
        String account="";

        NameClickSpan(String user){
            account=user;
        }

        @Override
        public void onClick(View widget) {
            if(TextUtils.isEmpty(userName)){
                ToastUtil.showToast(LGroupShowActivity.this,R.string.l_not_logged,Toast.LENGTH_SHORT);
                return;
            }
            int count = friendDao.getFriendCount(account);
            if(count==0&&!account.equals(userName)){
                Intent intent = new Intent(LGroupShowActivity.this, UStrangerInfoActivity.class);
                intent.putExtra("account", account);
                intent.putExtra("request_from", "request_from_timeline");
                MyApplication.getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(LGroupShowActivity.this, UFriendInfoActivity.class);
                intent.putExtra("userName", account);
                intent.putExtra("isFromChat", true);
                MyApplication.getActivity().startActivity(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Draws the name in a fixed blue-grey without underline so it reads as a name, not a
            // web link.
            ds.setColor(Color.rgb(91,106,146)); //用于修改TextView字体颜色
            ds.setUnderlineText(false); //不显示下划线
        }
    }

    /**
     * Consumes the long press (returns true) so no click fires after the copy popup opens.
     */
    class CopyLongClickListener implements View.OnLongClickListener {
        String text="";

        CopyLongClickListener(String content){
            text=content;
        }

        @Override
        public boolean onLongClick(View v) {
            showCopyMenu(v,text);
            return true;
        }
    }

    //ExpandableTextView回调实现类
    class ExpandListener implements ExpandableTextView.OnTextLongClickListener {
        @Override
        public void onTextLongClick(View textView, String text) {
            // Routes the text handed over by ExpandableTextView to the same copy popup used
            // elsewhere.
            showCopyMenu(textView,text);
        }
    }

    /**
     * Requires a logged-in user. A favoured group asks for confirmation and removes the favour;
     * otherwise a favour is added. Successful calls broadcast the change and send 9 or 8, which
     * update zanList and the icon on the main thread.
     */
    class ZanClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(TextUtils.isEmpty(userName)){
                ToastUtil.showToast(LGroupShowActivity.this,R.string.l_not_logged,Toast.LENGTH_SHORT);
                return;
            }
            if(favoured){
                MessageDialog messageDialog=new MessageDialog(LGroupShowActivity.this, R.style.l_Dialog, getString(R.string.l_whether_to_cancle_favour),
                        new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dlg, boolean confirm) {
                        if(confirm) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    String url = ApiUrls.getFallbackUrl("loganalysis/favour/delFavour");
                                    com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                                    params.put("userName", userName);
                                    params.put("groupname", groupName);
                                    params.put("creator", creator);
                                    AuthHttpClient client = new AuthHttpClient();
                                    client.setTimeouts(5, 5000);
                                    client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                            super.onSuccess(i, headers, bytes);
                                            TimelineBroadcaster.sendTimelineUpdate(LGroupShowActivity.this, userName, "", userNickname, creator, "", groupName,
                                                    creator, firstPic, "", "", DateFormatter.now(), "type_cancel_zan");
                                            favoured = false;
                                            handler.sendMessage(Message.obtain(handler, 9, v));
                                        }

                                        @Override
                                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                            super.onFailure(i, headers, bytes, throwable);
                                        }
                                    });
                                }
                            });
                        }
                        dlg.dismiss();
                    }
                },R.layout.l_dialog_layout);
                // The confirm button is relabelled with the cancel string.
                messageDialog.setConfirmText(getString(R.string.l_cancle));
                messageDialog.show();
            }else{
                // Stops repeated taps from sending more add requests while one is pending; cleared
                // in both callbacks.
                if(zanBusy)return;
                zanBusy=true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String url= ApiUrls.getFallbackUrl("loganalysis/favour/addFavour");
                        com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                        params.put("userName",userName);
                        params.put("groupname",groupName);
                        params.put("creator",creator);
                        params.put("groupId",String.valueOf(groupId));
                        AuthHttpClient client=new AuthHttpClient();
                        client.setTimeouts(5,5000);
                        client.post(url,params,new com.loopj.android.http.AsyncHttpResponseHandler(){
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                super.onSuccess(i, headers, bytes);
                                TimelineBroadcaster.sendTimelineUpdate(LGroupShowActivity.this,userName,userNickname,String.valueOf(vipLevel),creator,"",groupName,creator,firstPic,"","",
                                        DateFormatter.now(),"type_zan");
                                favoured=true;
                                handler.sendMessage(Message.obtain(handler, 8, v));
                                zanBusy=false;
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                super.onFailure(i, headers, bytes, throwable);
                                zanBusy=false;
                            }
                        });
                    }
                });
            }

        }
    }

    /**
     * Replies to the group itself, so the target user is empty.
     */
    class ReplyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(TextUtils.isEmpty(userName)){
                ToastUtil.showToast(LGroupShowActivity.this,R.string.l_not_logged,Toast.LENGTH_SHORT);
                return;
            }
           showReplyInput("","",true);
        }
    }
    /**
     * Opens the reply box; an empty user means a comment on the group, otherwise a reply to that
     * user. The send listener is set again on each call so it captures the current target, and
     * firstPic is refreshed for the broadcast.
     */
    private void showReplyInput(String user,String nickName,boolean show){
        replyBottomLayout.setVisibility(View.VISIBLE);
        if(!user.equals("")){
            replyEdit.setHint("回复"+nickName+":");
        }else{
            replyEdit.setHint(R.string.l_group_show_feedback);
        }
        replyEdit.requestFocus();
        if(show)UiTool.showKeyboard(LGroupShowActivity.this,replyEdit);
        if(pictureNames.size()==0){
            firstPic="";
        }else{
            firstPic=pictureNames.get(0);
        }

        sendReplyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content=replyEdit.getText().toString();
                // Whitespace-only input is ignored silently.
                if(content.trim().equals(""))return;
                if(TextUtils.isEmpty(userName)){
                    ToastUtil.showToast(LGroupShowActivity.this,R.string.l_not_logged,Toast.LENGTH_SHORT);
                    return;
                }
                final String filtered= MessageCodec.normalizeWhitespace(content);
                // The 1000-character limit is applied after whitespace normalization.
                if(filtered.length()>1000){
                    new LoadingDialog(LGroupShowActivity.this,
                            getResources().getString(R.string.l_forbid_over_input_length),getResources().getString(R.string.l_I_konw),null ).show();
                    return;
                }
                progressDialog=new LoadingDialog2(LGroupShowActivity.this,"发送中");
                progressDialog.show();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Content is stored URL-encoded, like the server's comments, so
                        // bindCommentItem decodes both kinds the same way.
                        final String result=MessageCodec.urlEncode(filtered);
                        String url=ApiUrls.getFallbackUrl("loganalysis/comment/addComment");
                        com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                        params.put("fromUser", userName);
                        params.put("toUser",user);
                        params.put("groupname",groupName);
                        params.put("creator",creator);
                        params.put("content", result);
                        if(groupId!=-1)params.put("groupId",String.valueOf(groupId));
                        AuthHttpClient client=new AuthHttpClient();
                        client.setTimeouts(5,5000);
                        client.post(url,params,new com.loopj.android.http.AsyncHttpResponseHandler(){
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                super.onSuccess(i, headers, bytes);
                                if(progressDialog!=null)progressDialog.dismiss();
                                String comResult=new String(bytes);
                                String commentId="";
                                String datetime="";
                                // The response must be JSON with "id" and "datetime"; if parsing
                                // fails nothing is added locally, but the dialog is already
                                // dismissed.
                                try{
                                    Gson gson=new Gson();
                                    Map info=gson.fromJson(comResult,Map.class);
                                    commentId=info.get("id").toString();
                                    datetime=info.get("datetime").toString();
                                }catch(Exception e){
                                    return;
                                }
                                Map<String,String> item=new HashMap<>();
                                item.put("fromUser",userName);
                                item.put("toUser",user);
                                item.put("content", result);
                                item.put("id",commentId);
                                item.put("datetime",datetime);
                                item.put("vipLevel",vipLevel+"");
                                commentList.add(item);
                                TimelineBroadcaster.sendTimelineUpdate(LGroupShowActivity.this,userName,userNickname,vipLevel+"",user,nickName,groupName,
                                        creator,firstPic,result,commentId,datetime, "type_comment");
                                // Message 10 clears the input, closes the box, switches to
                                // comments and scrolls to the new last row.
                                handler.sendEmptyMessage(10);
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                super.onFailure(i, headers, bytes, throwable);
                                if(progressDialog!=null)progressDialog.dismiss();
                                handler.sendEmptyMessage(11);
                            }
                        });
                    }
                });
            }
        });
        // To show the panel, adjust-nothing is set before hiding the keyboard so the layout keeps
        // its size, and the panel takes the keyboard's height. To go back, the keyboard is shown
        // and message 14 hides the panel after 100 ms and restores adjust-resize.
        ImageView emojiButton=(ImageView) findViewById(R.id.emoji_iv);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(emotionPanelHidden){
                    emojiButton.setImageResource(R.drawable.u_chat_bot_keybroad_selector);
                    emotionPanelHidden =false;
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    UiTool.hideKeyboard(LGroupShowActivity.this);
                    showEmotionGrid();
                    replyEdit.setFocusable(true);
                    replyEdit.setFocusableInTouchMode(true);
                    replyEdit.requestFocus();
                }else{
                    emojiButton.setImageResource(R.drawable.u_chat_bot_emotion_selector);
                    emotionPanelHidden =true;
                    UiTool.showKeyboard(LGroupShowActivity.this,replyEdit);
                    handler.sendEmptyMessageDelayed(14,100);
                }

            }
        });
    }

    /**
     * The panel gets the saved keyboard height so it fills the same space.
     */
    private void showEmotionGrid(){
        emotionGrid.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)emotionGrid.getLayoutParams();
        params.height=keyboardHeight;
        emotionGrid.setLayoutParams(params);
    }

    /**
     * For zan true it adds a local favour for the user with the current time, turns the icon red,
     * switches to favours and scrolls to pictureInfo.size()+2+zanList.size(): 4 pictures and 3
     * favours after the add give 9. For false it removes the user's favour and restores the icon.
     */
    private void toggleZanView(View v,boolean zan){
        ImageView zanIv=(ImageView)v;
        if(zan){
            Map<String,String> userMap=new HashMap<>();
            userMap.put("userName",userName);
            userMap.put("nickname",userNickname);
            userMap.put("vipLevel",vipLevel+"");
            userMap.put("datetime", DateFormatter.now());
            zanList.add(userMap);
            zanIv.setImageResource(R.drawable.az_ic_favorites_clicked);
            listMode =1;
            adapter.notifyDataSetChanged();
            handler.sendMessage(Message.obtain(handler,31,pictureInfo.size()+2+zanList.size()));
        }else{
            removeZanUser(userName);
            zanIv.setImageResource(R.drawable.az_ic_favorites_normal);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the full-screen viewer at the tapped picture. Screen rectangles of the visible
     * pictures go along for the opening animation; an absent view gets a 200×200 box at screen
     * centre.
     */
    class PictureClickListener implements View.OnClickListener {
        int position=0;

        PictureClickListener(int index){
            position=index;
        }
        @Override
        public void onClick(View v) {
            int firstPos,lastPos;
            if(layoutMode ==modeF){
                firstPos=linearLayoutManager.findFirstVisibleItemPosition();
                lastPos=linearLayoutManager.findLastVisibleItemPosition();
            }else{
                firstPos=gridLayoutManager.findFirstVisibleItemPosition();
                lastPos=gridLayoutManager.findLastVisibleItemPosition();
            }

            List<String> locationInfoList=new ArrayList<>();
            // Rows are clamped to picture rows: visible rows 0–7 with 4 pictures give firstPos 1
            // and lastPos 4, so startPos 0 and endPos 3.
            if(firstPos<1)firstPos=1;
            if(lastPos>pictureNames.size()+1)lastPos=pictureNames.size();
            if(firstPos>pictureNames.size()+1)return;
            for(int i=firstPos;i<=lastPos;i++){
                if(layoutMode ==modeF){
                    View view=linearLayoutManager.findViewByPosition(i).findViewById(R.id.cloudImage_iv);
                    if(view==null){
                        Rect location=new Rect(screenWidth/2-100,screenHeight/2-100,
                                screenWidth/2+100,screenHeight/2+100);
                        Gson gson=new Gson();
                        String locationStr=gson.toJson(location);
                        locationInfoList.add(locationStr);
                    }else{
                        Rect viewRect = LImageShowActivity.getViewRect(view);
                        Gson gson=new Gson();
                        String locationStr=gson.toJson(viewRect);
                        locationInfoList.add(locationStr);
                    }
                }else{
                    View view=gridLayoutManager.findViewByPosition(i);
                    if(view==null){
                        Rect location=new Rect(screenWidth/2-100,screenHeight/2-100,
                                screenWidth/2+100,screenHeight/2+100);
                        Gson gson=new Gson();
                        String locationStr=gson.toJson(location);
                        locationInfoList.add(locationStr);
                    }else{
                        Rect viewRect = LImageShowActivity.getViewRect(view);
                        Gson gson=new Gson();
                        String locationStr=gson.toJson(viewRect);
                        locationInfoList.add(locationStr);
                    }
                }
            }
            int startPos=firstPos-1;
            int endPos=lastPos-1;
            Intent intent=new Intent(LGroupShowActivity.this, LImageShowActivity.class);
            intent.putExtra("ImageShowType","Group");
            // Above 2000 names the list is saved through AppPrefs instead of travelling as an
            // Intent extra, which keeps very large lists out of the Intent.
            if (pictureNames.size() > 2000) {
                AppPrefs.saveCloudFilePast(LGroupShowActivity.this, pictureNames);
            } else {
                intent.putStringArrayListExtra("dataList", pictureNames);
            }
            intent.putExtra("position",position);
            intent.putStringArrayListExtra("viewRectList", (ArrayList<String>) locationInfoList);
            intent.putExtra("startPos",startPos);
            intent.putExtra("endPos",endPos);
            intent.putExtra("groupTitle",groupName);
            intent.putExtra("createUser",creator);
            startActivity(intent);
            overridePendingTransition(0,0); //取消跳转动画
        }
    }

    /**
     * shutdownNow interrupts the running task and drops queued loads, the handler stops
     * delivering, and the receiver registered in onCreate is unregistered.
     */
    @Override
    protected void onDestroy() {

        if(executor!=null)executor.shutdownNow();
        if(handler!=null)handler.release();
        tipLayout.clearAnimation();
        unregisterTimelineReceiver();
        super.onDestroy();
    }

    private void unregisterTimelineReceiver(){
        unregisterReceiver(timelineReceiver);
        timelineReceiver=null;
    }

    /**
     * Request 2 with OK starts binding the scanned code; 3 with OK clears the bind flag; 5 with OK
     * posts the complaint ids. Every other result, including a cancelled scan, the refresh-connect
     * screen (request 4) and the edit screens, reloads the group and marks it changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==2&&resultCode==RESULT_OK&&data!=null){
            bindingCode=data.getStringExtra("scanResult");
            bindingCodeType=data.getStringExtra("codeType");
            isLocation=data.getBooleanExtra("isLocation",false);
            if(isLocation){
                latitude=data.getDoubleExtra("latitude",0);
                longitude=data.getDoubleExtra("longitude",0);
            }
            frequencyBand=data.getStringExtra("filter");
            // Non-QR codes are confirmed in a dialog that shows the code before binding; QR codes
            // are bound at once.
            if(!bindingCodeType.equals("QR_CODE")){
                BarCodeDialog barCodeDialog=new BarCodeDialog(LGroupShowActivity.this,R.style.l_Dialog,bindingCode,bindingCodeType, groupName);
                barCodeDialog.setClickListener((dlg,confirm)->{handleDialogChoice(dlg,confirm);});
                barCodeDialog.show();
            }else{
                submitBind(bindingCode,bindingCodeType,latitude,longitude,frequencyBand);
            }
        }else if(requestCode==3&&resultCode==RESULT_OK){
            markConnected();
        }else if(requestCode==5){
            if (resultCode != RESULT_OK) {
                return;
            }
            progressDialog=new LoadingDialog2(LGroupShowActivity.this,getString(R.string.l_doing_share2));
            progressDialog.show();
            contentTypeId=data.getStringExtra("ctId");
            contentDetailId=data.getStringExtra("cdId");
            sendShareRecord();
        }else{
            loadGroupDetail();
            groupChanged=true;
            operateType=0;
            AppPrefs.setUpdateGroupAnimation(this,true);
            if(requestCode==4&&resultCode==RESULT_OK){
                ToastUtil.showToast(this,R.string.l_delete_from_group_success,Toast.LENGTH_SHORT);
            }
        }
    }
    /**
     * Binds only on confirm; the dialog closes either way.
     */
    private void handleDialogChoice(Dialog dlg, boolean confirm){
        if(confirm){
            submitBind(bindingCode,bindingCodeType,latitude,longitude,frequencyBand);
        }
        dlg.dismiss();
    }
    /**
     * Marks the group as not bound in both groupInfoMap and the field, so the action row hides the
     * bind icon, and records the change for finish.
     */
    private void markConnected(){
        groupInfoMap.put("bindFlag", "N");
        bindFlag="N";
        adapter.notifyDataSetChanged();
        groupChanged=true;
        operateType=0;
        AppPrefs.setUpdateGroupAnimation(this,true);
    }
    /**
     * Sends the bind request with the group identity and the scanned code; coordinates go along
     * only when the scan had a location, and frequencyBand only when non-empty. Success delivers
     * the body as message 15; failure sends the status code as message 16, where 500 gets its own
     * toast.
     */
    private void submitBind(String code,String codeType,double xLoc,double yLoc,String filter){
        progressDialog=new LoadingDialog2(LGroupShowActivity.this,getResources().getString(R.string.l_trying_bind_group_code));
        progressDialog.show();
        executor.execute(() -> {
            String url=ApiUrls.getFallbackUrl("loganalysis/bind/addBind");
            com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
            params.put("groupName",groupName);
            params.put("creator",creator);
            params.put("pictureName","");
            params.put("codeContent",qrContent);
            params.put("bindingCode",code);
            params.put("bindingCodeType",codeType);
            params.put("groupId",String.valueOf(groupId));
            if(isLocation){
                params.put("latitude",String.valueOf(xLoc));
                params.put("longitude",String.valueOf(yLoc));
            }
            if(!TextUtils.isEmpty(filter))params.put("frequencyBand", filter);
            AuthHttpClient client=new AuthHttpClient();
            client.setTimeouts(5,5000);
            client.post(url,params,new com.loopj.android.http.AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    super.onSuccess(i, headers, bytes);
                    String result=new String(bytes);
                    handler.sendMessage(Message.obtain(handler,15,result));
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    super.onFailure(i, headers, bytes, throwable);
                    handler.sendMessage(Message.obtain(handler,16,i));
                }
            });
        });
    }
    /**
     * The first map's "resultCode" decides: "0" is success, "2" and "5" may lead to the
     * refresh-connect screen, any other code just shows "reason". An empty list only dismisses the
     * dialog.
     */
    private void handleBindResult(String result){
        if(progressDialog!=null)progressDialog.dismiss();
        Gson gson=new Gson();
        List resultList=gson.fromJson(result,List.class);
        if(resultList.size()==0)return;
        Map resultMap=(Map)resultList.get(0);
        String resultCode=resultMap.get("resultCode").toString();
        if(resultCode.equals("0")){
            // Gson reads numbers as Double; bindingCodeTypeQr 0 gives the barcode message, any
            // other value the QR message.
            if((int)((Double)resultMap.get("bindingCodeTypeQr")).doubleValue()==0){
                ToastUtil.showToast(this,R.string.bind_barcode_success,Toast.LENGTH_SHORT);
            }else{
                ToastUtil.showToast(this,R.string.bind_qrcode_success,Toast.LENGTH_SHORT);
            }
            groupInfoMap.put("bindFlag","Y");
            adapter.notifyDataSetChanged();
            groupChanged=true;
            operateType=0;
            AppPrefs.setUpdateGroupAnimation(this,true);
            // After binding, the binding list opens with request 3.
            startActivityForResult(new Intent(this,LLookMyConnectActivity.class).putExtra("codeContent",qrContent),3);
        }else if(!resultCode.equals("2")&&!resultCode.equals("5")){
            ToastUtil.showToast(this,resultMap.get("reason").toString(),Toast.LENGTH_SHORT);
        }else{
            String reason=resultMap.get("reason").toString();
            ToastUtil.showToast(this,reason,Toast.LENGTH_SHORT);
            // Unless the reason says the code is already linked or already used, the bind
            // parameters go to the refresh-connect screen as JSON with request 4; its result falls
            // into onActivityResult's last branch, which reloads and toasts on OK.
            if(!reason.contains("该二维码已关联")&&!reason.equals("该二维码已被消费")){
                Map connectInfo=new HashMap();
                connectInfo.put("groupName",groupName);
                connectInfo.put("creator",creator);
                connectInfo.put("pictureName","");
                connectInfo.put("codeContent",qrContent);
                connectInfo.put("bindingCode",bindingCode);
                connectInfo.put("bindingCodeType",bindingCodeType);
                connectInfo.put("groupId",ShareUrlParser.parseGroupId(qrContent));
                if(isLocation){
                    connectInfo.put("latitude",latitude);
                    connectInfo.put("longitude",longitude);
                }
                if(!TextUtils.isEmpty(frequencyBand)){
                    connectInfo.put("frequencyBand",frequencyBand);
                }
                Intent intent=new Intent(this,LRefreshConnectActivity.class);
                intent.putExtra("purchaseType","typeConnect");
                intent.putExtra("connectInfoJson",gson.toJson(connectInfo));
                intent.putExtra("reason",reason);
                startActivityForResult(intent,4);
            }
        }
    }

    /**
     * Blocking post on the executor with the URL-encoded group name. "OK" sends 1, which sets
     * publishFlag and marks the group changed; "networkError" sends 2; any other result does
     * nothing.
     */
    private void publishGroup() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url=ApiUrls.getMainUrl("publishGroup");
                OrderedStringMap params=new OrderedStringMap();
                params.putEntry("userName",creator);
                params.putEntry("groupName",MessageCodec.urlEncode(groupName));
                HttpPoster poster=new HttpPoster();
                String result=poster.post(url,params);
                if(result.equals("OK")){
                    handler.sendEmptyMessage(1);
                }else if(result.equals("networkError")){
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * With jump true, after the user's own comment, it clears the input, closes the box, switches
     * to comments and scrolls to pictureInfo.size()+2+commentList.size(): 4 pictures and 3
     * comments give 9.
     */
    private void refreshComments(boolean jump){
        if(jump){
            replyEdit.setText("");
            hideReplyBox();
            listMode =0;//跳转到评论列表
            adapter.notifyDataSetChanged();
            handler.sendMessage(Message.obtain(handler,31, pictureInfo.size()+2+commentList.size()));
        }else{
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * 读取印集信息
     */
    public void loadGroupDetail(){
        // Parses the first element of the response into the group fields, pictureNames and
        // pictureInfo, and saves pictureInfo as drafts. Parsing is in one try block, so an absent
        // key stops it there while earlier fields keep their new values; message 22 is sent either
        // way, so comments still load.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url=ApiUrls.getFallbackUrl("loganalysis/myPicGroups/searchGroupDetail");
                com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                params.put("groupId",String.valueOf(groupId));
                AuthHttpClient client=new AuthHttpClient();
                client.setTimeouts(5,5000);
                client.post(url,params,new com.loopj.android.http.AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);
                        String jsonString=new String(bytes);
                        Gson gson=new Gson();
                        try {
                            List map=gson.fromJson(jsonString,java.util.List.class);
                            groupInfoMap =(Map<String,Object>)map.get(0);
                            groupName =groupInfoMap.get("groupName").toString();
                            creator =groupInfoMap.get("createUser").toString();
                            Object objContent=groupInfoMap.get("groupContent");
                            if(objContent!=null){
                                groupContent =groupInfoMap.get("groupContent").toString();
                            }
                            // Decoded even when groupContent was not in the response.
                            groupContent=MessageCodec.urlDecode(groupContent);
                            qrContent =groupInfoMap.get("qrContent").toString();
                            createTime = formatTime(groupInfoMap,"createTime");
                            List slotList=(List<Map>)groupInfoMap.get("pictureGroupSlots");
                            // Only the first time slot is used.
                            if(slotList.size()!=0){
                                Map slotMap=(Map)slotList.get(0);
                                startTime =((String)slotMap.get("startTimeStr")).toString();
                                endTime =((String)slotMap.get("endTimeStr")).toString();
                            }
                            Object bFlag=groupInfoMap.get("bindFlag");
                            if(bFlag!=null){
                                bindFlag=bFlag.toString();
                            }
                            Object pFlag=groupInfoMap.get("publicFlag");
                            if(pFlag!=null){
                                publicFlag=pFlag.toString();
                            }
                            Object pbFlag=groupInfoMap.get("publishFlag");
                            if(pbFlag!=null){
                                publishFlag=pbFlag.toString();
                            }
                            Object jointFlag=groupInfoMap.get("jointPublish");
                            if(jointFlag!=null){
                                jointPublish=jointFlag.toString();
                            }
                            Object lastUpTime=groupInfoMap.get("latestUpdateTime");
                            if(lastUpTime!=null){
                                latestUpdateTime=formatTime(groupInfoMap,"latestUpdateTime");
                            }
                            // pictureNames and pictureInfo are replaced by the server's lists, so
                            // they reflect this load only.
                            pictureNames=(ArrayList<String>)groupInfoMap.get("pictureList");
                            if(pictureNames.size()>0){
                                firstPic=pictureNames.get(0);
                            }
                            pictureInfo=(List<Map>)groupInfoMap.get("pictureJsonList");
                            picDraftDb.saveDrafts(pictureInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(22);
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                        // On failure the tip is hidden and comments are not loaded.
                        ToastUtil.showToast(LGroupShowActivity.this,R.string.l_net_error1,Toast.LENGTH_SHORT);
                        hideTip();
                    }
                });
            }
        });

    }

    /**
     * Saves each decoded description under "creator&groupName&pictureName", pairing results with
     * pictureNames by index, so both lists must be in the same order.
     */
    private void loadPictureDescriptions() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url=ApiUrls.getMainUrl("getGroupPicturesDetails");
                com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                params.add("groupName",groupName);
                params.add("userName",creator);
                AuthHttpClient client=new AuthHttpClient();
                client.setTimeouts(5,5000);
                client.post(url,params,new com.loopj.android.http.AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);
                        String jsonResult=new String(bytes);
                        Gson gson=new Gson();
                        List<Map> descList=gson.fromJson(jsonResult,java.util.List.class);
                        for(int j=0;j<descList.size();j++){
                            Object descObj=descList.get(j).get("description");
                            if(descObj!=null){
                                String text=descObj.toString();
                                text=MessageCodec.urlDecode(text);
                                if(pictureNames.size()!=0){
                                    String key=creator+"&"+groupName+"&"+pictureNames.get(j);
                                    picDraftDb.saveDraft(key,text);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                    }
                });
            }
        });
    }

    /**
     * Expects the key to hold a map whose "time" is epoch milliseconds as a Double; truncated to
     * long and formatted in the device time zone. An absent key or another shape throws to the
     * caller.
     */
    private String formatTime(Map info,String timeKey) {
        double time=(Double)((Map)info.get(timeKey)).get("time");
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date=new Date((long)time);
        return sdf.format(date);
    }


    /**
     * groupId -1 uses "scan" with name, creator and the intent's scanUser, and the reply goes to
     * message 5 as raw group JSON or a refusal text; otherwise "scanWithQrcode" with the QR
     * content and the current user, and the reply goes to message 6 in its wrapper. Failure sends
     * 7 then 2, hiding the tip and showing the network toast.
     */
    private void scanGroup() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url="";
                com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
                if(groupId==-1){
                    url=ApiUrls.getMainUrl("scan");
                    params.put("groupName", groupName);
                    params.put("createUser", creator);
                    params.put("scanUser",scanUser);
                }else{
                    url=ApiUrls.getMainUrl("scanWithQrcode");
                    params.put("qrContent", qrContent);
                    params.put("scanUser", userName);
                }
                AuthHttpClient client=new AuthHttpClient();
                client.setTimeouts(5,5000);
                client.post(url,params,new com.loopj.android.http.AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        super.onSuccess(i, headers, bytes);
                        String result=new String(bytes);
                        if(groupId==-1){
                            handler.sendMessage(Message.obtain(handler,5,result));
                        }else{
                            handler.sendMessage(Message.obtain(handler,6,result));
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        super.onFailure(i, headers, bytes, throwable);
                        handler.sendEmptyMessage(7);
                        handler.sendEmptyMessage(2);
                    }
                });
            }
        });
    }

    /**
     * Reads the scan reply's "pistureList", "groupContext", "createTime" and more. pictureInfo
     * entries with empty descriptions are built only while groupId is still -1, and a present
     * "pictureJsonList" then replaces pictureInfo. groupId is read last, as a Double.
     */
    private void parseGroupJson(String jsonInfo){
        Gson gson=new Gson();
        Map map=gson.fromJson(jsonInfo,Map.class);
        List<Map<String,String>> piclist=(List<Map<String,String>>)map.get("pistureList");
        if(map.get("groupContext")!=null){
            groupContent =map.get("groupContext").toString();
            groupContent=MessageCodec.urlDecode(groupContent);
        }
        createTime =map.get("createTime").toString();
        try {
            // Drops everything from the first "." on, so "x.0" becomes "x"; without a "."
            // substring throws and createTime stays unchanged.
            createTime=createTime.substring(0,createTime.indexOf("."));
        } catch (Exception e) {

        }
        if(pictureNames.size()>0)pictureNames.clear();
        for(int i=0;i<piclist.size();i++){
            Map<String,String> fileinfo=piclist.get(i);
            pictureNames.add(fileinfo.get("fileName").toString());
            if(groupId==-1){
                Map<String,Object> infoMap=new HashMap<>();
                infoMap.put("pictureName",fileinfo.get("fileName").toString());
                infoMap.put("description","");
                pictureInfo.add(infoMap);
            }
        }
        if(pictureNames.size()>0)firstPic=pictureNames.get(0);
        Object updateTimeObj=null,createUserObj=null;
        // If latestUpdateTime is absent neither value changes; if only createUserNickname is
        // absent the update time is still set.
        try{
            updateTimeObj=map.get("latestUpdateTime");
            createUserObj=map.get("createUserNickname");
            latestUpdateTime=updateTimeObj.toString();
            creatorNickname=createUserObj.toString();
        }catch(Exception e){

        }
        if(map.get("pictureJsonList")!=null){
            pictureInfo =(List<Map>)map.get("pictureJsonList");
            picDraftDb.saveDrafts(pictureInfo);
        }
        if(map.get("groupId")!=null){
            groupId=(int) ((Double)map.get("groupId")).doubleValue();
        }
    }

    /**
     * Highlights the anchor, then places a non-focusable popup by the quadrant of the last
     * touch-down: left half at the touch x, right half 100dp to its left, bottom half 50dp higher.
     * At 1080×2400 and density 3, a touch at (900, 1800) puts it at (600, 1650). Dismissing
     * restores the white background.
     */
    private void showCopyMenu(View anchor, String content){
        anchor.setBackgroundResource(R.color.c_color_diver_gray);
        View view=LayoutInflater.from(this).inflate(R.layout.l_simple_copy_layout,null);
        copyMenu=new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,false);
        Drawable drawable=getDrawable(R.drawable.l_elevation_shadow);
        copyMenu.setBackgroundDrawable(drawable);
        copyMenu.setOutsideTouchable(true);
        copyMenu.setElevation(20);
        int yOffset=(int)(50*density);
        if(touchDownY< screenHeight /2&&touchDownX< screenWidth /2){
            copyMenu.setAnimationStyle(R.style.popupAnimation5);
            copyMenu.showAtLocation(rootLayout, Gravity.START |
                            Gravity.TOP,
                    touchDownX,touchDownY);
        }else if(touchDownY< screenHeight /2&&touchDownX> screenWidth /2){
            copyMenu.setAnimationStyle(R.style.popupAnimation2);
            copyMenu.showAtLocation(rootLayout, Gravity.START |
                            Gravity.TOP,
                    (int)(touchDownX-100*density),touchDownY);

        }else if(touchDownY> screenHeight /2&&touchDownX< screenWidth /2){
            copyMenu.setAnimationStyle(R.style.popupAnimation4);
            copyMenu.showAtLocation(rootLayout, Gravity.START |
                            Gravity.TOP,
                    touchDownX,touchDownY-yOffset);
        }else if(touchDownY> screenHeight /2&&touchDownX> screenWidth /2){
            copyMenu.setAnimationStyle(R.style.popupAnimation3);
            copyMenu.showAtLocation(rootLayout, Gravity.START |
                            Gravity.TOP,
                    (int)(touchDownX-100*density),touchDownY-yOffset);
        }
        TextView copyTv=(TextView) view.findViewById(R.id.copy_tv);
        copyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(content);
                ToastUtil.showToast(LGroupShowActivity.this,R.string.l_copy_succ,Toast.LENGTH_SHORT);
                copyMenu.dismiss();
            }
        });
        copyMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.setBackgroundResource(R.color.c_white);
            }
        });
    }
    /**
     * The view is tagged with the file name before queueing so message 29 can skip rows that were
     * recycled. On the worker, a cache miss fetches a thumbnail: audio files render one from their
     * code content (falling back to fetchSnapshotUrl), others download the compressed picture. The
     * plain bitmap is cached, videos get a play icon afterwards, and the shown bitmap's ratio is
     * stored, e.g. 400×300 gives 0.75.
     */
    private void loadThumbnail(final String cloudFileName,ImageView imageView,final int index){
        imageView.setTag(cloudFileName);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap=null;
                DiskBitmapCache myImageCache=imageCache;
                bitmap = myImageCache.get(CacheKeys.keyFor(cloudFileName));
                if(bitmap==null){
                    if(MediaFiles.isAudioFile(cloudFileName)){
                        String qrContent= CodeUtils.loadCodeContent(getApplicationContext(),cloudFileName);
                        if(qrContent.equals(""))qrContent=fetchSnapshotUrl(cloudFileName);
                        bitmap=VoiceRecordDialog.createThumbnail(qrContent,getApplicationContext());
                    }else{
                        bitmap = HttpHelper.fetchBitmap(ApiUrls.getMainUrl("getCompressedPicture"),"?fileName="+cloudFileName);
                    }
                }
                if(bitmap!=null){
                    myImageCache.put(CacheKeys.keyFor(cloudFileName), bitmap);
                    Bitmap newBitmap=bitmap;
                    if(MediaFiles.isVideoFile(cloudFileName)){
                        newBitmap=ImageLoader2.overlayPlayIcon(LGroupShowActivity.this,bitmap,true,100);
                    }
                    Map<String,Object> item=new HashMap<>();
                    item.put("bitmap", newBitmap);
                    item.put("cloudFileName", cloudFileName);
                    item.put("imageView", imageView);
                    imageRatios[index]=1.0f*newBitmap.getHeight()/newBitmap.getWidth();
                    handler.sendMessage(Message.obtain(handler,29, item));
                }
            }
        });
    }

}
