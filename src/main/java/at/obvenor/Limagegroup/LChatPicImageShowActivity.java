/*
 * Shows chat pictures full screen in a swipeable pager. It zooms in from an on-screen rectangle
 * the first time the screen resumes, and zooms back out to a rectangle when the user drags a
 * picture to close it or presses back. dataList (local file paths) and cloudFileUrls (server file
 * names) are indexed alike by position. setPrimaryItem keeps position on the page being shown, and
 * the share, save, scan and close actions all read it. Four inflated page views are reused in turn
 * by position % 4. A long press opens a menu to share the picture to a friend picked in another
 * screen, download and save it into the camera folder, or show image info. A share result is sent
 * on as a broadcast.
 */
package at.obvenor.Limagegroup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.customview.widget.ViewDragHelper;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.dialog.ImageInfoPopup;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Limagegroup.cloud.ZoomAnimations;
import at.obvenor.Limagegroup.cloud.widget.BaseAnimCloseViewPager;
import at.obvenor.Limagegroup.cloud.widget.ScaleViewPager;
import at.obvenor.R;
import at.obvenor.Ufrend.DateFormatter;
import at.obvenor.Ufrend.IntentFactory;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.util.ImageUtils;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LChatPicImageShowActivity extends UBaseActivity {
    /**
     * The root layout's background is faded in together with the enter zoom.
     */
    RelativeLayout rootLayout;
    private ScaleViewPager viewPager;
    private LChatPicImageShowActivity.ImagePagerAdapter pagerAdapter;
    private LChatPicImageShowActivity.PageHolder pageHolder;
    private TextView shareTextView, saveTextView, scanTextView;
    private LinearLayout menuLayout;
    /**
     * Parallel lists: index i of dataList is a local path for decoding and showing, and index i of
     * cloudFileUrls is the server name used for saving, sharing and info.
     */
    private ArrayList<String> dataList = new ArrayList <>()
            , cloudFileUrls = new ArrayList <>();
    /**
     * Index of the page being shown; setCurrentPosition updates it as the pager settles on a page.
     */
    private int position = 0;
    private String unusedText = "", userName = "";
    /**
     * Four page views reused in turn by every page with the same position % 4.
     */
    private List<View> pageViews = new ArrayList <>();
    private boolean menuVisible = false;
    /**
     * Gson-encoded Rect strings for the thumbnails on the previous screen, read at index position
     * - startPos, so they cover positions startPos through endPos.
     */
    private List<String> viewRects = null;

    private int startPos = 0, endPos = 0;

    /**
     * When set, a close that falls outside the rect list shrinks toward the screen center instead
     * of the top edge.
     */
    private boolean centerRect = false;

    private int screenWidth = 0, screenHeight = 0;

    /**
     * Set false after the first enter zoom, so later resumes, such as returning from the share
     * picker, don't replay it.
     */
    private boolean needsEnterAnimation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_l_chatpic_imageshow);
        hideSystemUi();
        // The extras must be read before setupViewPager, which takes its page count and first page
        // from dataList and position.
        readIntentExtras();
        findViews();
        setupViewPager();
        setMenuListeners();
    }

    // 首次显示时播放进入动画
    @Override
    protected void onResume() {
        super.onResume();
        if (needsEnterAnimation) {
            // Default target is a 200-pixel square at screen center; on a 1080x1920 screen that is
            // (440, 860, 640, 1060). A position inside startPos..endPos uses the thumbnail's
            // stored rect instead.
            Rect rect = new Rect(screenWidth / 2 - 100, screenHeight / 2 - 100, screenWidth / 2 + 100,
                    screenHeight / 2 + 100);
            if (position >= startPos && position <= endPos && viewRects != null) {
                rect = new Gson().fromJson(viewRects.get(position - startPos),
                        Rect.class);
            }
            ZoomAnimations.zoomIn(viewPager,
                    ZoomAnimations.computeScale(this,
                            rect), rect, null);
            ZoomAnimations.fadeBackground(rootLayout, viewPager,
                    ZoomAnimations.computeScale(this,
                            rect));
            needsEnterAnimation = false;
        }
    }

    //设置菜单点击事件
    private void setMenuListeners() {
        // 分享到好友
        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 marks the friend picker; onActivityResult sends the picked friend
                // the current picture.
                Intent selectFriendFrag = new Intent(LChatPicImageShowActivity.this,
                        LSelectFriendShareActivity.class);
                selectFriendFrag.putExtra("type", "chat");
                startActivityForResult(selectFriendFrag, 0);
            }
        });

        //保存图片
        saveTextView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View view) {
                // The file name comes from the server name list. If it resolves outside the camera
                // folder, for example "../x.jpg", nothing is downloaded and the failure toast is
                // shown.
                String fileName = cloudFileUrls.get(position);
                if (!isInsideDir(String.valueOf(MediaFiles.cameraDir),
                        MediaFiles.cameraDir + fileName)) {
                    Toast.makeText(LChatPicImageShowActivity.this, "保存图片失败",
                            Toast.LENGTH_SHORT).show();
                    setMenuVisible(false);
                    return;
                }
                new SafeAsyncTask <Void, Void, String, LChatPicImageShowActivity>(
                        LChatPicImageShowActivity.this) {
                    // The URL and the downloaded bitmap are fields of the task so that
                    // onPostTarget can read what runInBackground stored.
                    String apiUrl = ApiUrls.getMainUrl("viewSinglePicture");
                    Bitmap bitmap = null;

                    @Override
                    protected String runInBackground(LChatPicImageShowActivity thiz,
                                                     Void... voids) {
                        String params = "?fileName=" + fileName;
                        bitmap = HttpHelper.fetchBitmap(apiUrl, params);
                        return null;
                    }

                    @Override
                    protected void onPostTarget(LChatPicImageShowActivity thiz,
                                                String unusedResult) {
                        super.onPostTarget(thiz, unusedResult);
                        // A null bitmap means the download produced nothing, and the user sees the
                        // failure toast. The menu closes in both cases.
                        if (bitmap != null) {
                            // 保存图片
                            ImageUtils
                                    .saveJpeg(bitmap, MediaFiles.cameraDir + fileName);
                            // 通知图库开始扫描
                            ImageUtils
                                    .scanMediaFile(getApplicationContext(), MediaFiles.cameraDir
                                            + fileName);
                            Toast.makeText(LChatPicImageShowActivity.this, "成功保存到相册",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LChatPicImageShowActivity.this, "保存图片失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                        setMenuVisible(false);
                    }
                }.execute();
            }
        });

        //扫描二维码
        scanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup receives both the server name and the local path of the current page,
                // shown from the bottom of the window.
                String localPath = dataList.get(position);
                String cloudPath = cloudFileUrls.get(position);
                View contentView = LayoutInflater.from(LChatPicImageShowActivity.this)
                        .inflate(R.layout.view_l_imageinfo, null);
                new ImageInfoPopup(contentView,
                        LChatPicImageShowActivity.this, cloudPath, localPath, false
                        , false).showAtLocation(LChatPicImageShowActivity.this.getWindow()
                        .getDecorView(), Gravity.BOTTOM, 0, 0);
                setMenuVisible(false);
            }
        });
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. A separator is
     * appended to the base so that a sibling folder such as "/x/cam2" doesn't count as inside
     * "/x/cam". Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //初始化控件
    private void findViews() {
        rootLayout = findViewById(R.id.root_rl);
        shareTextView = findViewById(R.id.shareToFriend_tv);
        saveTextView = findViewById(R.id.savePic_tv);
        scanTextView = findViewById(R.id.scanQRCode_tv);
        menuLayout = findViewById(R.id.longclick_menu_line);
    }

    //获取数据
    private void readIntentExtras() {
        userName = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE)
                .getString("userName", "");
        screenWidth = ImageUtils.getScreenWidth(this);
        screenHeight = ImageUtils.getScreenHeight(this);
        Intent intent = getIntent();
        // The caller must supply both lists with matching indexes. position selects the first
        // page, and the rect extras drive the enter and close zooms.
        dataList = intent.getStringArrayListExtra("dataList");
        cloudFileUrls = intent.getStringArrayListExtra("cloudFileUrl");
        position = intent.getIntExtra("position", 0);
        viewRects = intent.getStringArrayListExtra("viewRectList");
        startPos = intent.getIntExtra("startPos", 0);
        endPos = intent.getIntExtra("endPos", 0);
        centerRect = intent.getBooleanExtra("centerRect", false);
    }

    //设置viewpager
    private void setupViewPager() {
        viewPager = findViewById(R.id.viewPager);
        // With one page kept on each side, at most three pages are live. Moving from page p to p+1
        // creates p+2 and destroys p-1, whose indexes mod 4 differ by 3, so the four reused views
        // are enough.
        viewPager.setOffscreenPageLimit(1);
        // 设置两个照片之间的距离
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.page_margin));
        // Creates the four reusable page views that instantiateItem picks by position % 4.
        for (int i = 0; i < 4; i++) {
            View view = LayoutInflater.from(getBaseContext())
                    .inflate(R.layout.item_photoview, null);
            pageViews.add(view);
        }
        pagerAdapter = new LChatPicImageShowActivity.ImagePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        // Points the pager's drag-to-close handling at the photo of the first page;
        // setCurrentPosition repoints it when the page changes.
        viewPager.setCurrentShowView(pageViews.get(position % 4)
                .findViewById(R.id.SubImageView));
        viewPager.setOnDragStateChangeListener(
                this::onDragStateChanged);
        // A drag that ends in a close runs the same zoom-out as the back button.
        viewPager.setiAnimClose(new BaseAnimCloseViewPager.OnAnimCloseListener() {
            @Override
            public void onPictureClose(View view) {
                closeWithAnimation(view);
            }

            @Override
            public void onPictureRelease() {
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float positionOffset,
                          int positionOffsetPixels) {
                // Drag-to-close works only while the page is within 1% of resting (offset below
                // 0.01 or above 0.99), so it doesn't compete with a horizontal swipe.
                viewPager.setDragEnabled(positionOffset < 0.01f || positionOffset > 0.99f);
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void onDragStateChanged(int state) {
        if (state == ViewDragHelper.STATE_DRAGGING) {
            // The long-press menu is hidden as soon as a drag to close begins.
            menuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the full-screen flags each time focus changes, for example after a popup or
        // the share picker closes.
        hideSystemUi();
    }

    private void hideSystemUi() {
        // setNavigationBarColor exists only from Lollipop on, so older devices keep their default
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(uiOptions);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    public void setCurrentPosition(int position) {
        // Called from setPrimaryItem; it acts only when the page actually changes, moving the drag
        // target to that page's photo.
        if (this.position != position) {
            this.position = position;
            viewPager.setCurrentShowView(pageViews.get(position % 4)
                    .findViewById(R.id.SubImageView));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes with the same zoom-out as a drag, using the current page's photo.
        View view = pageViews.get(position % 4);
        if (view != null) {
            closeWithAnimation(view.findViewById(R.id.SubImageView));
        } else {
            finish();
        }
    }

    private void closeWithAnimation(View view) {
        // Target rect for the close zoom. The default is a 200-pixel square centered on the top
        // edge. On a 1080-wide screen that is (440, -100, 640, 100), and it moves to the screen
        // center when centerRect is set.
        Rect rect = new Rect(screenWidth / 2 - 100, -100, screenWidth / 2 + 100, 100);
        if (centerRect) {
            rect = new Rect(screenWidth / 2 - 100, screenHeight / 2 - 100, screenWidth / 2
                    + 100, screenHeight / 2 + 100);
        }
        // Rules in order: a stored thumbnail rect when position is in range; the screen center
        // when both bounds are 0; a square on the bottom edge when the page lies past endPos. A
        // page before startPos keeps the default.
        if (position >= startPos && position <= endPos && viewRects != null) {
            rect = new Gson().fromJson(viewRects.get(position - startPos),
                    Rect.class);
        } else if (startPos == endPos && startPos == 0) {
            rect = new Rect(screenWidth / 2 - 100, screenHeight / 2 - 100, screenWidth / 2
                    + 100, screenHeight / 2 + 100);
        } else if (position > endPos) {
            rect = new Rect(screenWidth / 2 - 100, screenHeight - 100, screenWidth / 2 + 100,
                    screenHeight + 100);
        }
        if (view != null) {
            menuLayout.setVisibility(View.GONE);
            // The pager background turns transparent so the screen underneath shows while the
            // photo shrinks. finish runs with no window transition because the zoom has already
            // played.
            viewPager.setBackgroundColor(Color.TRANSPARENT);
            ZoomAnimations.zoomOut(view,
                    ZoomAnimations.computeScale(this,
                            rect), rect,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });
        }
    }

    //分享发送事件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the friend picker started by the share item. The picked friend arrives
        // as one string, and type is "2" for a video file and "1" otherwise.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String selectedFriendName = data.getStringExtra("selectedFriend");
                String type = MediaFiles.isVideoFile(dataList.get(position)) ?
                        "2" : "1";
                sendBroadcast(IntentFactory.sendFileIntent(type,
                        cloudFileUrls.get(position), selectedFriendName,
                        DateFormatter.currentTime()));
            }
        }
    }

    private void setMenuVisible(boolean visible) {
        if (visible) {
            menuLayout.setVisibility(View.VISIBLE);
            menuVisible = true;
        } else {
            menuLayout.setVisibility(View.GONE);
            menuVisible = false;
        }
    }

    class ImagePagerAdapter extends PagerAdapter {
        Context context;
        /**
         * Marks which of the four reused views has been added to the container, so each one is
         * added only once.
         */
        private int[] pageFilled = new int[4];

        public ImagePagerAdapter(Context context) {
            this.context = context;
            pageHolder = new LChatPicImageShowActivity.PageHolder();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.e("初始化Item:", String.valueOf(position));
            // Pages share a view when their positions are equal mod 4; for example, pages 1 and 5
            // both use view 1.
            int index = position % 4;
            // 获取图片控件
            View view = pageViews.get(index);
            PhotoView photoView = view.findViewById(R.id.SubImageView);
            ProgressBar progressBar = view.findViewById(R.id.progressbar_pager_iv);
            progressBar.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.INVISIBLE);
            String url = dataList.get(position);
            photoView.setTag(url);
            File file = new File(url); //获取File类对象，构造参数为指定的路径
            // An empty file is deleted before decoding, so the decode finds nothing to show for
            // it.
            if (file.length() == 0) {
                file.delete();
            }
            try {
                photoView.setImageBitmap(BitmapFactory.decodeFile(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressBar.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            setupPhotoListeners(photoView);
            // The view was filled above even when it was already attached; only its first use adds
            // it to the container.
            if (pageFilled[index] == 0) {
                container.addView(view);
                pageFilled[index] = 1;
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            position = position % 4;
            PhotoView imageView = pageViews.get(position)
                    .findViewById(R.id.SubImageView);
            container.removeView(imageView);
        }

        private void setupPhotoListeners(PhotoView photoView) {
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    setMenuVisible(true);
                    return false;
                }
            });
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the photo closes the menu when it is open and otherwise does
                    // nothing.
                    if (menuVisible) {
                        setMenuVisible(false);
                    }
                }
            });
        }

        @Override
        public int getItemPosition(Object object) {
            // 数据变化时重新创建页面
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void setPrimaryItem(View view, int position, Object object) {
            // The pager calls this with the page it treats as current, which keeps position in
            // step with the page on screen.
            setCurrentPosition(position);
        }
    }

    class PageHolder {
        int index = 0;
    }
}
