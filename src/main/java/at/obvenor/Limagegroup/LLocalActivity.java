/*
 * Shows a screen of local media split into two pages, an "all" list and a QR-code list, in a
 * ViewPager with a sliding cursor under the tabs, plus a drop-down filter panel for the first
 * page. The filter state lives in fields: keyword, start and end time, a file-type code, and a
 * location that comes from the default, from the device location service, or from a picker screen.
 * Each apply step passes that state to LocalAllFragment through setFilter, setLocation or
 * resetSearch. The panel parts slide through chained AnimatorHelper callbacks, and isAnimating
 * keeps a new open or search from starting before a chain ends. onCreate must run its init steps
 * in order, because later steps read fields that earlier ones set.
 */
package at.obvenor.Limagegroup;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.LCustomClass.DateTimePicker;
import at.obvenor.LMyViewClass.DisScrollViewPager;
import at.obvenor.Limagegroup.cloud.AnimatorHelper;
import at.obvenor.Limagegroup.local.LocalAllFragment;
import at.obvenor.Limagegroup.local.LocalQRCodeFragment;
import at.obvenor.Limagegroup.map.LSelectLocationActivity;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.adapter.FragmentListAdapter;
import at.obvenor.location.LocationService;
import at.obvenor.util.ImageUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

public class LLocalActivity extends UBaseActivity implements OnClickListener {
    TextView allTab;
    TextView qrCodeTab;
    DisScrollViewPager viewPager;
    private ImageView backIcon;
    /**
     * Indicator under the tabs; it is placed at cursorOffset, and PageChangeListener slides it
     * between the two tab centres.
     */
    ImageView cursorView;//滑动
    private ImageView showModeIcon;
    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;
    private FragmentListAdapter pagerAdapter;
    LocationService locationService;
    private final int STATE_NONE = 0;
    private final int STATE_FIRST = 1;
    private final int STATE_SECOND = 2;
    DateTimePicker timeSelector;
    private ImageView clearSearchIcon;
    private TextView cancelFilterText;
    private EditText searchEditText;
    private TextView searchText;
    private TextView locationFilterText;
    private TextView filterText;
    private ImageView locationIcon;
    private ImageView filterIcon;
    private TextView endTimeText;
    private TextView startTimeText;
    private ImageView clearTimeIcon;
    private TextView locDefaultText;//默认位置
    private TextView locCurText;//当前位置
    private TextView locSelectText;//选择位置
    private TextView videoText;
    private TextView pictureText;
    private TextView audioText;
    private TextView allFileText;
    private TextView filePublicText;
    private TextView resetFilterText;
    private TextView sureFilterText;
    private ImageView searchIcon;
    private LinearLayout locationLine;
    private LinearLayout titleSearchLine;

    private ConstraintLayout otherFilterLayout;
    private View maskView;
    private LinearLayout filterRootLine;
    private LocalAllFragment allFragment;
    private LocalQRCodeFragment qrCodeFragment;

    private CheckBox filePublicCheckBox;
    String userName = "";

    /**
     * Display density, set in initPreferences; it turns the dp-like constants below into pixels.
     * It stays 0 until then, so any offset computed earlier would be 0.
     */
    float density = 0;
    /**
     * Cursor width in dp; initCursor multiplies it by density, so at density 3 the cursor is 90 px
     * wide.
     */
    int cursorWidthRatio = 30;
    /**
     * X at which the cursor sits centred under the first tab. With a 1080 px screen and density 3
     * it is 1080/2/2 - 90/2 = 225.
     */
    int cursorOffset = 0;
    /**
     * X of the cursor centred under the second tab, cursorOffset plus half the screen width, 225 +
     * 540 = 765 in the same example; the slide distance is the difference, 540.
     */
    int cursorTargetX = 0;

    private int currentPage = 0;

    /**
     * Runs every panel, mask and search-bar animation; its callbacks chain the steps and restore
     * isAnimating.
     */
    private AnimatorHelper animHelper = new AnimatorHelper();
    /**
     * Duration for panel slides and for the search bar scaling in; the mask uses longDuration so
     * it finishes after the panel it covers for.
     */
    private int shortDuration = 100;
    private int longDuration = 200;
    /**
     * Slide distances for the location list, the other-filter panel and the filter root row, each
     * status bar height plus a fixed dp amount. With a 50 px status bar and density 2 they come to
     * 256, 442 and 147 px.
     */
    private int locationOffsetY;
    private int otherFilterOffsetY;
    private int filterOffset;
    /**
     * Set to false in this class and not read here.
     */
    private boolean isFilterLocked = false;
    /**
     * True once openFilter has brought the root row in; closeFilterPanel clears it at once rather
     * than when its animation ends, so a second openFilter call routes to close only while it is
     * set.
     */
    private boolean isFilterShown = false;
    /**
     * Last keyword passed to setFilter; it is read from the edit text only when search, clear,
     * cancel or sure runs, so typing alone filters nothing.
     */
    private String searchKeyword = "";
    String startTime = "";
    String endTime = "";
    /**
     * File-type code passed to setFilter: "-1" from the all button (also the reset value), "2"
     * from video, "1" from picture, "5" from audio.
     */
    private String fileType = "-1";

    //筛选
    @Override
    public void onClick(View v) {
        // Each case that changes the keyword passes all four filter values again, because
        // setFilter takes the whole filter state rather than a single field.
        switch (v.getId()) {
            case R.id.search_tv:
                // isAnimating is true when no panel animation is running; searching during a chain
                // is ignored. It is cleared before closing so that a second search press cannot
                // start another close.
                if (!isAnimating) {
                    return;
                }
                isAnimating = false;
                searchKeyword = searchEditText.getText().toString();
                if (allFragment != null) {
                    allFragment.setFilter(fileType, searchKeyword, startTime, endTime);
                }
                closeFilterPanel();
                break;

            // Clears the keyword and reapplies the filter at once, but leaves the panel open so
            // the user can type again.
            case R.id.clear_search_iv:
                searchEditText.setText("");
                searchKeyword = searchEditText.getText().toString();
                if (allFragment != null) {
                    allFragment.setFilter(fileType, searchKeyword, startTime, endTime);
                }
                break;

            case R.id.mask_view:
                closeFilterPanel();
                break;

            // Cancel both drops the keyword and closes the panel; type, time and location filters
            // stay as they were.
            case R.id.cancel_filter_tv:
                searchEditText.setText("");
                searchKeyword = searchEditText.getText().toString();
                if (allFragment != null) {
                    allFragment.setFilter(fileType, searchKeyword, startTime, endTime);
                }
                closeFilterPanel();
                break;

            case R.id.cancel_select_tv:
                if (allFragment != null) {
                    allFragment.exitSelectMode();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Coarse and fine location; both must be granted before startLocation runs, and the same array
     * is passed to the permission request.
     */
    private String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };//位置
    private int pendingIndex = -1;
    private int selectionIndex = 0;
    private boolean hasInitialized = false;

    /**
     * The order of these calls matters. initPreferences sets density before initCursor uses it.
     * initViews must find the views before setFilterListeners attaches listeners. initFragments must
     * fill fragments and fragmentManager before initViewPager builds the adapter from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before the init steps, because each of them calls findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_activity_local);

        setupStatusBar();
        initPreferences();
        initViews();
        setFilterListeners();
        initCursor();
        initFragments();
        initViewPager();
    }

    private void setupStatusBar(){
        // Below API 21 the status bar is left alone; from 21 the layout draws behind a transparent
        // bar, which is why initViews pads the root by the status bar height.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(
                    Color.TRANSPARENT);
        }
    }


    /**
     * Wires the location, time and file-type controls of the panel; it needs initViews to have
     * assigned every view it touches, or the first setOnClickListener call throws.
     */
    private void setFilterListeners() {
        // 定位相关 ------------------------------------------------------------------------
        locDefaultText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing all three location labels first keeps exactly one of them red after any
                // choice.
                resetTopTextColors();//将顶部选项的字体颜色全部重置一遍
                locDefaultText.setTextColor(getResources().getColor(R.color.l_red));//默认位置上的字体颜色进行总体的修改
                locationFilterText.setText(R.string.l_default_location);//默认位置
                locCurText.setText(getString(R.string.l_current_location));//当前位置
                locSelectText.setText(getString(R.string.l_select_location));//选择位置
                closeFilterPanel();
                // Stopping the service and clearing locationFound lets a later current-location
                // tap locate again; after a fix, locCurText ignores taps until this branch runs.
                if (locationService != null) {
                    locationFound = false;
                    locationService.stop();
                    locationService.unregisterListener(locationListener);
                }
                if (allFragment != null) {
                    // Drops the location filter in the fragment so the list returns to its default
                    // search.
                    allFragment.resetSearch();
                }
            }
        });
        locCurText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful fix the current location is kept, and further taps do
                // nothing; a new fix needs the default option first.
                if (locationFound) {
                    return;
                }
                resetTopTextColors();
                locCurText.setTextColor(getResources().getColor(R.color.l_red));
                // Shows a "locating" suffix until LocationReceiver replaces it with the place
                // description.
                locCurText.setText(getString(R.string.l_current_location) + ":" + getString(R.string.loc_locating));

                locSelectText.setText(getString(R.string.l_select_location));
                checkPermissionsAndLocate();
            }
        });
        locSelectText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LLocalActivity.this, LSelectLocationActivity.class);
                // Request code 2 is the one onActivityResult checks to read the picked coordinates
                // and name.
                startActivityForResult(intent, 2);
            }
        });
        //时间 ---------------------------------------------------------------------
        timeSelector = new DateTimePicker(this, true);
        timeSelector.setListener(new DateTimePicker.OnDateSetListener() {
            @Override
            public void onDateSelected(String selectDate, int tag) {
                if (tag == 0) {
                    startTime = selectDate;
                    startTimeText.setText(startTime);
                } else {
                    endTime = selectDate;
                    endTimeText.setText(endTime);
                }
            }
        });
        // Method references keep each control's handler separate while all share the filter
        // fields.
        startTimeText.setOnClickListener(v->onStartTimeClick(v));
        endTimeText.setOnClickListener(v->onEndTimeClick(v));
        clearTimeIcon.setOnClickListener(v->onClearTimeClick(v));

        //筛选文件
        allFileText.setOnClickListener(v->onAllFileClick(v));
        videoText.setOnClickListener(v->onVideoClick(v));
        pictureText.setOnClickListener(v->onPictureClick(v));
        audioText.setOnClickListener(v->onAudioClick(v));
        filePublicText.setOnClickListener(v->onPublicClick(v));
        //确定重置
        resetFilterText.setOnClickListener(v->onResetFilterClick(v));
        sureFilterText.setOnClickListener(v->onSureFilterClick(v));
    }

    private void onStartTimeClick(View v) {
        // The current value is passed in so the picker can open at the chosen time, or with no
        // preset when it is empty.
        timeSelector.showStartPicker(startTime);
    }

    private void onEndTimeClick(View v) {
        timeSelector.showEndPicker(endTime);
    }

    /**
     * Clears only the time range, back to the "no filter" labels and empty strings, and resets the
     * picker's range so a new start or end is not held to the old one. Nothing is applied until
     * sure is pressed.
     */
    private void onClearTimeClick(View v) {
        startTimeText.setText(R.string.l_no_filter_start_time);
        endTimeText.setText(R.string.l_no_filter_end_time);
        startTime = "";
        endTime = "";
        timeSelector.setRange(startTime, endTime);
    }

    private void onAllFileClick(View v) {
        // The four type buttons act as a single choice: all are reset to black on the normal
        // background, then the chosen one turns white on red and sets fileType.
        resetFilterColors();
        allFileText.setTextColor(Color.WHITE);
        allFileText.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
        fileType = "-1";
    }

    private void onVideoClick(View v) {
        resetFilterColors();
        videoText.setTextColor(Color.WHITE);
        videoText.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
        fileType = "2";
    }

    private void onPictureClick(View v) {
        resetFilterColors();
        pictureText.setTextColor(Color.WHITE);
        pictureText.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
        fileType = "1";
    }

    private void onAudioClick(View v) {
        resetFilterColors();
        audioText.setTextColor(Color.WHITE);
        audioText.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
        fileType = "5";
    }

    private void onPublicClick(View v) {
        // Lets the label toggle the checkbox as if the box itself were pressed, so any listener on
        // the box runs too.
        filePublicCheckBox.performClick();
    }

    /**
     * Resets time, file type and the public checkbox in the panel, but not the keyword or
     * location, and does not call setFilter; the change takes effect only through sure.
     */
    private void onResetFilterClick(View v) {
        startTimeText.setText(R.string.l_no_filter_start_time);
        endTimeText.setText(R.string.l_no_filter_end_time);
        startTime = "";
        endTime = "";
        timeSelector.setRange(startTime, endTime);

        resetFilterColors();
        allFileText.setTextColor(Color.WHITE);
        allFileText.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
        fileType = "-1";
        filePublicCheckBox.setChecked(false);
    }

    private void onSureFilterClick(View v) {
        // Sure reads the keyword as well, so text typed without pressing search is applied
        // together with the panel choices.
        searchKeyword = searchEditText.getText().toString();
        if (allFragment != null) {
            allFragment.setFilter(fileType, searchKeyword, startTime, endTime);
        }
        closeFilterPanel();
    }

    private void resetFilterColors() {
        allFileText.setTextColor(getResources().getColor(R.color.l_black));
        allFileText.setBackgroundResource(R.drawable.l_bg_edittext_normal);
        videoText.setTextColor(getResources().getColor(R.color.l_black));
        videoText.setBackgroundResource(R.drawable.l_bg_edittext_normal);
        pictureText.setTextColor(getResources().getColor(R.color.l_black));
        pictureText.setBackgroundResource(R.drawable.l_bg_edittext_normal);
        audioText.setTextColor(getResources().getColor(R.color.l_black));
        audioText.setBackgroundResource(R.drawable.l_bg_edittext_normal);
    }

    /**
     * One listener instance is kept so that register and unregister calls on the service refer to
     * the same object.
     */
    public BDAbstractLocationListener locationListener = new LocationReceiver();

    public class LocationReceiver extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Callbacks without a location or without a city are skipped, so the service keeps
            // running until one carries a city.
            if (location == null) {
                return;
            }
            if (TextUtils.isEmpty(location.getCity())) {
                return;
            }
            // The first usable fix is applied: the fragment gets latitude, longitude and
            // description, the map-switch icon is shown, and the panel closes. The next callback,
            // arriving about 1000 ms later at the scan span set in startLocation, stops the
            // service.
            if (!locationFound) {//设定的locationFound为false
                String desc = location.getLocationDescribe();//获取对该坐标描述的重要信息
                if (allFragment != null) {
                    allFragment.setLocation(location.getLatitude(), location.getLongitude(), desc);
                }
                viewPager.setScrollDisable(false);
                showModeIcon.setImageResource(R.drawable.homepage_maps_switch);
                locCurText.setTextColor(getResources().getColor(R.color.l_red));
                locCurText.setText(getString(R.string.l_current_location) + ":" + desc);

                locationFilterText.setText(R.string.l_current_location);
                closeFilterPanel();
                locationFound = true;
            } else {//locationFound为TRUE
                locationService.unregisterListener(locationListener);
                locationService.stop();
            }
        }
    }

    private void checkPermissionsAndLocate() {
        // Asks for both permissions at once when any one is missing; location starts later from
        // onRequestPermissionsResult only if every result is granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 100);
                return;
            }
        }
        startLocation();//权限全部拿到后开始定位
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which happens when the request is interrupted, is treated like a
        // refusal, and nothing starts.
        if (requestCode != 100 || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startLocation();
    }

    /**
     * True after LocationReceiver has applied a fix; it blocks further current-location taps and
     * makes the next callback stop the service.
     */
    private boolean locationFound = false;

    private void startLocation() {//开始定位
        // The service comes from the application object; without it no location is started and the
        // label keeps its locating text.
        locationService = ((MyApplication) getApplication()).locationService;
        if (locationService == null) {
            return;
        }
        // Unregistering and stopping first keeps the listener from being registered twice when the
        // user locates again.
        locationService.unregisterListener(locationListener);
        locationService.stop();
        locationService.registerListener(locationListener);
        LocationClientOption option = locationService.getDefaultOption();
        // Requests coordinates in the gcj02 system and a fix every 1000 ms from the service's
        // default options.
        option.setCoorType("gcj02");
        option.setScanSpan(1000);//1000毫秒获取一次定位
        locationService.setLocationOption(option);
        locationService.start();//开始定位
    }

    private void resetTopTextColors() {
        locDefaultText.setTextColor(getResources().getColor(R.color.l_black));
        locCurText.setTextColor(getResources().getColor(R.color.l_black));
        locSelectText.setTextColor(getResources().getColor(R.color.l_black));
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.vPager);
        // The adapter pages through fragments in list order, so page 0 is allFragment and page 1
        // is qrCodeFragment, matching the tab indices and the currentPage checks.
        pagerAdapter = new FragmentListAdapter(fragmentManager, fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Both tabs are set to the main color, then the selected one is made white. The listener
        // is added after setCurrentItem(0), so this first selection starts no cursor animation.
        updateTabTextColors();
        allTab.setTextColor(getResources().getColor(R.color.l_white));
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    private void updateTabTextColors() {
        allTab.setTextColor(getResources().getColor(R.color.l_main_color));
        qrCodeTab.setTextColor(getResources().getColor(R.color.l_main_color));
    }

    private void initFragments() {
        // fragments is null on the first call and so is replaced by a new list either way.
        if (fragments != null) {
            fragments.clear();// 清空
        }
        fragments = new ArrayList<>();
        allFragment = new LocalAllFragment();
        qrCodeFragment = new LocalQRCodeFragment();
        fragments.add(allFragment);
        fragments.add(qrCodeFragment);
        fragmentManager = getSupportFragmentManager();
    }

    /**
     * 设置标签下方指示条的初始位置
     **/
    private void initCursor() {
        cursorView = this.findViewById(R.id.cursor);

        // The screen width comes from the display metrics, while density was read earlier in
        // initPreferences.
        DisplayMetrics dm = new DisplayMetrics();// 获取分辨率
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);// 获取屏幕的分辨率
        int widthPixels = dm.widthPixels;
        // Cursor centre goes at the middle of each half-screen tab: offset = tab width / 2 -
        // cursor width / 2.
        int cursorWidth = (int) (cursorWidthRatio * density);
        int dividerWidth = widthPixels / 2;// 两个选项卡
        cursorOffset = dividerWidth / 2 - cursorWidth / 2;// 因为是两个选项卡，所以计算偏移量
        cursorTargetX = cursorOffset + dividerWidth;
        cursorView.setX(cursorOffset);// 设置偏移位置
    }

    /**
     * 读取用户名并计算各筛选面板的偏移量
     **/
    private void initPreferences() {
        // Reads the stored user name from the app's private preferences, with an empty string when
        // it is absent.
        SharedPreferences pref = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = pref.getString("userName", "");

        DisplayMetrics metrics = new DisplayMetrics();
        density = getResources().getDisplayMetrics().density;
        int statusBarHeight = ImageUtils.getStatusBarHeight(this);
        // All three offsets add the status bar height because the layout is drawn under it.
        locationOffsetY = statusBarHeight + (int) (103 * density);
        otherFilterOffsetY = statusBarHeight + (int) (196 * density);
        filterOffset = statusBarHeight + (int) (48.5 * density);
    }

    /**
     * 链接style样式的各个控件
     **/
    private void initViews() {
        ((RelativeLayout) findViewById(R.id.layout_alllocal))
                .setPadding(0, ImageUtils.getStatusBarHeight(this), 0, 0);
        //-----------------------------------------------------------------------------------
        allTab = findViewById(R.id.all_tv);
        // Each tab listener holds its page index; setCurrentItem then triggers onPageSelected for
        // the cursor and tab colors.
        qrCodeTab = findViewById(R.id.QRCode_tv);
        allTab.setOnClickListener(new TabClickListener(0));
        qrCodeTab.setOnClickListener(new TabClickListener(1));

        searchIcon = findViewById(R.id.search_iv);
        backIcon = findViewById(R.id.groupShow_startBar_back);
        cancelFilterText = findViewById(R.id.cancel_filter_tv);
        filterRootLine = findViewById(R.id.filter_root_line);
        locationLine = findViewById(R.id.location_line);
        otherFilterLayout = findViewById(R.id.other_filter_cl);
        maskView = findViewById(R.id.mask_view);
        locationFilterText = findViewById(R.id.location_filter_tv);
        locationIcon = findViewById(R.id.location_iv);
        filterText = findViewById(R.id.filter_tv);
        filterIcon = findViewById(R.id.filter_iv);
        titleSearchLine = findViewById(R.id.title_search_line);
        searchEditText = findViewById(R.id.search_et);
        // The watcher shows the clear icon, and the editor listener maps the keyboard search
        // action to the search button.
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        searchEditText.setOnEditorActionListener(new SearchEditorListener());
        clearSearchIcon = findViewById(R.id.clear_search_iv);
        searchText = findViewById(R.id.search_tv);
        showModeIcon = findViewById(R.id.show_mode_iv);
        locDefaultText = findViewById(R.id.loc_default_tv);
        locCurText = findViewById(R.id.loc_cur_tv);
        locSelectText = findViewById(R.id.loc_select_tv);
        startTimeText = findViewById(R.id.startTime_tv);
        endTimeText = findViewById(R.id.endTime_tv);
        clearTimeIcon = findViewById(R.id.clear_time_iv);
        allFileText = findViewById(R.id.all_file_tv);
        videoText = findViewById(R.id.video_tv);
        pictureText = findViewById(R.id.picture_tv);
        audioText = findViewById(R.id.audio_tv);
        filePublicText = findViewById(R.id.file_public_tv);
        filePublicCheckBox = findViewById(R.id.file_public_cb);
        resetFilterText = findViewById(R.id.reset_filter_tv);
        sureFilterText = findViewById(R.id.sure_filter_tv);
    }


    /**
     * Click handler bound by name from the layout; it follows the same steps as the system back
     * key.
     */
    public void onClickBack(View v) {
        onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only while the first page is shown, every touch goes to allFragment.onTouchZoom before
        // normal dispatch, and the normal result is still returned.
        if (currentPage == 0 && allFragment != null) {
            allFragment.onTouchZoom(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back undoes the innermost state first: map mode back to the list, then the all page's
        // select mode, then the QR page's menu, and only then leaves the screen.
        if (allFragment.isMapMode()) {
            //在地图显示状态，点击返回，需要返回到列表状态
            changeShowMode(null);
            return;
        }
        if (allFragment.isSelectMode()) {//如果多选
            allFragment.exitSelectMode();
        } else if (qrCodeFragment.isInSelectMode()) {
            qrCodeFragment.hideMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True when no filter animation is running; openFilter and search clear it, and the last
     * callback of each chain sets it back.
     */
    private boolean isAnimating = true;

    /**
     * Toggles the filter: when it is shown, the panel is closed instead; when hidden, the root row
     * slides down, the search bar scales open and back is swapped for cancel.
     */
    public void openFilter(View v) {
        if (!isAnimating) {
            return;
        }
        isAnimating = false;
        if (!isFilterShown) {
            viewPager.setScrollDisable(false);
            filterRootLine.setVisibility(View.VISIBLE);
            // The root row slides to filterOffset minus 8 dp, and its end callback re-enables
            // input through isAnimating.
            animHelper.translateIn(filterRootLine, "translationY", 0,
                    filterOffset - 8 * density, shortDuration, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            isAnimating = true;
                        }
                    });
            searchText.setVisibility(View.VISIBLE);
            // The search bar grows from a pivot 98 dp in from the right screen edge, so it appears
            // to extend leftward from the search icon.
            titleSearchLine.setPivotX(MyApplication.screenWidth - 98 * MyApplication.density);
            animHelper.scaleIn(titleSearchLine, "scaleX", 0, 1, shortDuration, null);//动画延展
            backIcon.setVisibility(View.GONE);
            cancelFilterText.setVisibility(View.VISIBLE);
        } else {
            closeFilterPanel();
            return;
        }
        // Only reached on the open path; the close path returns above because closeFilterPanel
        // sets isFilterShown itself.
        isFilterShown = !isFilterShown;
    }

    /**
     * Hides everything the filter opened, in reverse order: the mask shrinks, then the open
     * drop-down slides back, then the root row slides up, and only the last step sets isAnimating
     * back to true.
     */
    private void closeFilterPanel() {
        viewPager.setScrollDisable(true);
        // The open drop-down and its offset are captured as finals now, because the callbacks that
        // use them run after the views' visibility has changed.
        final View anchor = (locationLine.getVisibility() == View.VISIBLE) ? locationLine : otherFilterLayout;
        final int anchorOffset = (locationLine.getVisibility() == View.VISIBLE)
                ? locationOffsetY : otherFilterOffsetY;
        if (maskView.getVisibility() == View.VISIBLE) {
            animHelper.scaleOut(maskView, "scaleY", 1, 0, longDuration, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    maskView.setVisibility(View.GONE);
                    if (anchor.getVisibility() == View.VISIBLE) {
                        animHelper.translateOut(anchor, "translationY",
                                anchorOffset, 0, shortDuration, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        resetFilterIconColors();
                                        anchor.setVisibility(View.GONE);
                                        if (filterRootLine.getVisibility() == View.VISIBLE) {
                                            animHelper.translateOut(filterRootLine, "translationY",
                                                    filterOffset - 8 * density, 0, shortDuration, new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            super.onAnimationEnd(animation);
                                                            filterRootLine.setVisibility(View.GONE);
                                                            isAnimating = true;
                                                        }
                                                    });
                                        } else {
                                            isAnimating = true;
                                        }
                                    }
                                });
                    }
                }
            });
        } else {
            // With no mask, no drop-down is open, so only the root row needs to slide away.
            if (filterRootLine.getVisibility() == View.VISIBLE) {
                animHelper.translateOut(filterRootLine, "translationY", filterOffset - 8 * density, 0, shortDuration, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        filterRootLine.setVisibility(View.GONE);
                        isAnimating = true;
                    }
                });
            }
        }
        // The title parts switch back at once, while the search bar animates out over 200 ms and
        // is then hidden together with the search button.
        cancelFilterText.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        animHelper.translateOut(titleSearchLine, "translationX", 1, 0, 200, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                titleSearchLine.setVisibility(View.GONE);
                searchText.setVisibility(View.GONE);
            }
        });

        // Cleared at once rather than in a callback, so openFilter sees the panel as closed right
        // away.
        isFilterShown = false;
    }

    /**
     * Returns both filter headers to their inactive black text and light icons; the two open
     * handlers then highlight the one in use.
     */
    private void resetFilterIconColors() {
        locationFilterText.setTextColor(getResources().getColor(R.color.l_black));
        locationIcon.setImageResource(R.mipmap.l_filter_location_light);
        filterText.setTextColor(getResources().getColor(R.color.l_black));
        filterIcon.setImageResource(R.mipmap.l_filter_filter_light);
    }

    /**
     * 切换地图切换列表
     */
    public void changeShowMode(View v) {
        // changeShowMode on the fragment reports the new mode; the map-switch icon and enabled
        // paging go with a true result, the album icon and disabled paging with a false one. Back
        // passes a null view, which this method never reads.
        boolean modeChanged = false;
        if (allFragment != null) {
            modeChanged = allFragment.changeShowMode();
        }

        if (modeChanged) {
            showModeIcon.setImageResource(R.drawable.homepage_maps_switch);
        } else {
            showModeIcon.setImageResource(R.drawable.photoalbum_icon_maps);
        }
        closeFilterPanel();
        viewPager.setScrollDisable(!modeChanged);
    }

    public void resetModeSwitch() {
        showModeIcon.setImageResource(R.drawable.homepage_maps_switch);
        viewPager.setScrollDisable(false);
    }

    /**
     * 选择位置列表
     *
     * @param v
     */
    public void onClickLocation(View v) {
        // Three cases: the location list is open and closes with the mask after it; the other
        // panel is open and is swapped out at once; or nothing is open and the list slides in,
        // then the mask grows.
        if (locationLine.getVisibility() == View.VISIBLE) {
            //显示了location，执行消失动画
            resetFilterIconColors();
            animHelper.translateOut(locationLine, "translationY", locationOffsetY, 0,
                    shortDuration, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            locationLine.setVisibility(View.GONE);
                            animHelper.scaleOut(maskView, "scaleY", 1, 0,
                                    longDuration, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            maskView.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    });
        } else {
            if (otherFilterLayout.getVisibility() == View.VISIBLE) {
                resetFilterIconColors();
                // Zero duration swaps the two drop-downs instantly, and the mask, already visible,
                // stays.
                animHelper.translateOut(otherFilterLayout, "translationY", otherFilterOffsetY, 0,
                        0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                otherFilterLayout.setVisibility(View.GONE);
                            }
                        });
                animHelper.translateIn(locationLine, "translationY", 0, locationOffsetY, 0, null);
            } else {//不可见
                animHelper.translateIn(locationLine, "translationY", 0,
                        locationOffsetY, shortDuration, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animHelper.scaleIn(maskView, "scaleY", 0, 1, longDuration, null);
                            }
                        });
            }
            // Whenever the location list ends up open, its header is highlighted;
            // resetFilterIconColors above has already cleared the other header.
            locationFilterText.setTextColor(getResources().getColor(R.color.l_red));
            locationIcon.setImageResource(R.mipmap.l_filter_location_active);
        }
    }

    /**
     * 其他选择列表
     **/
    public void openOtherFilter(View v) {
        //消失动画
        if (otherFilterLayout.getVisibility() == View.VISIBLE) {//显示了otherFilter，执行消失动画
            resetFilterIconColors();
            // Mirrors onClickLocation with the roles swapped: close with the mask, instant swap
            // from the location list, or slide in and then show the mask.
            animHelper.translateOut(otherFilterLayout, "translationY", otherFilterOffsetY, 0,
                    shortDuration, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            otherFilterLayout.setVisibility(View.GONE);
                            animHelper.scaleOut(maskView, "scaleY", 1, 0,
                                    longDuration, new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            maskView.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    });
        } else {
            //未显示otherFilter，但可能显示location，需要消除location
            if (locationLine.getVisibility() == View.VISIBLE) {
                resetFilterIconColors();
                animHelper.translateOut(locationLine, "translationY", locationOffsetY, 0,
                        0, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                locationLine.setVisibility(View.GONE);
                            }
                        });
                animHelper.translateIn(otherFilterLayout, "translationY", 0,
                        otherFilterOffsetY, 0, null);
            } else {
                //不显示location，显示otherlayout
                animHelper.translateIn(otherFilterLayout, "translationY", 0,
                        otherFilterOffsetY, shortDuration, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animHelper.scaleIn(maskView, "scaleY", 0, 1, longDuration, null);
                            }
                        });
            }
            // Highlights the filter header whenever this panel ends up open.
            filterText.setTextColor(getResources().getColor(R.color.l_red));
            filterIcon.setImageResource(R.mipmap.l_filter_filter_active);
        }
    }

    public class TabClickListener implements View.OnClickListener {
        private int pageIndex = 0;

        public TabClickListener(int i) {
            this.pageIndex = i;
        }

        @Override
        public void onClick(View v) {
            // Selecting the page goes through the ViewPager so the cursor and tab colors update in
            // PageChangeListener just as they do after a swipe.
            viewPager.setCurrentItem(pageIndex);
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // A TranslateAnimation moves only the drawing, relative to the view's x of
            // cursorOffset, so page 1 is drawn at a delta of cursorTargetX - cursorOffset and page
            // 0 at delta 0.
            Animation animation = null;
            switch (arg0) {
                case 0:
                    if (currentPage == 1) {
                        animation = new TranslateAnimation(cursorTargetX - cursorOffset, 0, 0, 0);
                    }
                    // Search and map-mode icons appear only on the first page, since the filter
                    // and map apply to allFragment.
                    updateTabTextColors();
                    allTab.setTextColor(getResources().getColor(R.color.l_white));
                    searchIcon.setVisibility(View.VISIBLE);
                    showModeIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    if (currentPage == 0) {
                        animation = new TranslateAnimation(0, cursorTargetX - cursorOffset, 0, 0);
                    }
                    updateTabTextColors();
                    qrCodeTab.setTextColor(getResources().getColor(R.color.l_white));
                    searchIcon.setVisibility(View.GONE);
                    showModeIcon.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // currentPage is updated before the animation starts, and dispatchTouchEvent then uses
            // it to route zoom touches.
            currentPage = arg0;
            // Fill-after keeps the cursor drawn at the end position; without it the cursor would
            // jump back to x = cursorOffset when the animation ends.
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            cursorView.startAnimation(animation);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request 2 with RESULT_OK is used; missing coordinates read as 0, and a
        // missing or empty name becomes the unknown-address text.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            double longitude = data.getDoubleExtra("longitude", 0);
            double latitude = data.getDoubleExtra("latitude", 0);
            String addrName = data.getStringExtra("name");
            if (TextUtils.isEmpty(addrName)) {
                addrName = getString(R.string.l_unknown_address);
            }
            locSelectText.setText(getString(R.string.l_select_location) + ":" + addrName);

            locationFilterText.setText(R.string.l_select_location);
            locCurText.setText(getString(R.string.l_current_location));
            showModeIcon.setImageResource(R.drawable.homepage_maps_switch);
            // The picked location becomes the only highlighted option, and the current-location
            // label loses its old description.
            resetTopTextColors();
            locSelectText.setTextColor(getResources().getColor(R.color.l_red));
            closeFilterPanel();
            if (allFragment != null) {
                // The fragment gets latitude first and longitude second, the same order
                // LocationReceiver uses.
                allFragment.setLocation(latitude, longitude, addrName);
            }
            viewPager.setScrollDisable(false);
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear icon is shown once the text becomes non-empty; this watcher never hides
            // it.
            if (s.toString().length() != 0) {
                clearSearchIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    class SearchEditorListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's search action goes through onClick with the search button's view, so
            // it obeys the same isAnimating guard; returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onClick(findViewById(R.id.search_tv));
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The service is stopped and the listener released before the screen is destroyed, since
        // the inner listener holds this activity and would keep getting updates.
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        super.onDestroy();
    }
}
