/*
 * Shows a list of local media files (images, videos, audio) in a full-screen swipeable pager. The
 * list comes from the launching intent, or else from app preferences or the picture database. Four
 * inflated page views are recycled by position % 4. Each page first shows a downsampled preview
 * from a disk cache. When it becomes the primary page, an image gets a full decode through
 * ImageHandler message 2 after 150 ms. Enter and exit zoom animations use screen rects passed as
 * JSON for positions startPos..endPos. Taps toggle the title bar, more menu and info popup, and
 * dragging dismisses them. Upload, share, QR share and delete act on currentIndex, and removals go
 * through removeItem, which rebuilds the pager.
 */
package at.obvenor.Limagegroup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import at.obvenor.R;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.FileUploader;
import at.obvenor.LCustomClass.LayoutAnimator;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.ImageInfoPopup;
import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.LCustomClass.dialog.UploadDialog;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.Lvideo.PhotoSaver;
import at.obvenor.Limagegroup.cloud.ZoomAnimations;
import at.obvenor.Limagegroup.cloud.widget.BaseAnimCloseViewPager;
import at.obvenor.Limagegroup.cloud.widget.ScaleViewPager;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageUtils;
import at.obvenor.cleanup.PictureDbHelper;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LLocalImageShowActivity extends UBaseActivity implements ViewPager.OnPageChangeListener {
    RelativeLayout parentLayout;
    RelativeLayout startBarLayout;
    // 更多菜单
    LinearLayout moreLayout;
    ProgressBar progressBar;
    /**
     * Created in the adapter constructor and null if creation failed. In that case loadImage
     * leaves every page without a picture.
     */
    DiskBitmapCache diskCache;

    LinearLayout uploadLine;
    LinearLayout shareLine;
    LinearLayout qrShareLine;
    LinearLayout deleteLine;

    LoadingDialog loadingDialog;


    /**
     * Created in readIntentExtras before the adapter, which posts messages 0 and 2 to it.
     * release() in onDestroy lets delayed messages arrive harmlessly.
     */
    private ImageHandler handler;// 避免内存泄漏
    private final int maxPages = 0;
    private ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Index into filePaths of the primary page, taken first from the intent and then updated by
     * setPrimaryItem.
     */
    private int currentIndex = 0;

    private ScaleViewPager pager;
    private ImagePagerAdapter pagerAdapter;

    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * Holds exactly four views inflated in bindViews, and position p always uses pageViews[p % 4].
     * With an offscreen limit of 1 the live pages are p-1, p and p+1, whose slots are distinct mod
     * 4, so neighbours never share a view.
     */
    private List<View> pageViews = new ArrayList<>();

    private String videoSuffix = "MP4";
    private String userName = "";
    private float density = 0;
    /**
     * Drives the tap toggle. dismissOverlays also checks it before hiding the bars.
     */
    private boolean barsVisible = false;// 默认隐藏
    /**
     * Set by the info popup's public listener. When non-empty, the exit animation sets RESULT_OK
     * before finishing.
     */
    private String publicResult = ""; // 公开结果码回传

    private ImageInfoPopup infoPopup;   // 图片详情
    /**
     * Read from the intent extra "isShowPicInfo". When true the popup opens after the enter
     * animation, and starting a drag does not dismiss it.
     */
    private boolean showInfo = false; // 进场后是否显示图片详情

    /**
     * JSON-encoded Rect strings, one per position from startPos to endPos, indexed by currentIndex
     * - startPos. For example, with startPos 10 and currentIndex 12 the entry at index 2 is used.
     */
    private List<String> viewRects = null;
    private int startPos = 0;
    private int endPos = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;

    private int navBarHeight = 0;
    /**
     * Set on the first call to closeWithAnimation so that repeated back presses or drags start no
     * second exit animation.
     */
    private boolean closing = false;
    /**
     * Either 0 or 90. rotateImage toggles it, and setPrimaryItem resets it to 0 whenever the page
     * changes.
     */
    private int rotation = 0;

    /**
     * External storage path ending in a slash, so buildCachePath can append the key directly.
     */
    private String cacheDir;


    /**
     * Positions, stored as strings, whose page was built from an existing file and still waits for
     * a full-resolution decode. An entry is consumed when that page becomes primary.
     */
    private List<String> pendingLoads = new ArrayList<>(); // 记录等待原图操作的页面

    /**
     * Limits the zoom-in to the first onResume, so that coming back from a child activity does not
     * replay it.
     */
    private boolean needEnterAnim = true; // 开启进场动画

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localimage_show);
        // Applied before any content setup so the layout is measured edge to edge.
        applyFullScreen();
        // 读取需要渲染的图片list和currentIndex
        readIntentExtras();
        // bindViews must run before initPager, because it assigns the pager and fills pageViews,
        // and initPager reads both.
        bindViews();
        initPager();
    }

    private void initPager() {
        // Constructing the adapter also creates the disk cache used by loadImage.
        pagerAdapter = new ImagePagerAdapter(getApplicationContext());
        // setCurrentShowView tells the ScaleViewPager which image view to drag and scale. Any
        // failure here is only logged, and the listeners below are still installed.
        try {
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(currentIndex);
            ImageView imageView = pageViews.get(currentIndex % 4).findViewById(R.id.SubImageView);
            pager.setCurrentShowView(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 设置滑动状态变化时的监听器
        pager.setOnDragStateChangeListener(this::onDragStateChanged);
        // ** 动画关闭监听
        pager.setiAnimClose(new BaseAnimCloseViewPager.OnAnimCloseListener() {
            @Override
            public void onPictureClose(View v) {
                closeWithAnimation(v);

            }

            @Override
            public void onPictureRelease() {
                // 不处理
            }
        });

        // positionOffset 接近 0 或 1 时才允许拖动关闭
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Drag-to-close is allowed only while the pager rests on a page. At an offset of
                // 0.5 during a swipe it is disabled, and below 0.01 or above 0.99 it is enabled.
                pager.setDragEnabled(v < 0.01F || v > 0.99F);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // 开始拖动时关闭详情
                if (i == 1 && infoPopup != null && !showInfo) {
                    infoPopup.dismiss();
                }
            }

            @Override
            public void onPageSelected(int i) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needEnterAnim) {

            // Default start is a 200 px square at the screen centre. On a 1080x1920 screen that is
            // (440, 860, 640, 1060). A recorded thumbnail rect replaces it when the current index
            // lies in the passed range.
            Rect startRect = new Rect(screenWidth / 2 - 100, screenHeight / 2 - 100, screenWidth / 2 + 100, screenHeight / 2 + 100);
            if (currentIndex >= startPos && currentIndex <= endPos && viewRects != null) {
                startRect = new Gson().fromJson(viewRects.get(currentIndex - startPos), Rect.class);
            }
            // The listener opens the info popup only after the zoom finishes, so the popup does
            // not animate together with the image.
            ZoomAnimations.Companion.zoomIn(pager,
                    ZoomAnimations.Companion.computeStartParams(this, startRect),
                    startRect, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (showInfo) {
                                showInfoPopup();
                            }
                        }
                    });
            ZoomAnimations.Companion.fadeBackground(parentLayout, pager,
                    ZoomAnimations.Companion.computeStartParams(this, startRect));
            // Cleared after the first run, so later resumes skip the animation.
            needEnterAnim = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (filePaths != null) {
            filePaths.clear();
        }

        pageViews = null;
        if (handler != null) {
            // Clears the weak reference, so the 150 ms and 500 ms delayed messages still queued
            // find no activity and return at once.
            handler.release();
        }
    }

    /**
     * 拖动时隐藏播放按钮，拖动结束后非图片文件重新显示
     *
     * @param state drag state
     */
    private void onDragStateChanged(int state) {
        // State 1 means a drag started, so overlays and the play icon are hidden. State 0 means
        // idle, and the icon comes back only for non-image files.
        View view = pageViews.get(currentIndex % 4).findViewById(R.id.PlayImageView);
        if (state == 1) {
            dismissOverlays();
            view.setVisibility(View.GONE);
        } else if (state == 0 && !MediaFiles.isImageFile(filePaths.get(currentIndex))) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 播放关闭动画并finish
     *
     * @param v View
     */
    private void closeWithAnimation(View v) {
        if (closing) return;
        closing = true;

        // Chooses where the image shrinks to. By default this is a 200 px square centred on the
        // top edge (y from -100 to 100), used when the current index lies before startPos. Inside
        // the range the recorded rect wins. A 0..0 range, which is also the default when no range
        // was passed, targets the screen centre, and an index past endPos targets the bottom edge.
        // For example, with a range of 3..8, index 1 goes to the top and index 10 to the bottom.
        Rect endRect = new Rect(screenWidth / 2 - 100, -100, screenWidth / 2 + 100, 100);
        if (currentIndex >= startPos && currentIndex <= endPos && viewRects != null) {
            endRect = new Gson().fromJson(viewRects.get(currentIndex - startPos), Rect.class);
        } else if (startPos == endPos && startPos == 0) {
            endRect = new Rect(screenWidth / 2 - 100, screenHeight / 2 - 100, screenWidth / 2 + 100, screenHeight / 2 + 100);
        } else if (currentIndex > endPos) {
            endRect = new Rect(screenWidth / 2 - 100, screenHeight - 100, screenWidth / 2 + 100, screenHeight + 100);
        }
        if (v != null) {
            dismissOverlays();
            // Clears the pager background so the parent's faded backdrop shows behind the
            // shrinking image.
            pager.setBackgroundColor(Color.TRANSPARENT);
            ZoomAnimations.Companion.zoomOut(v,
                    ZoomAnimations.Companion.computeStartParams(this, endRect),
                    endRect, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The caller gets RESULT_OK here only when the popup reported a
                            // public-state change. Deletions set their result elsewhere.
                            if (!TextUtils.isEmpty(publicResult)) {
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                            }
                            finish();
                            // Suppresses the system transition, so the zoom-out is the last visual
                            // step.
                            overridePendingTransition(0, 0);
                        }
                    });
        }

    }


    private void bindViews() {
        parentLayout = findViewById(R.id.local_parent_rl);
        startBarLayout = findViewById(R.id.pager_startBar_relative);
        moreLayout = findViewById(R.id.imageshow_startBar_more);
        progressBar = findViewById(R.id.progressBar);
        pager = findViewById(R.id.viewPager);
        // One offscreen page on each side keeps at most three pages alive, which fits the four
        // recycled views.
        pager.setOffscreenPageLimit(1);
        pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.page_margin_width));
        // Each view is inflated without a parent. instantiateItem adds it to the container once,
        // guarded by loadedFlags.
        for (int i = 0; i < 4; i++) {
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.itme_imageshow_pager, null);
            pageViews.add(view);
        }
    }


    /**
     * 点击浏览图片回调
     *
     */
    class ToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tap hides visible bars and otherwise shows them, unless the info popup is open.
            // Any tap also closes an open popup.
            if (barsVisible) {
                hideBars();
            } else {
                // 详情未显示时才显示标题栏
                if (infoPopup == null || !infoPopup.isShowing()) {
                    showBars();
                }

            }
            if (infoPopup != null && infoPopup.isShowing()) {
                infoPopup.dismiss();
            }
        }
    }


    class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        Context context;
        /**
         * One flag per view slot, set to 1 once that slot's view has been added to the container.
         * Views are never removed afterwards, only refilled.
         */
        private int[] loadedFlags = new int[4];

        public ImagePagerAdapter(Context context) {
            this.context = context;
            initDiskCache();
        }

        @Override
        public int getCount() {
            return filePaths.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The ViewPager calls this repeatedly for the same page. The body runs only when the
            // position actually changes or on the very first call, and it then resets per-page
            // state such as bitmapLoaded and rotation.
            if (currentIndex != position || firstPage) {
                firstPage = false;
                bitmapLoaded = false;
                currentIndex = position;

                // 只在信息页打开时共享更新
                if (infoPopup != null && infoPopup.isShowing()) {
                    // Keeps an already open popup in step with the new page instead of closing it.
                    infoPopup.reload("", filePaths.get(position), true, true);
                }

                // 修改原图预览对象
                pager.setCurrentShowView(pageViews.get(position % 4).findViewById(R.id.SubImageView));
                // 重置rotation
                rotation = 0;
                // Drops a full-decode request queued for the previous page. Swiping from 3 to 4
                // and on to 5 within 150 ms therefore decodes only page 5.
                handler.removeMessages(2);
                // 图片在可见时才加载原图
                if (MediaFiles.isImageFile(filePaths.get(position))
                        && pendingLoads.contains(String.valueOf(position))) {
                    pendingLoads.remove(String.valueOf(position));
                    handler.sendMessageDelayed(Message.obtain(handler, 2), 150);
                }
            }

        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Slot for this position. Positions 2 and 6, for example, both reuse pageViews[2].
            int pageIndex = position % 4;
            View imageLayout = pageViews.get(pageIndex);
            ImageView play = imageLayout.findViewById(R.id.PlayImageView);
            PhotoView imageView = imageLayout.findViewById(R.id.SubImageView);
            final String path = filePaths.get(position);

            File file = new File(path);
            // A zero-length file is deleted, so it takes the missing-file branch below.
            if (file.length() == 0) file.delete(); // 删除空文件
            if (file.exists()) {
                // Marks the page for a full decode once it becomes primary. Until then only the
                // preview is shown.
                pendingLoads.add(String.valueOf(position));
                loadImage(path, imageView);
            } else {
                // For a file gone from disk, its database record is dropped. Message 0 then
                // removes the path from the list 500 ms later, outside this page-creation
                // call.
                PictureDbHelper pictureDbHelper = new PictureDbHelper(LLocalImageShowActivity.this);
                // The database key is built from the bare file name and the current user name.
                pictureDbHelper.deletePicture(ShareUrlParser.buildFileName(file.getName(), userName));
                // 删除view 和 filePaths 中的项
                handler.sendMessageDelayed(Message.obtain(handler, 0, path), 500);
            }

            // The play button opens a video or audio player. Images instead get a maximum zoom of
            // 5x and no button.
            if (MediaFiles.isVideoFile(path)) {
                play.setImageResource(R.drawable.play);
                play.setVisibility(View.VISIBLE);
                play.setOnClickListener(new PlayClickListener(path));
            } else if (MediaFiles.isImageFile(path)) {
                imageView.setMaximumScale(5.0f);
                play.setVisibility(View.GONE);
            } else if (MediaFiles.isAudioFile(path)) {
                play.setImageResource(R.drawable.icon_audioplay);
                play.setVisibility(View.VISIBLE);
                play.setOnClickListener(new PlayClickListener(path));
            }

            // A view that already has a parent cannot be added again without an
            // IllegalStateException. Each slot is therefore added once, and its listeners are set
            // once.
            if (loadedFlags[pageIndex] == 0) {
                container.addView(imageLayout);
                imageView.setOnClickListener(new ToggleClickListener());
                imageView.setOnLongClickListener(this::onPhotoLongClick);
                loadedFlags[pageIndex] = 1;
            }
            // Returns the view itself, which is what isViewFromObject compares by identity.
            return imageLayout;
        }

        private boolean onPhotoLongClick(View v) {
            showInfoPopup();
            return true;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int pageIndex = position % 4;
            View imageLayout = pageViews.get(pageIndex);
            PhotoView imageView = imageLayout.findViewById(R.id.SubImageView);
            // Only the bitmap is released. The view stays in the container so the slot can be
            // reused for another position.
            imageView.setImageBitmap(null);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged rebuild every page. removeItem relies
         * on this because removing an entry shifts all later positions.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE
            return -2;
        }

        private void initDiskCache() {
            File cacheDir = AppPrefs.getCacheFile(context, "localAlbumImageShow");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // Cache limit is 500 * 1024 * 1024 = 524,288,000 bytes. A null result leaves diskCache
            // null and shows an error toast.
            diskCache = DiskBitmapCache.create(context, cacheDir, 500 * 1024L * 1024L);
            if (diskCache == null) {
                ToastUtil.showToast(context, R.string.error_cache_dir_init_fail, Toast.LENGTH_SHORT);
            }
        }

        /**
         * 首先从缓存获取，否则加载预览图并加入缓存再显示
         */
        @SuppressLint("StaticFieldLeak")
        private void loadImage(final String path, final PhotoView imageView) {
            // Without a cache nothing is decoded, and the page stays blank.
            if (diskCache == null) {
                return;
            }
            // Cache hits reuse the stored preview. A miss decodes a downsampled preview, stores it
            // under the same key and shows it. If decoding fails, the page is left as it was.
            Bitmap bitmap = diskCache.get(CacheKeys.toKey(path));
            if (bitmap == null) {
                Bitmap previewBitmap = loadPreviewBitmap(path);
                if (previewBitmap != null) {
                    diskCache.put(CacheKeys.toKey(path), previewBitmap);
                    imageView.setImageBitmap(previewBitmap);
                }
            } else {
                imageView.setImageBitmap(bitmap);
            }
            imageView.setVisibility(View.VISIBLE);
            // 缩放监听
            imageView.setOnScaleChangeListener(new ScaleListener());
        }
    }

    class PlayClickListener implements View.OnClickListener {
        String path;
        PlayClickListener(String path) {
            this.path = path;
        }

        @Override
        public void onClick(View v) {
            Intent intent;
            // Videos open the video player with the path as "url". Audio opens the audio player
            // with code content looked up by the file name built from the current page's path. Any
            // other type only shows a toast.
            if (MediaFiles.isVideoFile(path)) {
                intent = new Intent(LLocalImageShowActivity.this, LNewVideoPlayActivity.class);
                intent.putExtra("url", path);
            } else if (MediaFiles.isAudioFile(path)) {
                intent = new Intent(LLocalImageShowActivity.this, AudioPlayerActivity.class);
                String fileName = ShareUrlParser.buildFileName(filePaths.get(currentIndex), userName);
                String codeStr = CodeUtils.loadCodeContent(getApplicationContext(), fileName);
                intent.putExtra("codeContent", codeStr);
            } else {
                ToastUtil.showToast(LLocalImageShowActivity.this, R.string.file_not_app_format, Toast.LENGTH_SHORT);
                return;
            }
            intent.putExtra("filePath", path);
            startActivity(intent);
        }
    }


    /**
     * 标题栏的更多按钮点击事件
     *
     * @param v view
     */
    public void onClickSideMenu(View v) {
        // Dispatches on the clicked view's id. The upload case wraps the current path in a
        // single-element list for the upload dialog.
        switch (v.getId()) {
            case R.id.upload_iv:// 上传图片
                List<String> uploadList = new ArrayList<>();
                uploadList.add(filePaths.get(currentIndex));
                UploadDialog uploadDialog = new UploadDialog(this, uploadList, null);
                uploadDialog.setOnDismissListener(this::onUploadDismissed);
                uploadDialog.show();
                break;
            case R.id.share_iv:
                shareFile();
                break;
            case R.id.delete_iv:
                deleteFile();
                break;
            default:
                break;

        }
    }

    private void onUploadDismissed(DialogInterface dialog) {
        dismissOverlays();
    }

    private void hideBars() {
        startBarLayout.clearAnimation();
        moreLayout.clearAnimation();
        // Works in two steps. If the more menu is open, the first call only closes it and the bar
        // stays. The next call hides the bar as well.
        if (moreLayout.getVisibility() == View.GONE) {
            startBarLayout.setVisibility(View.GONE);
            barsVisible = false;
        }
        moreLayout.setVisibility(View.GONE);
    }

    private void showBars() {
        startBarLayout.setVisibility(View.VISIBLE);
        barsVisible = true;
        // Click listeners are set again on every show. This replaces the previous ones, so no
        // handlers pile up.
        LayoutAnimator.animateRelativeLayout(this, startBarLayout);
        ImageView img = findViewById(R.id.groupShow_startBar_back);
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        img = findViewById(R.id.img_startBar_more);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.clearAnimation();
                    moreLayout.setVisibility(View.GONE);
                } else {
                    moreLayout.setVisibility(View.VISIBLE);
                    LayoutAnimator.animateLinearLayout(LLocalImageShowActivity.this, moreLayout);
                    // The menu rows are bound each time the menu opens.
                    bindMoreButtons();
                }
            }
        });
        ImageView msgImg = (findViewById(R.id.buttonLocalpicMsg));

        // Throttled, so double taps cannot open the popup twice.
        msgImg.setOnClickListener(this::showInfoThrottled);
        findViewById(R.id.start_rotate).setOnClickListener(this::rotateImage);
        barsVisible = true;
    }

    long lastClickTime = 0;
    private void showInfoThrottled(View v) {
        // Clicks within 1000 ms of the last accepted one are ignored. Taps at 0 ms and 1200 ms
        // open the popup, while a tap at 600 ms does not.
        if (System.currentTimeMillis() - lastClickTime < 1000) return;
        lastClickTime = System.currentTimeMillis();
        showInfoPopup();
    }

    private void rotateImage(View v) {
        // Toggles between 0° and 90° and rotates a fresh decode of the source each time. A second
        // tap therefore shows the image unrotated instead of turning it 180°.
        rotation = rotation == 0 ? 90 : 0;
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        PhotoView imageView = pageViews.get(currentIndex % 4).findViewById(R.id.SubImageView);
        try {
            Bitmap bitmap = loadBitmap(filePaths.get(currentIndex));
            if (bitmap != null) {
                Bitmap bitmapM = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                imageView.setImageBitmap(bitmapM);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showInfoPopup() {
        String path = filePaths.get(currentIndex);

        // The popup is created once, with its listeners, and later calls only reload it with the
        // current path.
        if (infoPopup == null) {
            LinearLayout layout = findViewById(R.id.linearlayout_shadeImgShow_shadeLayout);

            View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_filedetail_card, null);
            infoPopup = new ImageInfoPopup(
                    view, this, "", path,true, true
            );

            infoPopup.setOutsideTouchable(false);
            infoPopup.setAnimationStyle(R.style.sheet_anim_slide);
            infoPopup.setFilePublicListener(this::setPublicResult);
            infoPopup.setEditInfoListener(this::startEditForResult);
            // Keyboard height changes move the side layout above the keyboard and any navigation
            // bar.
            infoPopup.setLayoutChangeListener(keyboardHeight -> adjustLayoutBottom(layout, keyboardHeight));
            infoPopup.setOnDismissListener(() -> hideWithSlide(layout));
        } else {
            infoPopup.reload("", path, true, true);
        }
        infoPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private void setPublicResult(String result) {
        publicResult = result;
    }

    private void startEditForResult(Intent intent) {
        startActivityForResult(intent, 0);
    }

    private void adjustLayoutBottom(LinearLayout layout, int keyboardHeight) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // Bottom margin is the keyboard height plus navBarHeight, which is 0 when the device has
        // no navigation bar.
        params.bottomMargin = keyboardHeight + navBarHeight;
        layout.setLayoutParams(params);

        // A hidden layout is shown and slid in over 200 ms. Its end margin is animated from its
        // off-screen value to 0.
        if (layout.getVisibility() == View.GONE) {
            layout.setVisibility(View.VISIBLE);
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
            animator.setDuration(200);
            animator.addUpdateListener(valueAnimator -> updateShowSlide(layout, valueAnimator));
            animator.start();
        }
    }

    private void updateShowSlide(LinearLayout layout, ValueAnimator valueAnimator) {
        float pro = (float) valueAnimator.getAnimatedValue();
        RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // pro runs from 1 down to 0, so the margin goes from -48 dp to 0. At density 3 that is
        // -144 px to 0.
        layoutparams.setMarginEnd((int) (-3 * 16 * density * pro));
        layout.setLayoutParams(layoutparams);
    }

    private void hideWithSlide(LinearLayout layout) {
        // Slides the layout out over 200 ms and only sets it GONE when the animation ends, so the
        // slide stays visible.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(200);
        animator.addUpdateListener(valueAnimator -> updateHideSlide(layout, valueAnimator));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layout.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    private void updateHideSlide(LinearLayout layout, ValueAnimator valueAnimator) {
        float pro = (float) valueAnimator.getAnimatedValue();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // pro runs from 0 to 1, so the margin goes from 0 to -46 dp. At density 3 that is 0 to
        // -138 px.
        layoutParams.setMarginEnd((int) (density * -46.0F * pro));
        layout.setLayoutParams(layoutParams);
    }

    private void bindMoreButtons() {
        uploadLine = findViewById(R.id.imageshow_more_upload_line);
        uploadLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> uploadList = new ArrayList<>();
                uploadList.add(filePaths.get(currentIndex));
                UploadDialog uploadDialog = new UploadDialog(LLocalImageShowActivity.this, uploadList, null);
                uploadDialog.setOnDismissListener(this::onUploadDismissed);
                uploadDialog.show();
            }

            // Closing the upload dialog also closes the bars and popup.
            private void onUploadDismissed(@SuppressWarnings("unused") DialogInterface dialog) {
                dismissOverlays();
            }
        });

        shareLine = findViewById(R.id.linearlayout_imageshow_share);
        shareLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile();
            }
        });
        qrShareLine = findViewById(R.id.linearlayout_imageshow_nearbyShare);
        qrShareLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareQrCode();
                dismissOverlays();
            }
        });
        deleteLine = findViewById(R.id.linearlayout_imageshow_delete);
        deleteLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFile();
            }
        });
    }


    private void shareFile() {
        // The loading dialog stays open and later shows either a failure message or is dismissed
        // once the share dialog opens.
        loadingDialog = new LoadingDialog(this, "", "", new DismissCallback(), true);
        loadingDialog.show();
        loadingDialog.showLoading("分享中");
        // 分享本地文件：获取当前二维码内容，根据二维码是否是自己上传的文件
        String path = filePaths.get(currentIndex);
        String fileName = ShareUrlParser.buildFileName(path, userName);
        String codeContent = null;
        // Code content comes from a QR code found in the image, from a QR code found in a video
        // frame, or from the stored code content for other files. A null result ends the share
        // with a failure message.
        if (MediaFiles.isImageFile(path)) { // 图片
            Bitmap qrBitmap = loadBitmap(path);
            codeContent = ImageUtils.decodeQrText(qrBitmap); // 识别二维码
        } else if (MediaFiles.isVideoFile(path)) {
            Bitmap qrBitmap = loadBitmap(path);
            codeContent = ImageUtils.scanQrCode(qrBitmap);
        } else {
            codeContent = CodeUtils.loadCodeContent(this, fileName);
        }

        if (codeContent == null) {
            loadingDialog.showMessage("分享失败", "二维码识别失败");
            return;
        }
        // codeContent 二维码内容
        // 是自己的文件才走分享 否则界面提示只能分享自己的文件
        if (isOwnFile(codeContent)) {
            String originSize = CodeUtils.loadFileSize(this, fileName);
            // Result codes from verifyFileSize: 0 opens the share dialog, 1 and 2 report a missing
            // file, 3 reports an empty file and 4 reports a size mismatch.
            switch (FileUploader.verifyFileSize(path, originSize, fileName)) {
                case 0:
                    showShareDialog(fileName, path);
                    dismissDialog(loadingDialog);
                    break;
                case 1:
                case 2:
                    loadingDialog.showMessage(getString(R.string.alert_share_failed),
                            getString(R.string.alert_file_not_exist));
                    break;
                case 3:
                    loadingDialog.showMessage(getString(R.string.alert_share_failed),
                            getString(R.string.alert_file_null));

                    break;
                case 4:
                    loadingDialog.showMessage(getString(R.string.alert_share_failed),
                            getString(R.string.alert_file_size_mismatch));
                    break;
                default:
                    break;
            }
        } else {
            loadingDialog.showMessage(getString(R.string.alert_share_failed),
                    getString(R.string.alert_file_not_yours));
        }
    }

    class DismissCallback implements LoadingDialog.OnConfirmListener {
        @Override
        public void onClick(Dialog dialog, boolean confirm) {
            // Closes the dialog whether the user confirmed or not.
            dialog.dismiss();
        }
    }

    private void deleteFile() {
        new MessageDialog(LLocalImageShowActivity.this, R.style.accountDialog, getString(R.string.alert_dialog_delete),
                new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        // When the file cannot be deleted, the method shows a toast and returns
                        // before touching the list, database or result.
                        if (confirm) {
                            File imageFile = new File(getCurrentPath());
                            if (imageFile.exists()) {
                                if (!imageFile.delete()) {
                                    ToastUtil.showToast(LLocalImageShowActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT);
                                    dialog.dismiss();
                                    return;
                                }
                                // Asks the media scanner to rescan the path, so the system gallery
                                // drops the deleted file.
                                LLocalImageShowActivity.this.sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(imageFile)));
                                PictureDbHelper pictureDbHelper = new PictureDbHelper(LLocalImageShowActivity.this);
                                pictureDbHelper.deletePicture(ShareUrlParser.buildFileName(imageFile.getName(), userName));
                            }
                            // RESULT_OK is set even when the file was already gone, so the calling
                            // gallery refreshes either way.
                            setResult(RESULT_OK);// 用于刷新图库界面
                            dismissOverlays();
                            dialog.dismiss();
                            // 移除掉文件
                            removeItem(currentIndex);
                            Toast.makeText(LLocalImageShowActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();
                        }
                    }
                }, R.layout.dialog_delete_confirm).show();
    }

    private void showShareDialog(String fileName, String path) {
        // Bars are hidden first. The dialog gets one entry: the path in the name list and the
        // built file name in the sub list.
        hideBars();
        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<String> subList = new ArrayList<>();
        nameList.add(path);
        subList.add(fileName);
        ShareDialog dialog = new ShareDialog(LLocalImageShowActivity.this,
                this, nameList, subList, true, false);
        dialog.show();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from the popup's edit action. The edited fields are copied back
        // into the open popup.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            String subtitle = data.getStringExtra("subtitle");
            String remark = data.getStringExtra("remark");
            boolean noNearby = data.getBooleanExtra("isBanSweepScan", false);
            boolean publicSearch = data.getBooleanExtra("isPublicSearch", false);
            if (infoPopup != null) {
                infoPopup.setSubtitle(subtitle);
                infoPopup.setRemark(remark);
                infoPopup.setBanSweepScan(noNearby);
                infoPopup.setPublic(publicSearch);
            }
        }
    }

    /**
     * 打开发送二维码按钮点击处理
     */
    private void shareQrCode() {

        String path = getCurrentPath();
        String codeContent = null;

        // Videos are scanned frame by frame through scanQrCode. Every other type goes through
        // loadBitmap and decodeQrText.
        if (MediaFiles.isVideoFile(path)) {
            Bitmap qrBitmap = loadBitmap(path);
            codeContent = ImageUtils.scanQrCode(qrBitmap);
        } else {
            Bitmap qrBitmap = loadBitmap(path);
            codeContent = ImageUtils.decodeQrText(qrBitmap); // 识别二维码
        }

        // An empty or null decode result stops here with a toast.
        if (TextUtils.isEmpty(codeContent)) {
            Toast.makeText(this, "二维码截取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The picker receives the code content as a one-element list under the type "qrcode".
        ArrayList<String> searchStr = new ArrayList<>();
        searchStr.add(codeContent);
        Intent intent = new Intent(LLocalImageShowActivity.this, LSelectFriendShareActivity.class);
        intent.putExtra("userName", userName);
        intent.putExtra("type", "qrcode");
        intent.putStringArrayListExtra("codeContent", searchStr);
        startActivity(intent);
    }

    /**
     * Decodes at full size with no downsampling, unlike loadPreviewBitmap. Videos yield a frame,
     * images the whole file, and other types a thumbnail built from their stored code content.
     * Exceptions return null.
     */
    private Bitmap loadBitmap(String path) {
        try {
            Bitmap bitmap = null;

            if (MediaFiles.isVideoFile(path)) {
                bitmap = ImageUtils.loadVideoFrame(path);
            } else if (MediaFiles.isImageFile(path)) {
                bitmap = BitmapFactory.decodeFile(path);
            } else {
                String fileName = ShareUrlParser.buildFileName(path, userName);
                String codeStr = CodeUtils.loadCodeContent(getApplicationContext(), fileName);
                bitmap = VoiceRecordDialog.createThumbnail(codeStr, getApplicationContext());
            }

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    class ScaleListener implements OnScaleChangedListener {
        float scale = 1;

        @Override
        public void onScaleChange(float scaleFactor, float focusX, float focusY) {
            // Accumulates the product of the incremental factors. For example, 1.2 and then 0.9
            // gives 1.08. The pager may scale or drag the child only while the total stays at or
            // below 1.1.
            scale *= scaleFactor;
            Log.e("scale", String.valueOf(scale));
            pager.setChildScaleEnable(scale <= 1.1);
        }
    }

    static class ImageHandler extends Handler {
        /**
         * Holds the activity weakly, so queued messages do not keep a destroyed activity alive.
         */
        private WeakReference<LLocalImageShowActivity> context;

        ImageHandler(LLocalImageShowActivity activity) {
            this.context = new WeakReference<>(activity);
        }

        public void release() {
            context.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes: 2 starts the full decode, and 3 to 8 report share or delete outcomes
            // through the loading dialog or a toast.
            final int MSG_ORIGIN = 2;
            final int MSG_ERR_SHARE = 3;
            final int MSG_SHARE_SUCCESS = 4;
            final int MSG_ERR_LOCAL_DELETE_FAIL = 5;
            final int MSG_ERR_IMG_READ = 6;
            final int MSG_ERR_SHARE_FAIL = 7;
            final int MSG_FRAG_CHOOSE = 8;

            int what = msg.what;
            LLocalImageShowActivity activity = context.get();
            // After release() or garbage collection, messages are dropped.
            if (activity == null) return;
            switch (what) {
                // Message 0 carries the path as obj. It removes that entry and sets RESULT_OK
                // so the caller refreshes.
                case 0:
                    activity.setResult(RESULT_OK);
                    int removeIndex = activity.filePaths.indexOf((String) msg.obj);
                    if (removeIndex >= 0) {
                        activity.removeItem(removeIndex);
                    }
                    break;
                case 1:
                    break;
                case MSG_ORIGIN:
                    activity.loadOriginalBitmap();
                    break;
                case MSG_ERR_SHARE:
                    activity.loadingDialog.showMessage(activity.getResources().getString(R.string.share_failed),
                            activity.getResources().getString(R.string.share_failed_file));
                    break;
                case MSG_SHARE_SUCCESS:
                    activity.loadingDialog.showMessage(activity.getResources().getString(R.string.share_success),
                            "可在云端相册查看该文件");
                    break;
                case MSG_ERR_LOCAL_DELETE_FAIL:
                    ToastUtil.showToast(activity, R.string.delete_failed, android.widget.Toast.LENGTH_SHORT);
                    break;
                case MSG_ERR_IMG_READ:
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.showMessage(activity.getString(R.string.share_failed),
                                activity.getString(R.string.alert_file_null));
                    }
                    break;
                case MSG_ERR_SHARE_FAIL:
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.showMessage(activity.getString(R.string.share_failed),
                                PhotoSaver.getErrorMessage(activity, (String) msg.obj));
                    }
                    break;
                case MSG_FRAG_CHOOSE:
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.showMessage(activity.getString(R.string.share_failed), (String) msg.obj);
                    }
                    break;
                default:
                    // Any other what value throws, so senders must use only the codes handled
                    // above.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void loadOriginalBitmap() {
        // Set only by a finished decode and reset on page change or removal, so each page is fully
        // decoded at most once.
        if (bitmapLoaded) return; // 避免重复加载原图
        // currentIndex is read when the task is created, so the page current at that moment is
        // decoded. An empty or shrunk list yields nothing.
        if (filePaths.size() == 0 || currentIndex >= filePaths.size()) return;
        // The index is captured here. Field initializers of the anonymous task then read the path
        // and slot on the calling thread, before execute.
        final int index = currentIndex;
        new SafeAsyncTask<Void, Void, Void, LLocalImageShowActivity>(this) {
            String path = filePaths.get(index);
            int pageIndex = index % 4;
            Bitmap bitmap = null;
            View view = pageViews.get(pageIndex);

            @Override
            protected Void runInBackground(LLocalImageShowActivity activity, Void... arg) {
                // Decoding runs off the main thread, and the result is kept in the task's field.
                bitmap = loadBitmap(path);
                return null;
            }

            @Override
            protected void onPostTarget(LLocalImageShowActivity activity, Void param) {
                super.onPostTarget(activity, param);
                // The result is dropped if the user has moved to another page or the list has
                // changed, so no bitmap lands on the wrong page.
                if (index != currentIndex || !path.equals(getCurrentPath())) return;
                if (bitmap != null) {
                    PhotoView imageView = view.findViewById(R.id.SubImageView);
                    imageView.setImageBitmap(bitmap);
                }
                Log.e("bitmapBit", "设置原图:" + currentIndex);
                // Set even when the decode returned null, so a failed decode is not retried for
                // the same page.
                bitmapLoaded = true;
            }
        }.execute();
    }
    /**
     * Forces the first setPrimaryItem to run its setup, even though currentIndex already equals
     * the position from the intent.
     */
    private boolean firstPage = true;
    private boolean bitmapLoaded = false;


    private boolean isOwnFile(String codeStr) {
        try {
            // The creator is parsed from the QR content. A mismatch or any exception while parsing
            // gives false.
            String currentUser = ShareUrlParser.parseUser(codeStr);
            if (currentUser.equals(userName)) { // 创建者是当前用户
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getCurrentPath() {
        try {
            // Returns "" when the index is out of range, for example after the list has emptied.
            return filePaths.get(currentIndex);
        } catch (Exception e) {
            return "";
        }
    }

    private void removeItem(int index) {
        // An index past the end is ignored.
        if (index >= filePaths.size()) return;
        bitmapLoaded = false;
        // Deletes the cache copy derived from the path, not the source file. Callers delete the
        // source themselves.
        deleteLocalFile(buildCachePath(filePaths.get(index)));
        filePaths.remove(index);
        // An empty list finishes the activity. The adapter is still notified so the pager reflects
        // the empty count.
        if (filePaths.size() == 0) {
            finish();
        }
        pagerAdapter.notifyDataSetChanged(); // 移除后刷新页面
    }

    private void deleteLocalFile(String path) {
        // 删除缓存文件
        File photoFile = new File(path);
        if (photoFile.exists()) photoFile.delete();
    }

    private Bitmap loadPreviewBitmap(String path) {
        try {
            Bitmap bitmap = null;
            if (MediaFiles.isVideoFile(path)) {
                bitmap = ImageUtils.loadVideoFrame(path);
            } else if (MediaFiles.isImageFile(path)) {
                // The downsampled decode keeps previews small enough for the disk cache and fast
                // scrolling.
                bitmap = decodeScaled(path, true);
            } else {
                String fileName = ShareUrlParser.buildFileName(path, userName);
                String codeStr = CodeUtils.loadCodeContent(getApplicationContext(), fileName);
                bitmap = VoiceRecordDialog.createThumbnail(codeStr, getApplicationContext());
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("localImageShow", "getFileBitmap failed");
            return null;
        }
    }

    private void dismissOverlays() {
        // Only touches the bars when they are marked visible. The popup is dismissed in every
        // case.
        if (barsVisible) {
            startBarLayout.clearAnimation();
            moreLayout.clearAnimation();
            startBarLayout.setVisibility(View.GONE);
            moreLayout.setVisibility(View.GONE);
            barsVisible = false;
        }

        if (infoPopup != null) {
            infoPopup.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The current slot's play icon is hidden before the exit animation. The closing flag makes
        // repeated back presses do nothing.
        View pager = pageViews.get(currentIndex % 4);
        if (pager != null) {
            pager.findViewById(R.id.PlayImageView).setVisibility(View.GONE);
            closeWithAnimation(pager.findViewById(R.id.SubImageView));
        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Focus returns after a dialog or another activity, and the full-screen flags are applied
        // again.
        applyFullScreen(); // 界面被覆盖再回到当前界面  隐藏导航栏
    }

    private Bitmap decodeScaled(String path, boolean compress) {
        final int MAX_IMG_DISPLAY_SIZE = 1920;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and does not allocate pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // 按长边 1920 计算目标尺寸
        int width = options.outWidth;
        int height = options.outHeight;

        // Scales the long side to 1920 and keeps the aspect ratio. A 4000x3000 image gets a
        // 1920x1440 target, and a square image gets 1920x1920.
        float scaledRatio = width / (float) height;
        if (width > height) {
            width = MAX_IMG_DISPLAY_SIZE;
            height = (int) (width / scaledRatio);
        } else {
            height = MAX_IMG_DISPLAY_SIZE;
            width = (int) (height * scaledRatio);
        }

        options.inJustDecodeBounds = false;
        // For the 4000x3000 example the sample size is 2, and compress doubles it to 4, giving
        // about 1000x750. An 800x600 image gets 1, which compress raises to 2.
        options.inSampleSize = calculateSampleSize(width, height, options);

        if (compress) {
            options.inSampleSize = options.inSampleSize * 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * suggest inSampleSize by width and height.
     */
    public static int calculateSampleSize(int width, int height, BitmapFactory.Options options) {
        // Rounds the ratio of each side to its target and takes the smaller. For 4000/1920 = 2.08
        // and 3000/1440 = 2.08 both round to 2. Sources no larger than the target keep 1.
        int inSampleSize = 1;

        if (options.outWidth > width || options.outHeight > height) {
            float widthPortion = (float) options.outWidth / (float) width;
            float heightPortion = (float) options.outHeight / (float) height;

            inSampleSize = Math.min(Math.round(widthPortion), Math.round(heightPortion));
        }

        return inSampleSize;
    }

    public String buildCachePath(String path) {
        // Creates the cache directory on demand. Video keys get the "MP4" suffix appended
        // directly, with no dot.
        File dir = new File(cacheDir);
        if (!dir.exists()) dir.mkdirs();
        if (MediaFiles.isVideoFile(path)) {
            return cacheDir + CacheKeys.toKey(path) + videoSuffix;
        }
        return cacheDir + CacheKeys.toKey(path);
    }

    /**
     * 从意图中读取数据
     */
    private void readIntentExtras() {
        // The user name scopes database keys, file names and the ownership check. It falls back to
        // "" when it is not stored.
        SharedPreferences prefs = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = prefs.getString("userName", "");
        screenWidth = ImageUtils.getScreenWidth(this);
        screenHeight = ImageUtils.getScreenHeight(this);
        density = ImageUtils.getDensity(this);
        // navBarHeight stays 0 on devices without a navigation bar.
        if (ImageUtils.hasNavigationBarOnDevice(this)) {
            navBarHeight = ImageUtils.getNavigationBarHeight(this);
        }
        cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/atimespace_cache/";

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The handler must exist before initPager, because instantiateItem and setPrimaryItem post
        // to it.
        handler = new ImageHandler(this);
        currentIndex = bundle.getInt("position");
        showInfo = bundle.getBoolean("isShowPicInfo", false);
        filePaths = bundle.getStringArrayList("dataList");
        // Fallback order when "dataList" is absent: the list stored in AppPrefs, then, if that is
        // empty, every picture path in the database for this user.
        if (filePaths == null) {
            filePaths = AppPrefs.getCloudFilePast(this);
            if (filePaths.size() == 0) {
                PictureDbHelper pictureDbHelper = new PictureDbHelper(this);
                long t = System.currentTimeMillis();

                filePaths = (ArrayList<String>) pictureDbHelper.getPicturePaths(userName);
                Log.e("cost", String.valueOf((System.currentTimeMillis() - t)));
            }
        }
        // The thumbnail rects and their range. Without extras, startPos and endPos are both 0,
        // which closeWithAnimation treats as a centre target.
        viewRects = intent.getStringArrayListExtra("viewRectList");
        startPos = intent.getIntExtra("startPos", 0);
        endPos = intent.getIntExtra("endPos", 0);
    }

    /**
     * 开启全面屏
     */
    private void applyFullScreen() {
        // Only on API 21 and above. The flags lay content out behind the hidden status and
        // navigation bars, in sticky immersive mode.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // Below API 23 the navigation bar is additionally made translucent through a window
            // flag.
            if (Build.VERSION.SDK_INT < 23) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }


}
