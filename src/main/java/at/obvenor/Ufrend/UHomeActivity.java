package at.obvenor.Ufrend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.database.JointInviteDbHelper;
import at.obvenor.LCustomClass.database.TimeLineDbHelper;
import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.LMyViewClass.MainAniRadioButton;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LRecordActivity;
import at.obvenor.MainActivity;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.account.AccountStore;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.http.TokenHelper;
import at.obvenor.json.MapUtil;
import at.obvenor.lpay.LMyWalletActivity;
import at.obvenor.lpay.LVIPCenterActivity;
import at.obvenor.usetting.UAccountSettingActivity;
import at.obvenor.usetting.UHelpCenterActivity;
import at.obvenor.usetting.USettingActivity;
import at.obvenor.util.ImageUtils;

import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

@SuppressWarnings("deprecation")
public class UHomeActivity extends TabActivity {

	public static final String TAG = "UHomeActivity";
	@SuppressLint("StaticFieldLeak")
    public static Handler handler, messageHandler;
	public static int pendingTabId;
	public static boolean isActive;
	public static boolean homeFlag;
	public static String chattingUser = "";
	public static String timelineJson = "";

	private final int MSG_RESTORE_CLICK = 18;
	private final int MSG_SELECT_MAIN_TAB = 19;
	private final int MSG_TIMELINE_DATA = 9;
	private final int REQUEST_LOCATION = 100;
	private final int REQUEST_CAMERA = 101;
	private final int REQUEST_AUDIO = 102;
	private final int REQUEST_WRITE = 103;
	private final int REQUEST_ALBUM_STORAGE = 104;

	private RadioGroup tabGroup;
	private RadioButton albumsTab, shareTab;
	private TabHost tabHost;
	private MainAniRadioButton mainTab;
	private int checkedTabId = R.id.home_tab_main;

	private String[] locationPermissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION };
	private String[] cameraPermissions = {
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private String[] audioPermissions = {
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private boolean videoMode = true, shareTabResettable = true, albumsTabResettable = true;
	private int navigationStep = 1;
	private ImageView timelineTipView;
	private RelativeLayout unreadLayout;
	private TextView unreadCountText;
	private PopupWindow permissionPopup;
	private boolean albumPermissionGranted = false;

    RelativeLayout navigationLayout;
    ImageView navImage1,navImage2,navImage3;
    MessageDialog loginDialog;
    TextView nickText,phoneText,settingText;
    CircleImageView avatarView;
    ImageView vipFlagView;

	SharedPreferences preferences;
	String userName = "";
	float downX = 0.0F;
	float downY = 0.0F;
	int timelineCount = 0;
	int jointInviteCount = 0;
    TimeLineDbHelper timeLineDb;
	BroadcastReceiver timelineReceiver;
	private BroadcastReceiver homeReceiver;
	JointInviteDbHelper jointInviteDb;
	private ExecutorService executor;
	private SlidingMenu slidingMenu;

	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.u_activity_home);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		registerTimelineReceiver();
		initTabViews();
		setupTabsAndHandler();
		initDatabases();
		initSlidingMenu();
		initNavigation();
		restartChatService();
		loadTimeline();
        updatePublishBadge();
        updateTimelineBadge();
	}

	/**
	 * 初始化合拍邀请的标志
	 */
	private void updatePublishBadge() {
		if (jointInviteDb == null){
			return;
		}
		List<Map> jointInviteModels = jointInviteDb.queryInvites();
		jointInviteCount = jointInviteModels.size();

		if (jointInviteModels.size() > 0) {
            showBadgeCount(jointInviteCount);
			unreadLayout.setVisibility(View.VISIBLE);
			timelineTipView.setVisibility(View.GONE);
			LRecordActivity.showJointInviteBadge(jointInviteCount);
		} else {
			if (timelineCount == 0) {
				unreadLayout.setVisibility(View.GONE);
			}
			LRecordActivity.hideJointInviteBadge();
		}
	}

	private void updateTimelineBadge() {
		timelineCount = timeLineDb.queryMsgs().size();
		if (timelineCount != 0) {
            showBadgeCount(timelineCount);
			unreadLayout.setVisibility(View.VISIBLE);
			timelineTipView.setVisibility(View.GONE);
			LRecordActivity.showTimelineBadge(timelineCount);
		} else {
			if (jointInviteCount == 0) {
				unreadLayout.setVisibility(View.GONE);
			}
			LRecordActivity.hideTimelineBadge();
		}
	}

    private void showBadgeCount(int count) {
        if (count > 99) {
            unreadCountText.setText("99+");
            unreadCountText.setTextSize(9);
        } else {
            unreadCountText.setText(String.valueOf(count));
            unreadCountText.setTextSize(12);
        }
    }

	private void registerTimelineReceiver() {
		timelineReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xmpp.smack.timeline.update");
		intentFilter.addAction("com.xmpp.smack.invite.joint");
		ContextCompat.registerReceiver(this, timelineReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * 加载时间轴
	 */
	private void loadTimeline() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				String url = ApiUrls.getFallbackUrl("loganalysis/getTimeLine");
				RequestParams requestParams = new RequestParams();
				requestParams.put("userName", userName);
				requestParams.put("currentPage", String.valueOf(1));
				new AuthHttpClient().sendRequest(url, requestParams, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						timelineJson = new String(responseBody);
						UHomeActivity.handler.sendMessage(Message.obtain(UHomeActivity.handler, MSG_TIMELINE_DATA, timelineJson));
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
					}
				});
			}
		});
	}

	/**
	 * 数据库初始化
	 */
	private void initDatabases() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		timeLineDb = new TimeLineDbHelper(this, "atimespace_timeline", null, 2);
		jointInviteDb = new JointInviteDbHelper(this, "atimespace_jpublish", null);
	}

	/**
	 * 侧拉菜单初始化
	 */
	private void initSlidingMenu() {

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setBackgroundColor(Color.WHITE);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_width);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this,SlidingMenu.SLIDING_CONTENT, true);
		slidingMenu.setMenu(R.layout.u_sliding_menu_main);
		slidingMenu.setOnOpenListener(new OpenListener());
		slidingMenu.setOnDragStatusListener(new DragStatusListener());
		slidingMenu.setOnClosedListener(UHomeActivity::notifyMainClosed);

		View slidingMenuView = slidingMenu.getMenu();

		LinearLayout layout_vip = (LinearLayout) slidingMenuView.findViewById(R.id.vip_center_line);
		LinearLayout layout_wallet = (LinearLayout) slidingMenuView.findViewById(R.id.my_wallet_line);
		LinearLayout layout_help = (LinearLayout) slidingMenuView.findViewById(R.id.help_line);
		LinearLayout layout_setting = (LinearLayout) slidingMenuView.findViewById(R.id.setting_line);

		vipFlagView = slidingMenuView.findViewById(R.id.vip_flag_iv);
		avatarView = slidingMenuView.findViewById(R.id.imgViewName);
		nickText = slidingMenuView.findViewById(R.id.nick_tv);
		phoneText = slidingMenuView.findViewById(R.id.phone_number);
        settingText = slidingMenuView.findViewById(R.id.setting_tv);

		TabTouchListener tabTouchListener=new TabTouchListener();
		layout_wallet.setOnTouchListener(tabTouchListener);
		layout_vip.setOnTouchListener(tabTouchListener);
		layout_help.setOnTouchListener(tabTouchListener);
		layout_setting.setOnTouchListener(tabTouchListener);

		avatarView.setOnClickListener(this::onClick);
		nickText.setOnClickListener(this::onClick);
		phoneText.setOnClickListener(this::onClick);
		layout_vip.setOnClickListener(this::onClick);
		layout_wallet.setOnClickListener(this::onClick);
		layout_help.setOnClickListener(this::onClick);
		layout_setting.setOnClickListener(this::onClick);
		slidingMenuView.findViewById(R.id.share_line).setOnClickListener(this::onClick);

		preferences = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
		userName = preferences.getString("userName", "");
		if (TextUtils.isEmpty(userName))
			return;
		if (!TextUtils.isEmpty(userName)) {
			new FriendAvatarLoader(UHomeActivity.this, avatarView, userName, false).load();
		}
		phoneText.setText(userName);

		relogin();
	}

	/**
	 * 通知MainActivity侧拉菜单已关闭
	 */
	private static void notifyMainClosed() {
		if (MainActivity.mainHandler != null) {
			MainActivity.mainHandler.sendMessage(
					Message.obtain(MainActivity.mainHandler, 29, false));
		}
	}


	/**
	 * 支付系统登录
	 */
	private void relogin() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				AsyncHttpClient client = new AsyncHttpClient();
				String url = at.obvenor.Ufrend.ApiUrls.payLoginUrl;
				RequestParams requestParams = new RequestParams();
				requestParams.put("username", userName);
				requestParams.put("password", AesUtil.decrypt(new AccountStore(UHomeActivity.this).getPassWord()));
				client.post(url, requestParams, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						String jsonBody = new String(responseBody);
						String token = TokenHelper.extractToken(jsonBody);
						TokenHelper.saveToken(token);
						UHomeActivity.handler.sendEmptyMessage(16);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
					}
				});

			}
		});
	}

	/**
	 * 重启链接服务
	 */
	private void restartChatService() {
		if (USmackConnection.connection == null && !userName.equals("")) {
			stopService(new Intent(this, UChatService.class));
			startService(new Intent(this, UChatService.class));
		}
	}

    private void initNavigation() {
        navImage1 = (ImageView) findViewById(R.id.nav_img1_iv);
        navImage2 = (ImageView) findViewById(R.id.nav_img2_iv);
        navImage3 = (ImageView) findViewById(R.id.nav_img3_iv);
        navigationLayout = (RelativeLayout) findViewById(R.id.navigation_rl);
        SharedPreferences updateCache = getSharedPreferences("updateCache",MODE_PRIVATE);
        boolean isShowNavigation = updateCache.getBoolean("isShowNavigation", true);
        if (!isShowNavigation) {
            hideNavigation();
            return;
        }
        int statusBarHeight = ImageUtils.getStatusBarHeight(this);
        navigationLayout.setPadding(0, statusBarHeight, 0, 0);
        navImage1.setVisibility(View.VISIBLE);
        navigationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (navigationStep) {
                    case 1:
                        navImage1.setVisibility(View.GONE);
                        navImage2.setVisibility(View.VISIBLE);
                        navigationStep++;
                        break;
                    case 2:
                        navImage2.setVisibility(View.GONE);
                        navImage3.setVisibility(View.VISIBLE);
                        navigationStep++;
                        break;
                    case 3:
                        hideNavigation();
                        break;
                }
            }
        });
    }

    private void hideNavigation() {
        navigationLayout.setVisibility(View.GONE);
        AppPrefs.setShowNavigation(this, false);
    }

	private void initTabViews() {
        tabGroup = (RadioGroup) findViewById(R.id.home_radio_button_group);
		mainTab = (MainAniRadioButton) findViewById(R.id.home_tab_main);
        mainTab.setOnClickListener(new TabClickListener());
		albumsTab = (RadioButton) findViewById(R.id.home_tab_albums);
		shareTab = (RadioButton) findViewById(R.id.home_tab_share);
		timelineTipView = (ImageView) findViewById(R.id.timeline_tip_iv);
		unreadLayout = (RelativeLayout) findViewById(R.id.unReadMsg_rl);
		unreadCountText = (TextView) findViewById(R.id.unReadMsgNum_tv);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timelineTipView.getLayoutParams();
		int screenWidth = ImageUtils.getScreenWidth(this);
		float density = ImageUtils.getDensity(this);
		params.setMarginEnd((int) ((screenWidth / 6) - (17 * density)));
		timelineTipView.setLayoutParams(params);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) unreadLayout.getLayoutParams();
		params1.setMarginEnd((int) ((screenWidth / 6) - (density * 24)));
		unreadLayout.setLayoutParams(params1);
	}

    class TabClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if (MainActivity.mainHandler != null){
                MainActivity.mainHandler.sendEmptyMessage(26);
            }
            mainTab.playClickAnimation();
        }
    }

	class TabTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.color.sliding_menu_press_color);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.color.sliding_menu_unpress_color);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.color.sliding_menu_unpress_color);
				return true;
			}
			return false;

		}
	}

	public void onClick(View view) {
		if (TextUtils.isEmpty(userName)) {
			ToastUtil.showToast(this, R.string.u_cannot_open_this, Toast.LENGTH_SHORT);
			return;
		}
		switch (view.getId()) {
		case R.id.vip_center_line:
			startActivity(new Intent(this, LVIPCenterActivity.class));
			break;
		case R.id.my_wallet_line:
			startActivity(new Intent(this, LMyWalletActivity.class));
			break;
		case R.id.imgViewName:
		case R.id.nick_tv:
		case R.id.phone_number:
			Intent intent = new Intent(this, UAccountSettingActivity.class);
			startActivityForResult(intent, 9);
			break;
		case R.id.help_line:
			Intent helpIntent = new Intent(this, UHelpCenterActivity.class);
			helpIntent.putExtra("type", "help");
			helpIntent.putExtra("url", "https://www.product-help.example/productManual/productManual.html");
			startActivity(helpIntent);
			break;
		case R.id.share_line:
			new ShareDialog(this, this).show();
			break;
		case R.id.setting_line:
			Intent setIntent = new Intent(this, USettingActivity.class);
			startActivityForResult(setIntent, 1001);
			break;
		}
	}

	private void exitToHome(){
		if (!slidingMenu.isMenuShowing()) {
			try {
				pendingTabId = R.id.home_tab_main;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(500L);
                            if (handler != null) {
                                handler.sendEmptyMessage(2);
                            }
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			slidingMenu.toggle();
			if (UConversationActivity.handler!=null){
				UConversationActivity.handler.sendEmptyMessage(11);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (homeReceiver != null) {
			unregisterReceiver(homeReceiver);
			homeReceiver = null;
		}
		shutdownExecutor();
		isActive = false;
		unregisterTimelineReceiver();
		super.onDestroy();
	}

	private void unregisterTimelineReceiver() {
		unregisterReceiver(timelineReceiver);
		timelineReceiver = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onResume() {
		super.onResume();

		int userVipLevel =AppPrefs.getUserIntProperty(this, "userVIPLevel");
        VipBadgeUtils.setLargeVipIcon(vipFlagView, String.valueOf(userVipLevel));

		String userNameOther = preferences.getString("userNameOther", "");
        nickText.setText(userNameOther);
		if (TextUtils.isEmpty(userNameOther)) {
			nickText.setText(userName);
		}else {
			nickText.setText(userNameOther);
		}
	}

	@Override
	public void onBackPressed() {
		if (handler != null) {
			handler.sendEmptyMessage(8);
		} else {
			super.onBackPressed();
		}
	}

	class DragStatusListener implements SlidingMenu.OnDragStatusListener {

		@Override
		public void onDragStart() {
			if (MainActivity.mainHandler!=null){
				MainActivity.mainHandler.sendMessage(Message.obtain(MainActivity.mainHandler, 29, true));
			}
		}

		@Override
		public void onDragEnd() {

		}
	}

	class OpenListener implements SlidingMenu.OnOpenListener {

		@Override
		public void onOpen() {
			String userNameOther = preferences.getString("userNameOther", "");
			nickText.setText(userNameOther);
			if (TextUtils.isEmpty(userNameOther)) {
				nickText.setText(userName);
			}else {
				nickText.setText(userNameOther);
			}
		}

	}

    @SuppressLint("HandlerLeak")
	private void setupTabsAndHandler() {
        messageHandler = handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    shareTabResettable = true;
                    updateShareTabStyle();
                    Intent intent = new Intent();
                    intent.setAction("com.base.activity.finish");
                    sendBroadcast(intent);
                    tabGroup.check(R.id.home_tab_share);
                    shareTab.setTextColor(getResources().getColor(R.color.home_tab_selected_color));
                    shareTab.setCompoundDrawablesWithIntrinsicBounds(null,getDrawable(R.drawable.icon_menu_share_selected),null,null);
                    tabHost.setCurrentTabByTag("SHARE_ACTIVITY");
                } else if (msg.what == 2) {
                    restoreTab();
                }else if (msg.what == 8){
                    exitToHome();
                }else if (msg.what == 4){
                    new FriendAvatarLoader(UHomeActivity.this, avatarView, userName, false).load();
                }
                else if (msg.what == 5){
                    updateVipIcon();
                }
                else if (msg.what == 6){
                    requestPermissions();
                }
                else if (msg.what == 7){
                    permissionRequested = false;
                    requestPermissions();
                }
                else if (msg.what == MSG_TIMELINE_DATA){
                    handlePublishNotice((String)msg.obj);
                }
				else if (msg.what == 11){
					timelineTipView.setVisibility(View.GONE);
				}
                else if (msg.what == 12){
                    unreadLayout.setVisibility(View.GONE);
                }
                else if (msg.what == 3){
                    slidingMenu.toggle();
                }
                else if (msg.what == 10){
                    slidingMenu.setSlidingEnabled((boolean)msg.obj);
                }
                else if (msg.what == 13){
                    ActivityCompat.requestPermissions(UHomeActivity.this, cameraPermissions, REQUEST_CAMERA);
                }
                else if (msg.what == 14){
                    ActivityCompat.requestPermissions(UHomeActivity.this, audioPermissions, REQUEST_AUDIO);
                }
                else if (msg.what == 15){
                    ActivityCompat.requestPermissions(UHomeActivity.this, new String[]{}, REQUEST_WRITE);
                }
                else if (msg.what == 16){
                    fetchVipInfo();
                }
                else if (msg.what == 17){
                    videoMode = (boolean)msg.obj;
                    mainTab.switchVideoMode(videoMode);
                }
                else if (msg.what == MSG_RESTORE_CLICK){
                    mainTab.setOnClickListener(new TabClickListener());
                }
                else if (msg.what == MSG_SELECT_MAIN_TAB){
                    tabGroup.check(R.id.home_tab_main);
                }
                else if (msg.what == 20){
                    startActivity((Intent)msg.obj);
                    overridePendingTransition(0,0);
                }
            }
        };
        tabHost = getTabHost();
        Intent mainIntent = new Intent(this, MainActivity.class);
        Intent tAlbumIntent = new Intent(this, UConversationActivity.class);
        Intent tSettingIntent = new Intent(this, LRecordActivity.class);
        tabHost.addTab(tabHost.newTabSpec("MAIN_ACTIVITY").setIndicator("MAIN_ACTIVITY").setContent(mainIntent));
        tabHost.addTab(tabHost.newTabSpec("SHARE_ACTIVITY").setIndicator("SHARE_ACTIVITY").setContent(tAlbumIntent));
        tabHost.addTab(tabHost.newTabSpec("ALBUMS_ACTIVITY").setIndicator("ALBUMS_ACTIVITY").setContent(tSettingIntent));
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId==checkedTabId){
					return;
				}
				checkedTabId = checkedId;
				switch (checkedId) {
				case R.id.home_tab_main:
					tabHost.setCurrentTabByTag("MAIN_ACTIVITY");
                    mainTab.animateSelection(true);
                    handler.sendEmptyMessageDelayed(MSG_RESTORE_CLICK,100);
                    updateShareTabStyle();
					updateAlbumsTabStyle();
					break;
				case R.id.home_tab_share:
                    shareTabResettable = true;
                    handler.removeMessages(MSG_RESTORE_CLICK);
					String shareUserName = getSharedPreferences("at.obvenor",Context.MODE_PRIVATE).getString("userName", "");
                    updateAlbumsTabStyle();
					if (!shareUserName.equals("")){
                        shareTab.setTextColor(getResources().getColor(R.color.home_tab_selected_color));
                        shareTab.setCompoundDrawablesWithIntrinsicBounds(null,getDrawable(R.drawable.icon_menu_share_selected),null,null);
                        tabHost.setCurrentTabByTag("SHARE_ACTIVITY");
                        mainTab.animateSelection(false);
                        mainTab.setOnClickListener(null);
                    }else{
                        shareTab.setChecked(false);
                        showLoginDialog();
                    }
					break;
				case R.id.home_tab_albums:
                    albumsTabResettable = true;
                    handler.removeMessages(MSG_RESTORE_CLICK);
					String albumsUserName = getSharedPreferences("at.obvenor",Context.MODE_PRIVATE).getString("userName", "");
                    updateShareTabStyle();
					if (!albumsUserName.equals("")){
						albumsTab.setCompoundDrawablesWithIntrinsicBounds(null,getDrawable(R.drawable.icon_menu_pics_selected),null,null);
						albumsTab.setTextColor(getResources().getColor(R.color.home_tab_selected_color));
						try {
							tabHost.setCurrentTabByTag("ALBUMS_ACTIVITY");
							mainTab.animateSelection(false);
							mainTab.setOnClickListener(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						albumsTab.setChecked(false);
						showLoginDialog();
					}
					if (!albumPermissionGranted && ContextCompat.checkSelfPermission(UHomeActivity.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
						ActivityCompat.requestPermissions(UHomeActivity.this,
								new String[]{}, REQUEST_ALBUM_STORAGE);
					}
					break;
				default:
					break;
				}
                if (slidingMenu!=null) {
                    slidingMenu.setSlidingEnabled(true);
                }
			}
		});
		homeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
                if ("com.xmpp.smack.newmessage".equals(action)){
                    if (!intent.getStringExtra("b_from").equals(UHomeActivity.chattingUser)) {
                        showShareDot();
                    }
                }else if ("com.xmpp.smack.newofflinemessage".equals(action)){
                    showShareDot();
                }else if ("com.xmpp.smack.newofflinetimeline".equals(action)){
                    handleBroadcastUpdate(action);
                }else if ("com.xmpp.smack.invite.joint".equals(action)){
                    handleBroadcastUpdate(action);
				}else if ("com.xmpp.smack.timeline.update".equals(action)){
					handleBroadcastUpdate(action);
				}else if ("com.changepassword".equals(action)) {
					finish();
				}
				else if ("broadcast_to_home_photo".equals(action)) {
					mainTab.setChecked(true);
				}
                else if ("com.home.share.resume".equals(action)) {
                    shareTabResettable = true;
                    updateShareTabStyle();
				}
                else if ("com.home.albums.resume".equals(action)) {
                    albumsTabResettable = true;
                    updateAlbumsTabStyle();
				}
                else if ("com.home.activity.background".equals(action)){
                    pendingTabId = R.id.home_tab_main;
                    restoreTab();
                    Intent mIntent = new Intent(Intent.ACTION_MAIN);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(mIntent);
                }
			}
		};
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xmpp.smack.newmessage");
        intentFilter.addAction("com.xmpp.smack.timeline.update");
        intentFilter.addAction("com.xmpp.smack.invite.joint");
        intentFilter.addAction("com.xmpp.smack.newofflinemessage");
        intentFilter.addAction("com.xmpp.smack.newofflinetimeline");
		intentFilter.addAction("com.changepassword");
		intentFilter.addAction("broadcast_to_home_photo");
        intentFilter.addAction("com.home.share.resume");
        intentFilter.addAction("com.home.albums.resume");
		intentFilter.addAction("com.home.activity.background");
		ContextCompat.registerReceiver(this, homeReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@SuppressLint("HandlerLeak")
	private void fetchVipInfo() {
		String url = ApiUrls.getPayUrl("property");
		RequestParams requestParams = new RequestParams();
		requestParams.put("username", userName);
		new AuthHttpClient().sendPayRequest(url, requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				String jsonBody = new String(responseBody);
				Map resMap = new Gson().fromJson(jsonBody, Map.class);
				int vipLevel = MapUtil.getInt(resMap, "vipLevel", -1);
				int topCount = MapUtil.getInt(resMap, "topCount", 0);
				int connectCount = MapUtil.getInt(resMap, "connectCount", 0);
				int maxVideoTime = MapUtil.getInt(resMap, "maxVideoTime", 0);
				int maxRecordTime = MapUtil.getInt(resMap, "maxRecordTime", 0);
				double remainCount = resMap.get("remainCount") != null ? (double) resMap.get("remainCount") : 0;
				AppPrefs.saveUserProperties(UHomeActivity.this, remainCount, topCount, connectCount,
						maxRecordTime, maxVideoTime, vipLevel);
                UHomeActivity.handler.sendEmptyMessage(5);
				if (MainActivity.mainHandler != null){
                    MainActivity.mainHandler.sendEmptyMessage(13);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}

	/**
	 * 有其他人发布了更新的时间轴时显示提示
	 */
	private void handlePublishNotice(String content){
		Gson gson = new Gson();
		List<Map> list = gson.fromJson(content, List.class);
		if (list==null||list.size()==0){
			return;
		}
		Map latestTimeLine = list.get(0);
		String latestPublishAccount = latestTimeLine.get("createUser").toString();

		String publishListJson = getSharedPreferences("picCache",Context.MODE_PRIVATE).getString("timelinePublishList", "");
		if (publishListJson.equals("")){
			if (!latestPublishAccount.equals(userName)){
				showPublishDot(latestPublishAccount);
			}
		}else{
			List<Map> publishList = gson.fromJson(publishListJson, List.class);
			if (publishList.size()==0){
				showPublishDot(latestPublishAccount);
			}else {
				Map oldTimeLine = publishList.get(0);
				double previousPublishTimestamp = (double) ((Map)oldTimeLine.get("publishTime")).get("time");
				double latestPublishTimestamp = (double) ((Map)latestTimeLine.get("publishTime")).get("time");
				if (isLessThan(previousPublishTimestamp,latestPublishTimestamp)){
					if (!latestPublishAccount.equals(userName)) {
						showPublishDot(latestPublishAccount);
					}
				}
			}
		}
	}

	private boolean isLessThan(double a,double b) {
		return a < b;
	}

	private void showPublishDot(String latestPublishAccount){
		timelineTipView.setVisibility(View.VISIBLE);
		LRecordActivity.showPublishNotice(latestPublishAccount);
	}

	private void updateVipIcon() {
		int userVipLevel = AppPrefs.getUserIntProperty(this, "userVIPLevel");
		if (userVipLevel == 0) {
			vipFlagView.setVisibility(View.GONE);
		} else {
			vipFlagView.setVisibility(View.VISIBLE);
			if (userVipLevel == 1) {
				vipFlagView.setImageResource(R.drawable.icon_avatar_vip1_l);
			} else if (userVipLevel == 2) {
				vipFlagView.setImageResource(R.drawable.icon_avatar_vip2_l);
			} else if (userVipLevel == 3) {
				vipFlagView.setImageResource(R.drawable.icon_avatar_vip3_l);
			}
		}
	}

	boolean permissionRequested =false;
	private void requestPermissions() {
		if (permissionRequested){
			return;
		}
		permissionRequested = true;
		for (String perm : locationPermissions) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, locationPermissions, REQUEST_LOCATION);
				return;
			}
		}
		if (MainActivity.mainHandler != null){
			MainActivity.mainHandler.sendEmptyMessage(11);
		}
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] perms, int[] results) {
		super.onRequestPermissionsResult(reqCode, perms, results);
		// An empty result array means the request was dismissed: nothing was granted.
		if (results.length == 0) {
			return;
		}
		if (reqCode == REQUEST_LOCATION) {
			for (int result : results) {
				if (result == PackageManager.PERMISSION_DENIED) {
					showErrorPopup(getString(R.string.u_open_permission_location_toast),null);
					MainActivity.mainHandler.sendEmptyMessage(12);
					return;
				}
			}
			if (MainActivity.mainHandler!=null){
				MainActivity.mainHandler.sendEmptyMessage(11);
			}
		} else if (reqCode == REQUEST_CAMERA) {
			for (int result : results) {
				if (result == PackageManager.PERMISSION_DENIED) {
					showErrorPopup(getString(R.string.u_open_permission_camera_to_take_photo),null);
					return;
				}
			}
			if (MainActivity.mainHandler != null){
                MainActivity.mainHandler.sendEmptyMessage(11);
			}
		} else if (reqCode == REQUEST_AUDIO) {
			for (int result : results) {
				if (result == PackageManager.PERMISSION_DENIED) {
					showErrorPopup(getString(R.string.u_open_permission_mic_to_take_video),null);
					return;
				}
			}
			if (MainActivity.mainHandler != null){
				MainActivity.mainHandler.sendEmptyMessage(21);
			}
		} else if (reqCode == REQUEST_WRITE){
			for (int result : results) {
				if (result == PackageManager.PERMISSION_DENIED) {
					showErrorPopup(getString(R.string.u_open_permission_write_external_storage),null);
					return;
				}
			}
			if (MainActivity.mainHandler != null){
				MainActivity.mainHandler.sendEmptyMessage(22);
			}
		}else if (reqCode == REQUEST_ALBUM_STORAGE) {
			for (int result : results) {
				if (result == PackageManager.PERMISSION_DENIED) {
					showErrorPopup(getString(R.string.permission_to_go_album_toast),
							new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									tabGroup.check(R.id.home_tab_main);
								}
							});
					return;
				}
			}
			albumPermissionGranted = true;
		}
	}

	private void showErrorPopup(String permission_camera_toast, PopupWindow.OnDismissListener onDismissListener) {
		if (permissionPopup!=null&&permissionPopup.isShowing()){
			return;
		}
		View popupEssentialView = LayoutInflater.from(this).inflate(R.layout.u_dialog_layout_small, null);
		int measuredWidth = (int) (MyApplication.screenWidth-30*MyApplication.density);
		permissionPopup = new PopupWindow(popupEssentialView, measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		permissionPopup.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
		permissionPopup.setElevation(20);
		permissionPopup.setAnimationStyle(R.style.popup_anim_style);
		if (onDismissListener!=null){
			permissionPopup.setOnDismissListener(onDismissListener);
		}
		permissionPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		((TextView) popupEssentialView.findViewById(com.yalantis.ucrop.R.id.content)).setText(permission_camera_toast);
		((TextView) popupEssentialView.findViewById(R.id.cancel)).setOnClickListener(view -> dismissPopup(view));
		((TextView) popupEssentialView.findViewById(R.id.go_setting)).setOnClickListener(view -> openAppSettings(view));
	}

	private void dismissPopup(View view){
		permissionPopup.dismiss();
	}

	private void openAppSettings(View view) {
		Uri packageURI = Uri.parse("package:at.obvenor");
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
		startActivity(intent);
		permissionPopup.dismiss();
	}

	private void showLoginDialog(){
		loginDialog = new MessageDialog(this, R.style.MyDialogStyleBottom,
				"请您登录以体验更多功能",
				new MessageDialog.OnDialogClickListener(){
			@Override
			public void onClick(Dialog dialog, boolean confirm) {
				if (confirm){
					dialog.dismiss();
					finish();
				}else{
					dialog.dismiss();
				}
			}
		}, R.layout.dialog_prompt);
		loginDialog.setConfirmText(getString(R.string.confirm));
		loginDialog.setCancelText(getString(R.string.cancel));
		loginDialog.show();
	}

	private void showShareDot(){
		if (!shareTab.isChecked()) {
			shareTab.setCompoundDrawablesWithIntrinsicBounds(null,getDrawable(R.drawable.u_tab_share_novice),null,null);
			shareTabResettable = false;
		}
	}

	private void handleBroadcastUpdate(String action){
		if (action.equals("com.xmpp.smack.timeline.update")||action.equals("com.xmpp.smack.newofflinetimeline")){
            timelineCount = timeLineDb.queryMsgs().size();
			if (timelineCount==0){
				if (jointInviteCount == 0) {
					unreadLayout.setVisibility(View.GONE);
				}
				LRecordActivity.hideTimelineBadge();
			}else{
				unreadLayout.setVisibility(View.VISIBLE);
				timelineTipView.setVisibility(View.GONE);
                showBadgeCount(timelineCount);
				LRecordActivity.showTimelineBadge(timelineCount);
			}
		} else if (action.equals("com.xmpp.smack.invite.joint") || action.equals("com.xmpp.smack.newofflinejointinvite")) {
			if (jointInviteDb == null){
				return;
			}
			jointInviteCount = jointInviteDb.queryInvites().size();
			if (jointInviteCount > 0) {
				unreadLayout.setVisibility(View.VISIBLE);
				timelineTipView.setVisibility(View.GONE);
                showBadgeCount(jointInviteCount);
				LRecordActivity.showJointInviteBadge(jointInviteCount);
			} else {
				if (timelineCount == 0) {
					unreadLayout.setVisibility(View.GONE);
				}
				LRecordActivity.hideJointInviteBadge();
			}
		}
	}
    
    private void restoreTab(){
        if (pendingTabId != 0){
            tabGroup.check(pendingTabId);
            pendingTabId = 0;
        }
    }
    
    private void updateShareTabStyle(){
        if (shareTabResettable) {
			shareTab.setTextColor(getResources().getColor(R.color.conversation_hint_color));
            shareTab.setCompoundDrawablesWithIntrinsicBounds(null,getDrawable(R.drawable.icon_menu_share),null,null);
        }
    }

	private void updateAlbumsTabStyle(){
		if (albumsTabResettable) {
			albumsTab.setTextColor(getResources().getColor(R.color.conversation_hint_color));
			albumsTab.setCompoundDrawablesWithIntrinsicBounds(null,getDrawable(R.drawable.icon_menu_pics),null,null);
		}
	}

	private void shutdownExecutor() {
		if (executor != null) {
			try {
				executor.shutdownNow();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 限制屏幕密度并固定字体缩放，避免系统设置改变布局
	 */
	@Override
	public Resources getResources() {
		Resources myResources = super.getResources();
		Configuration configuration = myResources.getConfiguration();
		boolean modified = false;
		if (configuration.densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
			configuration.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
			modified = true;
		}
		if (configuration.fontScale != 1) {
			configuration.fontScale = 1;
			modified = true;
		}
		if (modified) {
			myResources.updateConfiguration(configuration, myResources.getDisplayMetrics());
		}
		return myResources;
	}

}
