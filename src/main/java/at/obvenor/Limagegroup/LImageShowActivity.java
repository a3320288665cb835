/*
 * Displays a list of media file names, one per page, in a full-screen pager, with overlay controls
 * that depend on the "ImageShowType" extra. onCreate reads the extras, binds views and attaches
 * ImagePagerAdapter, which reuses four inflated page views and loads each file's bitmap from a
 * disk cache, fetching from the server on a miss. The adapter's setPrimaryItem drives selectPage
 * and the description text, while a tap on a page toggles the overlay whose bars offer upload,
 * share, QR share or save, delete and complaint. Results come back through onActivityResult,
 * SafeAsyncTask callbacks and ShowHandler messages, and public-flag changes go back to the caller
 * on back.
 */
package at.obvenor.Limagegroup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.R;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.LayoutAnimator;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.SerializableMap;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.ImageInfoPopup;
import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.LCustomClass.dialog.UploadDialog;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.LMyViewClass.MyViewPager;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.cleanup.DraftDbHelper;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.json.MapUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.model.FileInfoRecord;
import at.obvenor.timer.MTimer;
import at.obvenor.timer.MTimerTask;
import at.obvenor.ucomplain.ComplainItem;
import at.obvenor.ucomplain.ComplainRequests;
import at.obvenor.ucomplain.UComplainActivity;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.StreamWriter;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import zxing.qrcode.QrCodeEncoder;

/**
 * Page changes are tracked through the adapter's setPrimaryItem, which calls selectPage; the three
 * OnPageChangeListener callbacks below have empty bodies.
 */
public class LImageShowActivity extends UBaseActivity implements ViewPager.OnPageChangeListener {

    RelativeLayout rootLayout;
    LinearLayout uploadLayout;
    LinearLayout cloudShareLayout;
    LinearLayout deleteLayout;
    LinearLayout bottomBar;
    LinearLayout topBar;
    LinearLayout qrShareLayout;
    LinearLayout infoBar;
    LinearLayout saveQrLayout;
    TextView pageIndexText;
    TextView infoText;
    private ProgressBar progressBar;
    private MyViewPager viewPager;
    private LImageShowActivity.ImagePagerAdapter pagerAdapter;
    /**
     * Receives message codes 0 to 4 from the complaint request and from onPopupDismissed; see
     * ShowHandler for what each code does.
     */
    private LImageShowActivity.ShowHandler handler;
    private String createUser;
    /**
     * True while downloadImage or openAudio's snapshot request is running; MediaClickListener
     * ignores taps on non-video files while it is set, so a second download cannot start.
     */
    boolean loading = false;
    private String groupTitle;
    /**
     * Starts at -1 so that the first setPrimaryItem call, even for position 0, differs from it and
     * runs selectPage.
     */
    private int currentIndex = -1;
    private int startPosition = 0;
    /**
     * Set by showControls; cleared by hideTopBar or hideBottomBar only when the matching bar was
     * already hidden, which is when the whole overlay root goes away.
     */
    private boolean controlsVisible = false;
    private String cacheDir;
    /**
     * File names, one per pager position; getCount, every current-file lookup and deletePicture
     * all index into this list, so its order defines the page order.
     */
    private ArrayList<String> dataList = new ArrayList<>();
    private ArrayList<String> pendingList = new ArrayList<>();
    /**
     * Four reusable page views, picked by position % 4 in instantiateItem, rotateImage and
     * destroyItem.
     */
    private List<View> subViews = new ArrayList<>();
    private String userName = "";
    private ImageInfoPopup popup;
    private MTimer timer;
    /**
     * True from the popup's show callback until about two seconds after dismissal, when the timer
     * task clears it; selectPage reads it to reopen the popup on a new page.
     */
    private boolean popupVisible = false;
    /**
     * Compared with "Group", "Search" and "Album" throughout through equals, so it has to be
     * non-null once readIntentExtras has run.
     */
    private String showType = null;
    /**
     * Built by the adapter's constructor over cacheFolder, so it exists only after setupPager has
     * run.
     */
    DiskBitmapCache bitmapCache;
    File cacheFolder;
    /**
     * Request code for the complaint activity, matched in onActivityResult.
     */
    private final int requestComplain = 2;
    /**
     * Used as the request code for the edit activity that the info popup starts, so
     * onActivityResult routes that result back to the popup.
     */
    private final int resultCodeNone = 0;
    /**
     * Cleared while the info popup is open so a tap on the image cannot reopen the overlay;
     * handler message 4 sets it back.
     */
    private boolean controlsAllowed = true;
    /**
     * Either 0 or 90; rotateImage toggles it and selectPage resets it to 0 for each new page.
     */
    private int rotation = 0;
    /**
     * Time of the last accepted tap on the info button, used for the 1500 ms repeat-tap filter.
     */
    long lastClickTime = 0;
    private boolean showPublic = false;
    String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/";
    DraftDbHelper draftDb;
    /**
     * Maps a page index, written as a string, to the public value reported by the popup;
     * onBackPressed hands it back to the caller.
     */
    private Map<String, Object> changedPublic = new HashMap<>();
    private String fileType = "MP4";
    /**
     * Set by the first public-flag change; decides whether onBackPressed returns a result.
     */
    private boolean publicChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: readIntentExtras creates the handler, draft database and showType
        // before bindViews finds the pager that setupPager then fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_show_layout);
        applyFullscreen();
        readIntentExtras();
        bindViews();
        // The shared progress bar stays hidden until a download or snapshot request shows it.
        progressBar.setVisibility(View.GONE);
        setupPager();
        // Only group and search views have server-side descriptions, so only they load drafts;
        // search mode also makes the info bar see-through.
        if (showType.equals("Group") || showType.equals("Search")) {
            loadGroupPictures();
            if (showType.equals("Search")) {
                infoBar.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void loadGroupPictures() {
        // Asks the server for the group's picture details; groupName is the group title and
        // userName is the creating user from the extras, not the logged-in user.
        String getGroupPicturesDetailsUrl = ApiUrls.getMainUrl("getGroupPicturesDetails");
        com.loopj.android.http.RequestParams httpParams = new com.loopj.android.http.RequestParams();
        httpParams.add("groupName", groupTitle);
        httpParams.add("userName", createUser);
        AuthHttpClient httpClient = new AuthHttpClient();
        httpClient.get(getGroupPicturesDetailsUrl, httpParams, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);
                String responseBody = new String(response);
                // With the raw List type Gson builds generic maps whose values need not be
                // strings, which is why description is read as an Object and converted with
                // toString.
                List<Map<String, String>> list = new Gson().fromJson(responseBody, List.class);
                for (int i = 0; i < list.size(); i++) {
                    String filePath = MapUtil.getString(list.get(i), "pictureName", null);
                    // Builds the same key that updateDraftText reads: for logged-in user "ann",
                    // group "trip" and picture "p1.jpg" the key is "ann&trip&p1.jpg".
                    String key = userName + "&" + groupTitle + "&" + filePath;
                    Object content = list.get(i).get("description");
                    if (content != null) {
                        // The description arrives URL-encoded and is stored decoded; a missing
                        // description is stored as an empty draft so older text for that key is
                        // replaced.
                        String draftString = MessageCodec.urlDecode(content.toString());
                        draftDb.saveDraft(key, draftString);
                    } else {
                        draftDb.saveDraft(key, "");
                    }
                    //储存到草稿数据库
                }
                // The first page may already have been shown before the drafts existed, so the
                // text for the current page is read again.
                updateDraftText(currentIndex);
                infoBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                super.onFailure(statusCode, headers, response, error);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(LImageShowActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupPager() {
        pagerAdapter = new LImageShowActivity.ImagePagerAdapter(getBaseContext());
        viewPager.setAdapter(pagerAdapter);
        // Set after the adapter is attached so the pager opens on the page that was tapped in the
        // caller.
        viewPager.setCurrentItem(startPosition);
    }

    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.ImageShowLayout);
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        topBar = (LinearLayout) findViewById(R.id.topBar);
        infoBar = (LinearLayout) findViewById(R.id.groupShowInfoBar);
        pageIndexText = (TextView) findViewById(R.id.pageIndexText);
        infoText = (TextView) findViewById(R.id.infoText_groupShow);
        progressBar = (ProgressBar) findViewById(R.id.assetsProgressbar);
        viewPager = (MyViewPager) findViewById(R.id.viewPager);
        //设置最多缓存页数
        viewPager.setOffscreenPageLimit(1);
        //设置ViewPager中各页之间的间距
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewPager_margin));
        //初始化四个隐藏页面
        for (int i = 0; i < 4; i++) {
            // Four views cover the pages alive at once: with an offscreen limit of 1 the pager
            // keeps positions p-1, p and p+1, which always fall into different slots modulo 4.
            // Each view is inflated without a parent because instantiateItem adds it to the pager.
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.subimageview, null);
            subViews.add(view);
        }
        //设置infoText的距底部距离
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float density = ImageUtils.getDensity(this);
        // Lifts the description above the navigation bar plus 10 dp; for example a 126 px
        // navigation bar at density 3 gives 126 + 30 = 156 px.
        params.bottomMargin = (int) (ImageUtils.getNavigationBarHeight(this) + 10 * density);
        infoText.setLayoutParams(params);
    }

    private void readIntentExtras() {
        Bundle intentExtras = getIntent().getExtras();
        // getExtras is used without a null check, so the activity expects to be started with
        // extras.
        showType = intentExtras.getString("ImageShowType");
        dataList = intentExtras.getStringArrayList("dataList");

        //历史记录
        if (dataList == null) {
            // With no list in the intent, the stored cloud-file history is shown instead.
            dataList = AppPrefs.getCloudFilePast(this);
        }
        startPosition = intentExtras.getInt("position");
        groupTitle = intentExtras.getString("groupTitle");
        createUser = intentExtras.getString("createUser");
        showPublic = intentExtras.getBoolean("showPublicEnable", false);
        // The logged-in user name defaults to "" when none is stored; it prefixes draft keys and
        // decides which files count as the user's own in MediaClickListener.
        userName = getSharedPreferences("at.obvenor", MODE_PRIVATE).getString("userName", "");
        handler = new LImageShowActivity.ShowHandler(this);
        cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/atimespace_cache/";
        draftDb = new DraftDbHelper(this, "atimespace_picInfo_draft", null, 1);
    }

    @Override
    public void onBackPressed() {
        // When any public flag changed, the map goes back as RESULT_OK and the activity finishes
        // itself instead of taking the default back handling.
        if (publicChanged) {
            Intent result = new Intent();
            SerializableMap map = new SerializableMap();
            map.setMap(changedPublic);
            result.putExtra("changePublicMap", map);
            setResult(RESULT_OK, result);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    private void updateDraftText(int position) {
        // Returns for an empty list or a position above the list size.
        if (dataList.size() == 0 || position > dataList.size()) {
            return;
        }
        String fileName;
        // Keys without a group are "user&file"; with a group they are "user&group&file", matching
        // what loadGroupPictures stores.
        if (groupTitle == null) {
            fileName = userName + "&" + dataList.get(position);
        } else {
            fileName = userName + "&" + groupTitle + "&" + dataList.get(position);
        }
        //从数据库里获取草稿
        List<Map> draftList = draftDb.getDrafts(fileName);
        // Only the first stored row's draftContent is shown; no row clears the text.
        if (draftList.size() != 0) {
            String draftContent = draftList.get(0).get("draftContent").toString();
            infoText.setText(draftContent);
        } else {
            infoText.setText("");
        }
        // Shows a 1-based counter, for example position 2 of 5 files gives "3/5".
        pageIndexText.setText(String.valueOf(position + 1) + "/" + dataList.size());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int value) {
    }

    @Override
    public void onPageScrollStateChanged(int value) {
    }


    /**
     * Called from setPrimaryItem when the primary page changes; resets rotation so each page
     * starts upright.
     */
    public void selectPage(int newIndex) {
        currentIndex = newIndex;
        rotation = 0;
        if (showType.equals("Search")) {
            // In search mode, cancelling the pending dismissal timer keeps popupVisible as it was,
            // so a swipe made within about two seconds of closing the popup still counts as the
            // popup being open.
            stopTimer();
        }
        // When the overlay is up and the popup was open, search mode reopens the popup for the
        // newly selected file.
        if (controlsVisible && popupVisible && showType.equals("Search")) {
            showInfoPopup();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so its task does not run after the activity is gone.
        stopTimer();
        super.onDestroy();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.getTaskCount();
        }
    }

    private void showControls() {
        // Makes the overlay root visible with an animation and wires its buttons each time it is
        // shown.
        rootLayout.setVisibility(View.VISIBLE);
        LayoutAnimator.animateRelativeLayout(this, rootLayout);
        ((ImageView) findViewById(R.id.groupShow_startBar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageView picMsg = (ImageView) findViewById(R.id.buttonpicMsg);
        ImageView picMore = (ImageView) findViewById(R.id.m_morepic);
        // Outside album mode the "more" button opens the top bar and the message button is hidden.
        if (!showType.equals("Album")) {
            picMore.setVisibility(View.VISIBLE);
            picMore.setOnClickListener(view -> toggleTopBar(view));
            picMsg.setVisibility(View.GONE);
        }
        if (showType.equals("Group") || showType.equals("Search")) {
            infoBar.setVisibility(View.VISIBLE);
            infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        ((ImageView) findViewById(R.id.buttonpicMsg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //屏蔽重复点击
                if (System.currentTimeMillis() - lastClickTime < 1500) {
                    return;
                }
                Log.e("onClick", "点击");
                lastClickTime = System.currentTimeMillis();
                // Both bars are hidden before the popup opens so it does not cover them.
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    bottomBar.clearAnimation();
                    bottomBar.setVisibility(View.GONE);
                }
                if (topBar.getVisibility() == View.VISIBLE) {
                    topBar.clearAnimation();
                    topBar.setVisibility(View.GONE);
                }
                showInfoPopup();
            }
        });
        // This replaces the listener set just above, so in album mode the message button toggles
        // the bottom bar instead of opening the info popup.
        if (showType.equals("Album")) {
            picMsg.setOnClickListener(view -> toggleBottomBar(view));
        }
        ImageView rotateButton = (ImageView) findViewById(R.id.returnpicrotate);
        // The rotate button works in every mode and acts on the current page.
        rotateButton.setOnClickListener(view -> rotateImage(view));
        controlsVisible = true;
    }

    private void toggleTopBar(View v) {
        if (topBar.getVisibility() == View.VISIBLE) {
            topBar.clearAnimation();
            topBar.setVisibility(View.GONE);
        } else {
            topBar.setVisibility(View.VISIBLE);
            LayoutAnimator.animateLinearLayout(this, topBar);
            // The complaint button is bound each time the top bar becomes visible.
            bindInfoButton();
        }
    }

    private void toggleBottomBar(View v) {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.clearAnimation();
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
            LayoutAnimator.animateLinearLayout(this, bottomBar);
            // The option buttons are bound each time the bottom bar becomes visible.
            bindOptionButtons();
        }
    }

    /*旋转图片*/
    private void rotateImage(View sender) {
        // Rotation is not cumulative: each press builds a new bitmap from the cached original at 0
        // or 90 degrees, so pressing twice restores the upright image.
        rotation = rotation == 90 ? 0 : 90;
        //旋转图片
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        String fileName = CacheKeys.toKey(dataList.get(currentIndex));
        Bitmap bm = bitmapCache.get(fileName);
        // Without a cached bitmap nothing is drawn; the rotated copy goes into the slot view
        // picked the same way instantiateItem picks it.
        if (bm != null) {
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
            ((PhotoView) subViews.get(currentIndex % 4).findViewById(R.id.SubImageView)).setImageBitmap(bm);
        }
    }

    /*设置举报按钮的点击事件*/
    private void bindInfoButton() {
        ((LinearLayout) findViewById(R.id.topBar_complainImage)).setOnClickListener(view -> openComplain(view));
    }

    /**
     * The complaint result returns to onActivityResult under requestComplain; the top bar hides
     * straight away.
     */
    private void openComplain(View sender) {
        startActivityForResult(new Intent(this, UComplainActivity.class)
            .putExtra("activity_type", "activity_report"), requestComplain);
        hideTopBar();
    }

    /*显示图片信息*/
    private void showInfoPopup() {
        // A new popup is built on each call for the file on the current page.
        String filePath = dataList.get(currentIndex);
        // In album mode the popup hides its subtitle.
        boolean invisibleSubTitle = showType.equals("Album");
        View contentView = LayoutInflater.from(this).inflate(R.layout.imageinfo_popup_winow, null);
        popup = new ImageInfoPopup(contentView, this, filePath, "", invisibleSubTitle, showPublic);
        //是否公开
        popup.setFilePublicListener((String subTitle) ->  recordPublicChange(subTitle));
        //点开图片信息的编辑按钮事件
        popup.setEditInfoListener((Intent intent) ->  startActivityWithIntent(intent));
        popup.setOnDismissListener(() -> onPopupDismissed());
        popup.setShowListener(() -> onPopupShown());
        // Anchored at the bottom of the window's decor view.
        popup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // Stays false until handler message 4, sent 500 ms after the popup closes, so taps on the
        // image during that time do not reopen the overlay.
        controlsAllowed = false;
    }

    /*主要是记录哪一张图的公开属性改变了*/
    private void recordPublicChange(String isPublic) {
        // A later change on the same page overwrites the earlier value; for example page index 3
        // is stored under the key "3".
        changedPublic.put(String.valueOf(currentIndex), isPublic);
        publicChanged = true;
    }

    private void startActivityWithIntent(Intent intent) {
        // Starts the popup's edit screen under request code 0, which onActivityResult sends back
        // to the popup.
        startActivityForResult(intent, resultCodeNone);
    }

    private void onPopupDismissed() {
        // A new timer is made on each dismissal; its task waits 1000 ms, then sleeps another 1000
        // ms, so popupVisible clears about two seconds after the popup closes unless selectPage
        // cancels the timer.
        timer = new MTimer();
        timer.schedule(new MTimerTask() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                popupVisible = false;
            }
        }, 1000);
        // Message 4 lets taps on the image open the overlay again after 500 ms.
        handler.sendEmptyMessageDelayed(4, 500);
    }

    private void onPopupShown() {
        // Paired with onPopupDismissed; selectPage reads this flag.
        popupVisible = true;
    }

    /*从编辑页面返回执行*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edit result updates the subtitle, remark and scan flag shown in the open popup.
        if (requestCode == resultCodeNone && resultCode == RESULT_OK && data != null) {
            String newSubTitle = data.getStringExtra("subtitle");
            String newRemark = data.getStringExtra("remark");
            boolean newBanSweepScan = data.getBooleanExtra("isBanSweepScan", false);
            if (popup != null) {
                popup.setSubtitle(newSubTitle);
                popup.setRemark(newRemark);
                popup.setBanSweepScan(newBanSweepScan);
            }
        } else if (requestCode == requestComplain && resultCode == RESULT_OK) {
            // A complaint result without data is ignored.
            if (data == null) {
                return;
            }
            //初始化举报数据
            handleComplainResult(data);
        }
    }

    /*处理举报结果*/
    private void handleComplainResult(Intent data) {
        int ctId;
        int cdId;
        // The complaint screen returns both ids as strings; a missing or non-numeric value makes
        // parseInt throw.
        ctId = Integer.parseInt(data.getStringExtra("ctId"));
        cdId = Integer.parseInt(data.getStringExtra("cdId"));
        // The ids are passed as cdId then ctId, matching submitComplaint's parameter order.
        execute(() -> submitComplaint(cdId, ctId));
    }

    private void submitComplaint(int cdId, int ctId) {
        ComplainItem complain = new ComplainItem();
        // Builds a complaint of type 2 for the current file; the outcome comes back through the
        // handler.
        complain.setType(2);
        complain.setUserName(userName);
        complain.setFileName(dataList.get(currentIndex));
        complain.setCdId(cdId);
        complain.setCtId(ctId);
        // Codes 2 and 3 map in ShowHandler to the complaint-success toast and the network-error
        // toast.
        ComplainRequests.submitComplain(complain, handler, 2, 3);
    }

    /*绑定底部“操作”按钮*/
    private void bindOptionButtons() {
        /*上传到云相册*/
        uploadLayout = (LinearLayout) findViewById(R.id.bottomBarUploadButton);
        // Opens the upload dialog for the current file only.
        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                List<String> localList = new ArrayList<>();
                localList.add(dataList.get(currentIndex));
                UploadDialog dialog = new UploadDialog(LImageShowActivity.this, null, localList);
                dialog.show();
            }
        });
        /*分享在云相册时*/
        cloudShareLayout = (LinearLayout) findViewById(R.id.bottomBarCloudShareButton);
        cloudShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> localList = new ArrayList<>();
                ArrayList<String> localImages = new ArrayList<>();
                localList.add(dataList.get(currentIndex));
                // The cached compressed image, named "cache_" plus the file's key, is offered as
                // the local image; an empty string takes its place when it is missing so both
                // lists stay the same length.
                File dir = AppPrefs.getCacheFile(LImageShowActivity.this, "cloudAlbumImageShow");
                File file = new File(dir, "cache_" + CacheKeys.toKey(dataList.get(currentIndex)));
                if (file.exists()) {
                    localImages.add(file.getPath());
                } else {
                    localImages.add("");
                }
                hideBottomBar();
                ShareDialog dialog = new ShareDialog(LImageShowActivity.this, LImageShowActivity.this, localImages,
                        localList, true, true);
                dialog.show();
            }
        });
        /*二维码分享*/
        qrShareLayout = (LinearLayout) findViewById(R.id.qrShareLayout);
        qrShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取二维码的内容
                String codeContent = "";
                String fileName = dataList.get(currentIndex);
                // The QR content is read from the cached bitmap, so nothing is shared until the
                // page's image has loaded.
                Bitmap bitmap = bitmapCache.get(CacheKeys.toKey(fileName));
                if (bitmap == null) {
                    Log.e("cloudImageShow", "缓存读取错误");
                    return;
                }
                // Video bitmaps and image bitmaps go through different decoders; any other type
                // reads its code content from the stored codes for that file name.
                if (MediaFiles.isVideoFile(fileName)) {
                    codeContent = ImageUtils.scanQrCode(bitmap);
                } else if (MediaFiles.isImageFile(fileName)) {
                    codeContent = ImageUtils.decodeQrText(bitmap);
                } else {
                    codeContent = CodeUtils.loadCodeContent(LImageShowActivity.this, fileName);
                }
                // Stops when no code could be read; otherwise the single code goes to the friend
                // picker with type "qrcode".
                if (codeContent == null) {
                    Log.e("getCode", "获取二维码失败");
                    return;
                }
                hideBottomBar();
                //启动分享好友界面
                ArrayList<String> templist = new ArrayList<>();
                templist.add(codeContent);
                Intent intent = new Intent(LImageShowActivity.this, LSelectFriendShareActivity.class);
                intent.putExtra("userName", userName);
                intent.putExtra("type", "qrcode");
                intent.putStringArrayListExtra("codeContent", templist);
                startActivity(intent);
            }
        });
        /*保存二维码*/
        saveQrLayout = (LinearLayout) findViewById(R.id.bottomBarSaveQrLayout);
        saveQrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String codeContent = "";
                String fileName = dataList.get(currentIndex);
                Bitmap bitmap = bitmapCache.get(CacheKeys.toKey(fileName));
                // Same choice of decoder as the share button, except that only audio files fall
                // through to the stored code content.
                if (MediaFiles.isVideoFile(fileName)) {
                    codeContent = ImageUtils.scanQrCode(bitmap);
                } else if (MediaFiles.isImageFile(fileName)) {
                    codeContent = ImageUtils.decodeQrText(bitmap);
                } else if (MediaFiles.isAudioFile(fileName)) {
                    codeContent = CodeUtils.loadCodeContent(LImageShowActivity.this, fileName);
                }
                // Stops when no code was read.
                if (TextUtils.isEmpty(codeContent)) {
                    Log.e("getCode", "二维码解析失败");
                    return;
                }
                if (codeContent.equals("")) {
                    return;
                }
                try {
                    // Decodes the content as UTF-8; on failure the raw content is kept.
                    codeContent = URLDecoder.decode(codeContent, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                //截取文件名前缀
                String startStr = fileName.substring(0, fileName.indexOf("."));
                String savePath = MediaFiles.cameraDir + "CQR_" + startStr + ".JPG";

                try {
                    //扫描完后，自动保存二维码
                    Bitmap aim = QrCodeEncoder.encodeQrBitmap(codeContent);
                    // The content is encoded into a new QR bitmap, saved as JPEG and passed to the
                    // media scanner so the gallery lists it.
                    ImageUtils.saveJpeg(aim, savePath);
                    ImageUtils.scanMediaFile(LImageShowActivity.this, savePath);
                    Toast.makeText(LImageShowActivity.this, "二维码已保存至本地", Toast.LENGTH_SHORT).show();
                    hideBottomBar();
                } catch (WriterException e1) {
                    e1.printStackTrace();
                }
            }
        });
        deleteLayout = (LinearLayout) findViewById(R.id.m_delpicture);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion goes through a confirm dialog whose listener runs the server request.
                MessageDialog dialog = new MessageDialog(LImageShowActivity.this, R.style.dialog,
                        getString(R.string.meta_image_deletePhoto), msgimagesdeletelistener(),
                        R.layout.group_dialog_layout);
                dialog.show();
            }
        });
    }

    private MessageDialog.OnDialogClickListener msgimagesdeletelistener() {
        MessageDialog.OnDialogClickListener msgimagesdeletelistener = new MessageDialog.OnDialogClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    // Runs the delete request off the main thread; the result comes back through
                    // onPostTarget.
                    new SafeAsyncTask<Void, Void, String, LImageShowActivity>(LImageShowActivity.this) {
                        String deletedName="";
                        // The index is captured when the task is built, so swiping during the
                        // request does not change which entry is removed.
                        final int deleteIndex=currentIndex;
                        @Override
                        protected String runInBackground(LImageShowActivity target,  Void... params) {
                            String mainUrl = ApiUrls.getMainUrl("deletePicture");
                            deletedName=dataList.get(deleteIndex);
                            // The server replies "OK" on success; any other reply is treated as a
                            // JSON list of the collections that still reference the file.
                            String postParams = "fileName=" + deletedName;
                            return HttpHelper.fetchText(mainUrl, postParams);
                        }
                        @Override
                        protected void onPostTarget(LImageShowActivity target, String result) {
                            super.onPostTarget(target, result);
                            // A null target means the activity is gone, so nothing is updated.
                            if (target == null) {
                                return;
                            }
                            if (result.equals("OK")) {
                                // Marks the cloud album for refresh, then removes the caches and
                                // the list entry for the captured index.
                                AppPrefs.setUpdateCloudAlbum(LImageShowActivity.this, true);
                                deletePicture(deleteIndex);
                                //删除图片同时把二维码标志改为否
                                FileCodeDbHelper qrDbHelper = new FileCodeDbHelper(LImageShowActivity.this, "atimespace_codepic", null);
                                // Sets the deleted file's public flag to "N" in both the code
                                // database and the local picture records.
                                qrDbHelper.updatePublicFlag(deletedName,"N");
                                //同时更新本地文件的二维码记录
                                PictureDbHelper pictureDbHelper=new PictureDbHelper(LImageShowActivity.this);
                                FileInfoRecord record=new FileInfoRecord(deletedName, userName,"","","","");
                                record.setPublicFlag("N");
                                pictureDbHelper.updatePicture(record);
                            } else {
                                // A failed delete keeps the file in the list and explains why.
                                showDeleteFailure(result);
                            }
                            hideBottomBar();
                        }
                    }.execute();
                    // The dialog closes at once without waiting for the request.
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        };
        return msgimagesdeletelistener;
    }

    /*显示删除失败的提示*/
    private void showDeleteFailure(String result) {
        Gson gson = new Gson();
        List<String> albumList;
        try {
            // A reply that is not a JSON list is dropped without a message.
            albumList = gson.fromJson(result, List.class);
        } catch (Exception e) {
            return;
        }
        // An empty list also shows nothing.
        if (albumList.size() == 0) {
            return;
        }
        StringBuilder albumNameBuilder = new StringBuilder();
        // Names are wrapped in book-title brackets and joined with an enumeration comma, for
        // example ["A","B"] gives 《A》、《B》.
        for (int i = 0; i < albumList.size(); i++) {
            if (i != 0) {
                albumNameBuilder.append("、");
            }
            albumNameBuilder.append("《");
            albumNameBuilder.append(albumList.get(i).toString());
            albumNameBuilder.append("》");
        }
        // The dialog says the file is referenced in the named collections and has to be removed
        // from them first.
        new LoadingDialog(this, "删除失败",
                "标题为" + albumNameBuilder + "的印集中引用过该图片，删除该图片需先从印集中删除引用",
                (dialog, exit) -> dialog.dismiss()).show();
    }

    /*通知系统更新图片信息*/
    private void scanFile(String imagePath) {
        // Asks the media scanner to index the file; the completion callback only logs the path and
        // URI.
        MediaScannerConnection.scanFile(LImageShowActivity.this, new String[]{imagePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.e("ExternalStorage", "Scanned " + path + ":");
                        Log.e("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The layout flags are applied again on every focus change so the window returns to full
        // screen after dialogs or system UI took focus.
        super.onWindowFocusChanged(hasFocus);
        applyFullscreen();
    }

    @SuppressLint("InlinedApi")
    private void applyFullscreen() {
        // Only on API 21 and above; the light status bar flag has effect from API 23.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            // Below API 23 the navigation bar is made translucent through a window flag instead.
            if (Build.VERSION.SDK_INT < 23) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            // Transparent navigation bar so pages draw under it.
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * The view's rectangle on screen. Callers pass these, as JSON, in the "viewRectList" extra.
     */
    public static Rect getViewRect(View view) {
        // Turns screen coordinates into a rectangle, for example location (10, 200) and size 100 x
        // 50 give Rect(10, 200, 110, 250).
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /*获取二维码字节流*/
    public static String fetchSnapshot(final String fileName) {
        String urlStr = ApiUrls.getMainUrl("getSnapshot");
        OrderedStringMap params = new OrderedStringMap();
        params.putEntry("fileName", fileName);
        HttpPoster poster = new HttpPoster();
        String result = poster.post(urlStr, params);
        // "networkError" is the poster's failure reply and becomes ""; any other reply has its
        // code extracted.
        if (result.equals("networkError")) {
            return "";
        } else {
            return CodeUtils.extractErCode(result);
        }
    }

    /*下载文件,同时判断录音内容*/
    @SuppressLint("StaticFieldLeak")
    private void downloadImage(final String filename, final String mp3DirPathSrc, final String saveAudioName) {

        // Downloads the file into the given directory under the given name, then opens it through
        // openAudio.
        new SafeAsyncTask<Void, Void, String, LImageShowActivity>(this) {

            InputStream inputStream;
            String httpUtl = ApiUrls.getMainUrl("viewSinglePicture");
            // The query is the raw file name appended after "?fileName=".
            String params = "?" + "fileName" + "=" + filename;

            @Override
            protected void onPreTarget(LImageShowActivity target) {
                super.onPreTarget(target);
                // Shows the shared progress bar and sets loading so repeat taps are ignored until
                // onPostTarget.
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String runInBackground(LImageShowActivity target, Void... params1) {
                // A null stream returns null, which onPostTarget shows as a network error.
                inputStream = HttpHelper.openStream(httpUtl, this.params);
                if (inputStream == null) {
                    return null;
                }

                // Creates the target directory when it does not exist.
                File mp3Dir = new File(mp3DirPathSrc);
                if (!mp3Dir.exists()) {
                    mp3Dir.mkdirs();// 创建目录
                }
                int length = 0;
                byte[] buffer = new byte[1024];
                File mp3file = new File(mp3DirPathSrc, saveAudioName);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mp3file);
                    // Copies in 1 KB chunks until read returns -1.
                    while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                    fos.flush();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    StreamWriter.closeQuietly(fos);
                    mp3file.delete();
                    return null;
                } finally {
                    // Runs on every path, so both streams are closed after success and after the
                    // error branch.
                    StreamWriter.closeQuietly(fos);
                    StreamWriter.closeQuietly(inputStream);
                }
                // The finished file is passed to the media scanner before its path is returned.
                scanFile(mp3file.getPath());
                return mp3file.getPath();
            }

            @Override
            protected void onPostTarget(LImageShowActivity target, String filePath) {
                super.onPostTarget(target, filePath);
                // Hides the progress bar and clears loading before checking the result.
                progressBar.setVisibility(View.GONE);
                loading = false;
                if (filePath == null) {
                    ToastUtil.showToast(LImageShowActivity.this, LImageShowActivity.this.getString(R.string.network_error), Toast.LENGTH_SHORT);
                    return;
                }
                //识别二维码内容并播放
                openAudio(filePath);
            }
        }.execute();
    }

    /*隐藏顶部控件*/
    private void hideTopBar() {
        // Works in two steps: if the top bar is showing, only the bar and info bar hide; if it was
        // already hidden, the whole overlay root hides and controlsVisible clears, so a second tap
        // removes the overlay.
        if (controlsVisible) {
            rootLayout.clearAnimation();
            topBar.clearAnimation();
            // This check runs before the bar is hidden below, so it sees the state from before
            // this call.
            if (topBar.getVisibility() == View.GONE) {
                rootLayout.setVisibility(View.GONE);
                controlsVisible = false;
            }
            topBar.setVisibility(View.GONE);
            infoBar.setVisibility(View.GONE);
        }
    }

    /*隐藏底部控件*/
    private void hideBottomBar() {
        // Same two-step hiding as hideTopBar, applied to the bottom bar.
        if (controlsVisible) {
            rootLayout.clearAnimation();
            bottomBar.clearAnimation();
            if (bottomBar.getVisibility() == View.GONE) {
                rootLayout.setVisibility(View.GONE);
                controlsVisible = false;
            }
            bottomBar.setVisibility(View.GONE);
            infoBar.setVisibility(View.GONE);
        }
    }

    //根据录音文件的二维码播放音频
    @SuppressLint("StaticFieldLeak")
    private void openAudio(final String mp3filePath) {

        // The snapshot reply for each file is cached in preferences; when present, no request is
        // made.
        String codeStr = AppPrefs.getOtherSnapShot(LImageShowActivity.this, dataList.get(currentIndex));
        if (TextUtils.isEmpty(codeStr)) {
            progressBar.setVisibility(View.VISIBLE);
            loading = true;
            String snapShotUrl = ApiUrls.getMainUrl("getSnapshot");
            com.loopj.android.http.RequestParams fileHttpParams = new com.loopj.android.http.RequestParams();
            fileHttpParams.put("fileName", dataList.get(currentIndex));
            AuthHttpClient fileHttpClient = new AuthHttpClient();
            // Posts the file name to the snapshot endpoint with the shared progress bar shown.
            fileHttpClient.post(snapShotUrl, fileHttpParams, new com.loopj.android.http.AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    super.onSuccess(statusCode, headers, response);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    // The raw reply is stored under the current file's name before the code is
                    // extracted, so later plays use the cached branch below.
                    String responseResult = new String(response);
                    //将字节流数据转化为String类型
                    AppPrefs.saveOtherSnapShot(LImageShowActivity.this, dataList.get(currentIndex), responseResult);
                    //识别二维码结果
                    String result = CodeUtils.extractErCode(responseResult);
                    Intent intent = new Intent(LImageShowActivity.this, AudioPlayerActivity.class);
                    //传递二维码内容
                    intent.putExtra("codeContent", result);
                    //传递该音频所在位置
                    intent.putExtra("filePath", mp3filePath);
                    startActivity(intent);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    super.onFailure(statusCode, headers, response, error);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    // Failures clear the loading state and report the status code and error.
                    ApiUrls.showNetworkError(LImageShowActivity.this, statusCode, error);
                }
            });
        } else {
            // Extracts the code from the cached reply and starts the player with the code and the
            // local file path.
            String result = CodeUtils.extractErCode(codeStr);
            Intent intent = new Intent(this, AudioPlayerActivity.class);
            //传递二维码内容
            intent.putExtra("codeContent", result);
            //传递该音频所在位置
            intent.putExtra("filePath", mp3filePath);
            startActivity(intent);
        }
    }

    private void deletePicture() {
        // Used by handler message 0 to delete whatever page is current.
        deletePicture(currentIndex);
    }

    private void deletePicture(int index) {
        //删除该图片的缩略图与大图
        String fileName = dataList.get(index);
        File cacheFolder = AppPrefs.getCacheFile(this, "thumbnails");
        File bitmapCacheFolder = AppPrefs.getCacheFile(this, "cloudAlbumImageShow");
        File bitmapCacheFolderBig = AppPrefs.getCacheFile(this, "cloudAlbumImageShowBig");
        //删除缩略图
        File file = new File(cacheFolder, "cache_" + CacheKeys.toKey(fileName));
        if (file.exists()) {
            file.delete();
        }
        //删除压缩后的图片
        File picCacheFile = new File(bitmapCacheFolder, "cache_" + CacheKeys.toKey(fileName));
        if (picCacheFile.exists()) {
            picCacheFile.delete();
        }
        //删除压缩后的大图
        File picCacheFileBig = new File(bitmapCacheFolderBig, "cache_" + CacheKeys.toKey(fileName));
        if (picCacheFileBig.exists()) {
            picCacheFileBig.delete();
        }
        //删除二维码录音图片
        File recordCodeFile = new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + fileName);
        // Besides the three caches, a chat image stored under the raw file name is removed when
        // present.
        if (recordCodeFile.exists()) {
            recordCodeFile.delete();
        }
        // Removing the entry shifts later files down one position.
        dataList.remove(index);
        // With no files left there is nothing to page, so the activity closes.
        if (dataList.size() == 0) {
            finish();
            return;
        }
        // Since getItemPosition returns POSITION_NONE, this rebuilds every visible page from the
        // shortened list.
        pagerAdapter.notifyDataSetChanged();
        Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
    }

    /*点击图片切换控件的显示*/
    class ToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With the overlay up, a tap hides the top bar outside album mode or the bottom bar in
            // it.
            if (controlsVisible) {
                if (!showType.equals("Album")) {
                    hideTopBar();
                } else {
                    hideBottomBar();
                }
            } else if (controlsAllowed) {
                // The overlay opens only while no info popup is blocking it.
                showControls();
            }
        }
    }


    //图片查看预览
    class ImagePagerAdapter extends PagerAdapter {
        //四个预览页面的状态
        private int[] pageSlots = new int[4];
        Context context;

        /**
         * Creating the adapter also creates the disk cache, so bitmapCache and cacheFolder are set
         * from this point on.
         */
        ImagePagerAdapter(Context context) {
            this.context = context;
            initCacheDir();
        }

        @Override
        public int getCount() {
            // The page count follows dataList, so deletions shrink the pager after
            // notifyDataSetChanged.
            return dataList.size();
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // The pager calls this repeatedly for the same page; comparing with currentIndex makes
            // selectPage and the text update run once per new page.
            if (position != currentIndex) {
                selectPage(position);
                // Only group and search pages show descriptions.
                if (showType.equals("Group")||showType.equals("Search")) {
                    updateDraftText(position);
                }
            }
        }

        @Override
        public int getItemPosition(Object w) {
            // Reports every item as changed so notifyDataSetChanged rebuilds all pages instead of
            // keeping stale slot contents.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The object returned by instantiateItem is the page view itself.
            return (view == o);
        }

        /**
         * Positions share the four slot views, for example position 6 uses slot 2, the same view
         * as positions 2 and 10.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //4组轮流使用
            int slotIndex = position % 4;
            // The view keeps whatever it showed before; hiding the image until the load finishes
            // avoids flashing the old picture.
            View view = subViews.get(slotIndex);
            PhotoView imageView = (PhotoView) view.findViewById(R.id.SubImageView);
            //获取在列表中点中的那个文件
            final String mediaFile = dataList.get(position);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setTag(mediaFile);
            loadImage(mediaFile, view);
            // pageSlots records whether a slot's view has been added to the pager yet; the first
            // use adds the view and its listeners, later uses only reload the content.
            if (pageSlots[slotIndex] == 0) {
                container.addView(view);
                imageView.setOnClickListener(new ToggleClickListener());
                // A long press opens the info popup for the current file.
                imageView.setOnLongClickListener(view2 -> onImageLongClick(view2));
                pageSlots[slotIndex] = 1;
            }
            return view;
        }

        /**
         * Returning true consumes the long press so no click follows.
         */
        private boolean onImageLongClick(View sender) {
            showInfoPopup();
            return true;
        }

        //异步多线程加载图片
        @SuppressLint("StaticFieldLeak")
        private void loadImage(final String mediaFile, View view) {
            // The views are looked up in the slot passed in, so the load result is drawn in that
            // slot.
            final PhotoView imageView = (PhotoView) view.findViewById(R.id.SubImageView);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar_pager_iv);
            final ImageView playView = view.findViewById(R.id.PlayImageView);

            // Runs the lookup and any download off the main thread and reports one of three tags
            // to onPostTarget.
            new SafeAsyncTask<Void, Void, String, LImageShowActivity>(LImageShowActivity.this) {
                private final String cacheExistTag = "cache_exist";
                private final String httpExistTag = "http_exist";
                private final String networkErrorTag = "network_error";
                Bitmap backgoundBM = null;

                @Override
                protected void onPreTarget(LImageShowActivity target) {
                    super.onPreTarget(target);
                    progressBar.setVisibility(View.VISIBLE);
                    playView.setVisibility(View.GONE);
                }
                @Override
                protected String runInBackground(LImageShowActivity activity, Void... params) {
                    // A cache hit returns at once with the bitmap held in the task.
                    backgoundBM = bitmapCache.get(CacheKeys.toKey(mediaFile));
                    if (backgoundBM != null) {
                        return cacheExistTag;
                    } else {
                        // Files ending in ".m4a" have no picture, so their page shows a thumbnail
                        // drawn from the file's QR code content.
                        if (mediaFile.endsWith(".m4a")) {
                            //1.1云相册中没有该二维码则联网获取音频二维码
                            String tempQr = CodeUtils.loadCodeContent(getApplicationContext(), mediaFile);
                            // A file without stored code content fetches its snapshot from the
                            // server, which yields "" on network failure.
                            if (tempQr.equals("")) {
                                tempQr = fetchSnapshot(mediaFile);
                            }
                            backgoundBM = VoiceRecordDialog.createThumbnail(tempQr, getApplicationContext());
                            // A null thumbnail counts as a network error; otherwise the thumbnail
                            // is cached under the file's key.
                            if (backgoundBM == null) {
                                return networkErrorTag;
                            } else {
                                //1.3存储到缓存
                                bitmapCache.put(CacheKeys.toKey(mediaFile), backgoundBM);
                                return httpExistTag;
                            }
                        } else {
                            // Other files download a compressed picture, written into cacheFolder
                            // as "cache_" plus the file's key.
                            String httpUrl = ApiUrls.getMainUrl("getCompressedPicture");
                            String query = "?" + "fileName" + "=" + mediaFile;
                            InputStream inputStream;
                            inputStream = HttpHelper.openStream(httpUrl, query);
                            if (inputStream != null) {
                                // Only the file is written here; onPostTarget reads it back
                                // through bitmapCache, which was created over this same folder.
                                StreamWriter.writeStreamToFile(inputStream, cacheFolder.getAbsolutePath() + "/cache_" + CacheKeys.toKey(mediaFile));
                                return httpExistTag;
                            } else {
                                return networkErrorTag;
                            }
                        }
                    }
                }

                @Override
                protected void onPostTarget(LImageShowActivity target, String result) {
                    super.onPostTarget(target, result);
                    progressBar.setVisibility(View.GONE);
                    // Unless the load failed, a play icon is shown for video and audio files and
                    // hidden for images.
                    if (!result.equals(networkErrorTag)) {
                        if (MediaFiles.isImageFile(mediaFile)) {
                            playView.setVisibility(View.GONE);
                        } else if (MediaFiles.isVideoFile(mediaFile)) {
                            playView.setImageResource(R.drawable.play);
                            playView.setVisibility(View.VISIBLE);
                        } else if (MediaFiles.isAudioFile(mediaFile)) {
                            playView.setImageResource(R.drawable.icon_audioplay);
                            playView.setVisibility(View.VISIBLE);
                        }
                    }
                    imageView.setVisibility(View.VISIBLE);
                    // The play listener is attached only when a bitmap is shown.
                    if (result.equals(cacheExistTag)) {
                        imageView.setImageBitmap(backgoundBM);
                        playView.setOnClickListener(new MediaClickListener(mediaFile));
                    } else if (result.equals(httpExistTag)) {
                        // After a download the bitmap is read back from the cache; if that still
                        // returns null the page stays empty with no message.
                        backgoundBM = bitmapCache.get(CacheKeys.toKey(mediaFile));
                        if (backgoundBM != null) {
                            imageView.setImageBitmap(backgoundBM);
                            playView.setOnClickListener(new MediaClickListener(mediaFile));
                        }
                    } else {
                        // The network error tag shows an open-failed toast.
                        ToastUtil.showToast(LImageShowActivity.this, R.string.open_image_failed, Toast.LENGTH_SHORT);
                    }
                }
            }.execute();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object o) {
            // Uses the same slot formula as instantiateItem to find the image view in that slot.
            int slotIndex = position % 4;
            PhotoView photoView = (PhotoView) subViews.get(slotIndex).findViewById(R.id.SubImageView);
            container.removeView(photoView);
        }

        private void initCacheDir() {
            // Uses the "cloudAlbumImageShow" cache folder, the same one the share button and
            // deletePicture use, and creates it when missing.
            cacheFolder = AppPrefs.getCacheFile(context, "cloudAlbumImageShow");
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }
            // The cache is capped at 500 * 1024 * 1024 = 524,288,000 bytes.
            bitmapCache = DiskBitmapCache.create(context, cacheFolder, 500 * 1024 * 1024);
        }
    }

    class MediaClickListener implements View.OnClickListener {

        String fileName;

        /**
         * Holds the file name of the page whose play icon it handles.
         */
        public MediaClickListener(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void onClick(View v) {
            // Videos play from the local file only when the owner parsed from the name equals the
            // logged-in user and the file exists; otherwise the player gets a remote URL built
            // from the file name.
            if (MediaFiles.isVideoFile(fileName)) {
                File videoFile = ShareUrlParser.getLocalFile(fileName);
                String dispatchName = ShareUrlParser.parseTypePrefix(fileName);
                //只有本地存在视频且生成视频的用户名跟登录的用户名一样才播放本地的视频
                Intent intent = new Intent(LImageShowActivity.this, LNewVideoPlayActivity.class);
                if (dispatchName.equals(userName) && videoFile.exists()) {
                    intent.putExtra("url", videoFile.getPath());
                } else {
                    intent.putExtra("url", "https://www.media-host.example:8081/loganalysis/view/" + fileName);
                }
                startActivity(intent);
            } else {
                // Ignores non-video taps while a download or snapshot request runs.
                if (loading) {
                    return;
                }
                // The owner is the text before the first underscore, for example "ann_12.m4a"
                // gives "ann" and the download name "AT12.m4a"; a name without an underscore makes
                // substring throw.
                String dispatchName = fileName.substring(0, fileName.indexOf("_"));
                File targetFile;
                String saveDirPath = "";
                String saveAudioName = "";
                // Own audio goes to the recordings directory and own images to the camera
                // directory, both under the "AT" name.
                if (dispatchName.equals(userName)) {
                    targetFile = ShareUrlParser.getLocalFile(fileName);
                    String moduleType = fileName.substring(fileName.indexOf("_") + 1);
                    if (MediaFiles.isAudioFile(fileName)) {
                        saveDirPath = MediaFiles.recordingsDir;
                        saveAudioName = "AT" + moduleType;
                    } else if (MediaFiles.isImageFile(fileName)) {
                        saveDirPath = MediaFiles.cameraDir;
                        saveAudioName = "AT" + moduleType;
                    }
                } else {
                    // Another user's file keeps its original name in the "videoMP4" cache folder.
                    saveAudioName = fileName;
                    saveDirPath = AppPrefs.getCacheFile(LImageShowActivity.this, "videoMP4").getPath();
                    targetFile = new File(saveDirPath, saveAudioName);
                }
                // An existing file opens directly; otherwise it is downloaded and downloadImage
                // opens it afterwards.
                if (targetFile != null) {
                    if (targetFile.exists()) {
                        openAudio(targetFile.getPath());
                    } else {
                        downloadImage(fileName, saveDirPath, saveAudioName);
                    }
                }
            }
        }
    }

    static class ShowHandler extends Handler {

        /**
         * Only a weak reference is held, so messages still queued do not keep a finished activity
         * in memory.
         */
        private WeakReference<LImageShowActivity> activityRef;

        public ShowHandler(LImageShowActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            int msgCode = msg.what;
            LImageShowActivity activity = this.activityRef.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (activity == null) {
                return;
            }
            switch (msgCode) {
                // Code 0 deletes the current page and then falls into code 1, which only breaks.
                case 0:
                    //删除当前图片
                    activity.deletePicture();
                case 1:
                    break;
                case 2:
                    ToastUtil.showToast(activity, activity.getString(R.string.complainSuccess), Toast.LENGTH_SHORT);
                    break;
                case 3:
                    ToastUtil.showToast(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT);
                    break;
                // Code 4 comes from onPopupDismissed and lets taps open the overlay again.
                case 4:
                    activity.controlsAllowed = true;
                    break;
                default:
                    // Any code outside 0 to 4 throws.
                    throw new RuntimeException("unknown msg " + msgCode);
            }
        }
    }
}
