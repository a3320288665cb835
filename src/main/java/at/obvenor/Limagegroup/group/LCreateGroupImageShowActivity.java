/*
 * Shows an ordered list of media paths (images, videos and audio) in a full-screen pager. For each
 * item the user can write a caption draft, and can move the item to another position in the list.
 * startForResult launches it, and the back paths return the possibly reordered list under
 * "dataList". ImagePagerAdapter reuses four inflated page views, picking one by position modulo 4.
 * It loads each thumbnail on a background task, first from a disk bitmap cache and otherwise from
 * the server. setPrimaryItem keeps currentIndex in step and calls showPage, which loads that
 * item's draft from DraftDbHelper. Keyboard callbacks shift the caption field and the bottom
 * toolbar.
 */
package at.obvenor.Limagegroup.group;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.dialog.ImageInfoPopup;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LMyViewClass.MyViewPager;
import at.obvenor.Limagegroup.AudioPlayerActivity;
import at.obvenor.Limagegroup.LNewVideoPlayActivity;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.cleanup.DraftDbHelper;
import at.obvenor.events.KeyboardListener;
import at.obvenor.events.KeyboardWatcher;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.StreamWriter;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LCreateGroupImageShowActivity extends UBaseActivity implements ViewPager.OnPageChangeListener, KeyboardListener {

    /**
     * Ordered media paths. readIntentData replaces this list with the one from the intent,
     * moveImage reorders it in place, and the back paths return it as the result.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private Map<String, String> metadataMap = new HashMap<>();
    /**
     * Index of the page on screen. It starts from the "position" extra and then follows
     * ImagePagerAdapter.setPrimaryItem.
     */
    private int currentIndex = 0;
    private List<ImageView> imageViews = new ArrayList<>();
    /**
     * Four reusable page views. instantiateItem picks one by position % 4.
     */
    private List<View> pageViews = new ArrayList<>();
    private String cacheRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/atimespace_cache/";
    private String userName = "";
    private String groupTitle = "";
    private int unusedIndex = 0;
    /**
     * fullHeight comes from getScreenHeight and shortHeight from getRealScreenHeight. Only when
     * they are equal do the keyboard callbacks slide the toolbar by slideDistance, which is the
     * status bar height.
     */
    private int fullHeight = 0;
    private int shortHeight = 0;
    private int slideDistance = 0;
    /**
     * True while downloadPicture runs. MediaItemClickListener ignores audio clicks until it is
     * false again.
     */
    boolean isLoading = false;
    private TextView pageCountText, finishButton;
    private EditText contentEdit, locationEdit;
    /**
     * Caption lift used while the keyboard is open. It is read from preferences, and the default
     * is 3/8 of screen height, e.g. 1920 px gives 720.
     */
    private int inputHeight;
    private RelativeLayout toolbarLayout;
    private LinearLayout infoLayout;
    private MyViewPager viewPager;
    private LCreateGroupImageShowActivity.ImagePagerAdapter pagerAdapter;
    /**
     * cacheDir and bitmapCache are created in the ImagePagerAdapter constructor. loadThumbnail
     * writes downloads into cacheDir and then reads them back through bitmapCache.
     */
    File cacheDir;
    DiskBitmapCache bitmapCache;
    DraftDbHelper draftDb;
    private ImageInfoPopup infoPopup;
    private ProgressBar progressBar;


    /**
     * Packs the extras that readIntentData reads back. The caller receives the reordered list
     * under the same "dataList" key in onActivityResult.
     */
    public static void startForResult(Activity context, ArrayList<String> dataList, int position, String groupTitle, int requestCodeAddPic) {
        Intent intent = new Intent(context, LCreateGroupImageShowActivity.class);
        intent.putStringArrayListExtra("dataList", dataList);
        intent.putExtra("position", position);
        intent.putExtra("groupTitle", groupTitle);
        context.startActivityForResult(intent, requestCodeAddPic);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE makes the window shrink when the soft keyboard opens, rather than being
        // covered by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.l_creategroup_image_show);
        applyFullscreenFlags();
        initViews();
        readIntentData();
        // setupPager must run after both initViews and readIntentData, because showPage reads the
        // views, imagePaths, userName and draftDb.
        setupPager();
        // Falls back to 3/8 of screen height when no "inputHeight" has been stored, e.g. 1920 px
        // gives 720 px.
        this.inputHeight = getSharedPreferences("at.inputSetting", Context.MODE_PRIVATE).getInt("inputHeight", at.obvenor.util.ImageUtils.getScreenHeight(getApplicationContext()) * 3 / 8);
        // The watcher reports keyboard visibility changes to onKeyboardShown and onKeyboardHidden.
        KeyboardWatcher keyboardWatcher = new KeyboardWatcher(this);
        keyboardWatcher.setListener(this);
    }

    private void initViews() {
        this.toolbarLayout = (RelativeLayout) findViewById(R.id.bottom_toolbar);
        this.infoLayout = (LinearLayout) findViewById(R.id.image_info_ll);
        this.locationEdit = (EditText) findViewById(R.id.picLocation_et);
        this.pageCountText = (TextView) findViewById(R.id.picCount_tv);
        this.contentEdit = (EditText) findViewById(R.id.picInfo_content_et);
        this.finishButton = (TextView) findViewById(R.id.edit_finish_tv);
        this.progressBar = findViewById(R.id.progressbarMain);
        this.contentEdit.setOnClickListener(new EditTextClickListener());
        // The bottom margin is the navigation bar height plus 10 dp. Example: a 126 px bar at
        // density 3 gives 126 + 30 = 156 px. addInputMargin and removeInputMargin add to and
        // take from this base.
        LinearLayout.LayoutParams EDtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float density = ImageUtils.getDensity(this);
        EDtParams.bottomMargin = (int) (ImageUtils.getNavigationBarHeight(this) + (density * 10.0f));
        this.contentEdit.setLayoutParams(EDtParams);
        // The finish button appears on two triggers: when caption text is entered, and when the
        // typed page number differs from the current page.
        this.contentEdit.addTextChangedListener(new FinishButtonWatcher());
        this.finishButton.setOnClickListener(new SaveEditClickListener());
        this.locationEdit.addTextChangedListener(new PageNumberWatcher());

        // Compared in the keyboard callbacks to decide whether the toolbar slides.
        this.fullHeight = ImageUtils.getScreenHeight(this);
        this.shortHeight = ImageUtils.getRealScreenHeight(this);
        this.slideDistance = ImageUtils.getStatusBarHeight(this);
    }

    /**
     * Shows the finish button when the typed 1-based page number points to a page other than the
     * current one.
     */
    class PageNumberWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().length() > 0) {
                // Converts the 1-based entry to an index. Example: with currentIndex 0, typing "3"
                // gives 2, which differs, so the button appears. showPage writes index + 1, which
                // matches, so it does not trigger the button.
                int currentPage = Integer.valueOf(s.toString()) - 1;
                if (currentPage != LCreateGroupImageShowActivity.this.currentIndex) {
                    if (LCreateGroupImageShowActivity.this.finishButton.getVisibility() == View.GONE) {
                        LCreateGroupImageShowActivity.this.finishButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Shows the finish button as soon as the caption has any text. showPage setting a stored draft
     * also fires this, which is why showPage hides the button again at its end.
     */
    class FinishButtonWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            if (s.toString().length() > 0) {                //有文字展示完成按钮
                if (finishButton.getVisibility() == View.GONE) {
                    finishButton.setVisibility(View.VISIBLE);
                }
            }

        }

    }

    /**
     * Saves the caption as a draft and, if a different page number was typed, moves the current
     * item there first.
     */
    private class SaveEditClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            UiTool.hideKeyboard(LCreateGroupImageShowActivity.this);
            String locationText = locationEdit.getText().toString();
            // An empty field means "stay on this page". Otherwise the entry is converted from
            // 1-based to an index.
            int loctionPage = TextUtils.isEmpty(locationText) ? currentIndex : Integer.valueOf(locationText) - 1;
            // Clamps to 0..size-1. Example: with 5 items, typing "9" gives 8, which is cut to 4,
            // and the field is rewritten as "5".
            if (loctionPage > imagePaths.size() - 1) {
                loctionPage = imagePaths.size() - 1;
            } else if (loctionPage < 0) {
                loctionPage = 0;
            }
            locationEdit.setText(String.valueOf(loctionPage + 1));
            // The caption is captured before the move and set again after it. The pager reaches
            // showPage through setPrimaryItem, and showPage replaces contentEdit with the stored
            // draft of the page it shows.
            String draftContent = contentEdit.getText().toString();
            if (currentIndex != loctionPage) {
                moveImage(currentIndex, loctionPage);
                // getItemPosition returns POSITION_NONE, so this rebuilds every live page with the
                // paths at their new positions.
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(loctionPage);
                contentEdit.setText(draftContent);
            }
            contentEdit.setFocusable(false);
            locationEdit.setFocusable(false);
            // The key takes the form userName&path, or userName&groupTitle&path when a group title
            // exists, e.g. "u1&g1&a.jpg". showPage builds the same key to read the draft back.
            String key;                 //草稿要的key  用户名&文件名   或   用户名&相册号&文件名
            if (TextUtils.isEmpty(groupTitle))
                key = userName + "&" + imagePaths.get(currentIndex);
            else key = userName + "&" + groupTitle + "&" + imagePaths.get(currentIndex);
            draftDb.saveDraft(key, draftContent);
            finishButton.setVisibility(View.GONE);
        }
    }


    /**
     * Both fields are set non-focusable after each save and page change. Clicking the caption is
     * how the keyboard is brought back through UiTool.showKeyboard.
     */
    class EditTextClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            UiTool.showKeyboard(LCreateGroupImageShowActivity.this, LCreateGroupImageShowActivity.this.contentEdit);
        }
    }


    /**
     * Hides the status and navigation bars with sticky immersive mode and lets the layout extend
     * under them. API 21–22 also gets a translucent navigation flag, and the navigation bar is
     * made transparent. It is applied again on focus changes, toolbar toggles and keyboard hiding
     * so the full-screen layout returns.
     */
    private void applyFullscreenFlags() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT < 23) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            getWindow().setNavigationBarColor(0x00000000);
        }
    }

    /**
     * Returns the current order of imagePaths with RESULT_OK. onKeyDown does the same for
     * KEYCODE_BACK.
     */
    @Override
    public void onBackPressed() {//点击退回键

        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra("dataList", imagePaths);
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applyFullscreenFlags();
    }

    /**
     * Expects the extras written by startForResult. A missing group title is handled later by
     * TextUtils.isEmpty, which selects the two-part draft key.
     */
    private void readIntentData() {
        Bundle extras = getIntent().getExtras();
        imagePaths = extras.getStringArrayList("dataList");
        currentIndex = extras.getInt("position");
        groupTitle = extras.getString("groupTitle");
        SharedPreferences prefs = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        // Empty when no user name has been stored, which makes draft keys start with "&".
        userName = prefs.getString("userName", "");
        draftDb = new DraftDbHelper(this, "atimespace_picInfo_draft", null, 1);
    }

    /**
     * With an offscreen limit of 1, the live pages are the current one and at most one on each
     * side. Three consecutive positions always take different slots among the four views.
     */
    private void setupPager() {
        viewPager = (MyViewPager) findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_page_magrin));
        for (int i = 0; i < 4; i++) {
            View pageView = LayoutInflater.from(getBaseContext()).inflate(R.layout.l_image_pager_page, null);
            pageViews.add(pageView);
        }
        pagerAdapter = new LCreateGroupImageShowActivity.ImagePagerAdapter(getBaseContext());
        viewPager.setAdapter(pagerAdapter);
        // showPage is called directly because setPrimaryItem skips the position that already
        // equals currentIndex, and currentIndex was set to this start position in readIntentData.
        viewPager.setCurrentItem(currentIndex);
        showPage(currentIndex);
    }

    /**
     * Shows the 1-based page number and total, e.g. index 2 of 5 gives "3" and "/5". It then loads
     * the stored caption for that item, using an empty caption when there is no row or its
     * "draftContent" is null. Only the first returned row is used.
     */
    private void showPage(int index) {
        String currentPage = String.valueOf(index + 1);
        this.locationEdit.setText(currentPage);
        this.locationEdit.setSelection(currentPage.length());
        this.locationEdit.setFocusable(false);
        this.pageCountText.setText("/" + this.imagePaths.size());
        String draftContent;
        String key;                 //草稿要的key  用户名&文件名   或   用户名&相册号&文件名
        if (TextUtils.isEmpty(groupTitle))
            key = userName + "&" + imagePaths.get(index);
        else key = userName + "&" + groupTitle + "&" + imagePaths.get(index);
        List<Map> drafts = draftDb.getDrafts(key);
        if (drafts.size() == 0) {
            contentEdit.setText("");
        } else {
            Object o = drafts.get(0).get("draftContent");
            draftContent = "";
            if (o != null)
                draftContent = o.toString();
            contentEdit.setText(draftContent);
            contentEdit.setSelection(draftContent.length());
        }
        // The setText calls above fire both watchers. Hiding the finish button here and dropping
        // focus resets the page to an unedited state.
        contentEdit.setFocusable(false);
        UiTool.hideKeyboard(this);
        finishButton.setVisibility(View.GONE);

    }

    public void setCurrentPage(int index) {
        this.currentIndex = index;
    }

    /**
     * Opens the keyboard on the page-number field with the cursor after the current digits.
     */
    public void onClickEditLocation(View view) {
        UiTool.showKeyboard(this, locationEdit);
        locationEdit.setSelection(locationEdit.getText().toString().length());
    }

    public void addInputMargin() {
        // Lifts the caption field above the keyboard. inputHeight is added only while bottomMargin
        // is below it, so repeated calls do not stack. Example: a margin of 156 plus 720 gives
        // 876, and a second call leaves it at 876. onKeyboardHidden undoes this through
        // removeInputMargin.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.contentEdit.getLayoutParams();
        // topMargin is subtracted first. When the top margin is zero, the value does not change.
        params.bottomMargin -= params.topMargin;
        if (params.bottomMargin < this.inputHeight) {
            params.bottomMargin += this.inputHeight;
        }
        this.contentEdit.setLayoutParams(params);
    }

    public void removeInputMargin() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.contentEdit.getLayoutParams();
        // Undoes addInputMargin. The subtraction only happens when the margin is at least
        // inputHeight, so the margin cannot go negative. Example: 876 minus 720 gives 156.
        if (params.bottomMargin >= this.inputHeight) {
            params.bottomMargin -= this.inputHeight;
        }
        this.contentEdit.setLayoutParams(params);
    }

    /**
     * Menu, home and app-switch keys only show a toast with the key name and then reach the
     * default handling. Back returns the reordered list and consumes the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:

                Toast.makeText(getApplicationContext(), "KEYCODE_MENU", Toast.LENGTH_SHORT).show();
                break;
            case KeyEvent.KEYCODE_HOME:

                Toast.makeText(getApplicationContext(), "KEYCODE_HOME", Toast.LENGTH_SHORT).show();
                break;

            case KeyEvent.KEYCODE_BACK:

                Intent resultIntent = new Intent();
                resultIntent.putStringArrayListExtra("dataList", imagePaths);
                setResult(RESULT_OK, resultIntent);
                finish();
                return true;

            case KeyEvent.KEYCODE_APP_SWITCH:

                Toast.makeText(getApplicationContext(), "KEYCODE_APP_SWITCH", Toast.LENGTH_SHORT).show();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Attached to each page's PhotoView in instantiateItem. Hiding the info panel and toolbar also
     * drops focus, closes the keyboard and restores full screen. Showing them only restores their
     * visibility.
     */
    class BottomBarToggleListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (LCreateGroupImageShowActivity.this.infoLayout.getVisibility() == View.VISIBLE) {
                LCreateGroupImageShowActivity.this.infoLayout.setVisibility(View.GONE);
                LCreateGroupImageShowActivity.this.toolbarLayout.setVisibility(View.GONE);
                LCreateGroupImageShowActivity.this.applyFullscreenFlags();
                LCreateGroupImageShowActivity.this.contentEdit.setFocusable(false);
                LCreateGroupImageShowActivity.this.locationEdit.setFocusable(false);
                UiTool.hideKeyboard(LCreateGroupImageShowActivity.this);
            } else {
                LCreateGroupImageShowActivity.this.infoLayout.setVisibility(View.VISIBLE);
                LCreateGroupImageShowActivity.this.toolbarLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * The 200 ms delay gives the resized layout time to settle before the toolbar slides. The
     * caption lift is applied whatever the screen heights are.
     */
    @Override
    public void onKeyboardShown() {
        if (this.fullHeight == this.shortHeight) {
            toolbarLayout.postDelayed(() -> showBottomBar(), 200);
        }
        addInputMargin();
    }

    /**
     * Moves the toolbar from its resting place down by slideDistance over 100 ms. onKeyboardHidden
     * reverses this over 300 ms.
     */
    private void showBottomBar() {
        if (this.toolbarLayout != null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.toolbarLayout, "translationY", new float[]{0.0f, (float) this.slideDistance});
            animator.setDuration(100);
            animator.start();
        }
    }

    /**
     * These callbacks do nothing. Page tracking happens in ImagePagerAdapter.setPrimaryItem.
     */
    @Override
    public void onPageScrolled(int num, float f, int i) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int num) {
    }

    /**
     * Undoes onKeyboardShown: slides the toolbar back when the heights match, removes the caption
     * lift and restores full-screen flags.
     */
    @Override
    public void onKeyboardHidden() {
        if (this.fullHeight == this.shortHeight) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.toolbarLayout, "translationY", new float[]{(float) this.slideDistance, 0.0f});
            animator.setDuration(300);
            animator.start();
        }
        removeInputMargin();
        applyFullscreenFlags();
    }

    /**
     * Calls the superclass back handling directly, which skips this class's onBackPressed
     * override, so no result list is set here.
     */
    public void onclickBack(View view) {
        super.onBackPressed();
    }

    //点击信息弹出信息框
    public void onClickImageInfo(View view) {
        String imagePath = imagePaths.get(currentIndex);
        showInfoPopup(imagePath);
    }

    /**
     * Inflates a new popup on each call and replaces the previous infoPopup reference. The popup
     * is shown at the bottom of the window.
     */
    private void showInfoPopup(String imagePath) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.l_image_info_popup, null);
        infoPopup = new ImageInfoPopup(popupView, this, imagePath, "", false, false);
        infoPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadPicture(String photo_name, final String toPath, final String toName) {
        new SafeAsyncTask<Void, Void, String, LCreateGroupImageShowActivity>(this) {
            String imageUrl = ApiUrls.getMainUrl("viewSinglePicture");
            String urlPara = "?fileName=";

            @Override
            protected void onPreTarget(LCreateGroupImageShowActivity target) {
                super.onPreTarget(target);
                LCreateGroupImageShowActivity.this.isLoading = true;
                LCreateGroupImageShowActivity.this.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String runInBackground(LCreateGroupImageShowActivity target, Void... p1) {
                InputStream is = HttpHelper.openStream(imageUrl, urlPara + photo_name);
                // With no stream, the result is null, so onPostTarget only hides the progress bar
                // and opens nothing.
                if (is == null)
                    return null;
                File dirFile = new File(toPath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                File destFile = new File(dirFile, toName);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(destFile);
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    // Copies in 1 KB chunks until read returns -1.
                    while ((count = is.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    StreamWriter.closeQuietly(fos);
                    destFile.delete();
                    return null;
                } finally {
                    StreamWriter.closeQuietly(fos);
                    StreamWriter.closeQuietly(is);
                }
                // Registers the new file with the media scanner before its path is returned.
                ImageUtils.scanMediaFile(getApplicationContext(), destFile.getPath());
                return destFile.getPath();
            }

            @Override
            protected void onPostTarget(LCreateGroupImageShowActivity target, String result) {
                super.onPostTarget(target, result);
                LCreateGroupImageShowActivity.this.progressBar.setVisibility(View.GONE);
                LCreateGroupImageShowActivity.this.isLoading = false;
                if (result != null)
                    openAudioPlayer(result);


            }
        }.execute();
    }

    /**
     * The "codeContent" title comes from the current page's path, not from filePath.
     */
    private void openAudioPlayer(String filePath) {
        Intent audioPlayerIntent = new Intent(this, AudioPlayerActivity.class);
        String title = CodeUtils.loadCodeContent(getApplicationContext(), this.imagePaths.get(this.currentIndex));
        audioPlayerIntent.putExtra("codeContent", title);
        audioPlayerIntent.putExtra("filePath", filePath);
        startActivity(audioPlayerIntent);
    }

    /**
     * Moves one item by swapping neighbours, shifting the items in between one place toward the
     * origin. Example: [A,B,C,D] from 0 to 2 gives [B,A,C,D] then [B,C,A,D]. From 3 to 1 it gives
     * [A,B,D,C] then [A,D,B,C]. Equal indexes leave the list unchanged. The final set writes the
     * saved path into destNum, where the swaps have already placed it.
     */
    private void moveImage(int currentPageNum, int destNum) {
        DebugLog.logError("resort:", ("from " + currentPageNum) + "to " + destNum);
        String mediaPath = this.imagePaths.get(currentPageNum);
        if (currentPageNum < destNum) {
            while (true) {
                int currentPageNum2 = currentPageNum;
                if (currentPageNum2 >= destNum) {
                    break;
                }
                Collections.swap(this.imagePaths, currentPageNum2, currentPageNum2 + 1);
                currentPageNum = currentPageNum2 + 1;
            }
        } else if (currentPageNum > destNum) {
            for (int currentPageNum3 = currentPageNum; currentPageNum3 > destNum; currentPageNum3--) {
                Collections.swap(this.imagePaths, currentPageNum3, currentPageNum3 - 1);
            }
        }
        this.imagePaths.set(destNum, mediaPath);
    }

    class ImagePagerAdapter extends PagerAdapter {


        /**
         * Marks with 1 which of the four page slots has already been added to the pager container.
         */
        private int[] pageInitialized = new int[4];
        private long firstLoadTime = 0;
        private long lastLoadTime = 0;
        Context context;


        /**
         * Creates the "cloudAlbumImageShow" cache directory if needed and opens the disk bitmap
         * cache on it. The size argument is 500 * 1024 * 1024 = 524,288,000.
         */
        public ImagePagerAdapter(Context context) {
            this.context = context;
            cacheDir = AppPrefs.getCacheFile(context, "cloudAlbumImageShow");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            bitmapCache = DiskBitmapCache.create(context, cacheDir, 500 * 1024 * 1024);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        /**
         * The pager calls this as the shown page settles. Only a real change of position updates
         * currentIndex and reloads the caption through showPage.
         */
        @Override
        public void setPrimaryItem(View view, int position, Object object) {
            if (position != LCreateGroupImageShowActivity.this.currentIndex) {
                LCreateGroupImageShowActivity.this.setCurrentPage(position);
                LCreateGroupImageShowActivity.this.showPage(position);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object any) {
            return view == any;
        }

        @Override
        @SuppressLint("StaticFieldLeak")
        public Object instantiateItem(ViewGroup container, int position) {

            // Example: position 6 uses slot 2, the same view as positions 2 and 10.
            int viewIndex = position % 4;
            View pageView = pageViews.get(viewIndex);
            PhotoView imageView = (PhotoView) pageView.findViewById(R.id.SubImageView);
            ProgressBar progressBar = (ProgressBar) pageView.findViewById(R.id.progressbar_pager_iv);

            String imagePath = imagePaths.get(position);
            progressBar.setVisibility(View.VISIBLE);
            // The slot is reloaded on every call, because the same view may last have shown
            // another position.
            imageView.setTag(imagePath);
            loadThumbnail(imagePath, pageView);

            // A slot's view is added to the container only the first time. Later calls for that
            // slot only refresh its content and return the same view.
            if (pageInitialized[viewIndex] == 0) {
                container.addView(pageView);
                imageView.setOnClickListener(new LCreateGroupImageShowActivity.BottomBarToggleListener());
                pageInitialized[viewIndex] = 1;
            }

            return pageView;
        }


        @SuppressLint("StaticFieldLeak")
        private void loadThumbnail(final String imagePath, final View pageView) {

            final PhotoView imageView = (PhotoView) pageView.findViewById(R.id.SubImageView);
            ProgressBar progressBar = (ProgressBar) pageView.findViewById(R.id.progressbar_pager_iv);
            final ImageView playImageView = pageView.findViewById(R.id.PlayImageView);

            new SafeAsyncTask<Void, Void, String, LCreateGroupImageShowActivity>(LCreateGroupImageShowActivity.this) {

                private final String cacheExistTag = "cache_exist";
                private final String httpExistTag = "http_exist";
                private final String networkErrorTag = "network_error";
                Bitmap sourceBitmap = null;

                @Override
                protected void onPreTarget(LCreateGroupImageShowActivity target) {
                    super.onPreTarget(target);

                    progressBar.setVisibility(View.VISIBLE);
                    playImageView.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }

                @Override
                protected String runInBackground(LCreateGroupImageShowActivity target, Void... params) {
                    // The cache is tried first. A hit skips all network work.
                    String cacheKey = CacheKeys.toKey(imagePath);
                    sourceBitmap = bitmapCache.get(cacheKey);
                    if (sourceBitmap != null) {
                        return cacheExistTag;
                    }
                    // For ".m4a" items, the snapshot service's response is passed through
                    // CodeUtils.extractErCode, and VoiceRecordDialog.createThumbnail renders the
                    // result as the image. A "networkError" response ends the load.
                    if (imagePath.endsWith(".m4a")) {
                        String url = ApiUrls.getMainUrl("getSnapshot");
                        OrderedStringMap parasMap = new OrderedStringMap();
                        parasMap.putEntry("fileName", imagePath);
                        HttpPoster poster = new HttpPoster();
                        String contentPath = poster.post(url, parasMap);
                        if (contentPath.equals("networkError"))
                            return networkErrorTag;
                        sourceBitmap = VoiceRecordDialog.createThumbnail(CodeUtils.extractErCode(contentPath), getApplicationContext());
                        return httpExistTag;
                    }
                    String serverUrl = ApiUrls.getMainUrl("getCompressedPicture");
                    // Other media are fetched in compressed form into a "cache_" file in cacheDir,
                    // and the bitmap cache is then queried again with the same key. A miss there
                    // counts as a network error.
                    StreamWriter.writeStreamToFile(HttpHelper.openStream(serverUrl, "?fileName=" + imagePath), cacheDir + "/" + "cache_" + CacheKeys.toKey(imagePath));
                    sourceBitmap = bitmapCache.get(cacheKey);
                    if (sourceBitmap != null) {
                        return httpExistTag;
                    }
                    return networkErrorTag;
                }

                @Override
                protected void onPostTarget(LCreateGroupImageShowActivity target, String status) {
                    super.onPostTarget(target, status);
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    // The play overlay depends only on the file type. Video gets the play icon,
                    // audio gets the audio icon, and images get none.
                    if (MediaFiles.isImageFile(imagePath)) {
                        playImageView.setVisibility(View.GONE);

                    } else if (MediaFiles.isVideoFile(imagePath)) {
                        playImageView.setImageResource(R.drawable.play);
                        playImageView.setVisibility(View.VISIBLE);

                    } else if (MediaFiles.isAudioFile(imagePath)) {
                        playImageView.setImageResource(R.drawable.icon_audioplay);
                        playImageView.setVisibility(View.VISIBLE);
                    } 
                    // On "network_error" the image view is shown with no new bitmap, and no
                    // long-click or play handler is set.
                    if (status.equals(cacheExistTag)) {
                        imageView.setImageBitmap(sourceBitmap);
                        imageView.setOnLongClickListener(view -> onCachedImageLongClick(view));
                        Log.e("imageShow", "加载图");
                        playImageView.setOnClickListener(new LCreateGroupImageShowActivity.MediaItemClickListener(imagePath));
                    } else if (status.equals(httpExistTag)) {
                        imageView.setImageBitmap(sourceBitmap);
                        imageView.setOnLongClickListener(view -> onLoadedImageLongClick(view));
                        DebugLog.logError("imageShow", "加载图");
                        playImageView.setOnClickListener(new LCreateGroupImageShowActivity.MediaItemClickListener(imagePath));
                        // The fetched bitmap is stored so the next load of this path returns
                        // "cache_exist".
                        bitmapCache.put(CacheKeys.toKey(imagePath), sourceBitmap);
                    }
                }

                // Both long-click handlers show info for the current page rather than the captured
                // path. Returning false leaves the long click unconsumed.
                private boolean onCachedImageLongClick(View view) {
                    LCreateGroupImageShowActivity.this.showInfoPopup(LCreateGroupImageShowActivity.this.imagePaths.get(LCreateGroupImageShowActivity.this.currentIndex));
                    return false;
                }

                private boolean onLoadedImageLongClick(View view) {
                    LCreateGroupImageShowActivity.this.showInfoPopup(LCreateGroupImageShowActivity.this.imagePaths.get(LCreateGroupImageShowActivity.this.currentIndex));
                    return false;
                }
            }.execute();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int viewIndex = position % 4;
            View pageView = pageViews.get(viewIndex);
            if (pageView == null) return;
            PhotoView imageView = (PhotoView) pageView.findViewById(R.id.SubImageView);
            container.removeView(imageView);
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
         * pages are rebuilt after moveImage.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }


    /**
     * Opens the media behind a page's play overlay. Video plays directly. Anything else is treated
     * as audio and played from a local copy, which is downloaded first when missing.
     */
    class MediaItemClickListener implements android.view.View.OnClickListener {
        String mediaPath;

        public MediaItemClickListener(String mediaPath) {
            this.mediaPath = mediaPath;
        }

        @Override
        public void onClick(View v) {
            if (MediaFiles.isVideoFile(this.mediaPath)) { //点击的 是视频
                File localVideo = ShareUrlParser.getLocalFile(this.mediaPath);
                String ownerName = ShareUrlParser.parseTypePrefix(this.mediaPath);
                Intent intent = new Intent(LCreateGroupImageShowActivity.this, LNewVideoPlayActivity.class);
                // The local copy is used only when the path's owner prefix matches the signed-in
                // user and the file exists. Otherwise the player gets a server address built from
                // the path.
                if (ownerName.equals(userName) && localVideo.exists()) {       //如果文件存在就进行播放
                    intent.putExtra("url", localVideo.getPath());
                } else {
                    intent.putExtra("url", "https://media.example:8081/loganalysis/view/" + this.mediaPath);
                }
                LCreateGroupImageShowActivity.this.startActivity(intent);

            } else {                //点击的是音频
                // Only one audio download runs at a time. Clicks made during a download are
                // dropped.
                if (isLoading)                       //当前的音频正在下载  则不允许对其他的操作
                    return;
                String destFileToPath;
                String destFileToName;
                File destFile;
                // The part before the first "_" is the owner. The user's own audio is stored in
                // the recordings folder under "AT" plus the rest of the name, e.g. "u1_123.m4a"
                // becomes "AT123.m4a". Other users' audio keeps its name in the "videoMP4" cache
                // folder.
                if (mediaPath.substring(0, mediaPath.indexOf("_")).equals(userName)) {                                      //如果文件是自己的
                    destFileToName = "AT" + mediaPath.substring(mediaPath.indexOf(userName + "_") + userName.length() + 1);
                    destFileToPath = MediaFiles.recordingsDir;
                    destFile = new File(destFileToPath, destFileToName);
                } else {                                //其他人的  则直接统一放到缓存文件夹
                    destFileToName = mediaPath;
                    destFileToPath = AppPrefs.getCacheFile(LCreateGroupImageShowActivity.this, "videoMP4").getPath();
                    destFile = new File(destFileToPath, destFileToName);
                }
                // An existing copy plays at once. Otherwise downloadPicture fetches it and opens
                // the player when done.
                if (destFile.exists()) {
                    openAudioPlayer(destFile.getPath());
                } else {
                    downloadPicture(mediaPath, destFileToPath, destFileToName);
                }
            }
        }
    }


}
