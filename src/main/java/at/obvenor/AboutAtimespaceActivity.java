/*
 * Shows the app version, opens the help, agreement and welcome screens, and checks the server for
 * a newer APK. The check runs on a single background thread. The server's result code goes to
 * uiHandler, which shows or hides the update tip. Only after the user taps check-for-update does
 * it also offer a dialog or a toast. Confirming the dialog queues the download on the same
 * executor with the static handler, whose messages drive the progress dialog, report failure or
 * launch the installer. onDestroy shuts the executor down, detaches uiHandler and drops the static
 * handler.
 */
package at.obvenor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.util.ImageUtils;
import at.obvenor.usetting.FileShareUtil;
import at.obvenor.usetting.HelpActivity;
import at.obvenor.usetting.UWelcomePageActivity;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class AboutAtimespaceActivity extends UBaseActivity implements View.OnClickListener {

	private TextView versionText;
	private LinearLayout helpLayout, checkUpdateLayout, welcomeLayout, agreementLayout,
		tipUpdateLayout;
	/**
	 * False for the automatic check in onCreate; tapping check-for-update sets it true and nothing
	 * resets it, so every later result also shows the dialog or toast.
	 */
	boolean checkingUpdate = false;
	/**
	 * Created in createExecutor, handed to the download task and cleared to null in onDestroy.
	 */
	public static Handler handler;
	private ExecutorService executor;
	private ActivityHandler uiHandler;

	private Dialog progressDialog;
	private ProgressBar progressBar;
	private TextView progressText;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_atimespace);
		bindViews();
		createExecutor();
		// 版本号
		versionText.setText(ImageUtils.getAppVersion(this, false));
		// Automatic check: checkingUpdate is still false here, so its result only toggles the
		// update tip.
		requestLatestApkInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Order matters for late callbacks: after clearActivity, a network result that arrives
		// late is dropped, and removing pending messages keeps progress updates off a destroyed
		// activity's dialog.
		if (executor != null) {
			executor.shutdown();
		}
		if (uiHandler != null) {
			uiHandler.clearActivity();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	/**
	 * 获取最新apk信息
	 */
	private void requestLatestApkInfo() {
		// The request sends the version from getAppVersion(this, true) as "version". On success
		// the body is decoded with the platform charset and parsed into a list of maps. The first
		// map's resultCode is posted to uiHandler as what 1. An empty list or a failure changes
		// nothing on screen.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String url = ApiUrls.checkApkUpdateUrl;
				AuthHttpClient client = new AuthHttpClient();
				RequestParams params = new RequestParams();
				params.put("version",ImageUtils.getAppVersion(AboutAtimespaceActivity.this,true));
				client.request(url, params,
						new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(
							final int statusCode,
							Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);

						String jsonResult = new String(responseBody);
						List<Map> list = JsonParser.parseToMapList(jsonResult, new Gson());
						if (list.size() > 0) {
							String resultCode = MapUtil.getString(list.get(0),
									"resultCode", null);
							// resultCode may be null; handleMessage turns it into "null" via
							// String.valueOf, which matches neither "0" nor "1", so nothing
							// changes.
							uiHandler.sendMessage(Message.obtain(uiHandler, 1,
									resultCode));
						}
					}

					@Override
					public void onFailure(int statusCode,
								  Header[] headers, byte[] responseBody,
								  Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
					}
				});

			}

		});
	}

	/**
	 * Holds the activity weakly so a queued result does not keep it alive; once cleared or
	 * collected, messages are ignored.
	 */
	static class ActivityHandler extends Handler {
		private WeakReference<AboutAtimespaceActivity> activityRef;

		ActivityHandler(AboutAtimespaceActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		private void clearActivity() {
			activityRef.clear();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final AboutAtimespaceActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 1:
					activity.handleResultCode(String.valueOf(msg.obj));
					break;
				default:
					break;
			}
		}
	}

	private List<String> list = new ArrayList<>();

	/**
	 * Must run before any progress message arrives, because the progress branch of onUpdateMessage
	 * uses the bar and text found here. Back dismisses the dialog, but an outside touch does not.
	 */
	private void showDownloadProgressDialog() {
		progressDialog = new AlertDialog.Builder(this).create();
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		Window window = progressDialog.getWindow();
		window.setContentView(R.layout.dialog_about_download_progress);
		progressBar = (ProgressBar) window.findViewById(R.id.pb_download);
		progressText = (TextView) window.findViewById(R.id.tv_progress);
	}

	private void createExecutor() {
		executor = Executors.newSingleThreadExecutor();
		uiHandler = new ActivityHandler(this);
		// onUpdateMessage returns false, so Handler's own handleMessage also runs after it.
		handler = new Handler(this::onUpdateMessage);
	}

	private boolean onUpdateMessage(Message msg) {

		// what 1 installs the file at external cache dir/download/mydownload.apk. What 2 closes
		// the dialog and shows a failure toast. Any other value is a progress update read from
		// "pro".
		if (msg.what == 1) {
			startActivity(FileShareUtil.buildInstallIntent(this,
					new File(getExternalCacheDir(), "download/mydownload.apk")));
		} else if (msg.what == 2) {
			progressDialog.cancel();
			ToastUtil.showToast(getApplicationContext(), R.string.download_failed, Toast.LENGTH_SHORT);
		} else {
			int showNum = msg.getData().getInt("pro");
			progressText.setText(String.valueOf(showNum + "%"));
			progressBar.setProgress(showNum);
			// For example, pro 100 shows "100%", fills the bar and closes the dialog; pro 99
			// leaves it open.
			if (showNum > 99) {
				progressDialog.cancel();
			}
		}
		return false;
	}

	/**
	 * 初始化所有组件
	 */
	private void bindViews() {

		helpLayout = (LinearLayout) findViewById(R.id.ll_help);
		checkUpdateLayout = (LinearLayout) findViewById(R.id.ll_check_for_update);
		welcomeLayout = (LinearLayout) findViewById(R.id.ll_welcome_page);

		agreementLayout = (LinearLayout) findViewById(R.id.user_agreement_line);
		tipUpdateLayout = (LinearLayout) findViewById(R.id.tipUpdate_line);
		versionText = (TextView) findViewById(R.id.nowVersion_tv);

		helpLayout.setOnClickListener(this);
		checkUpdateLayout.setOnClickListener(this);
		agreementLayout.setOnClickListener(this);
		welcomeLayout.setOnClickListener(this);

	}

	/**
	 * On confirm, the progress dialog opens before the download is queued. The single-thread
	 * executor runs the download only after any pending update check.
	 */
	private void showUpdateDialog() {
		MessageDialog dialog = new MessageDialog(
				this,
				R.style.dialog_message_theme,
				getString(R.string.about_new_version_found),
				new MessageDialog.OnDialogClickListener() {

					@Override
					public void onClick(Dialog dialog, boolean confirm) {
						if (confirm) {
							dialog.cancel();
							showDownloadProgressDialog();
							executor.execute(new Runnable() {

								@Override
								public void run() {
									FileShareUtil.downloadApk(AboutAtimespaceActivity.this, handler);
								}
							});
						} else {
							dialog.cancel();
						}
					}
				}, R.layout.dialog_message_common);
		dialog.setCancelText("取消");
		dialog.setConfirmText("确认");
		dialog.show();
	}

	public void onClickExit(View v) {
		this.onBackPressed();
	}

	@Override
	public void onClick(View arg0) {
		// Help and agreement both open HelpActivity and differ only in the "type" and "url"
		// extras.
		switch (arg0.getId()) {
			case R.id.ll_help:
				Intent helpIntent = new Intent(this, HelpActivity.class);
				helpIntent.putExtra("type", "help");
				helpIntent.putExtra("url", "https://www.camera-vendor.example/productManual/productManual.html");
				startActivity(helpIntent);
				break;
			case R.id.ll_check_for_update:
				// The flag is set before the request so that its result brings up the dialog or
				// toast.
				checkingUpdate = true;
				requestLatestApkInfo();
				break;
			case R.id.ll_welcome_page:
				startActivity(new Intent(this, UWelcomePageActivity.class));
				break;
			case R.id.user_agreement_line:
				Intent agreementIntent = new Intent(this, HelpActivity.class);
				agreementIntent.putExtra("type", "userAgreement");
				agreementIntent.putExtra("url", "https://www.camera-vendor.example/productManual/Agreement.html");
				startActivity(agreementIntent);
				break;
		}
	}


	/**
	 * "0" shows the update tip and, on a manual check, the download dialog. "1" hides the tip and,
	 * on a manual check, shows an already-up-to-date toast. Any other code leaves the screen
	 * unchanged.
	 */
	private void handleResultCode(String resultCode) {
		if (resultCode.equals("0")) {
			tipUpdateLayout.setVisibility(View.VISIBLE);
			if (checkingUpdate) {
				showUpdateDialog();
			}
		} else if (resultCode.equals("1")) {
			if (checkingUpdate) {
				ToastUtil.showToast(getApplicationContext(), "已经是最新版本！", Toast.LENGTH_SHORT);
			}
			tipUpdateLayout.setVisibility(View.GONE);
		}
	}

}
