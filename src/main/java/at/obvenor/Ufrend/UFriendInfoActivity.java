/*
 * Shows one contact's profile (account, display name, nickname, area, VIP badge, avatar and up to
 * three timeline thumbnails) and lets the user chat with them, delete them, edit remarks, or open
 * their QR code, album and timeline settings. onCreate fills the views from the local friend
 * database first, then fetchFriendInfo refreshes from the server, writes the result back to the
 * database, re-reads the row, and lets updateRemarks pick the name to show. onResume loads album
 * thumbnails the same way, cached list first and network second. Deletion is a broadcast round
 * trip: confirmDeleteFriend sends the request, and the receiver registered in onCreate reacts to a
 * result naming this friend until onDestroy unregisters it.
 */
package at.obvenor.Ufrend;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LMyPublishActivity;
import at.obvenor.R;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.usetting.UserQRActivity;
import at.obvenor.util.ImageLoader2;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class UFriendInfoActivity extends UBaseActivity implements OnClickListener{
	private TextView tvNickname;
	private TextView tvFriendRemarks;
	private CircleImageView ivHead;
	private TextView tvAccount;
	private ImageView ivBack;
	private ImageView ivTimeLineSetting;
	private Button btnSend,btnDeleteFriend;
	private LinearLayout llQrcode,llAddRemarks,llNickname,llAlbum,llPersonalGroup;
	/**
	 * Area text for tvArea; it stays null until a database row or server response carries a
	 * non-null address.
	 */
	private String address;
	private TextView tvArea;
	private View divider;
	private String friendNickname;
	private String friendRemarks;
	private ImageView ivVip;
	private TextView tvBack;
	private BroadcastReceiver deleteFriendReceiver;
	/**
	 * Key for every database lookup, request and broadcast match on this screen; read back from
	 * tvAccount after the "userName" extra is shown there.
	 */
	private String friendName;//传过来的
	/**
	 * Static, so it is shared by all instances; each onCreate overwrites it from preferences
	 * before any request uses it.
	 */
	private static String currentUserName="";//当前登录用户的userName
	private String userNameOther;//登录用户的昵称
	/**
	 * Both flags are set only from the server response in fetchFriendInfo, keep their previous
	 * value when a key is absent, and are handed to the timeline settings screen.
	 */
	public static boolean isIgnore;//消息免打扰
	public static boolean isScreen;//屏蔽对方的动态
	/**
	 * Three reusable thumbnail slots, created lazily so that repeated calls (cache, then network,
	 * then each onResume) reuse views instead of adding more children to llAlbum.
	 */
	private ImageView[] headViews=new ImageView[3];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uuser_info);
		tvArea = (TextView) findViewById(R.id.tv_area);
		ivVip = (ImageView) findViewById(R.id.iv_vip);
		tvAccount = (TextView) findViewById(R.id.tv_account);
		tvNickname = (TextView) findViewById(R.id.tv_nickname);
		tvFriendRemarks = (TextView) findViewById(R.id.tv_friend_remarks);
		ivHead = (CircleImageView) findViewById(R.id.iv_head);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivTimeLineSetting = (ImageView) findViewById(R.id.iv_time_line_setting);
		btnDeleteFriend = (Button) findViewById(R.id.btn_delete_friend);
		btnSend = (Button) findViewById(R.id.btn_send);
		tvBack = (TextView) findViewById(R.id.tv_back);
		llQrcode = (LinearLayout) findViewById(R.id.ll_qrcode);
		divider = findViewById(R.id.divider);
		llAddRemarks = (LinearLayout) findViewById(R.id.ll_add_remarks);
		llNickname = (LinearLayout) findViewById(R.id.ll_nickname);
		llAlbum = (LinearLayout) findViewById(R.id.ll_album);
		llPersonalGroup = (LinearLayout) findViewById(R.id.ll_personal_group);
		btnSend.setOnClickListener(this);
		btnDeleteFriend.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		ivTimeLineSetting.setOnClickListener(this);
		llQrcode.setOnClickListener(this);
		llAddRemarks.setOnClickListener(this);
		llAlbum.setOnClickListener(this);
		ivHead.setOnClickListener(this);
		// "isFromChat" hides the delete button with INVISIBLE, so the layout keeps its space.
		Intent intent = getIntent();
		if (intent != null) {
			tvAccount.setText(intent.getStringExtra("userName"));
			if (intent.getBooleanExtra("isFromChat", false)) {
				btnDeleteFriend.setVisibility(View.INVISIBLE);
			}
		}
		// Preferences hold the logged-in account name and that user's own nickname.
		SharedPreferences preferences=getSharedPreferences("at.obvenor",Context.MODE_PRIVATE);
		currentUserName = preferences.getString("userName", "");
		userNameOther = preferences.getString("userNameOther", "");
		friendName=tvAccount.getText().toString();
		// Admin accounts get no timeline settings, no remark editing and no delete button.
		if (AdminChecker.isAdmin(friendName)) {
			ivTimeLineSetting.setVisibility(View.GONE);
			llAddRemarks.setClickable(false);
			btnDeleteFriend.setVisibility(View.GONE);
		}
		// Own profile: the own nickname becomes the title and the friend-only controls are hidden;
		// only this branch leaves the QR row visible.
		if(friendName.equals(currentUserName)){
			new FriendAvatarLoader(this, ivHead, friendName, false).load();
			VipBadgeUtils.setLargeVipIcon(ivVip, String.valueOf(AppPrefs.getUserIntProperty(this, "userVIPLevel")));
			tvFriendRemarks.setText(userNameOther);
			llNickname.setVisibility(View.INVISIBLE);
			btnDeleteFriend.setVisibility(View.INVISIBLE);
			llAddRemarks.setVisibility(View.GONE);
			ivTimeLineSetting.setVisibility(View.GONE);
			fetchFriendInfo(friendName);
		}else{
			// A non-zero network type shows the cached row and then refreshes from the server; on
			// zero only the cached row is used, and the VIP badge is not set there.
			if(NetworkUtils.getNetworkType(this) != 0){
				new FriendAvatarLoader(this, ivHead, friendName, false).load();
				FriendDbHelper dh = new FriendDbHelper(this);
				List<Map> resultList = dh.getFriendInfo(friendName);
				if(resultList.size()!=0){
					Map map = resultList.get(0);
					// Address changes only when the column is non-null, so a missing value leaves
					// tvArea with the previous one (null at first).
					if (map.get("address")!=null) {
						String fetchedAddress=map.get("address").toString();
						if (fetchedAddress.equals("")) {
							address="";
						}else{
							address=fetchedAddress;
						}
					}
					tvArea.setText(address);
					friendRemarks=map.get("friendRemarks").toString();
					friendNickname=map.get("friendNickname").toString();
					VipBadgeUtils.setLargeVipIcon(ivVip, String.valueOf(map.get("vip")));
					tvNickname.setText(friendNickname);
					// A remark is shown only if it differs from both nickname and account.
					// Example: nickname "Ann", remarks "Boss", account "u1" shows "Boss" with the
					// nickname row; remarks "Ann" falls back to updateRemarks("").
					if(!friendNickname.equals(friendRemarks)&&!friendRemarks.equals(friendName)){
						updateRemarks(friendRemarks);
					}else{
						updateRemarks("");
					}
					logMap(map);
				}
				fetchFriendInfo(friendName);
			}else{
				new FriendAvatarLoader(this, ivHead, friendName, false).load();
				FriendDbHelper dh = new FriendDbHelper(this);
				List<Map> resultList = dh.getFriendInfo(friendName);
				if(resultList.size()!=0){
					Map map = resultList.get(0);
					if (map.get("address")!=null) {
						String fetchedAddress=map.get("address").toString();
						if (fetchedAddress.equals("")) {
							address="";
						}else{
							address=fetchedAddress;
						}
					}
					tvArea.setText(address);
					friendRemarks=map.get("friendRemarks").toString();
					friendNickname=map.get("friendNickname").toString();
					if(!friendNickname.equals(friendRemarks)&&!friendRemarks.equals(friendName)){
						updateRemarks(friendRemarks);
					}else{
						updateRemarks("");
					}
					logMap(map);
				}
			}
			// QR row and its divider are hidden for every profile other than one's own.
			llQrcode.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		// Matches the "b_to" extra against friendName; an empty result extra finishes the screen,
		// any other value shows a toast instead.
		deleteFriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				String action=intent.getStringExtra("b_to");
				String from =intent.getStringExtra("com.xmpp.smack.deletefriendsresult");
				if (friendName.equals(action)) {
					if (from.equals("")) {
						finish();
					}else{
						Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xmpp.smack.deletefriendsresult");
		// Not exported, so only broadcasts from inside the app arrive; onDestroy must unregister
		// it.
		ContextCompat.registerReceiver(this, deleteFriendReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	private void logMap(Map map) {
		System.out.print(map);
	};
	@Override
	protected void onDestroy() {
		// For other users' profiles only, posts message 2 to the chat screen's static handler when
		// one exists.
		if(!friendName.equals(currentUserName)){
			if(UChatActivity.messageHandler!=null){
				UChatActivity.messageHandler.sendEmptyMessage(2);
			}
		}
		unregisterReceiver(deleteFriendReceiver);
		deleteFriendReceiver = null;
		super.onDestroy();
	}
	/**
	 * Sets the title text and nickname row visibility, and broadcasts a remark change whenever the
	 * displayed name differs from the stored friendRemarks; friendNickname must be non-null before
	 * calling.
	 */
	public void updateRemarks(String remarks) {
		// Empty remarks fall back to the nickname, or to the account name when the nickname is
		// empty too; e.g. nickname "" and account "u1" shows "u1" and broadcasts it if stored
		// remarks are not "u1".
		if(remarks.equals("")){
			llNickname.setVisibility(View.INVISIBLE);
			if(!friendNickname.equals("")){
				tvFriendRemarks.setText(friendNickname);
				if(!friendNickname.equals(friendRemarks)){
					sendBroadcast(IntentFactory.friendRemarksChangeIntent(friendName,friendNickname));
				}
			}else{
				tvFriendRemarks.setText(friendName);
				if(!friendName.equals(friendRemarks)){
					sendBroadcast(IntentFactory.friendRemarksChangeIntent(friendName,friendName));
				}
			}
		}else{
			tvFriendRemarks.setText(remarks);
			// Nickname row is visible only when the nickname is non-empty and differs from the
			// remark shown as title.
			if(!friendNickname.equals("")){
				if (!friendNickname.equals(remarks)) {
					llNickname.setVisibility(View.VISIBLE);
				}else{
					llNickname.setVisibility(View.INVISIBLE);
				}
			}else{
				llNickname.setVisibility(View.INVISIBLE);
			}
			// Broadcast is sent only on an actual change, so re-showing the stored remark is
			// silent.
			if(!remarks.equals(friendRemarks)){
				sendBroadcast(IntentFactory.friendRemarksChangeIntent(friendName,remarks));
			}
		}
	}
	/**
	 * Confirm sends the delete request with the account as "f_name"; the screen stays open until
	 * the result broadcast reaches the receiver from onCreate.
	 */
	private void confirmDeleteFriend(){
		MessageDialog messageDialog=new MessageDialog(this, R.style.Theme_dialog, getString(R.string.confirm_delete_friend), new MessageDialog.OnDialogClickListener() {
			
			@Override
			public void onClick(Dialog dialog, boolean confirm) {
				if (confirm) {
					Intent intent = new Intent();
					intent.setAction("com.xmpp.smack.deletefriends");
					intent.putExtra("f_name", tvAccount.getText().toString());
					sendBroadcast(intent);
					dialog.cancel();
				}else{
					dialog.cancel();
				}
			}
		} , R.layout.dialog_message);
		messageDialog.setCancelText("");
		messageDialog.setConfirmText("");
		messageDialog.show();
	}
	/**
	 * 拉取好友信息
	 * @param userName
	 */
	private void fetchFriendInfo(final String userName) {
		// Null or empty names send no request.
		if(userName==null || userName.equals("")){
			return;
		}
		String url = ApiUrls.friendDetailUrl;
		AuthHttpClient client = new AuthHttpClient();
		client.setTimeout(2, 4 * 1000);
		RequestParams params = new RequestParams();
		// Server identifies the pair by logged-in user and requested friend.
		params.put("userName", currentUserName);
		params.put("friendName", userName);
		client.post(url, params,new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

						super.onSuccess(statusCode, headers, responseBody);
						String result = new String(responseBody);
						Gson gson = new Gson();
						// Response is parsed into an untyped Map; vipLevel defaults to 0 when the
						// key is absent.
						Map map = gson.fromJson(result, Map.class);
						String vipLevel = String.valueOf(MapUtil.getInt(map, "vipLevel", 0));
						// Nickname is replaced only when the response has one; otherwise the
						// cached value stays.
						if(map.get("nickname")!=null){
							friendNickname = map.get("nickname").toString();
						}
						if (map.get("address")!=null) {
							String fetchedAddress=map.get("address").toString();
							if (fetchedAddress.equals("")) {
								address="";
							}else{
								address=fetchedAddress;
							}
						}
						tvArea.setText(address);
						// For other users only: stores merged values (remarks unchanged from
						// memory) and re-reads the row, so the title reflects what the database
						// now holds.
						if(!currentUserName.equals(userName)){
							FriendDbHelper dh = new FriendDbHelper(UFriendInfoActivity.this);
							dh.updateFriend(friendName, friendNickname, friendRemarks, address, (String)map.get("ignore"), (String) map.get("screen"), vipLevel);
							List<Map> resultList = dh.getFriendInfo(friendName);
							if(resultList.size()!=0){
								Map friendInfo = resultList.get(0);
								friendRemarks=friendInfo.get("friendRemarks").toString();
								friendNickname=friendInfo.get("friendNickname").toString();
								tvNickname.setText(friendNickname);
								if(!friendNickname.equals(friendRemarks)&&!friendRemarks.equals(friendName)){
									updateRemarks(friendRemarks);
								}else{
									updateRemarks("");
								}
								logMap(friendInfo);
							}
						}
						// A value "Y" means true; any other present value means false.
						if(map.get("ignore")!=null){
							isIgnore = map.get("ignore").toString().equals("Y");
						}
						if(map.get("screen")!=null){
							isScreen = map.get("screen").toString().equals("Y");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
					}
				});
	}
	@Override
	protected void onResume() {
		// Runs on every return to the screen, so thumbnails refresh after visiting the album.
		if(friendName!=null && !friendName.equals("")){
			loadAlbum(friendName);
		}
		super.onResume();
	}
	private void loadAlbum(final String albumOwner) {
		// Cached JSON list is shown immediately when present, before the network reply.
		AlbumDbHelper albumDbHelper = new AlbumDbHelper(getApplicationContext());
		String pictureListResult = albumDbHelper.getPictureList(albumOwner);
		if (pictureListResult != null) {
			Gson gson = new Gson();
			List list = gson.fromJson(pictureListResult,new TypeToken<List>() {}.getType());
			showAlbumThumbnails(list);
		}
		AuthHttpClient client = new AuthHttpClient();
		client.setTimeout(1, 4000);
		String url= null;
		// Own profile uses the own-timeline endpoint; everyone else uses the friend endpoint, both
		// for page 1.
		if(albumOwner.equals(currentUserName)){
			url = ApiUrls.myTimelineUrl;
		}else{
			url = ApiUrls.friendTimelineUrl;
		}
		RequestParams params = new RequestParams();
		params.put("userName", currentUserName);
		params.put("friendName", albumOwner);
		params.put("currentPage", "1");
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				String result = new String(responseBody);
				Gson gson = new Gson();
				List<Map> list = gson.fromJson(result, List.class);
				// Empty first page clears the cache with count 0 and hides the album row.
				if (list.size() == 0) {
					albumDbHelper.savePictureList(albumOwner, 0, "");
					llAlbum.setVisibility(View.INVISIBLE);
				} else {
					llAlbum.setVisibility(View.VISIBLE);
				}
				// Scans posts in order and takes only the first one with pictures, caching that
				// list and showing up to three; when none has pictures, the row becomes
				// non-clickable.
				for (int i = 0; i < list.size(); i++) {
					Map map = list.get(i);
					// Each post map is serialized and parsed again before its pictureList is read.
					String json = gson.toJson(map);
					map = gson.fromJson(json,Map.class);
					List<String> pictureList = JsonParser.parseStringList(map, "pictureList", gson);
					if (pictureList.size() != 0) {
						albumDbHelper.savePictureList(albumOwner, pictureList.size(),gson.toJson(pictureList));
						showAlbumThumbnails(pictureList);
						break;
					} else {
						if (i == list.size() - 1) {
							llAlbum.setClickable(false);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {// 获取信息失败
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}

	/**
	 * 显示朋友圈相册缩略图
	 * @param pictureList
	 */
	private void showAlbumThumbnails(List<String> pictureList) {
		// Slots are filled in order; a shorter later list leaves older slots showing earlier
		// images.
		if(llAlbum!=null){
			int index = 0;
			for(String url:pictureList) {
				ImageView headView;
				if(headViews[index]!=null){
					headView=headViews[index];
				}else {
					headView=new ImageView(this);
					LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					// Sizes are in dp: at density 2 a slot is 108px with margin 16, so the first
					// gets left 48, the others left 8, all with right 10 (16/1.5 truncated) and
					// top/bottom 16.
					float value =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
					layoutParams.width=layoutParams.height=(int) (value*54);
					int margin=(int) (8*value);
					if(index==0){
						layoutParams.setMargins(margin*3, margin, (int) (margin/1.5), margin);
					}else{
						layoutParams.setMargins(margin/2, margin, (int) (margin/1.5), margin);
					}
					headView.setLayoutParams(layoutParams);
					headViews[index]=headView;
					llAlbum.addView(headView);
				}
				ImageLoader2.getInstance(this).display(headView, url, R.drawable.camera_default, 200, 200);
				// Stops after the third slot, matching headViews' length.
				if(++index>=3)break;
			}
		}
	}
	private void showBigHead() {
		// Full-screen zoomable dialog for the friend's avatar, with a save panel on long press.
		final Dialog dialog = new Dialog(this,R.style.AppTheme_NoActionBar);
		View view=LayoutInflater.from(this).inflate(R.layout.dialog_big_head, null);
		SubsamplingScaleImageView ssvHead = (SubsamplingScaleImageView) view.findViewById(R.id.ssv_head);
		final RelativeLayout rlBigHead = (RelativeLayout) view.findViewById(R.id.rl_big_head);
		final ProgressBar pbDownload = (ProgressBar) view.findViewById(R.id.pb_download);
		TextView tvSave = (TextView) view.findViewById(R.id.tv_save);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Cached small avatar for this friend, keyed by account name.
		String headPath="/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/head_"+friendName;
		File headImage = new File(headPath);
		if(headImage.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(headPath);
			if(bitmap!=null){
				// Max zoom lets the image reach 1.5 screen widths; e.g. a 1080px screen and a
				// 200px bitmap give 8.1. Without the file, 9.5 is used.
				ssvHead.setMaxScale((metrics.widthPixels * 1.5f) / (bitmap.getWidth()));
			}
		}else{
			ssvHead.setMaxScale(9.5f);
		}
		ssvHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// Save reads the separate large-avatar file, not the small one shown first, then hides the
		// panel.
		tvSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String bigHeadPath="/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/bigHead/head_"+friendName;
				Bitmap bitmap = BitmapFactory.decodeFile(bigHeadPath);
				ImageUtils.saveImageToAlbum(UFriendInfoActivity.this,bitmap,null);
				rlBigHead.setVisibility(View.INVISIBLE);
			}
		});
		ssvHead.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				rlBigHead.setVisibility(View.VISIBLE);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		rlBigHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rlBigHead.setVisibility(View.INVISIBLE);
			}
		});
		// Window is resized after show so it fills the screen.
		try {
			dialog.setContentView(view);
			dialog.show();
			Window dialogWindow = dialog.getWindow();
			if(dialogWindow!=null){
				WindowManager.LayoutParams params = dialogWindow.getAttributes();
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				dialogWindow.setGravity(Gravity.CENTER);
				dialogWindow.setAttributes(params);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// Shows the cached small file at once; the loader then fetches the large avatar on a
		// background thread into the same view, with the progress bar.
		ssvHead.setImage(ImageSource.uri(Uri.fromFile(headImage)));

		final FriendAvatarLoader avatarLoader = new FriendAvatarLoader(getApplicationContext(), ssvHead, pbDownload, friendName, true, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				avatarLoader.loadBigHead();
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_delete_friend:
				confirmDeleteFriend();
				break;
			// Opens chat with the friend's names, broadcasts "com.chatting" with this friend and
			// then "com.chatfinish", and closes this screen; each broadcast has its own try so one
			// failing toasts and the other still runs.
			case R.id.btn_send:
				Intent intent = new Intent(UFriendInfoActivity.this, UChatActivity.class);
				intent.putExtra("userName", friendName);
				intent.putExtra("friendNickname", friendNickname);
				intent.putExtra("friendRemarks", friendRemarks);
				startActivity(intent);
				try {
					Intent chattingBroadcast = new Intent();
					chattingBroadcast.setAction("com.chatting");
					chattingBroadcast.putExtra("f_name", friendName);
					sendBroadcast(chattingBroadcast);
				} catch (Exception e) {
					Toast.makeText(UFriendInfoActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				}
				try {
					Intent chatFinishBroadcast = new Intent();
					chatFinishBroadcast.setAction("com.chatfinish");
					sendBroadcast(chatFinishBroadcast);
				} catch (Exception e) {
					Toast.makeText(UFriendInfoActivity.this, e.toString(), Toast.LENGTH_LONG).show();
				}
				finish();
				break;
			case R.id.iv_back:
				finish();
				break;
			case R.id.iv_head:
				showBigHead();
				break;
			case R.id.iv_time_line_setting://朋友圈设置
				// Passes the current static flags, which stay false until a server response has
				// set them.
				startActivity(new Intent(getApplicationContext(), UTimeLineSettingActivity.class).putExtra("userName", friendName).putExtra("isIgnore", isIgnore).putExtra("isScreen", isScreen));
				break;
			case R.id.ll_add_remarks:
				// Dialog gets account, nickname and the title now shown; it is widened to screen
				// width after show.
				RemarkDialog remarkDialog = new RemarkDialog(this,tvAccount.getText().toString(),friendNickname,tvFriendRemarks.getText().toString());
				remarkDialog.show();
				if(remarkDialog.getWindow()!=null){
					WindowManager.LayoutParams attributes = remarkDialog.getWindow().getAttributes();
					attributes.width = UiTool.screenWidth(this);
					remarkDialog.getWindow().setAttributes(attributes);
				}
				break;
			case R.id.ll_album:
				if(friendName!=null && !friendName.equals("")){
					Intent publishIntent=new Intent(getApplicationContext(),LMyPublishActivity.class);
					publishIntent.putExtra("publishUsername", friendName);
					startActivity(publishIntent);
				}
				break;
			case R.id.ll_qrcode:
				Intent qrIntent = new Intent(UFriendInfoActivity.this, UserQRActivity.class);
				qrIntent.putExtra("userName", friendName);
				qrIntent.putExtra("nickname", friendNickname);
				startActivity(qrIntent);
				break;
			case R.id.tv_back:
				finish();
				break;
			default:
				break;
		}
	}
}
