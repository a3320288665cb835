/*
 * Drives one screen that binds, verifies or replaces the account phone number with SMS check
 * codes, picking its mode from the "type" extra read in onCreate. Each click handler checks its
 * fields on the UI thread, then queues a POST on the single-thread executor. The async response
 * callback turns the reply into a numbered Message, and ActivityHandler parses it and updates
 * views, flags or finishes the activity. The fields phone, userName, codeSendable, countdown,
 * timer and progressDialog are shared by the click handlers, the callbacks and the handler.
 * initForType must run before any click, because it creates executor and handler and looks up the
 * views; onDestroy stops the timer and executor and detaches the handler.
 */
package at.obvenor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.Ufrend.ActivityHelper;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.account.AccountStore;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

/**
 * Binds, verifies or changes the account phone number, depending on the intent's "type" extra
 * ("typeBand", "typeChange", "typeVerify"). All requests run one at a time on executor, and
 * results come back through ActivityHandler as numbered messages.
 */
public class BandPhoneActivity extends UBaseActivity {

	/**
	 * getCheckCodeTv and getNewCheckCodeTv are the send-code labels for the current and the new
	 * number; the countdown text goes into whichever label started it.
	 */
	private TextView  getCheckCodeTv, describeTv, getNewCheckCodeTv;
	/**
	 * phone is the number the next bind or verify request sends: the intent extra, the server's
	 * value in verify mode, or the typed value in bind mode.
	 */
	private String userName = "", password = "", phone = "";
	/**
	 * Receives every request result on the main thread; created in initForType and released in
	 * onDestroy.
	 */
	ActivityHandler handler;
	/**
	 * Guards onClickGetCheckCode against repeat sends; cleared when a send starts, and set again
	 * by a failed send, a reply code of 1 to 3, an accepted first change step, or the countdown
	 * reaching zero.
	 */
	private boolean codeSendable = true;
	/**
	 * Seconds left before another code may be sent; set to 120 for each send and decremented once
	 * a second by the timer task.
	 */
	private int countdown = 0;
	/**
	 * Replaced on every send; cancelled when the countdown ends and in onDestroy.
	 */
	private Timer timer;
	/**
	 * The most recent blocking progress dialog; each response callback dismisses whichever dialog
	 * this field points to when it runs.
	 */
	private LoadingDialog2 progressDialog;
	private EditText phoneEt, checkCodeEt, newPhoneEt, newCheckCodeEt;
	/**
	 * A single thread, so queued requests are submitted one at a time in click order.
	 */
	ExecutorService executor;
	/**
	 * Case 4 hides this row and shows newPhoneLayout once the code for the current number is
	 * accepted.
	 */
	private LinearLayout phoneLayout;
	private LinearLayout newPhoneLayout;
	private Button registerButton;
	private TextView tipTv;
	private TextView titleTv;
	/**
	 * One of "typeBand", "typeChange" or "typeVerify"; with any other value onClickBindPhone
	 * checks its fields and then sends nothing.
	 */
	private String type = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_band_phone);
		ActivityHelper.init(this);
		Intent intent = getIntent();
		// Compared with equals in initForType and the click handlers, so the extra must be
		// present.
		type = intent.getStringExtra("type");
		// In change mode this is the bound number; in verify mode fetchUserPhone overwrites it
		// with the server's value.
		phone = getIntent().getStringExtra("phone");
		initForType();
	}

	private void initForType() {
		// Default user name for bind and change requests; verify mode replaces it with the extra
		// below.
		userName = getSharedPreferences("at.obvenor", MODE_PRIVATE).getString("userName", "");
		// Created here, before any click handler can run, because every request is queued on it.
		executor = Executors.newSingleThreadExecutor();
		handler = new ActivityHandler(this);
		// The views must be looked up before the mode branches set their texts.
		loadResource();
		if (type.equals("typeChange")) {
			titleTv.setText(R.string.change_phone_title);
			tipTv.setText(R.string.change_phone_tip);
			registerButton.setText(R.string.change_phone_next);
			describeTv.setText(R.string.change_phone_describe);
			// The current number is shown masked and made read-only, so change mode always checks
			// the number passed in the intent.
			phoneEt.setText(ShareUrlParser.maskPhone(phone));
			phoneEt.setInputType(InputType.TYPE_NULL);
		} else if (type.equals("typeVerify")) {
			// Read-only because the number comes from the server, not from the user.
			phoneEt.setInputType(InputType.TYPE_NULL);
			titleTv.setText(R.string.verify_phone_title);
			registerButton.setText(R.string.verify_phone_button);
			tipTv.setText(getString(R.string.verify_phone_tip));
			// Verify mode looks the account up with these credentials instead of the stored user
			// name.
			userName = getIntent().getStringExtra("userName");
			password = getIntent().getStringExtra("password");
			// The result comes back as message 8 when a number is found, 7 when none is, or 2 on a
			// failed request.
			fetchUserPhone();
		}
	}

	/**
	 * 获取最新数据
	 */
	private void fetchUserPhone(){
		// Returns quietly if called before initForType has created the executor.
		if (executor == null) return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String urlStr = ApiUrls.getMainUrl("getUserInfo");
				RequestParams params = new RequestParams();
				params.put("userName",userName);
				params.put("password",password);
				AuthHttpClient client = new AuthHttpClient();
				client.setTimeouts(5, 5000);
				client.post(urlStr, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						// Decoded with the platform default charset.
						String response = new String(responseBody);
						Gson gson = new Gson();
						// The reply is read as one JSON object; a missing phone key falls back to
						// an empty string, which leads to message 7 and the unbound dialog.
						Map<String,Object> map = gson.fromJson(response,Map.class);
						phone = MapUtil.getString(map, "phone", "");
						if (!phone.equals("")) {// 获取的手机号码为空时显示弹窗
							handler.sendEmptyMessage(8);
						} else {
							handler.sendEmptyMessage(7);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						handler.sendMessage(Message.obtain(handler, 2, statusCode, 0, error));
					}
				});
			}
		});
	}

	private void showMaskedPhone() {
		if(phoneEt != null) {
			// Masks the characters at indices 3 to 7: for 13812345678 the substring is 12345 and
			// the field shows 138*****678. replaceAll treats the substring as a pattern and
			// replaces every match of it.
			phoneEt.setText(phone.replaceAll(phone.substring(3, 8), "*****"));
		}
	}

	private void showUnboundDialog() {
		// Confirming dismisses the dialog and finishes; the dismiss listener below also finishes,
		// so closing the dialog by confirm or by dismissal ends the screen.
		LoadingDialog dialog = new LoadingDialog(this, "没有绑定手机号", "请使用帐号绑定的QQ、微信、微博号登录", new LoadingDialog.OnConfirmListener() {
			@Override
			public void onClick(Dialog dialog, boolean confirm) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setOnDismissListener(dialog1 -> onDialogDismissed(dialog1));
		dialog.show();
	}

	private void onDialogDismissed(DialogInterface dialog) {
		finish();
	}

	/**
	 * Looks up every view that the mode setup, click handlers and message cases use.
	 */
	private void loadResource() {
		phoneLayout = findViewById(R.id.phone_line_layout);
		phoneEt = findViewById(R.id.phone_et);
		checkCodeEt = findViewById(R.id.check_code_et);
		getCheckCodeTv = findViewById(R.id.get_check_code_tv);
		titleTv = findViewById(R.id.tv_title);
		tipTv = findViewById(R.id.tip_tv);
		registerButton = findViewById(R.id.buttonRegister);
		describeTv = findViewById(R.id.describe_tv);
		newPhoneLayout = findViewById(R.id.new_phone_line);
		newPhoneEt = findViewById(R.id.new_phone_et);
		newCheckCodeEt = findViewById(R.id.new_check_code_et);
		getNewCheckCodeTv = findViewById(R.id.get_newCheck_code_tv);
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so no further ticks post once the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		if (executor != null) {
			// shutdownNow drops queued requests that have not started yet.
			executor.shutdownNow();
		}
		// Clearing the weak reference makes handleMessage ignore replies still in flight.
		if (handler != null) handler.release();
		super.onDestroy();
	}

	public void onClickExit(View v) {
		onBackPressed();
	}

	public void onClickSkip(View v) {
		finish();
	}

	public void onClickBindPhone(View v) {
		if (type.equals("typeBand")) {
			// Only bind mode reads the number from the field; change and verify modes keep the
			// number from the intent or from the server.
			phone = phoneEt.getText().toString();
		}
		final String checkCode = checkCodeEt.getText().toString();

		if (TextUtils.isEmpty(phone)) {
			LoadingDialog dialog = new LoadingDialog(this, getString(R.string.dialog_tip_title), getString(R.string.phone_empty), null);
			dialog.show();
			return;
		}
		if (TextUtils.isEmpty(checkCode)) {
			LoadingDialog dialog = new LoadingDialog(this, getString(R.string.dialog_tip_title), getString(R.string.new_check_code_empty), null);
			dialog.show();
			return;
		}

		// Bind mode replies as message 3, the first change step as message 4, and verify mode as
		// message 6.
		if (type.equals("typeBand")) {
			bindPhone(checkCode);
		} else if (type.equals("typeChange")) {
			verifyNewPhone(checkCode);
		} else if (type.equals("typeVerify")) {
			verifyBoundPhone(checkCode);
		}
	}

	/**
	 * Checks the code against phone; when case 6 sees resultCode 0 it returns RESULT_OK to the
	 * caller.
	 */
	private void verifyBoundPhone(final String checkCode) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String urlStr = ApiUrls.getFallbackUrl("loganalysis/sms/verifyPhoneNumber");
				RequestParams params = new RequestParams();
				params.put("phoneNumber", phone);
				params.put("checkCode", checkCode);
				AuthHttpClient client = new AuthHttpClient();
				client.setTimeouts(5, 5000);
				client.post(urlStr, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						if (progressDialog != null) progressDialog.dismiss();
						String response = new String(responseBody);
						handler.sendMessage(Message.obtain(handler, 6, response));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						if (progressDialog != null) progressDialog.dismiss();
						handler.sendMessage(Message.obtain(handler, 2, statusCode, 0, error));
					}
				});
			}
		});
	}

	/**
	 * First step of change mode: confirms the code sent to the current phone, and case 4 then
	 * swaps in the new-number fields.
	 */
	private void verifyNewPhone(final String checkCode) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String urlStr = ApiUrls.getFallbackUrl("loganalysis/sms/verifyPhoneNumber");
				RequestParams params = new RequestParams();
				params.put("phoneNumber", phone);
				params.put("checkCode", checkCode);
				AuthHttpClient client = new AuthHttpClient();
				client.setTimeouts(5, 5000);
				client.post(urlStr, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						if (progressDialog != null) progressDialog.dismiss();
						String response = new String(responseBody);
						handler.sendMessage(Message.obtain(handler, 4, response));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						if (progressDialog != null) progressDialog.dismiss();
						handler.sendMessage(Message.obtain(handler, 2, statusCode, 0, error));
					}
				});
			}
		});
	}

	private void bindPhone(final String checkCode) {
		// Shown before the request is queued and dismissed by either callback.
		progressDialog = new LoadingDialog2(this, getString(R.string.bind_phone_binding));
		progressDialog.show();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String urlStr = ApiUrls.getFallbackUrl("loganalysis/sms/bindPhoneNumber");
				RequestParams params = new RequestParams();
				params.put("userName", userName);
				params.put("phoneNumber", phone);
				params.put("checkCode", checkCode);
				AuthHttpClient client = new AuthHttpClient();
				client.setTimeouts(5, 5000);
				client.post(urlStr, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						if (progressDialog != null) progressDialog.dismiss();
						String response = new String(responseBody);
						// Case 3 saves the number and finishes on resultCode 0, otherwise it shows
						// the server's reason.
						handler.sendMessage(Message.obtain(handler, 3, response));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						if (progressDialog != null) progressDialog.dismiss();
						handler.sendMessage(Message.obtain(handler, 2, statusCode, 0, error));
					}
				});
			}
		});
	}

	private void updateCodeButton(TextView  tv) {
		// At 0 or below the timer is cancelled and sending is re-enabled. Each later request builds a new
		// Timer.
		if (countdown <= 0) {
			timer.cancel();
			tv.setTextColor(Color.rgb(246, 61, 57));
			tv.setText(R.string.band_get_check_code);
			codeSendable = true;
		} else {
			// The first tick runs at once and takes 120 to 119, so the label first reads the send
			// text followed by (119) and returns to the plain text after 120 ticks, about two
			// minutes.
			tv.setText(getString(R.string.band_get_check_code) + "(" +countdown+ ")");
		}
	}

	public void onClickGetCheckCode(final View view) {
		if (!codeSendable) return;

		final String phone;
		// The new-number label reads the new-number field; the other label reads the typed number
		// in bind mode and the stored phone otherwise.
		if (view.getId() == R.id.get_newCheck_code_tv) {
			phone = newPhoneEt.getText().toString();
		} else {
			if (type.equals("typeBand")) {
				phone = phoneEt.getText().toString();
			} else {
				phone = this.phone;
			}
		}
		if (TextUtils.isEmpty(phone)) {
			LoadingDialog dialog = new LoadingDialog(this, getString(R.string.dialog_tip_title), getString(R.string.phone_empty),  null);
			dialog.show();
			return;
		}

		// The timer is created before the request so startCountdown can schedule on it when code 0
		// returns. codeSendable stays false until the countdown ends, or a non-zero reply or a
		// failed request re-enables it, which blocks repeated sends.
		if (timer != null) timer.cancel();
		timer = new Timer();
		codeSendable = false;
		countdown = 120;
		progressDialog = new LoadingDialog2(this, getString(R.string.sending_check_code));
		progressDialog.show();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String urlStr = ApiUrls.getFallbackUrl("loganalysis/sms/sendSms");
				RequestParams params = new RequestParams();
				params.put("phoneNumber", phone);
				AuthHttpClient client = new AuthHttpClient();
				client.setTimeouts(5, 5000);
				client.post(urlStr, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						if (progressDialog != null) progressDialog.dismiss();
						String response = new String(responseBody);
						// The clicked view's id goes in arg1 so case 1 starts the countdown on the
						// same label.
						handler.sendMessage(Message.obtain(handler, 1, view.getId(), 0, response));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						if (progressDialog != null) progressDialog.dismiss();
						// Re-enabled so the user can retry, since no countdown was scheduled for
						// this send.
						codeSendable = true;
						handler.sendMessage(Message.obtain(handler, 2, statusCode, 0, error));
					}
				});
			}
		});
	}

	/**
	 * Greys the clicked label, then ticks once a second on the timer thread starting immediately;
	 * each tick decrements countdown and posts message 0 so the label changes on the main thread.
	 */
	private void startCountdown(final int viewId) {
		if (viewId == R.id.get_newCheck_code_tv) {
			getNewCheckCodeTv.setTextColor(Color.rgb(153, 153, 153));
		} else {
			getCheckCodeTv.setTextColor(Color.rgb(153, 153, 153));
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				countdown--;
				handler.sendMessage(Message.obtain(handler, 0, viewId));
			}
		}, 0, 1000);
	}

	/**
	 * Holds the activity weakly so pending messages do not keep a destroyed activity alive;
	 * release clears the reference early from onDestroy.
	 */
	static class ActivityHandler extends Handler {
		private WeakReference<BandPhoneActivity> activityRef;

		ActivityHandler(BandPhoneActivity activity) {
			activityRef = new WeakReference<BandPhoneActivity>(activity);
		}

		private void release() {
			activityRef.clear();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BandPhoneActivity activity = activityRef.get();
			if (activity == null) return;
			// Message codes: 0 tick, 1 send-code reply, 2 network failure, 3 bind reply, 4 first
			// change step, 5 change reply, 6 verify reply, 7 no number on the server, 8 number
			// found.
			switch (msg.what) {
				case 2:
					ApiUrls.showNetworkError(activity, msg.arg1, (Throwable) msg.obj);
					break;

				case 1:
					// Replies are parsed as a JSON list and only the first entry is read; an empty
					// list counts as a failed send.
					List<Map> resultList = JsonParser.parseList((String) msg.obj, new Gson());
					if (resultList.size() == 0) {
						ToastUtil.showToast(activity, R.string.get_check_code_failed, Toast.LENGTH_SHORT);
						return;
					}
					Map map = resultList.get(0);
					// A missing resultCode defaults to 1, which shows the reason and allows
					// another send.
					String resultCode = MapUtil.getString(map, "resultCode", "1");
					String reason = map.get("reason").toString();
					if (resultCode.equals("0")) {
						activity.startCountdown(msg.arg1);
					} else if (resultCode.equals("1")) {
						ToastUtil.showToast(activity, reason, Toast.LENGTH_SHORT);
						activity.codeSendable = true;
					} else if (resultCode.equals("2")) {
						ToastUtil.showToast(activity, reason, Toast.LENGTH_SHORT);
						activity.codeSendable = true;
					} else if (resultCode.equals("3")) {
						ToastUtil.showToast(activity, reason, Toast.LENGTH_SHORT);
						activity.codeSendable = true;
					}
					break;

				case 0:
					// The tick carries the label id in obj as a boxed Integer.
					if ((int) msg.obj == R.id.get_newCheck_code_tv) {
						activity.updateCodeButton(activity.getNewCheckCodeTv);
					} else {
						activity.updateCodeButton(activity.getCheckCodeTv);
					}
					break;

				case 3:
					List<Map> resultList2 = JsonParser.parseList((String) msg.obj, new Gson());
					if (resultList2.size() == 0) {
						ToastUtil.showToast(activity, R.string.bind_phone_no_reply, Toast.LENGTH_SHORT);
						return;
					}
					Map map2 = resultList2.get(0);
					// Codes 1 to 6 only show the server's reason; 0 also stores the number and
					// closes the screen.
					String resultCode2 = map2.get("resultCode").toString();
					String reason2 = map2.get("reason").toString();

					if (resultCode2.equals("0")) {
						ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
						activity.saveAndFinish();
					} else if (resultCode2.equals("1")) {
						ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
					} else if (resultCode2.equals("2")) {
						ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
					} else if (resultCode2.equals("3")) {
						ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
					} else if (resultCode2.equals("4")) {
						ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
					} else if (resultCode2.equals("5")) {
						ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
					} else if (resultCode2.equals("6")) {
						ToastUtil.showToast(activity, reason2, Toast.LENGTH_SHORT);
					}
					break;

				case 4:
					List<Map> resultList3 = JsonParser.parseList((String) msg.obj, new Gson());
					if (resultList3.size() == 0) {
						ToastUtil.showToast(activity, R.string.change_phone_failed, Toast.LENGTH_SHORT);
						return;
					}
					Map<String, Object> map3 = resultList3.get(0);
					// Defaults to -1 when absent, which falls through to the generic failure
					// toast.
					String resultCode3 = MapUtil.getString(map3, "resultCode", "-1");
					String reason3 = map3.get("reason").toString();
					if (resultCode3.equals("0")) {
						// Switch to the new-number step; sending is re-enabled so a code can be
						// requested for the new number.
						activity.phoneLayout.setVisibility(View.GONE);
						activity.newPhoneLayout.setVisibility(View.VISIBLE);
						activity.codeSendable = true;
						ToastUtil.showToast(activity, reason3, Toast.LENGTH_SHORT);
					} else if (resultCode3.equals("1")) {
						ToastUtil.showToast(activity, reason3, Toast.LENGTH_SHORT);
					} else if (resultCode3.equals("2")) {
						ToastUtil.showToast(activity, reason3, Toast.LENGTH_SHORT);
					} else {
						ToastUtil.showToast(activity, R.string.change_phone_failed, Toast.LENGTH_SHORT);
					}
					break;

				case 6:
					List<Map> resultList4 = JsonParser.parseList((String) msg.obj, new Gson());
					if (resultList4.size() == 0) {
						ToastUtil.showToast(activity, R.string.change_phone_failed, Toast.LENGTH_SHORT);
						return;
					}
					Map<String, Object> map4 = resultList4.get(0);
					String resultCode4 = MapUtil.getString(map4, "resultCode", "-1");
					// Success returns RESULT_OK without a toast; any other code shows the reason,
					// or a fallback text when the reason is missing.
					if (resultCode4.equals("0")) {
						activity.setResult(RESULT_OK);
						activity.finish();
					} else {
						ToastUtil.showToast(activity, MapUtil.getString(map4, "reason", activity.getString(R.string.change_phone_failed)), Toast.LENGTH_SHORT);
					}
					break;

				case 5:
					List<Map> resultList5 = JsonParser.parseList((String) msg.obj, new Gson());
					if (resultList5.size() == 0) {
						ToastUtil.showToast(activity, R.string.change_phone_failed, Toast.LENGTH_SHORT);
						return;
					}
					Map<String, Object> map5 = resultList5.get(0);
					String resultCode5 = MapUtil.getString(map5, "resultCode", "-1");
					String reason5 = map5.get("reason").toString();
					if (resultCode5.equals("0")) {
						// The new number is read back from the field when the reply arrives, not
						// taken from the request.
						new AccountStore(activity).setPhone(activity.newPhoneEt.getText().toString());
						ToastUtil.showToast(activity, reason5, Toast.LENGTH_SHORT);
						activity.setResult(RESULT_OK);
						activity.finish();
					} else {
						ToastUtil.showToast(activity, reason5, Toast.LENGTH_SHORT);
					}
					break;
				case 7: // 没有手机号码
					activity.showUnboundDialog();
					break;
				case 8:  // 有手机号码
					activity.showMaskedPhone();
					break;
			}
		}
	}

	/**
	 * Stores phone under "phone" in the same preferences file that supplies userName; apply writes
	 * in the background, and the caller then gets RESULT_OK.
	 */
	private void saveAndFinish() {
		SharedPreferences.Editor editor = getSharedPreferences("at.obvenor", MODE_PRIVATE).edit();
		editor.putString("phone", phone);
		editor.apply();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Second step of change mode: sends the new number and its code along with userName, and case
	 * 5 stores the number through AccountStore on success.
	 */
	public void onClickSureChange(View view) {
		final String newPhone = newPhoneEt.getText().toString();
		final String newCheckCode = newCheckCodeEt.getText().toString();

		if (TextUtils.isEmpty(newPhone)) {
			LoadingDialog dialog = new LoadingDialog(this, getString(R.string.dialog_tip_title), getString(R.string.new_phone_empty),  null);
			dialog.show();
			return;
		}
		if (TextUtils.isEmpty(newCheckCode)) {
			LoadingDialog dialog = new LoadingDialog(this, getString(R.string.dialog_tip_title), getString(R.string.new_check_code_empty),  null);
			dialog.show();
			return;
		}
		progressDialog = new LoadingDialog2(this, getString(R.string.change_phone_changing));
		progressDialog.show();

		executor.execute(new Runnable() {
			@Override
			public void run() {
				String urlStr = ApiUrls.getFallbackUrl("loganalysis/sms/changePhoneNumber");
				RequestParams params = new RequestParams();
				params.put("userName", userName);
				params.put("newPhone", newPhone);
				params.put("checkCode", newCheckCode);
				AuthHttpClient client = new AuthHttpClient();
				// No timeouts are set on this client, so its defaults apply, unlike the other
				// requests.
				client.post(urlStr, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						if (progressDialog != null) progressDialog.dismiss();
						String response = new String(responseBody);
						handler.sendMessage(Message.obtain(handler, 5, response));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						if (progressDialog != null) progressDialog.dismiss();
						handler.sendMessage(Message.obtain(handler, 2, statusCode, 0, error));
					}
				});
			}
		});
	}
}
