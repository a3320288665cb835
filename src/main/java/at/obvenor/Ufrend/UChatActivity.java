/*
 * Runs the chat screen for one peer: it shows the message list, sends text, shared codes and
 * media, and handles recall, drafts and the emoji panel. History comes first from ChatDatabase
 * through queryMessages and onRefresh. When a local page holds fewer than 17 rows,
 * loadFriendHistory or loadRemoteHistory fetches a server page instead. messageOffset and
 * pageNumber track how far paging has gone. The shared messages list is edited in place and
 * redrawn through chatAdapter. Incoming broadcasts arrive through recallReceiver, while timers and
 * other classes post numbered codes or bundle actions to the static messageHandler, which does the
 * UI work on the main thread.
 */
package at.obvenor.Ufrend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.obvenor.Limagegroup.LSelectMediaToSendActivity;
import at.obvenor.R;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.FileUploader;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.account.AccountStore;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.http.PinyinSearchHelper;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.timer.MTimer;
import at.obvenor.timer.MTimerTask;
import at.obvenor.usystemtime.USystemTime;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.StreamWriter;
import at.obvenor.util2.EmptyChecks;
import zxing.qrcode.QrCodeEncoder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * XListView pull-down (onRefresh) loads older history, and pull-up (onLoadMore) opens the keyboard
 * instead of loading anything.
 */
@SuppressLint("Registered")
public class UChatActivity extends UBaseActivity implements View.OnClickListener, UXListView.XListViewListener {

	/**
	 * Preferences file "at.inputSetting", which keeps the last measured keyboard height under
	 * "inputHeight". It is read at the end of onCreate and written by saveInputHeight from
	 * onDestroy.
	 */
	private SharedPreferences inputPreferences;

	private RelativeLayout titleBar;
	private RelativeLayout sendLayout;
	private RelativeLayout editLayout;
	private TextView sendButton;
	private EditText inputEdit;
	private UXListView messageList;
	private TextView friendNameView;
	private ImageView backButton;
	private ImageView moreButton;
	private ImageView emotionButton;
	private TextView editBottomBar;
	private GridView emojiGrid;
	private View divider;
	private ImageView settingButton;

	/**
	 * Peer account, taken from the "selectedFriend" or "userName" extra. It filters incoming
	 * broadcasts and keys every database, draft and conversation call.
	 */
	private String friendAccount;
	/**
	 * Stays null until sendSharedContent, a history load or its failure path creates it, so
	 * several paths check for null before notifying.
	 */
	ChatAdapter chatAdapter;
	/**
	 * Set by queryMessages; onRefresh uses it without a null check, so queryMessages must have run
	 * first.
	 */
	private ChatDatabase historyLoader;
	/**
	 * Height in pixels used for the emoji panel, so the panel takes the space the keyboard had. It
	 * defaults to 3/8 of the screen and is refreshed by onLayoutChanged whenever the keyboard is
	 * detected.
	 */
	private int keyboardHeight;
	/**
	 * Last keyboard visibility seen by onLayoutChanged; only a change of this state counts as a
	 * layout transition.
	 */
	private boolean keyboardShown;
	/**
	 * Stays 0 if the reflective lookup in onCreate fails, and is subtracted from the measured
	 * keyboard height.
	 */
	private int statusBarHeight;

	private List<EmojiItem> emojiList;
	/**
	 * True means the next tap on the emotion button opens the emoji panel; it becomes false once
	 * the panel is shown and true again when the keyboard is brought back.
	 */
	private boolean emotionPanelShown;

	/**
	 * Computed in loadRemoteHistory as messageOffset modulo 17, and used to trim that many entries
	 * from the fetched page.
	 */
	private int offsetRemainder;
	private final int photoRequestCode = 111;
	private final int mediaTypeCode = 3;
	private final int sourceTypeCode = 2;

	/**
	 * Backing list for chatAdapter, with the newest entry at the end. After the adapter is
	 * created, updates use clear plus addAll rather than reassignment, so the list object passed
	 * to ChatAdapter is the one that changes.
	 */
	private List<ChatMessage2> messages = new ArrayList<>();
	/**
	 * Offset passed to ChatDatabase.getChatList. It grows by 17 per loaded page and by one for
	 * each message sent or received, so the next local page starts past rows added during the
	 * session.
	 */
	private int messageOffset = 0;
	/**
	 * Server page number sent as "currentPage". It starts at 1, so a value of 2 right after a
	 * successful fetch marks the first page loaded.
	 */
	private int pageNumber = 1;
	/**
	 * Regex alternation of every emoji text with its brackets escaped, each followed by '|'. For
	 * example "[smile]" contributes "\[smile\]|". ExpressionHelper uses it to turn the restored
	 * draft back into image spans.
	 */
	private String emojiPattern = "";
	private String userName;
	/**
	 * Text of the stored draft, read by restoreDraft and rendered by handler code 3.
	 */
	private String draftContent = "";
	/**
	 * Set when a "deleteFriends" action names this peer, so onDestroy neither saves nor deletes a
	 * draft.
	 */
	private boolean friendDeleted = false;
	private BroadcastReceiver recallReceiver;

	Window window;
	MTimer delayedRunner;
	/**
	 * Static so timers and other classes can post to the open chat. It is replaced on each
	 * onCreate, so posts reach whichever instance was created last.
	 */
	public static Handler messageHandler;
	private int systemUiVisibility = 0;
	SharedPreferences preferences;

	/**
	 * Builds and registers the receiver for new messages, finish requests and remark changes. It
	 * is registered as not exported, so only broadcasts from this app's own process and uid reach
	 * it, and onDestroy unregisters it.
	 */
	private void registerMessageReceiver() {
		recallReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == null)
					return;
				switch (action) {
					// Messages from any sender other than the open peer are ignored. If the body
					// cannot be decoded, the whole screen closes.
					case "com.xmpp.smack.newmessage": {
						String jsonBody = intent.getStringExtra("b_body");
						String sender = intent.getStringExtra("b_from");
						if (!sender.equals(friendAccount)) {
							break;
						}
						ChatMessage msg = MessageCodec.fromJson(jsonBody);
						if (msg == null) {
							finish();
							break;
						}
						String body = msg.getContent();
						String type = msg.getType();
						String time = msg.getTime();
						// Type "6" is a recall notice whose content is itself an encoded
						// ChatMessage. That message is rebuilt as a ChatMessage2 only so
						// isSameMessage can compare it, then the first matching entry not yet
						// recalled is marked recalled, with its text replaced by the notice time.
						if (type.equals("6")) {
							ChatMessage recallData = MessageCodec.fromJson(body);
							if (recallData == null)
								break;
							ChatMessage2 targetMsg = MessageBuilder.buildMessage(context,
									MessageCodec.urlDecode(recallData.getContent()), sender,
									recallData.getType(), recallData.getTime());
							outerloop:
							for (ChatMessage2 chatMsg : messages) {
								boolean recalled = chatMsg.isRecalled();
								boolean sameType = chatMsg.isSameMessage(targetMsg);
								if (recalled || !sameType)
									continue;

								// The index is looked up again from the entry the loop is on, and
								// the labelled break stops after the first match, so at most one
								// message is recalled per notice.
								int index = messages.indexOf(chatMsg);
								if (index >= 0) {
									ChatMessage2 matched = messages.get(index);
									matched.setRecalled(true);
									matched.setMessage(time);
									chatAdapter.notifyDataSetChanged();
									break outerloop;
								}
							}
						} else {
							// Every other type is appended and redrawn through handler code 11.
							// messageOffset grows by one so the next local page does not return
							// this row again.
							ChatMessage2 chatMsg = MessageBuilder.buildMessage(context, body, sender, type, time);
							messages.add(chatMsg);
							messageHandler.sendEmptyMessage(11);
							messageOffset++;
						}
						break;
					}
					case "com.chatfinish":
						finish();
						break;
					case "com.friendremarkschange": {
						String name = intent.getStringExtra("f_name");
						String remarks = intent.getStringExtra("f_remarks");
						// The title changes only when the remark change is for the open peer.
						if (name.equals(friendAccount))
							friendNameView.setText(remarks);
						break;
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.xmpp.smack.newmessage");
		filter.addAction("com.chatfinish");
		filter.addAction("com.friendremarkschange");
		ContextCompat.registerReceiver(this, recallReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.u_chat_bot);
		window = getWindow();
		preferences = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
		userName = preferences.getString("userName", "");
		emojiList = EmotionLoader.loadEmotions(this);

		// Square brackets are regex metacharacters, so each is escaped before the text joins the
		// alternation; the pattern keeps a trailing '|'.
		for (EmojiItem item : emojiList) {
			String key = item.getText().replace("[", "\\[").replace("]", "\\]");
			emojiPattern += key + "|";
		}

		registerMessageReceiver();

		titleBar = findViewById(R.id.rl_title);
		sendLayout = findViewById(R.id.rl_send);
		editLayout = findViewById(R.id.rl_edit);
		sendButton = findViewById(R.id.btn_send);
		inputEdit = findViewById(R.id.et_chat);
		messageList = findViewById(R.id.lv_chat);
		messageList.setPullLoadEnable(true);
		messageList.setPullRefreshEnable(true);
		messageList.setXListViewListener(this);
		backButton = findViewById(R.id.iv_back);
		moreButton = findViewById(R.id.iv_more);
		emotionButton = findViewById(R.id.iv_emotion);
		settingButton = findViewById(R.id.iv_chat_setting);
		divider = findViewById(R.id.v_line);
		friendNameView = findViewById(R.id.tv_friend_name);
		editBottomBar = findViewById(R.id.tv_edit_bottom);
		emojiGrid = findViewById(R.id.gv_emotion);
		sendLayout.bringToFront();

		sendButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		inputEdit.setOnClickListener(this);
		emotionButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		// Touching the list hides the keyboard and panel; see onListTouch.
		messageList.setOnTouchListener(this::onListTouch);
		try {
			inputEdit.setOnTouchListener(this::onInputTouch);
		} catch (Exception e) {
			e.printStackTrace();
		}

		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editLayout.getLayoutParams();
				if (inputEdit.getLineCount() > 1) {
					params.topMargin = 0;
					editLayout.setLayoutParams(params);
				} else {
					params.topMargin = sendButton.getHeight() / 30 * 9;
					editLayout.setLayoutParams(params);
				}
			}
		});

		inputEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Back closes the panel and restores resize mode. Returning false lets the key
				// event go on to onKeyDown.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					hideEmotionPanel();
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
				return false;
			}
		});

		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Bundle actions are handled first and then msg.what, so a message carrying both
				// gets both treatments.
				super.handleMessage(msg);
				if (msg.getData() != null) {
					Bundle data = msg.getData();
					String action = data.getString("action");
					if (action != null) {
						switch (action) {
							// Reloads the first local page at offset 0 and replaces the whole list
							// with it.
							case "offlineMessage": {
								ChatDatabase loader = new ChatDatabase(UChatActivity.this);
								List<ChatMessage2> cached = loader.getChatList(friendAccount, userName, 0);
								messages.clear();
								messages.addAll(cached);
								updateStackFromBottom();
								if (chatAdapter != null) {
									chatAdapter.notifyDataSetChanged();
								}
								break;
							}
							// Closes the chat only when the deleted account is the open peer.
							// friendDeleted stops onDestroy from touching the draft.
							case "deleteFriends":
								String ufriendId = data.getString("friendAccount");
								if (ufriendId != null && ufriendId.equals(friendAccount)) {
									friendDeleted = true;
									UiTool.hideKeyboard(UChatActivity.this);
									finish();
								}
								break;
							case "recallMessage":
								// The "type" extra is passed as the second argument and ends up as
								// the type field of the recall payload built in recallMessageAt.
								int position = data.getInt("position");
								String time = data.getString("type");
								recallMessageAt(position, time);
								break;
						}
					}
				}
				switch (msg.what) {
					// Rebuilds the list from a copy of itself and clears the adapter's other head
					// bitmap before redrawing.
					case 2:
						List<ChatMessage2> cached = new ArrayList<>();
						cached.addAll(messages);
						messages.clear();
						messages.addAll(cached);
						if (chatAdapter != null) {
							chatAdapter.setOtherHeadBitmap(null);
							chatAdapter.notifyDataSetChanged();
						}
						break;
					// Puts the cursor after the restored draft and opens the keyboard.
					// restoreDraft schedules this after code 3.
					case 4:
						inputEdit.setSelection(inputEdit.getText().toString().length());
						UiTool.showKeyboard(UChatActivity.this, inputEdit);
						updateStackFromBottom();
						break;
					// Posted 100 ms after the back button so the keyboard and panel are hidden
					// before the screen closes.
					case 5:
						finish();
						break;
					// Posted by openEmojiKeyboard once the keyboard is requested. It collapses the
					// panel, returns to resize mode and cancels the timer that sent it.
					case 6:
						hideEmotionPanel();
						window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						releaseDelayedRunner();
						break;
					// Renders draftContent with emoji image spans sized to the input's text size.
					case 3:
						SpannableString spannableString = ExpressionHelper.buildExpressionString(getApplicationContext(),
								draftContent, emojiList, emojiPattern, (int) inputEdit.getTextSize());
						inputEdit.setText(spannableString);
						resetInputBackground();
						break;
					case 11:
						updateStackFromBottom();
						if (chatAdapter != null) {
							chatAdapter.notifyDataSetChanged();
						}
						break;
					case 12:
						setupStatusBar();
						break;
				}
			}

		};

		// A "selectedFriend" extra means the screen was opened to share content, and the content
		// is sent once history is ready. Otherwise the peer comes from the "userName" extra.
		messages.clear();
		String tename = getIntent().getStringExtra("selectedFriend");

		if (tename != null)
		{
			friendAccount = getIntent().getStringExtra("selectedFriend");
			loadFriendInfo();
			messages = queryMessages(friendAccount, messageOffset);
			// A full local page of 17 is shown at once and paging moves forward. Anything shorter
			// is discarded in favour of the server page, and loadFriendHistory calls
			// sendSharedContent when it finishes.
			if (messages.size() < 17) {
				messages.clear();
				loadFriendHistory(userName, friendAccount);
			} else {
				sendSharedContent();
				messageOffset += 17;
				pageNumber++;
			}
		} else {
			try {
				friendAccount = getIntent().getStringExtra("userName");
				loadFriendInfo();
				messages = queryMessages(friendAccount, messageOffset);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Same rule as the sharing path, except that loadRemoteHistory creates the adapter
			// itself when its first page arrives.
			if (messages.size() < 17) {
				messages.clear();
				loadRemoteHistory(userName, friendAccount);
			} else {
				chatAdapter = new ChatAdapter(this, messageList, this, messages, friendAccount);
				messageList.setAdapter(chatAdapter);
				messageOffset += 17;
				pageNumber++;
				updateStackFromBottom();
			}
		}

		try {
			// Records the open peer in UHomeActivity.chattingUser; onDestroy clears it.
			UHomeActivity.chattingUser = friendAccount;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// restoreDraft schedules handler codes 3 and 4, so messageHandler must already exist.
		restoreDraft();
		// A separate load into a local list feeds only the grid adapter. The field copy built the
		// pattern above.
		List<EmojiItem> emojiList = EmotionLoader.loadEmotions(UChatActivity.this);
		EmojiAdapter adapter = new EmojiAdapter(UChatActivity.this, emojiList);
		emojiGrid.setAdapter(adapter);
		emojiGrid.setOnItemClickListener(UChatActivity.this::onEmojiItemClick);
		try {
			// Reads the platform's internal status_bar_height dimension id by reflection. On any
			// failure statusBarHeight stays 0 and the stack trace is printed.
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object dimens = clazz.newInstance();
			Field field = clazz.getField("status_bar_height");
			int heightId = Integer.parseInt(field.get(dimens).toString());
			statusBarHeight = getResources().getDimensionPixelSize(heightId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		keyboardShown = false;

		ViewTreeObserver.OnGlobalLayoutListener listener = UChatActivity.this::onLayoutChanged;
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(listener);

		inputPreferences = getSharedPreferences("at.inputSetting", Context.MODE_PRIVATE);
		// Fallback when no height was saved, for example 1920 * 3 / 8 = 720 on a 1920-pixel
		// screen.
		keyboardHeight = inputPreferences.getInt("inputHeight", UiTool.screenHeight(getApplicationContext()) * 3 / 8);
		systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
	}

	/**
	 * A down or move on the list while the input is focusable hides the keyboard and panel and
	 * makes the input unfocusable. Returning false lets the list still scroll.
	 */
	private boolean onListTouch(View view, MotionEvent event) {
		view.performClick();
		if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
				&& inputEdit.isFocusable()) {
			UiTool.hideKeyboard(UChatActivity.this);
			disableInput();
			hideEmotionPanel();
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			emotionButton.setImageResource(R.drawable.u_chat_bot_emotion_selector);
			emotionPanelShown = true;
		}
		return false;
	}

	/**
	 * Only recolours the input underline; returning false keeps the EditText's own touch handling.
	 */
	private boolean onInputTouch(View view, MotionEvent event) {
		resetInputBackground();
		return false;
	}

	private void onEmojiItemClick(AdapterView adapterView, View view, int pos, long id) {
		// The emoji is read from the tag set on the cell's iv_emoji view, not from the adapter
		// position.
		ImageView holder = view.findViewById(R.id.iv_emoji);
		EmojiItem emoji = (EmojiItem) holder.getTag();
		insertEmoji(emoji);
	}

	private void onLayoutChanged() {
		boolean layoutChanged = false;
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int screenHeight = UiTool.screenHeight(getApplicationContext());
		// The hidden height is the screen height minus the visible frame. The keyboard counts as
		// shown when more than a third of the screen is hidden. For example, a 1920 screen with
		// 1000 visible gives 920 > 640, so keyboardHeight becomes 920 - statusBarHeight.
		int bottomHeight = screenHeight - (rect.bottom - rect.top);

		int[] liveAnchor = new int[2];
		int sendLayoutHeight;
		int linkPreviewX;
		int linkPreviewY;
		sendLayout.getLocationOnScreen(liveAnchor);
		sendLayoutHeight = sendLayout.getHeight();
		linkPreviewX = liveAnchor[0];
		linkPreviewY = liveAnchor[1];

		boolean keyboardCach = bottomHeight > screenHeight / 3;
		if (keyboardCach) {
			keyboardHeight = bottomHeight - statusBarHeight;
		}
		// keyboardShown only changes when visibility flips between the previous and current layout
		// pass.
		if (keyboardShown && !keyboardCach) {
			layoutChanged = true;
		} else if (!keyboardShown && keyboardCach) {
			layoutChanged = true;
		}
		if (layoutChanged) {
			keyboardShown = keyboardCach;
			if (keyboardCach) {
				keyboardHeight = bottomHeight - statusBarHeight;
			}
		}
	}

	/**
	 * A recall is allowed only when the server time minus the send time is between 0 and 120000
	 * ms, i.e. two minutes. For example, a 90000 ms gap sends the request. If the send time cannot
	 * be parsed (0 or less) nothing happens. A bad server time or a gap outside the window shows
	 * the toast.
	 */
	private void recallMessageAt(int position, String time) {
		ChatMessage2 m = messages.get(position);
		String msgTime = m.getTime();
		long sendTime = DateFormatter.toMillis(msgTime);
		if (sendTime > 0) {
			long currentTime = USystemTime.getCurrentTime();
			if (currentTime > 0) {
				long requestTime = currentTime - sendTime;
				if (requestTime > 0 && Math.abs(requestTime) < 120000) {
					String msg = m.getMessage();
					boolean flag = m.isMyChat();
					// Sender and recipient depend on who wrote the message, so a recall of the
					// peer's message names the peer as fromUser.
					String fromUser = (flag) ? userName : friendAccount;
					String toUser = (flag) ? friendAccount : userName;
					// The payload is the encoded ChatMessage of the recalled entry, with its text
					// URL-encoded and its original time kept.
					String msgContent = MessageCodec.toJson(new ChatMessage(time, MessageCodec.urlEncode(msg), msgTime));
					sendRecallRequest(fromUser, toUser, msgContent, m);
					return;
				}
			}
			Toast.makeText(getApplicationContext(), "只能撤回2分钟以内的消息", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts the recall with a 4-second timeout. recallMessage is a type "6" ChatMessage holding
	 * the current time and the original time. Only a first result whose resultCode is "0" updates
	 * the local entry, the conversation summary and other listeners; any other code changes
	 * nothing.
	 */
	private void sendRecallRequest(String fromUser, String toUser, String msgContent, ChatMessage2 m) {
		String msgTime = DateFormatter.nowString();
		AuthHttpClient client = new AuthHttpClient();
		client.setTimeout(4000);
		String url = ApiUrls.recallChatUrl;
		RequestParams params = new RequestParams();
		params.put("fromUser", fromUser);
		params.put("toUser", toUser);
		params.put("content", msgContent);
		ChatMessage chatMessage = new ChatMessage("6", msgTime, m.getTime());
		params.put("recallMessage", MessageCodec.toJson(chatMessage));
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				super.onSuccess(statusCode, headers, binaryData);
				String jsonString = new String(binaryData);
				Gson gson = new Gson();
				List<Map> result = JsonParser.parseArray(jsonString, gson);
				String resultCode = MapUtil.getString(result.get(0), "resultCode", null);
				if (resultCode.equals("0")) {
					m.setRecalled(true);
					m.setMessage(msgTime);
					m.setFileBitmap(null);
					m.setFile(false);
					chatAdapter.notifyDataSetChanged();

					ConversationDb cdb = new ConversationDb(getApplicationContext());
					cdb.upsertConversation(toUser, getString(R.string.recall_succ), msgTime, "0", true);
					// Listeners get the payload URL-decoded, while the server received it encoded.
					broadcastRecall(fromUser, toUser, MessageCodec.urlDecode(msgContent), msgTime);
					Toast.makeText(getApplicationContext(), "成功撤回", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				super.onFailure(statusCode, headers, binaryData, error);
				Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void broadcastRecall(String from, String to, String message, String time) {
		Intent intent = new Intent();
		intent.setAction("com.xmpp.smack.recallmessage");
		intent.putExtra("from", from);
		intent.putExtra("to", to);
		intent.putExtra("message", message);
		intent.putExtra("time", time);
		sendBroadcast(intent);
	}

	/**
	 * With an empty account the input bar, settings button and divider are hidden and pull-up is
	 * disabled. A chat with one's own account also hides settings. The title prefers remarks, then
	 * nickname, then the stored account.
	 */
	private void loadFriendInfo() {
		if (EmptyChecks.isEmpty(friendAccount)) {
			sendLayout.setVisibility(View.GONE);
			settingButton.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			messageList.setPullLoadEnable(false);
		}
		if (friendAccount.equals(new AccountStore(this).getUserName())) {
			settingButton.setVisibility(View.GONE);
		}
		FriendDbHelper dbHelper = new FriendDbHelper(this);
		List<Map> friendInfo = dbHelper.getFriendInfo(friendAccount);
		// 未找到用户信息
		if (friendInfo.size() == 0) {
			// With no stored row for one's own account, the alternate name from AccountStore is
			// shown instead of the raw account.
			if (friendAccount.equals(new AccountStore(this).getUserName())) {
				friendNameView.setText(new AccountStore(this).getUserNameOther());
			} else {
				friendNameView.setText(friendAccount);
			}
		} else {
			String friendRemarks = friendInfo.get(0).get("friendRemarks").toString();
			String friendNickname = friendInfo.get(0).get("friendNickname").toString();
			String friendAccount1 = friendInfo.get(0).get("friendAccount").toString();
			if (!friendRemarks.equals("")) {
				friendNameView.setText(friendRemarks);
			} else if (!friendNickname.equals("")) {
				friendNameView.setText(friendNickname);
			} else {
				friendNameView.setText(friendAccount1);
			}
		}
	}

	private void disableInput() {
		// Making the input unfocusable keeps the keyboard from opening until the input is tapped,
		// which turns focus back on through the emotion and keyboard paths.
		inputEdit.setFocusable(false);
		editBottomBar.setBackgroundColor(getResources().getColor(R.color.input_unfocuse_color));
	}

	private void resetInputBackground() {
		editBottomBar.setBackgroundColor(getResources().getColor(R.color.input_focus_color));
	}

	/**
	 * Needs a non-empty current time, and creates the adapter on every call that gets past that
	 * check. The "type" extra picks QR codes, cloud pictures or local pictures; any other value
	 * sends nothing. A missing codeType is treated as "QR_CODE".
	 */
	private void sendSharedContent() {
		String time = DateFormatter.nowString();
		if (time.equals("")) {
			ToastUtil.showToast(getApplicationContext(), "时间获取异常", Toast.LENGTH_SHORT);
			return;
		}
		chatAdapter = new ChatAdapter(this, messageList, this, messages, friendAccount);
		messageList.setAdapter(chatAdapter);
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		String codeType = intent.getStringExtra("codeType");
		if (TextUtils.isEmpty(codeType)) {
			codeType = "QR_CODE";
		}
		ArrayList<String> codeContents = intent.getStringArrayListExtra("codeContent");
		ArrayList<String> urlContents = intent.getStringArrayListExtra("cloudFileUrl");
		ArrayList<String> filePaths = intent.getStringArrayListExtra("cloudFilePath");
		switch (type) {
			case "qrcode":
				sendQrCodes(codeContents, codeType, time);
				break;
			case "cloudPic":
				sendCloudImages(urlContents, filePaths, time);
				break;
			case "localPic":
				sendLocalImages(urlContents, filePaths, time);
				break;
		}
	}

	/**
	 * Fetches one server page of 17 for the current pageNumber. Recall entries of type "6" are
	 * skipped. Types 1, 2 and 5 look for a cached image whose name is derived from the content,
	 * with type 2 getting a play overlay, and type 3 regenerates its QR bitmap.
	 */
	private void loadFriendHistory(String userName, String friendAccount) {
		String url = ApiUrls.chatHistoryUrl;
		RequestParams params = new RequestParams();
		params.put("user", userName);
		params.put("friend", friendAccount);
		params.put("currentPage", pageNumber + "");
		params.put("numPerPage", 17 + "");
		AuthHttpClient client = new AuthHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String string) {
				Gson gson = new Gson();
				List<Map> data = gson.fromJson(string, new TypeToken<List<Map>>() {
				}.getType());
				if (data.size() == 0) {
					Toast.makeText(UChatActivity.this, UChatActivity.this.getString(R.string.chat_history_tip), Toast.LENGTH_SHORT).show();
				}
				List<ChatMessage2> chatMessageTempList = new ArrayList<>();
				int size = data.size();
				boolean myChat = false;
				String strFrom = "";
				for (int i = 0; i < size; i++) {
					boolean isFile = false;
					Map map = gson.fromJson(gson.toJson(data.get(i)), new TypeToken<Map<String, Object>>() {
					}.getType());
					ChatMessage messageData = MessageCodec.fromJson(map.get("content").toString());
					String messageType = messageData.getType();
					if (messageType.equals("6")) {
						continue;
					}
					messageData.setContent(MessageCodec.urlDecode(messageData.getContent()));
					String message = messageData.getContent();
					if (map.get("from_user").equals(userName)) {
						myChat = true;
						strFrom = "yourself";
					} else {
						myChat = false;
						strFrom = map.get("from_user").toString();
					}
					Bitmap qrcode = null;
					String path = null;
					boolean downloaded = false;
					switch (messageType) {
						case "1":
						case "2":
						case "5":
							isFile = true;
							path = "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + ImageDownloader.getFileName(messageData.getContent());
							qrcode = BitmapFactory.decodeFile(path);
							if (qrcode != null) {
								if (messageType.equals("1") || messageType.equals("5")) {
									qrcode = BitmapScaler.scaleToAvatarSize(getApplicationContext(), qrcode);
								}
								if (messageType.equals("2")) {
									Bitmap image = BitmapScaler.scaleToAvatarSize(getApplicationContext(), qrcode);
									qrcode = ImageUtils.addPlayOverlay(image, getApplicationContext());
								}
							}
							// The downloaded flag is true when no cached bitmap was found.
							downloaded = qrcode == null;
							break;
						case "3":
							isFile = true;
							try {
								qrcode = QrCodeEncoder.encodeQrBitmap(messageData.getContent());
							} catch (WriterException e) {
								e.printStackTrace();
							}
							break;
					}
					String date = messageData.getTime();
					ChatMessage2 m = new ChatMessage2(myChat, date, downloaded, isFile, false, messageType, message, path, strFrom, null, qrcode);
					requestStoragePermission();
					chatMessageTempList.add(m);
				}
				// All raw rows, recalls included, are saved locally before paging moves on by one
				// page.
				ChatDatabase saver = new ChatDatabase(UChatActivity.this);
				saver.saveMessages(data);
				messageOffset += 17;
				pageNumber++;
				// The page is reversed and placed ahead of the messages already in the list.
				Collections.reverse(chatMessageTempList);
				chatMessageTempList.addAll(messages);
				messages.clear();
				messages.addAll(chatMessageTempList);
				messageList.stopRefresh(data.size());
				// pageNumber equals 2 only right after the first page, so later pages do not
				// re-anchor the list.
				if (pageNumber == 2) {
					updateStackFromBottom();
				}
				// Shared content is sent only after a successful fetch; this call also creates the
				// adapter.
				sendSharedContent();
			}

			@Override
			public void onFailure(Throwable error) {
				Toast.makeText(UChatActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
				// On failure an adapter over the current list is still created so the screen stays
				// usable, but nothing shared is sent.
				chatAdapter = new ChatAdapter(UChatActivity.this, messageList, UChatActivity.this, messages, friendAccount);
				messageList.setAdapter(chatAdapter);
			}
		});
	}

	/**
	 * For each URL the type comes from its extension: a video gets a thumbnail (type "2"), audio
	 * gets the cached album image (type "5") and an image is decoded (type "1"). Any other file is
	 * skipped with a toast. A JPEG at quality 60 is cached under the chat image folder if none
	 * exists yet. urls and paths must have the same length.
	 */
	private void sendLocalImages(List<String> urls, List<String> paths, String time) {
		// 目录 /storage/emulated/0/Android/data/at.obvenor/cache/chatImage
		File imagePath = new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage");
		Bitmap bitmap = null;
		for (int i = 0; i < paths.size(); i++) {
			String url = urls.get(i);
			String path = paths.get(i);
			String cachePath = "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + ImageDownloader.getFileName(url);
			String typeStr = "";
			File file = new File(cachePath);
			if (MediaFiles.isVideoFile(url)) {
				bitmap = ImageUtils.getVideoThumbnail(path);
				typeStr = "2";
			} else if (MediaFiles.isAudioFile(url)) {
				bitmap = BitmapFactory.decodeFile(AppPrefs.getCacheFile(UChatActivity.this, "localAlbumImageShow") + "/cache_" + CacheKeys.fromPath(path));
				typeStr = "5";
			} else if (MediaFiles.isImageFile(url)) {
				bitmap = BitmapFactory.decodeFile(path);
				typeStr = "1";
			}
			if (typeStr.equals("")) {
				ToastUtil.showToast(this, "无法分享擅自修改过的文件", Toast.LENGTH_SHORT);
				continue;
			}
			if (!file.exists()) {
				imagePath.mkdirs();
				if (bitmap != null) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(cachePath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// 缓存为JPEG
					bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
					StreamWriter.closeQuietly(fos);
				}
			}
			// The downloaded flag ends up true only when no bitmap could be made.
			bitmap = BitmapScaler.scaleToAvatarSize(this, bitmap);
			boolean downloaded = true;
			if (bitmap == null) {
				downloaded = true;
			} else {
				if (typeStr.equals("2")) {
					bitmap = ImageUtils.addPlayOverlay(bitmap, this);
				}
				downloaded = false;
			}
			final ChatMessage2 chatMessage2 = new ChatMessage2(true, time, downloaded, true, false,
					typeStr, url, cachePath, "yourself", null, bitmap);
			// Each file gets its own FileUploader with one-element copies of the path and URL
			// lists. The message is appended only when that uploader reports success.
			FileUploader uploader = new FileUploader(this, userName, friendAccount, new ArrayList<>(paths.subList(i, i + 1)), new ArrayList<>(urls.subList(i, i + 1)), time);
			uploader.checkUploaded();
			uploader.setListener(new FileUploader.UploadListener() {
				@Override
				public void onUploadFinished(boolean result) {
					if (result) {
						messages.add(chatMessage2);
						chatAdapter.notifyDataSetChanged();
						updateStackFromBottom();
					}
				}
			});
		}
		chatAdapter.notifyDataSetChanged();
		updateStackFromBottom();
	}

	/**
	 * Uses type "3" when codeType contains "QR_CODE" and "9" otherwise. String.valueOf turns a
	 * null codeType into "null", which gives "9". Each code is broadcast and shown at once, and
	 * messageOffset grows by the number of codes.
	 */
	private void sendQrCodes(List<String> qrcodes, String codeType, String time) {
		for (int i = 0; i < qrcodes.size(); i++) {
			String qrContent = qrcodes.get(i);
			Bitmap b = ImageDownloader.buildQrBitmap(qrContent, codeType);
			String qrType = "";
			if (String.valueOf(codeType).contains("QR_CODE")) {
				qrType = "3";
			} else {
				qrType = "9";
			}
			ChatMessage msg = new ChatMessage(qrType, qrContent, time);
			String qrJson = MessageCodec.toJson(msg);
			sendBroadcast(IntentFactory.sendCodeIntent(qrJson, friendAccount, time));
			ChatMessage2 chatMessage2 = new ChatMessage2(true, time, false, true, false, qrType, qrContent, "", "yourself", null, b);
			messages.add(chatMessage2);
		}
		chatAdapter.notifyDataSetChanged();
		messageOffset += qrcodes.size();
		updateStackFromBottom();
	}

	/**
	 * Each URL is broadcast as a file message of the type ChatTypeHelper picks. Its local file is
	 * decoded and cached as a JPEG at quality 90 when no cached copy exists, and a thumbnail is
	 * attached. filePaths is indexed by the URL position.
	 */
	private void sendCloudImages(List<String> urls, List<String> filePaths, String time) {
		List<ChatMessage2> messageList = new ArrayList<>();
		String cachePath = "";
		Bitmap bitmap = null;
		for (int i = 0; i < urls.size(); i++) {
			String fileName = ImageDownloader.getFileName(urls.get(i));
			String url = urls.get(i);
			String path = filePaths.get(i);
			String type = ChatTypeHelper.chatType(true, url);
			sendBroadcast(IntentFactory.sendFileIntent(type, url, friendAccount, time));
			String message = url;
			ChatMessage2 chatMessage2 = new ChatMessage2();
			chatMessage2.setType(type);
			try {
				bitmap = BitmapFactory.decodeFile(path);
				cachePath = "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + fileName;
				File imageFile = new File(cachePath);
				if ((!imageFile.exists()) && bitmap != null) {
					ChatImageDirectory.ensureChatImageDir();
					FileOutputStream fileStream = new FileOutputStream(cachePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileStream);
					fileStream.close();
				}
				chatMessage2.setFilePath(cachePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				bitmap = BitmapScaler.scaleToAvatarSize(this, bitmap);
			}
			chatMessage2.setMessage(message);
			chatMessage2.setFrom("yourself");
			chatMessage2.setFile(true);
			chatMessage2.setMyChat(true);
			if (bitmap == null) {
				chatMessage2.setDownloaded(true);
			}
			chatMessage2.setFileBitmap(bitmap);

			chatMessage2.setTime(time);
			messageList.add(chatMessage2);
		}
		// The batch is appended in the reverse of the input order.
		Collections.reverse(messageList);
		messages.addAll(messageList);
		chatAdapter.notifyDataSetChanged();
		updateStackFromBottom();
	}

	/**
	 * Besides returning the page, this stores the ChatDatabase instance that onRefresh reads later
	 * pages through.
	 */
	private List<ChatMessage2> queryMessages(String friendAccount, int offSet) {
		historyLoader = new ChatDatabase(this);
		List<ChatMessage2> messages = historyLoader.getChatList(friendAccount, userName, offSet);
		return messages;
	}

	/**
	 * Fewer than 10 messages are stacked from the top. Otherwise the flag is switched off and on
	 * again, because setStackFromBottom only lays the list out again when the value changes, and
	 * this re-anchors it to the newest entry.
	 */
	public void updateStackFromBottom() {
		messageList.setStackFromBottom(true);
		int firstVisiblePos = messageList.getFirstVisiblePosition();
		int lastVisiblePos = messageList.getLastVisiblePosition();
		int lviewHeight = messageList.getHeight();
		if (messages.size() < 10) {
			messageList.setStackFromBottom(false);
		} else {
			if (messageList.isStackFromBottom()) {
				messageList.setStackFromBottom(false);
			}
			messageList.setStackFromBottom(true);
		}
	}

	/**
	 * Like loadFriendHistory, but with one retry at 4000 ms. It keeps type "6" entries as recalled
	 * messages, treats both "3" and "9" as code messages with a bitmap regenerated only for "3",
	 * and drops entries whose content fails to decode. A body that does not parse gives an empty
	 * page.
	 */
	private void loadRemoteHistory(String userName, String friendAccount) {
		String url = ApiUrls.chatHistoryUrl;
		RequestParams params = new RequestParams();
		params.put("user", userName);
		params.put("friend", friendAccount);
		params.put("currentPage", pageNumber + "");
		params.put("numPerPage", 17 + "");
		AuthHttpClient client = new AuthHttpClient();
		client.setRetryPolicy(1, 4000);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String string) {
				Gson gson = new Gson();
				List<Map> data = new ArrayList<>();
				try {
					data = gson.fromJson(string, new TypeToken<List<Map>>() {
					}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (data.size() == 0) {
					Toast.makeText(UChatActivity.this, UChatActivity.this.getString(R.string.chat_history_tip), Toast.LENGTH_SHORT).show();
				}
				List<ChatMessage2> chatMessageTempList = new ArrayList<>();
				int size = data.size();
				for (int i = 0; i < size; i++) {
					Map map = gson.fromJson(gson.toJson(data.get(i)), new TypeToken<Map<String, Object>>() {
					}.getType());
					ChatMessage2 chatMessage2 = new ChatMessage2();
					String content = map.get("content").toString();
					String file = null;
					ChatMessage messageData = null;
					try {
						messageData = MessageCodec.fromJson(content);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (messageData == null) {
						continue;
					}
					messageData.setContent(MessageCodec.urlDecode(messageData.getContent()));
					chatMessage2.setMessage(messageData.getContent());
					String strFrom;
					if (map.get("from_user").equals(userName)) {
						strFrom = "yourself";
						chatMessage2.setFrom(strFrom);
						chatMessage2.setMyChat(true);
					} else {
						strFrom = map.get("from_user").toString();
						chatMessage2.setFrom(strFrom);
						chatMessage2.setMyChat(false);
					}
					String messageType = messageData.getType();
					String date = messageData.getTime();
					chatMessage2.setType(messageType);
					switch (messageType) {
						case "0":
							chatMessage2.setFile(false);
							break;
						case "1":
						case "2":
						case "5":
							chatMessage2.setFile(true);
							file = "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + ImageDownloader.getFileName(messageData.getContent());
							chatMessage2.setFilePath(file);
							Bitmap bitmap = BitmapFactory.decodeFile(file);
							if (bitmap != null) {
								if (messageType.equals("1") || messageType.equals("5")) {
									bitmap = BitmapScaler.scaleToAvatarSize(getApplicationContext(), bitmap);
								}
								if (messageType.equals("2")) {
									Bitmap image = BitmapScaler.scaleToAvatarSize(getApplicationContext(), bitmap);
									bitmap = ImageUtils.addPlayOverlay(image, getApplicationContext());
								}
							}
							chatMessage2.setFileBitmap(bitmap);
							chatMessage2.setDownloaded(bitmap == null);
							break;
						case "3":
						case "9":
							Bitmap qrcode = null;
							try {
								if (messageType.equals("3")) {
									qrcode = QrCodeEncoder.encodeQrBitmap(messageData.getContent());
								}
							} catch (WriterException e) {
								e.printStackTrace();
							}
							chatMessage2.setFileBitmap(qrcode);
							chatMessage2.setFile(true);
							chatMessage2.setFilePath("");
							break;
						case "6":
							chatMessage2.setRecalled(true);
							break;
					}
					chatMessage2.setTime(date);
					requestStoragePermission();
					chatMessageTempList.add(chatMessage2);
				}
				ChatDatabase saver = new ChatDatabase(UChatActivity.this);
				saver.saveMessages(data);
				messageOffset += 17;
				pageNumber++;
				List<ChatMessage2> nt = new ArrayList<>();
				// After adding 17, the remainder modulo 17 counts the messages added locally since
				// the last page boundary. For example, with offset 17 and 3 sent it becomes 37,
				// the remainder is 3, offset snaps to 34, and the first 3 entries of the fetched
				// page are dropped.
				offsetRemainder = messageOffset % 17;
				messageOffset = messageOffset - offsetRemainder;
				if (chatMessageTempList.size() != 0) {
					// subList is a view, so reversing it and adding the current messages changes
					// the backing list too.
					nt = chatMessageTempList.subList(Math.min(offsetRemainder, chatMessageTempList.size()), chatMessageTempList.size());
					Collections.reverse(nt);
					nt.addAll(messages);
					messages.clear();
					messages.addAll(nt);
				}
				// The first page creates the adapter; later pages only redraw.
				if (pageNumber == 2) {
					chatAdapter = new ChatAdapter(UChatActivity.this, messageList, UChatActivity.this, messages, friendAccount);
					messageList.setAdapter(chatAdapter);
				} else {
					chatAdapter.notifyDataSetChanged();
				}
				messageList.stopRefresh(data.size());
				if (pageNumber == 2) {
					updateStackFromBottom();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Toast.makeText(UChatActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
				messageList.stopRefresh(0);
			}
		});
	}

	/**
	 * Called once per history entry. Without write permission it requests it with code 10, unless
	 * a rationale should be shown, in which case only a toast appears.
	 */
	public void requestStoragePermission() {
		int hasWriteStoragePermission = ContextCompat.checkSelfPermission(UChatActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			boolean b = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (!b) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
			} else {
				Toast.makeText(UChatActivity.this, "please give me the permission", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Run through handler code 12. It lays the content out under a transparent status bar with
	 * light-status-bar icons and pads the title bar by the status bar height.
	 */
	private void setupStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			getWindow().getDecorView().setSystemUiVisibility(option);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		titleBar.setPadding(0, at.obvenor.util.ImageUtils.getStatusBarHeight(this), 0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Input starts unfocusable on every resume. Resize mode is used unless the emoji grid
		// currently has height, where ADJUST_NOTHING keeps the panel and layout from being
		// resized.
		UiTool.cancelNotifications(getApplicationContext());
		disableInput();
		inputEdit.setFocusable(false);
		if (emojiGrid == null || emojiGrid.getHeight() == 0) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Pull-down reads the next local page at messageOffset. Exactly 17 rows are put before the
	 * current list and paging advances; any other count goes to the server instead.
	 */
	@Override
	public void onRefresh() {
		List<ChatMessage2> messageTempList = new ArrayList<>();
		messageTempList = historyLoader.getChatList(friendAccount, userName, messageOffset);
		int size = messageTempList.size();
		if (messageTempList.size() != 17) {
			loadRemoteHistory(userName, friendAccount);
		} else {
			messageTempList.addAll(messages);
			messages.clear();
			messages.addAll(messageTempList);
			pageNumber++;
			messageOffset += 17;
			chatAdapter.notifyDataSetChanged();
			messageList.stopRefresh(size);
		}
	}

	@Override
	public void onLoadMore() {
		// Pull-up opens the keyboard, and openEmojiKeyboard also stops the load-more indicator.
		openEmojiKeyboard();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ChatMessage msg;
		// Both result paths need the current time, so an empty time stops processing with a toast.
		String time = DateFormatter.nowString();
		if (time.equals("")) {
			ToastUtil.showToast(getApplicationContext(), "时间获取异常", Toast.LENGTH_SHORT);
			return;
		}
		switch (requestCode) {
			// Result of the media chooser started by the more button. messageOffset grows by the
			// number of files sent.
			case 111:
				if (data != null) {
					ArrayList<String> list = data.getStringArrayListExtra("filePath");
					ArrayList<String> urlList = data.getStringArrayListExtra("fileUrl");
					sendCloudImages(urlList, list, time);
					messageOffset += list.size();
				}
				break;
			// Forward result. When the chosen receiver is the open peer, a clone of the entry is
			// appended as the user's own message with the current time. The broadcast is chosen by
			// type: "0" as text, "1", "2" and "5" as files, "3" and "9" as codes; any other type
			// is not sent.
			case 1:
				if (data != null) {
					String receiver = data.getStringExtra("selectedFriend");
					int pos = data.getIntExtra("position", -1);
					ChatMessage2 sourceMessage = messages.get(pos);
					String body = sourceMessage.getMessage();
					boolean isFile = sourceMessage.isFile();
					String bodyType = sourceMessage.getType();
					msg = new ChatMessage(bodyType, body, time);
					String bodyText = MessageCodec.toJson(msg);
					if (receiver.equals(friendAccount)) {
						ChatMessage2 duplicatedMessage = null;
						try {
							duplicatedMessage = (ChatMessage2) messages.get(pos).clone();
							duplicatedMessage.setTime(time);
							duplicatedMessage.setMyChat(true);
							messages.add(duplicatedMessage);
							chatAdapter.notifyDataSetChanged();
							updateStackFromBottom();
							messageOffset++;
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
					switch (bodyType) {
						case "0":
							sendBroadcast(IntentFactory.sendMessageIntent(bodyText, receiver).setPackage(getPackageName()));
							break;
						case "1":
						case "2":
						case "5":
							sendBroadcast(IntentFactory.sendFileIntent(bodyType, body, receiver, time));
							break;
						case "9":
						case "3":
							sendBroadcast(IntentFactory.sendCodeIntent(bodyText, receiver, time));
							break;
					}
				}
				break;
		}
	}

	/**
	 * The panel takes the last keyboard height so swapping keyboard and panel keeps the input bar
	 * in place.
	 */
	private void showEmotionPanel() {
		emojiGrid.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emojiGrid.getLayoutParams();
		params.height = keyboardHeight;
		emojiGrid.setLayoutParams(params);
	}

	/**
	 * Only the height goes to 0 and visibility is left alone. onKeyDown and onResume test
	 * getHeight() > 0 to tell whether the panel is open.
	 */
	private void hideEmotionPanel() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emojiGrid.getLayoutParams();
		params.height = 0;
		emojiGrid.setLayoutParams(params);
	}

	/**
	 * The drawable is found by resource name through reflection on R.drawable. It is sized to 4/3
	 * of the text size, e.g. 42 gives 42/3 + 42 = 56. The span covers the emoji's text, so the
	 * input still holds the bracket text. Any lookup failure inserts nothing.
	 */
	private void insertEmoji(EmojiItem emojiItem) {
		int start = inputEdit.getSelectionStart();

		try {
			Field field = R.drawable.class.getDeclaredField(emojiItem.getResourceName());
			int i = field.getInt(R.drawable.class);
			Drawable drawable = getResources().getDrawable(i);
			int size = (int) inputEdit.getTextSize();
			if (drawable != null) {
				drawable.setBounds(0, 0, size / 3 + size, size + size / 3);
			}
			String text = emojiItem.getText();
			SpannableString str = new SpannableString(text);
			str.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
					0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			inputEdit.getText().insert(start, str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The peer's conversation row is updated first, and chattingUser is cleared so the home
		// screen no longer treats this peer as open.
		ConversationDb cDb = new ConversationDb(this);
		cDb.updateConversation(friendAccount, null, null, null, 0, 0, true);
		UHomeActivity.chattingUser = "";
		// A non-empty trimmed input is stored as the draft and the latest-message entry is
		// refreshed; an empty input deletes any old draft.
		if (!friendDeleted) {
			String draft = inputEdit.getText().toString().trim();
			DraftDbHelper draftDbHelper = new DraftDbHelper(this, "atimespace_chat_draft", null, 1);
			if (!draft.equals("")) {
				draftDbHelper.insertDraft(friendAccount, userName, draft);
				ChatDatabase db = new ChatDatabase(this);
				db.notifyLatestMessage(userName, friendAccount);
			} else {
				draftDbHelper.deleteDraft(friendAccount, userName);
			}
		}
		// The receiver is unregistered and nulled so a second call cannot unregister it again. The
		// keyboard height is saved for the next screen.
		if (recallReceiver != null) {
			unregisterReceiver(recallReceiver);
		}
		recallReceiver = null;
		saveInputHeight();
		messages.clear();
		super.onDestroy();
	}

	/**
	 * Only the first stored draft is used. Code 3 at 500 ms sets the text and code 4 at 650 ms
	 * moves the cursor, so the cursor lands at the end of the restored text.
	 */
	private void restoreDraft() {
		DraftDbHelper draftDbHelper = new DraftDbHelper(UChatActivity.this, "atimespace_chat_draft", null, 1);
		List<Map> draftList = draftDbHelper.queryDrafts(friendAccount, userName);
		if (draftList.size() != 0) {
			draftContent = draftList.get(0).get("draftContent").toString();
			MTimer timer = new MTimer();
			timer.schedule(new MTimerTask() {
				@Override
				public void run() {
					UChatActivity.messageHandler.sendEmptyMessage(3);
				}
			}, 500);
			timer.schedule(new MTimerTask() {
				@Override
				public void run() {
					UChatActivity.messageHandler.sendEmptyMessage(4);
				}
			}, 650);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the panel is open, back closes it and the event is consumed; otherwise the
			// activity handles back as usual.
			if (emojiGrid.getHeight() > 0) {
				hideEmotionPanel();
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resets the emotion button, opens the keyboard and stops the load-more indicator. After 100
	 * ms code 6 collapses the panel and returns to resize mode.
	 */
	private void openEmojiKeyboard() {
		emotionButton.setImageResource(R.drawable.u_chat_bot_emotion_selector);
		emotionPanelShown = true;
		UiTool.showKeyboard(UChatActivity.this, inputEdit);
		updateStackFromBottom();
		resetInputBackground();
		messageList.stopLoadMore();
		delayedRunner = new MTimer();
		delayedRunner.schedule(new MTimerTask() {
			@Override
			public void run() {
				try {
					messageHandler.sendEmptyMessage(6);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 100);
	}

	private void releaseDelayedRunner() {
		if (this.delayedRunner != null) {
			// Cancels the timer and drops the reference so a later openEmojiKeyboard starts a new
			// one.
			this.delayedRunner.cancel();
			this.delayedRunner.getTaskCount();
			delayedRunner = null;
		}
	}

	private void saveInputHeight() {
		SharedPreferences.Editor editor = inputPreferences.edit();
		editor.putInt("inputHeight", keyboardHeight);
		editor.apply();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_send:
				updateStackFromBottom();
				// Sending needs a live server connection; otherwise only the offline toast is
				// shown and the input is left as it is.
				if (NetworkUtils.isServerConnected(getApplicationContext())) {
					// The input passes through PinyinSearchHelper.highlightMatch, and its result is
					// what is shown and sent. An empty result sends nothing, but the input is
					// still cleared.
					String data = PinyinSearchHelper.highlightMatch(UChatActivity.this, inputEdit.getText().toString());
					String to = friendAccount;
					String time = DateFormatter.nowString();
					if (time.equals("")) {
						ToastUtil.showToast(getApplicationContext(), "时间获取异常", Toast.LENGTH_SHORT);
						return;
					}
					// The entry is added to the list only when both the text and its JSON form are
					// non-empty. messageOffset grows by one to match the row the send adds.
					if (!data.equals("")) {
						ChatMessage2 chatMessage2 = new ChatMessage2(true, time, false, false, false,
								"0", data, null, "yourself", null, null);
						ChatMessage msg = new ChatMessage("0", data, time);
						data = MessageCodec.toJson(msg);
						if (!data.equals("")) {
							messages.add(chatMessage2);
							if (chatAdapter != null) {
								chatAdapter.notifyDataSetChanged();
							}
							// The send broadcast is limited to this app's package, so only the
							// app's own message service receives it.
							Intent intent = new Intent();
							intent.setAction("com.xmpp.smack.sendmessage");
							intent.setPackage(getPackageName());
							intent.putExtra("b_body", data);
							intent.putExtra("b_to", to);
							sendBroadcast(intent);
							messageOffset++;
						}
					}
					inputEdit.setText("");
					updateStackFromBottom();
				} else {
					Toast.makeText(UChatActivity.this, "您已掉线，可能网络没有打开", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.et_chat:
				// Tapping the input opens the keyboard and collapses the emoji panel.
				openEmojiKeyboard();
				break;
			case R.id.iv_back:
				// The panel and keyboard are hidden and the input disabled before code 5 closes
				// the screen 100 ms later.
				hideEmotionPanel();
				UiTool.hideKeyboard(UChatActivity.this);
				UChatActivity.this.disableInput();
				MTimer timer = new MTimer();
				timer.schedule(new MTimerTask() {
					@Override
					public void run() {
						UChatActivity.messageHandler.sendEmptyMessage(5);
					}
				}, 100);
				break;
			case R.id.iv_more:
				Intent intent = new Intent(this, LSelectMediaToSendActivity.class);
				// Request code 111 is handled by onActivityResult as cloud images.
				startActivityForResult(intent, 111);
				break;
			case R.id.iv_emotion:
				// This toggles between the panel and the keyboard. Opening the panel switches to
				// ADJUST_NOTHING before the keyboard hides, so the layout does not jump, and keeps
				// focus on the input. Otherwise the keyboard path runs.
				if (emotionPanelShown) {
					emotionButton.setImageResource(R.drawable.u_chat_bot_keybroad_selector);
					emotionPanelShown = false;
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
					UiTool.hideKeyboard(UChatActivity.this);
					showEmotionPanel();
					resetInputBackground();
					updateStackFromBottom();
					inputEdit.setFocusable(true);
					inputEdit.setFocusableInTouchMode(true);
					inputEdit.requestFocus();
				} else {
					emotionButton.setImageResource(R.drawable.u_chat_bot_emotion_selector);
					emotionPanelShown = true;
					openEmojiKeyboard();
				}
				break;
			case R.id.iv_chat_setting:
				Intent settingIntent = new Intent(this, UChatSettingActivity.class);
				settingIntent.putExtra("friendAccount", friendAccount);
				startActivity(settingIntent);
				break;
			default:
				break;
		}
	}
}
